/*
 * AbstractConnectionPool calls channelCreated on channel init, acquired after a new connect, and
 * released before requeueing.
 */
package org.bitbucket.lorridor.snoopy.client.bootstrap;

import io.netty.channel.Channel;

interface ConnectionPoolHandler {

  void channelCreated(Channel channel);

  void acquired(Connection connection);

  void released(Connection connection);
}
