/*
 * Adapts a SnoopyConfig into the HTTP/1.1 implementation of ApplicationProtocol by building a
 * bootstrap provider, a channel initializer and a connection pool, then forwarding each interface
 * method to one of them. The pool is handed this object as both its bootstrap provider and its
 * channel initializer, so bootstraps and pipeline setup for pooled channels route back through the
 * bootstrap and initialize methods here. Shutdown stops all three collaborators.
 */
package org.bitbucket.lorridor.snoopy.client.http;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.reactivex.rxjava3.core.Single;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import lombok.Builder;

import org.bitbucket.lorridor.snoopy.client.ApplicationProtocol;
import org.bitbucket.lorridor.snoopy.client.ChannelInitializer;
import org.bitbucket.lorridor.snoopy.client.SnoopyConfig;
import org.bitbucket.lorridor.snoopy.client.bootstrap.BootstrapProvider;
import org.bitbucket.lorridor.snoopy.client.bootstrap.Connection;
import org.bitbucket.lorridor.snoopy.client.bootstrap.ConnectionProvider;
import org.bitbucket.lorridor.snoopy.client.bootstrap.SnoopyBootstrapProvider;
import org.bitbucket.lorridor.snoopy.client.bootstrap.SnoopyConnectionPool;
import org.bitbucket.lorridor.snoopy.util.ByteUnit;

public class Http11ApplicationProtocol implements ApplicationProtocol {
    /**
     * Creates the per-URI Bootstrap; the pool reaches it through bootstrap(URI) on this object
     * rather than holding it directly.
     */
    private final BootstrapProvider bootstrapProvider;
    private final ConnectionProvider connectionProvider;
    private final ChannelInitializer channelInitializer;

    @Builder
    public Http11ApplicationProtocol(SnoopyConfig config) {
        this.bootstrapProvider = SnoopyBootstrapProvider.builder()
                .config(config)
                .build();
        // Timeouts and insecure come from the config; the other pipeline settings are fixed. Sizes
        // are in KiB, so 8 KiB is 8192 bytes.
        this.channelInitializer = SnoopyHttp11ChannelInitializer.builder()
                .readTimeOut(config.getReadTimeout())
                .readTimeOutUnit(config.getReadTimeoutUnit())
                .idleTime(config.getIdleTimeout())
                .idleTimeUnit(config.getIdleTimeoutUnit())
                .maxChunkSize((int) ByteUnit.KIB.toBytes(8.0D))
                .maxInitialLineSize((int) ByteUnit.KIB.toBytes(4.0D))
                .maxHeaderSize((int) ByteUnit.KIB.toBytes(8.0D))
                .failOnMissingResponse(true)
                .validateHeaders(false)
                .trafficCheckInterval(1L)
                .trafficCheckIntervalUnit(TimeUnit.SECONDS)
                .insecure(config.isInsecure())
                .build();
        // Built last because it receives this instead of the two collaborators, so the fields that
        // bootstrap and initialize delegate to are already assigned when the pool takes its
        // reference. The idle duration is passed in nanoseconds, for example 30 with SECONDS
        // becomes 30,000,000,000.
        this.connectionProvider = SnoopyConnectionPool.builder()
                .bootstrapProvider(this)
                .channelInitializer(this)
                .maximumConnections(config.getMaximumHostConnections())
                .maxIdleConnections(config.getMaximumHostIdleConnections())
                .maxIdleConnectionDuration(config.getMaximumConnectionIdleDurationUnit()
                        .toNanos(config.getMaximumConnectionIdleDuration()))
                .mode(config.getConnectionPoolMode())
                .statsListener(config.getConnectionPoolStatsListener())
                .build();
    }

    @Override
    public Single<Bootstrap> bootstrap(URI uri) {
        return bootstrapProvider.bootstrap(uri);
    }

    @Override
    public void initialize(URI uri, Channel channel) {
        channelInitializer.initialize(uri, channel);
    }

    @Override
    public void installHandlers(Channel channel) {
        channelInitializer.installHandlers(channel);
    }

    @Override
    public void uninstallHandlers(Channel channel) {
        channelInitializer.uninstallHandlers(channel);
    }

    @Override
    public Single<Connection> connect(URI uri) {
        // Delegates to the pool, whose limits come from the config's per-host maximum and idle
        // connection settings.
        return connectionProvider.connect(uri);
    }

    @Override
    public void release(Connection connection) {
        connectionProvider.release(connection);
    }

    @Override
    public void shutdown() {
        // The initializer is stopped first and the bootstrap provider last, after the pool that
        // obtains its bootstraps from that provider through this object.
        channelInitializer.shutdown();
        connectionProvider.shutdown();
        bootstrapProvider.shutdown();
    }
}
