/*
 * Delivers a channel's TLS session to the single request registered on this handler, whichever
 * happens first: a successful handshake event notifies a request that is already registered, and
 * register notifies a request that arrives after the handshake. The session is kept once seen, so
 * each later request registered here still receives it.
 */
package org.bitbucket.lorridor.snoopy.client.handlers;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLSession;

import lombok.NonNull;

import org.bitbucket.lorridor.snoopy.client.RequestRegistrar;
import org.bitbucket.lorridor.snoopy.client.SnoopyRequest;

/**
 * Sits behind the {@link SslHandler} and hands the TLS session to the registered request once the handshake has
 * succeeded, or at register when it already has.
 *
 * @param <T> message type of the request
 */
public class SnoopySslHandler<T> extends ChannelInboundHandlerAdapter implements RequestRegistrar<T, SnoopyRequest<T>> {

    /**
     * Holds at most one request; null means no request is registered.
     */
    private final AtomicReference<SnoopyRequest<T>> atomicRequest = new AtomicReference<>(null);
    /**
     * Stays null until a handshake succeeds, then keeps that session.
     */
    private final AtomicReference<SSLSession> atomicSession = new AtomicReference<>(null);

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Failed handshakes and all other events skip this block.
        if (evt instanceof SslHandshakeCompletionEvent && ((SslHandshakeCompletionEvent) evt).isSuccess()) {
            // The session is read from the pipeline's SslHandler, which must be present when the
            // handshake event fires.
            SSLSession session = ctx.pipeline().get(SslHandler.class).engine().getSession();
            atomicSession.set(session);
            SnoopyRequest<T> request = atomicRequest.get();
            if (Objects.nonNull(request)) {
                request.handshake(session);
            }
        }
        // Forwarded in every case so handlers after this one still see the event.
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public boolean register(@NonNull SnoopyRequest<T> request) {
        // A second request is refused while one is registered; the caller gets false and nothing
        // changes.
        if (!atomicRequest.compareAndSet(null, request)) {
            return false;
        }
        SSLSession session = atomicSession.get();
        // Covers a request that registers after the handshake event has already passed.
        if (Objects.nonNull(session)) {
            request.handshake(session);
        }
        return true;
    }

    @Override
    public boolean deregister(@NonNull SnoopyRequest<T> request) {
        // Clears only when the given request is the registered one, so a stale deregister leaves a
        // newer request in place.
        return atomicRequest.compareAndSet(request, null);
    }

    @Override
    public void deregisterAll() {
        // The stored session is left as it is, so a request registered later still gets its
        // handshake.
        atomicRequest.set(null);
    }
}
