package org.bitbucket.lorridor.snoopy.client.bootstrap;

import io.netty.bootstrap.Bootstrap;

import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Builder;

import org.bitbucket.lorridor.snoopy.client.SnoopySchedulers;

/**
 * Connection pool with a fixed maximum number of connections; when the limit is reached, acquiring waits until a
 * connection is released back to the pool.
 */
public class FixedConnectionPool extends AbstractConnectionPool {

    /**
     * One lock serialises acquirers and lets release wake a waiting acquire.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition idleConnectionsAvailable = lock.newCondition();

    @Builder
    public FixedConnectionPool(Bootstrap bootstrap, ConnectionPoolHandler handler, int maxConnections,
                               int maxIdleConnections, long maxIdleConnectionDuration, String name, ConnectionPoolStatsListener statsListener) {
        super(bootstrap, handler, maxConnections, maxIdleConnections, maxIdleConnectionDuration, name, statsListener, ConcurrentLinkedQueue::new);
    }

    @Override
    public void release(Connection connection) {
        if (Objects.isNull(connection)) {
            return;
        }
        // Invalid connections, and valid ones beyond maxIdleConnections, are closed and removed
        // from the total, which frees a slot for a new connection.
        super.release(connection);
        // Signalled on both paths, because either an idle connection or a freed slot can unblock a
        // waiting acquire. Release runs on the event loop that an acquirer holding the lock may be
        // waiting on to connect, so the signal is sent from another thread.
        SnoopySchedulers.io().scheduleDirect(() -> {
            lock.lock();
            try {
                idleConnectionsAvailable.signal();
            } finally {
                lock.unlock();
            }
        });
    }

    @Override
    public Connection acquire0() {
        // The lock is held through reuse and creation, so only one thread acquires at a time, and
        // release must take the same lock to signal.
        lock.lock();
        try {
            while (true) {
                Connection connection = connectionsQueue.poll();
                if (Objects.isNull(connection) && connectionsTotal.get() >= maxConnections) {
                    // await gives up the lock so release can signal; the loop rechecks after
                    // waking, which also covers spurious wakeups.
                    idleConnectionsAvailable.await();
                    continue;
                } else if (Objects.isNull(connection) && connectionsTotal.get() < maxConnections) {
                    return createNewConnection();
                } else if (Objects.isNull(connection)) {
                    continue;
                }
                if (connection.isValid()) {
                    updateIdleConnections(idleConnectionsTotal.updateAndGet(this::decrement));
                    postAcquire(connection);
                    connection.cached();
                    return connection;
                }
                // A stale idle connection leaves both counters before it is closed, then the loop
                // tries again.
                updateIdleAndTotalConnections(idleConnectionsTotal.updateAndGet(this::decrement), connectionsTotal.updateAndGet(this::decrement));
                connection.channel().close();
            }
        } catch (InterruptedException exc) {
            // Interruption while waiting surfaces as a ConnectionException.
            throw new ConnectionException("Interrupted while waiting for a connection");
        } finally {
            lock.unlock();
        }
    }

}
