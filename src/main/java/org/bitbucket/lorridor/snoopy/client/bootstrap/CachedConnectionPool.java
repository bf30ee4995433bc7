/*
 * Hands out pooled connections with no cap on the total, reusing queued idle connections first and
 * creating a new one only once the queue is empty. Each connection taken from the queue is checked
 * for validity. A valid one is marked cached and counted as no longer idle. An invalid one is
 * closed and dropped from both the idle and total counts.
 */
package org.bitbucket.lorridor.snoopy.client.bootstrap;

import io.netty.bootstrap.Bootstrap;

import java.util.concurrent.ConcurrentLinkedQueue;

import lombok.Builder;

/**
 * Connection pool without a limit on the total number of connections; valid idle connections are reused before new
 * ones are created.
 */
public class CachedConnectionPool extends AbstractConnectionPool {

    @Builder
    public CachedConnectionPool(Bootstrap bootstrap, ConnectionPoolHandler handler, int maxIdleConnections,
                                long maxIdleConnectionDuration, String name, ConnectionPoolStatsListener statsListener) {
        // Integer.MAX_VALUE as the maximum means the total is never limited, so acquiring never
        // has to wait for a slot.
        super(bootstrap, handler, Integer.MAX_VALUE, maxIdleConnections, maxIdleConnectionDuration, name, statsListener, ConcurrentLinkedQueue::new);
    }

    @Override
    public Connection acquire0() {
        Connection connection;
        // Keeps polling until a usable connection turns up or the queue is empty.
        while ((connection = connectionsQueue.poll()) != null) {
            if (connection.isValid()) {
                postAcquire(connection);
                // Marking it cached makes time() report 0, since no connect cost was paid for this
                // acquire.
                connection.cached();
                updateIdleConnections(idleConnectionsTotal.updateAndGet(this::decrement));
                return connection;
            }
            // An invalid idle connection is closed and discarded rather than returned to the
            // queue.
            connection.channel().close();
            updateIdleAndTotalConnections(idleConnectionsTotal.updateAndGet(this::decrement), connectionsTotal.updateAndGet(this::decrement));
        }
        return createNewConnection();
    }

}
