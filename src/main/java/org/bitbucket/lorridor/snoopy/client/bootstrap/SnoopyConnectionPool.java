/*
 * Hands out pooled Netty connections keyed by "host:port", creating one pool per endpoint the
 * first time connect sees it. connect builds that pool through createConnectionPool, which gets a
 * Bootstrap from the BootstrapProvider and picks a fixed, cached, single or custom pool by mode,
 * then delegates acquire; release routes a connection back to its pool by the same key. Built-in
 * pools report stats to this object, which keeps the latest snapshot per pool and forwards it to
 * the configured listener. A timer subscription started in the constructor calls cleanUp on every
 * pool every 5 seconds until shutdown disposes it.
 */
package org.bitbucket.lorridor.snoopy.client.bootstrap;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Builder;
import lombok.NonNull;

import org.bitbucket.lorridor.snoopy.client.ChannelInitializer;
import org.bitbucket.lorridor.snoopy.client.SnoopySchedulers;

/**
 * Acts as the ConnectionProvider for callers and as the stats listener handed to each pool it
 * builds, so pool stats flow back through stats below.
 */
public class SnoopyConnectionPool extends ChannelDuplexHandler implements ConnectionProvider, ConnectionPoolStatsListener {
    /**
     * One pool holder per endpoint key, e.g. "db.local:5432"; the pool names use the same
     * "host:port" text, which is what lets stats find the holder.
     */
    private final ConcurrentHashMap<String, ConnectionPoolHolder> channelPool;
    private final int maximumConnections;
    private final BootstrapProvider bootstrapProvider;
    private final ChannelInitializer channelInitializer;

    /**
     * Passed unchanged to every built-in pool; its meaning and enforcement live in the pool
     * classes.
     */
    private final int maxIdleConnections;

    private final long maxIdleConnectionDuration;

    /**
     * Serializes pool creation in connect, which can block on the bootstrap.
     */
    private final Lock lock;

    private final ConnectionPoolMode mode;

    private final ConnectionPoolProvider connectionPoolProvider;
    private final ConnectionPoolStatsListener statsListener;

    private final AtomicInteger activeConnectionsTotal;
    private final AtomicInteger idleConnectionsTotal;
    private final AtomicInteger connectionsTotal;
    /**
     * Handle of the periodic clean-up subscription; shutdown disposes it.
     */
    private final Disposable cleanUpDisposable;

    /**
     * The CUSTOM check runs before defaulting, so a null mode never fails it and falls back to
     * FIXED; a null stats listener falls back to a no-op listener.
     */
    @Builder
    public SnoopyConnectionPool(@NonNull BootstrapProvider bootstrapProvider,
                                @NonNull ChannelInitializer channelInitializer,
                                int maximumConnections, int maxIdleConnections, long maxIdleConnectionDuration,
                                ConnectionPoolMode mode, ConnectionPoolProvider connectionPoolProvider,
                                ConnectionPoolStatsListener statsListener) {
        if (mode == ConnectionPoolMode.CUSTOM && Objects.isNull(connectionPoolProvider)) {
            throw new IllegalArgumentException("Invalid connection pool supplier for custom mode");
        }
        this.maximumConnections = maximumConnections;
        this.channelPool = new ConcurrentHashMap<>();
        this.bootstrapProvider = bootstrapProvider;
        this.channelInitializer = channelInitializer;
        this.maxIdleConnections = maxIdleConnections;
        this.maxIdleConnectionDuration = maxIdleConnectionDuration;
        this.lock = new ReentrantLock();
        this.mode = Optional.ofNullable(mode).orElse(ConnectionPoolMode.FIXED);
        this.connectionPoolProvider = connectionPoolProvider;
        this.statsListener = Optional.ofNullable(statsListener).orElse(ConnectionPoolStatsListener.DO_NOTHING_STATS_LISTENER);
        this.idleConnectionsTotal = new AtomicInteger(0);
        this.activeConnectionsTotal = new AtomicInteger(0);
        this.connectionsTotal = new AtomicInteger(0);
        // Runs a clean-up pass over every pool every 5 seconds
        this.cleanUpDisposable = Observable.intervalRange(1L, Long.MAX_VALUE, 0L, 5L, TimeUnit.SECONDS, SnoopySchedulers.timer())
                .subscribe(counter -> channelPool.values()
                        .forEach(connectionPoolHolder -> connectionPoolHolder.connectionPool.cleanUp()));
    }

    @Override
    public Single<Connection> connect(final URI uri) {
        // URI.getPort() is -1 when the URI gives no port, so such URIs share the key "host:-1"
        // rather than one per default port.
        String key = String.format("%s:%d", uri.getHost(), uri.getPort());
        // Lock-free fast path: once a pool exists, connect never takes the lock.
        ConnectionPoolHolder connectionPoolHolder = channelPool.get(key);
        if (Objects.isNull(connectionPoolHolder)) {
            // Creation runs inside computeIfAbsent under the lock, so one pool is built per key;
            // if createConnectionPool throws, nothing is stored and the exception reaches the
            // caller of connect directly, not as a Single error.
            this.lock.lock();
            try {
                connectionPoolHolder = channelPool.computeIfAbsent(key, keyString -> createConnectionPool(uri));
            } finally {
                this.lock.unlock();
            }
        }
        // The returned Single is whatever the pool's acquire produces; connection setup timing is
        // up to the pool.
        return connectionPoolHolder.connectionPool.acquire();
    }

    @Override
    public void release(final Connection connection) {
        // A null connection is ignored.
        if(Objects.isNull(connection)){
            return;
        }
        String key = String.format("%s:%d", connection.getHost(), connection.getPort());
        // If no pool exists for the connection's host and port, nothing is done with it; otherwise
        // the pool's release runs while the map holds that entry.
        channelPool.computeIfPresent(key, (keyString, channelPoolHolder) -> {
            channelPoolHolder.connectionPool.release(connection);
            return channelPoolHolder;
        });
    }

    /**
     * Only stops the clean-up timer; the pools in channelPool and their channels are not touched
     * here.
     */
    @Override
    public void shutdown() {
        if (!cleanUpDisposable.isDisposed()) {
            cleanUpDisposable.dispose();
        }
    }

    @Override
    public void stats(ConnectionPoolStats stats) {
        // Stats whose name matches no stored holder, including any reported before computeIfAbsent
        // has stored the holder, are dropped and not forwarded.
        ConnectionPoolHolder connectionPoolHolder = this.channelPool.get(stats.getName());
        if (Objects.nonNull(connectionPoolHolder)) {
            connectionPoolHolder.stats.set(stats);
            statsListener.stats(stats);
        }
    }

    /**
     * blockingGet blocks the thread calling connect until the bootstrap Single emits, and rethrows
     * any error from it or from the mapping below.
     */
    private ConnectionPoolHolder createConnectionPool(@NonNull URI uri) {
        return this.bootstrapProvider.bootstrap(uri)
                .map(bootstrap -> {
                    switch (this.mode) {
                        case FIXED:
                            return this.createFixedConnectionPool(uri, bootstrap);
                        case CACHED:
                            return this.createCachedConnectionPool(uri, bootstrap);
                        case SINGLE:
                            return this.createSingleConnectionPool(uri, bootstrap);
                        case CUSTOM:
                            // The custom pool receives only this object as stats listener; it is
                            // given neither the bootstrap nor the uri-based handler the built-in
                            // pools get.
                            ConnectionPool connectionPool = this.connectionPoolProvider.connectionPool(this);
                            if (Objects.isNull(connectionPool)) {
                                throw new ConnectionException("Connection pool provider returned null connection pool");
                            }
                            return ConnectionPoolHolder.builder()
                                    .connectionPool(connectionPool)
                                    .build();
                        // Reached for any mode value not listed above.
                        default:
                            throw new ConnectionException("Invalid connection pool mode");
                    }
                })
                .blockingGet();
    }

    /**
     * Fixed pool capped at maximumConnections; the anonymous handler ties the ChannelInitializer
     * to the pool's lifecycle events.
     */
    private ConnectionPoolHolder createFixedConnectionPool(URI uri, Bootstrap bootstrap) {
        ConnectionPool connectionPool =
                FixedConnectionPool.builder()
                        .bootstrap(bootstrap)
                        .maxConnections(this.maximumConnections)
                        .maxIdleConnections(this.maxIdleConnections)
                        .maxIdleConnectionDuration(this.maxIdleConnectionDuration)
                        .name(String.format("%s:%s", uri.getHost(), uri.getPort()))
                        .statsListener(this)
                        .handler(new ConnectionPoolHandler() {
                            @Override
                            public void released(Connection connection) {
                                // Per-use handlers come off when a connection goes back to the
                                // pool, so an idle channel carries only what initialize set up.
                                SnoopyConnectionPool.this.channelInitializer.uninstallHandlers(connection.channel());
                            }

                            @Override
                            public void acquired(Connection connection) {
                                // Handlers are installed on each acquire, pairing with the
                                // uninstall on release.
                                SnoopyConnectionPool.this.channelInitializer.installHandlers(connection.channel());
                            }

                            @Override
                            public void channelCreated(Channel channel) {
                                // Runs once per newly created channel with this pool's uri, before
                                // any acquire installs per-use handlers.
                                SnoopyConnectionPool.this.channelInitializer.initialize(uri, channel);
                            }
                        })
                        .build();
        return ConnectionPoolHolder.builder()
                .connectionPool(connectionPool)
                .build();
    }

    /**
     * Same handler wiring as the fixed pool, but no maximumConnections is passed, so any
     * connection cap is left to CachedConnectionPool.
     */
    private ConnectionPoolHolder createCachedConnectionPool(URI uri, Bootstrap bootstrap) {
        ConnectionPool connectionPool =
                CachedConnectionPool.builder()
                        .bootstrap(bootstrap)
                        .maxIdleConnections(this.maxIdleConnections)
                        .maxIdleConnectionDuration(this.maxIdleConnectionDuration)
                        .name(String.format("%s:%s", uri.getHost(), uri.getPort()))
                        .statsListener(this)
                        .handler(new ConnectionPoolHandler() {
                            @Override
                            public void released(Connection connection) {
                                SnoopyConnectionPool.this.channelInitializer.uninstallHandlers(connection.channel());
                            }

                            @Override
                            public void acquired(Connection connection) {
                                SnoopyConnectionPool.this.channelInitializer.installHandlers(connection.channel());
                            }

                            @Override
                            public void channelCreated(Channel channel) {
                                SnoopyConnectionPool.this.channelInitializer.initialize(uri, channel);
                            }
                        })
                        .build();
        return ConnectionPoolHolder.builder()
                .connectionPool(connectionPool)
                .build();
    }

    /**
     * A FixedConnectionPool capped at one connection, ignoring maximumConnections; idle limits
     * still apply.
     */
    private ConnectionPoolHolder createSingleConnectionPool(URI uri, Bootstrap bootstrap) {
        ConnectionPool connectionPool =
                FixedConnectionPool.builder()
                        .bootstrap(bootstrap)
                        .maxConnections(1)
                        .maxIdleConnections(this.maxIdleConnections)
                        .maxIdleConnectionDuration(this.maxIdleConnectionDuration)
                        .name(String.format("%s:%s", uri.getHost(), uri.getPort()))
                        .statsListener(this)
                        .handler(new ConnectionPoolHandler() {
                            @Override
                            public void released(Connection connection) {
                                SnoopyConnectionPool.this.channelInitializer.uninstallHandlers(connection.channel());
                            }

                            @Override
                            public void acquired(Connection connection) {
                                SnoopyConnectionPool.this.channelInitializer.installHandlers(connection.channel());
                            }

                            @Override
                            public void channelCreated(Channel channel) {
                                SnoopyConnectionPool.this.channelInitializer.initialize(uri, channel);
                            }
                        })
                        .build();
        return ConnectionPoolHolder.builder()
                .connectionPool(connectionPool)
                .build();
    }


    /**
     * Pairs a pool with the most recent stats it reported; pools are built without stats, so the
     * reference holds null until the first stats callback.
     */
    private static class ConnectionPoolHolder {
        private final AtomicReference<ConnectionPoolStats> stats;
        private final ConnectionPool connectionPool;

        @Builder
        ConnectionPoolHolder(ConnectionPool connectionPool, ConnectionPoolStats stats) {
            this.connectionPool = connectionPool;
            // An AtomicReference so stats callbacks can replace the snapshot without locking.
            this.stats = new AtomicReference<>(stats);
        }
    }

}
