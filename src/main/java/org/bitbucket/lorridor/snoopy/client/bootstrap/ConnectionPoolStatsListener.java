/*
 * Receives snapshots of pool statistics; the built-in constant listener ignores each snapshot it
 * gets.
 */
package org.bitbucket.lorridor.snoopy.client.bootstrap;

public interface ConnectionPoolStatsListener {

    ConnectionPoolStatsListener DO_NOTHING_STATS_LISTENER = state -> {
    };

    void stats(ConnectionPoolStats connectionPoolStats);
}
