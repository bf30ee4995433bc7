/*
 * Supplies Netty client bootstraps, each wrapped in an RxJava Single, aimed at the host and port
 * of a given URI. The constructor creates the thread pool and the event loop group once. Each
 * bootstrap call builds a new Bootstrap on that group, with the socket channel class that matches
 * the group's transport, socket options from the config, and options specific to that transport.
 * Calling shutdown stops the group and the pool, so bootstraps built after it point at a stopped
 * group.
 */
package org.bitbucket.lorridor.snoopy.client.bootstrap;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollChannelOption;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollMode;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.kqueue.KQueue;
import io.netty.channel.kqueue.KQueueChannelOption;
import io.netty.channel.kqueue.KQueueEventLoopGroup;
import io.netty.channel.kqueue.KQueueSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.reactivex.rxjava3.core.Single;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.extern.log4j.Log4j2;

import org.bitbucket.lorridor.snoopy.client.SnoopyConfig;
import org.bitbucket.lorridor.snoopy.model.Scheme;

/**
 * Builds a Netty Bootstrap for a URI, choosing the Epoll transport first, then KQueue, then NIO.
 * Every bootstrap shares the one event loop group, which runs on the fixed-size executor built in the
 * constructor.
 */
@Log4j2
public class SnoopyBootstrapProvider implements BootstrapProvider {
    /**
     * Read on every bootstrap call, so the options use the config's values at that moment.
     */
    private final SnoopyConfig config;
    private final ExecutorService workerExecutor;
    private final EventLoopGroup eventLoopGroup;

    @Builder
    SnoopyBootstrapProvider(SnoopyConfig config) {
        this.config = config;
        // A zero or negative configured count falls back to the processor count, e.g. 0 on an
        // 8-core machine gives 8 threads. The group asks for as many loops as the executor has
        // threads. One group serves every host.
        int workerThreads = config.getWorkerExecutorThreads() > 0 ? config.getWorkerExecutorThreads() : Runtime.getRuntime().availableProcessors();
        workerExecutor = Executors.newFixedThreadPool(workerThreads);
        // The same availability checks are repeated in bootstrap, so the chosen channel class
        // always belongs to the same transport as this group, which Netty requires for
        // registration.
        eventLoopGroup = Epoll.isAvailable()
            ? new EpollEventLoopGroup(workerThreads, workerExecutor)
            : KQueue.isAvailable()
                ? new KQueueEventLoopGroup(workerThreads, workerExecutor)
                : new NioEventLoopGroup(workerThreads, workerExecutor);
    }

    @Override
    public void shutdown() {
        // Closes every channel of the group and waits for its loops to end, then stops their threads.
        eventLoopGroup.shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
        // Runs only after the group's loops have ended, so no loop thread is cut off mid-task.
        workerExecutor.shutdown();
    }

    @Override
    public Single<Bootstrap> bootstrap(URI uri) {
        String hostname = uri.getHost();
        Scheme scheme = Scheme.forValue(uri.getScheme());
        int port = (uri.getPort() == -1) ? scheme.port() : uri.getPort();
        final Class<? extends Channel> channelClass = Epoll.isAvailable()
            ? EpollSocketChannel.class
            : KQueue.isAvailable()
                ? KQueueSocketChannel.class
                : NioSocketChannel.class;

        // Options set here are applied to every channel this bootstrap later opens, and no
        // connection is made yet.
        Bootstrap bootstrap = new Bootstrap()
            .remoteAddress(hostname, port)
            .group(eventLoopGroup)
            .channel(channelClass)
            .option(ChannelOption.SO_KEEPALIVE, true)
            .option(ChannelOption.TCP_NODELAY, config.isTcpNoDelay())
            .option(ChannelOption.SO_SNDBUF, (int) config.getSendBufferSize())
            .option(ChannelOption.SO_RCVBUF, (int) config.getReceiveBufferSize())
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int) config.getConnectionTimeoutUnit().toMillis(config.getConnectionTimeout()))
            .option(ChannelOption.WRITE_BUFFER_WATER_MARK,
                new WriteBufferWaterMark((int) config.getWriteBufferLowWaterMark(), (int) config.getWriteBufferHighWaterMark())
            );
        // Epoll-only options are added just for the Epoll channel class, since they are defined by
        // that transport alone.
        if (channelClass == EpollSocketChannel.class) {
            log.debug("Using native transport api Epoll");
            bootstrap
                .option(EpollChannelOption.EPOLL_MODE, EpollMode.EDGE_TRIGGERED)
                .option(EpollChannelOption.TCP_QUICKACK, true)
                .option(EpollChannelOption.TCP_FASTOPEN_CONNECT, true)
                .option(EpollChannelOption.SO_REUSEADDR, true)
                .option(EpollChannelOption.TCP_CORK, true);
        }
        // KQueue-only options are likewise applied only when the KQueue channel class was chosen.
        if (channelClass == KQueueSocketChannel.class) {
            log.debug("Using native transport api KQueue");
            bootstrap
                .option(KQueueChannelOption.TCP_NOPUSH, false)
                .option(KQueueChannelOption.SO_REUSEADDR, true)
                .option(KQueueChannelOption.RCV_ALLOC_TRANSPORT_PROVIDES_GUESS, false);
        }
        // The Single emits this already-built bootstrap, and the caller does the connect.
        return Single.just(bootstrap);
    }

}
