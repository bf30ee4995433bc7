/*
 * Wraps one Netty channel in the pool and routes work through the handlers in its pipeline.
 * Requests and responses are offered to the matching registrar handlers, and writes report their
 * outcome through success and error callbacks. On release, every Registrar in the pipeline is
 * cleared and the connection is passed to the onRelease consumer. close() does the same release
 * once the channel has closed. The connection also tracks when it last went idle and whether it
 * was reused, which decides the connect time it reports.
 */
package org.bitbucket.lorridor.snoopy.client.bootstrap;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import java.net.InetSocketAddress;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import lombok.Builder;
import lombok.NonNull;

import org.bitbucket.lorridor.snoopy.client.ErrorCallback;
import org.bitbucket.lorridor.snoopy.client.Registrar;
import org.bitbucket.lorridor.snoopy.client.RequestRegistrar;
import org.bitbucket.lorridor.snoopy.client.ResponseRegistrar;
import org.bitbucket.lorridor.snoopy.client.SnoopyRequest;
import org.bitbucket.lorridor.snoopy.client.SnoopyResponse;
import org.bitbucket.lorridor.snoopy.client.SuccessCallback;
import org.bitbucket.lorridor.snoopy.client.handlers.SnoopyInboundMessageTimeoutHandler;

public class Connection {

    private final Channel channel;
    private final long connectedAt;
    /**
     * Holds the System.nanoTime() value at the last release(), and getIdleTime() measures from it.
     */
    private final AtomicLong idleStartTime;
    private final Consumer<Connection> onRelease;
    /**
     * Connect cost supplied by the builder, reported by time() only until the connection is marked
     * cached.
     */
    private final long connectionTime;
    private final AtomicBoolean cached;

    @Builder
    protected Connection(@NonNull Channel channel, Consumer<Connection> onRelease, long connectionTime) {
        this.onRelease = onRelease;
        this.channel = channel;
        this.connectedAt = System.nanoTime();
        this.idleStartTime = new AtomicLong(0);
        this.connectionTime = connectionTime;
        this.cached = new AtomicBoolean(false);
    }

    /**
     * Calls register on every ResponseRegistrar in the pipeline and ANDs the answers. The result
     * is true only if all of them accept, and also true when there are none.
     */
    public <T> boolean register(SnoopyResponse<T> response) {
        final AtomicBoolean result = new AtomicBoolean(true);
        channel.pipeline().forEach(entry -> {
            if (entry.getValue() instanceof ResponseRegistrar) {
                boolean res = ((ResponseRegistrar) entry.getValue()).register(response);
                result.set(result.get() && res);
                if (!result.get()) {
                    return;
                }
            }
        });
        return result.get();
    }

    /**
     * Same AND-combination as for responses, applied to each RequestRegistrar in the pipeline.
     */
    public <T> boolean register(SnoopyRequest<T> request) {
        final AtomicBoolean result = new AtomicBoolean(true);
        channel.pipeline().forEach(entry -> {
            if (entry.getValue() instanceof RequestRegistrar) {
                boolean res = ((RequestRegistrar) entry.getValue()).register(request);
                result.set(result.get() && res);
            }
        });
        return result.get();
    }

    public void writeAndFlush(
            @NonNull Object msg,
            @NonNull SuccessCallback successCallback,
            @NonNull ErrorCallback errorCallback
    ) {
        ChannelFuture channelFuture = channel().writeAndFlush(msg);
        handleChannelFuture(channelFuture, successCallback, errorCallback);
    }

    private void handleChannelFuture(
            ChannelFuture channelFuture,
            SuccessCallback successCallback,
            ErrorCallback errorCallback
    ) {
        // If the write has already completed, the callback runs at once on the calling thread;
        // otherwise it runs later from a future listener.
        if (channelFuture.isDone()) {
            if (channelFuture.isSuccess()) {
                successCallback.onSuccess();
            } else {
                // A failed future with no cause still yields a ConnectionException, carrying a
                // generic message.
                errorCallback.onError(Optional.ofNullable(channelFuture.cause()).map(ConnectionException::new).orElseGet(() -> new ConnectionException("Connection write failed")));
            }
            return;
        }
        channelFuture.addListener(cf -> {
            if (channelFuture.isSuccess()) {
                successCallback.onSuccess();
            } else {
                errorCallback.onError(Optional.ofNullable(channelFuture.cause()).map(ConnectionException::new).orElseGet(() -> new ConnectionException("Connection write failed")));
            }
        });
    }

    public String getHost() {
        InetSocketAddress inetAddr = (InetSocketAddress) channel.remoteAddress();
        return inetAddr.getHostString();
    }

    public int getPort() {
        InetSocketAddress inetAddr = (InetSocketAddress) channel.remoteAddress();
        return inetAddr.getPort();
    }

    public boolean isCached() {
        return cached.get();
    }

    public void cached() {
        this.cached.set(true);
    }

    public long time() {
        // Reused connections report 0. A fresh one with connectionTime 120 reports 120 until
        // cached() is called.
        return cached.get() ? 0L : connectionTime;
    }

    public long getIdleTime() {
        return System.nanoTime() - idleStartTime.get();
    }

    public void release() {
        // The idle clock is restarted before the pool gets the connection back, so getIdleTime()
        // counts from this release.
        idleStartTime.set(System.nanoTime());
        channel.pipeline().forEach(entry -> {
            if (entry.getValue() instanceof Registrar) {
                ((Registrar) entry.getValue()).deregisterAll();
            }
        });
        // The registrars are emptied before handing back, so the next user does not inherit
        // registrations from the previous one.
        onRelease.accept(this);
    }

    public void startResponseTimeout() {
        SnoopyInboundMessageTimeoutHandler<?> timeoutHandler = channel.pipeline()
                .get(SnoopyInboundMessageTimeoutHandler.class);
        if (Objects.nonNull(timeoutHandler)) {
            timeoutHandler.watch();
        }
    }

    public void close() {
        try {
            // release() runs once the close completes, or right away if closing throws. For an
            // Error, release() runs and then the Error is rethrown.
            ChannelFuture channelFuture = channel.close();
            if (channelFuture.isDone()) {
                release();
                return;
            }
            channelFuture.addListener(future -> release());
        } catch (Exception exc) {
            release();
        } catch (Throwable throwable) {
            release();
            throw throwable;
        }
    }

    public boolean isValid() {
        // A connection is usable only if the channel is active, open and currently writable; any
        // false check makes the pools discard it.
        return Objects.nonNull(channel) && channel.isActive() && channel.isOpen() && channel.isWritable();
    }

    public Channel channel() {
        return channel;
    }

}
