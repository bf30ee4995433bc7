/*
 * Creates a connection pool that reports statistics to the given listener.
 */
package org.bitbucket.lorridor.snoopy.client.bootstrap;

@FunctionalInterface
public interface ConnectionPoolProvider {

    ConnectionPool connectionPool(ConnectionPoolStatsListener connectionPoolStatsListener);

}
