/*
 * Measures inbound throughput for the one response registered with a channel. Each ByteBuf read
 * adds its readable bytes to a counter. While a response is registered, a sampler on the timer
 * scheduler fires every checkInterval, swaps the counter to zero and passes that byte count to the
 * response as throughput. Registering starts the sampler; deregisterAll clears the response,
 * disposes the sampler and zeroes the counter.
 */
package org.bitbucket.lorridor.snoopy.client.handlers;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Builder;
import lombok.NonNull;

import org.bitbucket.lorridor.snoopy.client.ResponseRegistrar;
import org.bitbucket.lorridor.snoopy.client.SnoopyResponse;
import org.bitbucket.lorridor.snoopy.client.SnoopySchedulers;

public class SnoopyInboundTrafficHandler<T> extends ChannelInboundHandlerAdapter
		implements ResponseRegistrar<T> {

	/**
	 * Holds only the bytes since the last sample, because the sampler swaps it to zero each time.
	 */
	private final AtomicLong bytesReceived = new AtomicLong(0);
	private final AtomicReference<SnoopyResponse<T>> atomicResponse = new AtomicReference<>(null);
	private final AtomicReference<Disposable> atomicDisposable = new AtomicReference<>(null);
	private final long checkInterval;
	private final TimeUnit checkIntervalUnit;

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		// Other message types are forwarded without being counted.
		if (msg instanceof ByteBuf) {
			ByteBuf content = (ByteBuf) msg;
			bytesReceived.addAndGet(content.readableBytes());
		}
		ctx.fireChannelRead(msg);
	}

	@Override
	public void channelRegistered(ChannelHandlerContext ctx) {
		ctx.fireChannelRegistered();
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) {
		ctx.fireChannelActive();
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) {
		ctx.fireChannelReadComplete();
	}

	@Override
	public void channelWritabilityChanged(ChannelHandlerContext ctx) {
		ctx.fireChannelWritabilityChanged();
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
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
	public boolean deregister(@NonNull SnoopyResponse<T> response) {
		return atomicResponse.compareAndSet(response, null);
	}

	@Override
	public void deregisterAll() {
		// Clearing the response, stopping the sampler and zeroing the count together keep bytes
		// from this exchange from being reported to the next response.
		atomicResponse.set(null);
		atomicDisposable.updateAndGet(disposable -> {
			if (Objects.nonNull(disposable) && !disposable.isDisposed()) {
				disposable.dispose();
			}
			return null;
		});
		bytesReceived.set(0);
	}

	@Override
	public boolean register(@NonNull SnoopyResponse<T> response) {
		// Java evaluates the left get() before updateAndGet, so this is true only when the slot
		// was empty and a new sampler was started. If a live sampler is already running, the
		// response stays registered but the call returns false.
		return atomicResponse.compareAndSet(null, response) &&
				atomicDisposable
						.get() != atomicDisposable.updateAndGet(this::updateTrafficDisposable);
	}

	// Starts the periodic throughput sampler only if none is running yet; one that has finished
	// after its response left counts as none.
	private Disposable updateTrafficDisposable(Disposable current) {
		if (Objects.isNull(current) || current.isDisposed()) {
			// One timer emission per interval: with 1 second and 4096 bytes read, the response
			// gets setThroughput(4096), and the count restarts at 0.
			return Flowable.timer(checkInterval, checkIntervalUnit, SnoopySchedulers.timer())
					.map(delay -> bytesReceived.getAndSet(0))
					.map(bytes -> {
						SnoopyResponse<T> resp = atomicResponse.get();
						if (Objects.nonNull(resp)) {
							resp.setThroughput(bytes);
						}
						return bytes;
					})
					.repeatUntil(() -> Objects.isNull(atomicResponse.get()))
					.subscribe(value -> {
					}, throwable -> {
					});
		}
		return current;
	}

	@Builder
	protected SnoopyInboundTrafficHandler(long checkInterval, TimeUnit checkIntervalUnit) {
		this.checkInterval = checkInterval;
		this.checkIntervalUnit = checkIntervalUnit;
	}

}
