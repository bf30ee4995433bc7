/*
 * Combines the connection, channel-initializer and bootstrap contracts into one type, so a single
 * protocol object supplies all three.
 */
package org.bitbucket.lorridor.snoopy.client;

import org.bitbucket.lorridor.snoopy.client.bootstrap.BootstrapProvider;
import org.bitbucket.lorridor.snoopy.client.bootstrap.ConnectionProvider;

public interface ApplicationProtocol
        extends ConnectionProvider, ChannelInitializer, BootstrapProvider {

}
