/*
 * Extension point for Netty channels: one URI-aware setup call, calls to install and uninstall
 * handlers, and a parameterless shutdown.
 */
package org.bitbucket.lorridor.snoopy.client;

import io.netty.channel.Channel;

import java.net.URI;

/**
 * Allows custom changes to channel initialization.
 */
public interface ChannelInitializer {

	void initialize(URI uri, Channel channel);
	
	void installHandlers(Channel channel);
	
	void uninstallHandlers(Channel channel);
	
	void shutdown();
}
