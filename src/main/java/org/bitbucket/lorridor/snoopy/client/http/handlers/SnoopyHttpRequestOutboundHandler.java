/*
 * Streams the HTTP objects of a registered request into a Netty pipeline while following the
 * channel's writability. Writing the registered request itself starts a blocking subscription to
 * its flowable, and each emitted object is either written at once or queued, with the request
 * paused, while the channel is not writable. Writability changes drain the queue and then resume
 * the request, or pause it. The futures of the writes drive the request's progress and error
 * callbacks, its success callback on last content, and the caller's promise. Lifecycle and error
 * events clear the registration, the counters and the queue.
 */
package org.bitbucket.lorridor.snoopy.client.http.handlers;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.ReferenceCountUtil;
import io.reactivex.rxjava3.internal.subscribers.BoundedSubscriber;

import java.util.LinkedList;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Builder;

import org.bitbucket.lorridor.snoopy.client.ErrorCallback;
import org.bitbucket.lorridor.snoopy.client.ProgressCallback;
import org.bitbucket.lorridor.snoopy.client.RequestRegistrar;
import org.bitbucket.lorridor.snoopy.client.SuccessCallback;
import org.bitbucket.lorridor.snoopy.client.http.HttpRequestException;
import org.bitbucket.lorridor.snoopy.client.http.SnoopyHttpRequest;
import org.reactivestreams.Subscription;

/**
 * A channel outbound handler which intercepts outbound HTTP requests.
 */
public class SnoopyHttpRequestOutboundHandler extends ChannelDuplexHandler implements RequestRegistrar<HttpObject, SnoopyHttpRequest> {

    /**
     * Objects produced while the channel was not writable, kept in production order; writePending
     * drains them and deregisterAll drops them.
     */
    private final Queue<PendingWrite> pendingWriteQueue;
    /**
     * The one request this handler serves; null means none is registered.
     */
    private final AtomicReference<SnoopyHttpRequest> atomicRequest;
    /**
     * Number of queued entries; writePending and deregisterAll read this counter rather than the
     * queue to decide whether entries remain.
     */
    private final AtomicInteger pendingWriteCount;
    /**
     * Sum of readable bytes of queued HttpContent, where non-content objects count zero; e.g. a
     * header object plus contents of 100 and 28 bytes give 128.
     */
    private final AtomicLong pendingWriteSize;

    /**
     * Constructs a {@code SnoopyHttpRequestOutboundHandler}.
     */
    public SnoopyHttpRequestOutboundHandler() {
        super();
        this.pendingWriteQueue = new LinkedList<>();
        this.atomicRequest = new AtomicReference<>(null);
        this.pendingWriteCount = new AtomicInteger(0);
        this.pendingWriteSize = new AtomicLong(0);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Only request objects are intercepted; any other message goes straight to super.write
        // below.
        if (msg instanceof SnoopyHttpRequest) {
            SnoopyHttpRequest registered = atomicRequest.get();
            SnoopyHttpRequest request = (SnoopyHttpRequest) msg;

            // Identity comparison: the written request must be the very instance registered, so
            // writing while nothing is registered fails too; both requests, the promise and the
            // caller all see the error.
            if (registered != msg) {
                Exception error = new IllegalStateException("Resumed request is not equal to the passed request");
                if (Objects.nonNull(registered)) {
                    registered.onError(error);
                }
                request.onError(error);
                if (Objects.nonNull(promise)) {
                    promise.setFailure(error);
                }
                throw error;
            } else if (!writePending(ctx)) {
                request.pause();
                return;
            } else {
                // Pulls the request's HTTP objects in batches of 5
                AtomicReference<Throwable> failure = new AtomicReference<>(null);
                BoundedSubscriber<HttpObject> subscriber =
                    new BoundedSubscriber<HttpObject>(
                        httpObject -> trySend(ctx, request, httpObject, promise),
                        throwable -> {
                            request.onError(throwable);
                            failure.set(throwable);
                        },
                        () -> {
                        },
                        (Subscription subscription) -> subscription.request(5), 5);
                // Blocks the calling thread until the flowable completes or errors.
                // handleThrowable rethrows errors, so they leave write as exceptions and fail the
                // promise.
                request.toFlowable(ctx.alloc()).blockingSubscribe(subscriber);
                // The failure recorded in the subscriber is rethrown only after blockingSubscribe
                // returns, so it surfaces on the thread that called write.
                if (Objects.nonNull(failure.get())) {
                    handleThrowable(failure.get());
                }
                // The request object itself is never passed downstream; only the objects it
                // produces are.
                return;
            }
        }

        super.write(ctx, msg, promise);
    }

    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
        SnoopyHttpRequest request = atomicRequest.get();
        if (Objects.nonNull(request)) {
            // Follows Netty's water marks: the request produces only while the outbound buffer has
            // room. Queued writes go first, since a completed body is not written again on resume.
            if (ctx.channel().isWritable()) {
                writePending(ctx);
                request.resume();
            } else {
                request.pause();
            }
        }
        // The event is propagated whether or not a request is registered.
        super.channelWritabilityChanged(ctx);
    }

    @Override
    public boolean register(SnoopyHttpRequest registrant) {
        // Succeeds only from the empty state, so a second registration, even of the same instance,
        // returns false.
        return atomicRequest.compareAndSet(null, registrant);
    }

    @Override
    public boolean deregister(SnoopyHttpRequest registrant) {
        // Clears the slot only while it still holds this registrant, so a stale deregister leaves
        // a newer registration in place.
        return atomicRequest.compareAndSet(registrant, null);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // Inactive, unregistered, removed and exception events all reset state the same way before
        // propagating.
        deregisterAll();
        ctx.fireChannelInactive();
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) {
        deregisterAll();
        ctx.fireChannelUnregistered();
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        deregisterAll();
        super.handlerRemoved(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        deregisterAll();
        super.exceptionCaught(ctx, cause);
    }

    @Override
    public void deregisterAll() {
        // Clears the registration and resets the counters. The queue is cleared only when the
        // count shows entries; its buffers are released and its promises failed.
        atomicRequest.set(null);
        // getAndSet returns the old count, which decides below whether the queue needs clearing.
        int pendingWritesCount = pendingWriteCount.getAndSet(0);
        pendingWriteSize.set(0);
        if (pendingWritesCount > 0) {
            pendingWriteQueue.forEach(pendingWrite -> {
                ReferenceCountUtil.safeRelease(pendingWrite.httpObject);
                if (Objects.nonNull(pendingWrite.errorPromise)) {
                    // tryFailure leaves a promise that already completed unchanged.
                    pendingWrite.errorPromise.tryFailure(new HttpRequestException("Request write was dropped"));
                }
            });
            pendingWriteQueue.clear();
        }
    }

    /**
     * Errors are rethrown as they are; any other throwable is wrapped in HttpRequestException,
     * which needs no throws clause here.
     */
    private void handleThrowable(Throwable throwable) {
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        throw new HttpRequestException(throwable);
    }

    private void enqueue(SnoopyHttpRequest request, HttpObject httpObject, ChannelPromise promise) {
        // The success callback and success promise are attached only to LastHttpContent, so the
        // caller's promise succeeds only once the final object is written, while it is the error
        // promise of every object so any failed write fails it.
        if (!pendingWriteQueue.offer(PendingWrite.builder()
            .httpObject(httpObject)
            .successCallback(httpObject instanceof LastHttpContent ?
                request::onSuccess : SuccessCallback.DO_NOTHING_SUCCESS_CALLBACK)
            .errorCallback(request::onError)
            .successPromise(httpObject instanceof LastHttpContent ? promise : null)
            .errorPromise(promise)
            .progressCallback(request::onProgress)
            .build())) {
            throw new IllegalStateException("Cannot enqueue http object");
        }
        // Header objects add nothing; a 64-byte content adds 64.
        pendingWriteSize.addAndGet(httpObject instanceof HttpContent ? ((HttpContent) httpObject).content().readableBytes() : 0);
        pendingWriteCount.incrementAndGet();
    }

    private void trySend(ChannelHandlerContext ctx, SnoopyHttpRequest request, HttpObject httpObject,
        ChannelPromise promise) {

        // Queued objects are written first so the current one cannot overtake them.
        writePending(ctx);
        if (!ctx.channel().isWritable()) {
            request.pause();
            enqueue(request, httpObject, promise);
            // Flushing pushes buffered bytes out so the channel can become writable again and
            // trigger a resume.
            ctx.flush();
            return;
        }
        // The callbacks and promises are split the same way as in enqueue.
        write(ctx, httpObject, httpObject instanceof LastHttpContent ? request::onSuccess :
            SuccessCallback.DO_NOTHING_SUCCESS_CALLBACK, request::onError,
            httpObject instanceof LastHttpContent ? promise : null, promise, request::onProgress);
    }

    private boolean writePending(ChannelHandlerContext ctx) {
        PendingWrite pendingWrite;
        // The loop stops when the queue is empty or the channel turns unwritable mid-drain;
        // counters are reduced before each write.
        while (ctx.channel().isWritable() && (pendingWrite = pendingWriteQueue.poll()) != null) {
            pendingWriteCount.decrementAndGet();
            pendingWriteSize
                .addAndGet(pendingWrite.httpObject instanceof HttpContent ? -((HttpContent) pendingWrite.httpObject)
                    .content()
                    .readableBytes() : 0);
            write(ctx, pendingWrite.httpObject, pendingWrite.successCallback, pendingWrite.errorCallback,
                pendingWrite.successPromise, pendingWrite.errorPromise, pendingWrite.progressCallback);
        }
        if (!ctx.channel().isWritable()) {
            ctx.flush();
        }
        // True only when nothing remains queued; e.g. with three queued and the channel unwritable
        // after one write, the count is 2 and false is returned.
        return pendingWriteCount.get() < 1;
    }

    private void write(ChannelHandlerContext ctx, HttpObject httpObject, SuccessCallback successCallback, ErrorCallback errorCallback,
        ChannelPromise successPromise, ChannelPromise errorPromise, ProgressCallback progressCallback) {

        try {
            // Size is read before writing, since the buffer may be released once the write
            // completes.
            int bytesWritten = httpObject instanceof HttpContent ? ((HttpContent) httpObject).content().readableBytes() : 0;
            // Earlier objects only accumulate in the outbound buffer; the last one flushes
            // everything.
            ChannelFuture channelFuture = httpObject instanceof LastHttpContent ? ctx.writeAndFlush(httpObject) :
                ctx.write(httpObject);

            handleChannelFuture(channelFuture, successCallback, errorCallback, successPromise, errorPromise,
                progressCallback, bytesWritten);
        } catch (Throwable throwable) {
            // On a synchronous throw the object is released, the request told and the throwable
            // rethrown to the caller.
            ReferenceCountUtil.safeRelease(httpObject);
            errorCallback.onError(throwable);
            throw throwable;
        }
    }

    private void handleChannelFuture(ChannelFuture channelFuture, SuccessCallback successCallback,
        ErrorCallback errorCallback, ChannelPromise successPromise, ChannelPromise errorPromise,
        ProgressCallback progressCallback, int bytesWritten) {

        // A future already done is handled inline; otherwise the listener handles it on
        // completion.
        if (channelFuture.isDone()) {
            handleSuccessOrFailure(channelFuture, successCallback, errorCallback, successPromise, errorPromise,
                progressCallback, bytesWritten);
        } else {
            channelFuture.addListener(cf -> handleSuccessOrFailure(channelFuture, successCallback, errorCallback,
                successPromise, errorPromise, progressCallback, bytesWritten));
        }
    }

    private void handleSuccessOrFailure(ChannelFuture channelFuture, SuccessCallback successCallback,
        ErrorCallback errorCallback, ChannelPromise successPromise, ChannelPromise errorPromise,
        ProgressCallback progressCallback, int bytesWritten) {

        // Success reports the byte count captured before the write, e.g. onProgress(512) for a
        // 512-byte content and onProgress(0) for a header object.
        if (channelFuture.isSuccess()) {
            successCallback.onSuccess();
            progressCallback.onProgress(bytesWritten);
            if (Objects.nonNull(successPromise)) {
                successPromise.trySuccess();
            }
        } else {
            // The channel's cause is wrapped when present; otherwise a generic message is used.
            HttpRequestException requestException = Optional.ofNullable(channelFuture.cause())
                                                            .map(HttpRequestException::new)
                                                            .orElse(new HttpRequestException("Request write failed"));
            errorCallback.onError(requestException);
            if (Objects.nonNull(errorPromise)) {
                errorPromise.tryFailure(requestException);
            }
        }
    }

    /**
     * Holds the arguments of write for a later drain; successPromise is null except for last
     * content.
     */
    @Builder
    private static class PendingWrite {
        private final HttpObject httpObject;
        private final SuccessCallback successCallback;
        private final ErrorCallback errorCallback;
        private final ChannelPromise successPromise;
        private final ChannelPromise errorPromise;
        private final ProgressCallback progressCallback;
    }
}
