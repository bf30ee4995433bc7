/*
 * Routes inbound messages of one class to at most one registered SnoopyResponse at a time.
 * register claims the handler only when no response is held, and channelRead passes each matching
 * message to it until onNext returns false, then releases it and clears the slot. A message is
 * released and dropped when no response is held, when the held response is released, or when the
 * message is of another class. Exceptions, an inactive channel, unregistration and handler removal
 * all clear the slot, and the first two also send a ClientException to the response that was held.
 */
package org.bitbucket.lorridor.snoopy.client.handlers;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.bitbucket.lorridor.snoopy.client.ClientException;
import org.bitbucket.lorridor.snoopy.client.ResponseRegistrar;
import org.bitbucket.lorridor.snoopy.client.SnoopyResponse;

/**
 * This handler to process messages if its instance of type clazz
 *
 * @param <T> - message type
 */
@Log4j2
public class SnoopyInboundMessageHandler<T> extends ChannelInboundHandlerAdapter implements ResponseRegistrar<T> {
    /**
     * The single current response, where null means free; compareAndSet lets only the holder clear
     * it.
     */
    private final AtomicReference<SnoopyResponse<T>> atomicResponse;
    private final Class<T> clazz;

    @SuppressWarnings("unchecked")
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        SnoopyResponse<T> response = atomicResponse.get();

        // A message of the wrong class also removes the held response from the slot, without
        // calling it.
        if (Objects.isNull(response) || response.isReleased() || !clazz.isInstance(msg)) {
            ReferenceCountUtil.safeRelease(msg);  // release message
            if (Objects.nonNull(response)) atomicResponse.compareAndSet(response, null);  // null response after compare
            return;
        }

        T messageObject = clazz.cast(msg);
        try {
            // False from onNext means the response wants no more messages, so it is released and
            // the slot is freed for the next register.
            if (!response.onNext(messageObject)) {
                // values must be consumed (released)
                response.release("Last http content was received");
                atomicResponse.compareAndSet(response, null);
            }
        } catch (Exception exc) {
            // On failure the message is released here, because the response did not take it.
            ReferenceCountUtil.safeRelease(msg);  // release message on error
            atomicResponse.compareAndSet(response, null);
            response.onError(new ClientException(exc));
        } catch (Throwable throwable) {
            ReferenceCountUtil.safeRelease(msg);
            atomicResponse.compareAndSet(response, null);
            response.onError(throwable);
            throw throwable;
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        SnoopyResponse<T> response = atomicResponse.get();
        if (Objects.nonNull(response)) {
            // The slot is cleared before onError runs, so a register call made from onError finds
            // the handler free.
            deregisterAll();
            response.onError(new ClientException(cause));
        }
        ctx.close();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        SnoopyResponse<T> response = atomicResponse.get();
        if (Objects.nonNull(response)) {
            deregisterAll();
            // The remote address is cast to InetSocketAddress to give the host and port in the
            // message.
            InetSocketAddress socketAddress = (InetSocketAddress) ctx.channel().remoteAddress();
            response.onError(
                new ClientException(String.format("Inactive channel %s:%s", socketAddress.getHostString(), socketAddress.getPort()))
            );
        }
        ctx.close();
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        deregisterAll();
        super.channelUnregistered(ctx);
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        deregisterAll();
        super.handlerRemoved(ctx);
    }

    @Override
    public boolean deregister(@NonNull SnoopyResponse<T> response) {
        // Returns false and changes nothing if another response, or none, is held.
        return atomicResponse.compareAndSet(response, null);
    }

    @Override
    public void deregisterAll() {
        atomicResponse.set(null);
    }

    @Override
    public boolean register(@NonNull SnoopyResponse<T> response) {
        // Returns false when a response is already held; calls are not queued.
        return atomicResponse.compareAndSet(null, response);
    }


    public SnoopyInboundMessageHandler(@NonNull Class<T> clazz) {
        atomicResponse = new AtomicReference<>(null);
        this.clazz = clazz;
    }

}
