/*
 * Tracks how long a channel has gone without inbound data and flags the one response registered
 * with it. Each read stores the current nanoTime and passes the message on. Once watch() starts a
 * one-second poll on the shared timer scheduler, the poll marks the response IDLE and then fails
 * it with ReadTimeoutException once the silence reaches each limit. Channel shutdown, removal or
 * an exception clears the registration, and the poll then ends at its next tick.
 */
package org.bitbucket.lorridor.snoopy.client.handlers;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Builder;
import lombok.NonNull;

import org.bitbucket.lorridor.snoopy.client.ReadTimeoutException;
import org.bitbucket.lorridor.snoopy.client.ResponseRegistrar;
import org.bitbucket.lorridor.snoopy.client.SnoopyResponse;
import org.bitbucket.lorridor.snoopy.client.SnoopySchedulers;
import org.bitbucket.lorridor.snoopy.client.Status;

public class SnoopyInboundMessageTimeoutHandler<T> extends ChannelInboundHandlerAdapter
		implements ResponseRegistrar<T> {

	/**
	 * Starts at 0 and is reset when watching begins, so silence is measured from the later of the
	 * last read and the start of watching.
	 */
	private final AtomicLong lastTimeReadNanos;
	private final AtomicReference<SnoopyResponse<T>> atomicResponse;
	private final AtomicReference<Disposable> atomicDisposable;
	private final long readTimeout;
	private final TimeUnit readTimeoutUnit;
	private final long idleTime;
	private final TimeUnit idleTimeUnit;

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		lastTimeReadNanos.set(System.nanoTime());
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
		// Clearing the slot ends the poll on its next tick, because takeWhile stops once no
		// response is held.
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

		// Only the response currently held is removed; any other instance leaves the slot
		// unchanged and returns false.
		return atomicResponse.compareAndSet(response, null);
	}

	@Override
	public void deregisterAll() {
		atomicResponse.set(null);
	}

	@Override
	public boolean register(@NonNull SnoopyResponse<T> response) {

		// Holds one response at a time: returns false while another response is registered.
		return atomicResponse.compareAndSet(null, response);
	}

	/**
	 * Call after register: the first tick fires with zero delay, and takeWhile ends the stream at
	 * once if no response is held.
	 */
	public void watch() {
		atomicDisposable.updateAndGet(this::updateReadTimeOutDisposable);
	}

	// Replaces any running watcher with a once-per-second check that runs while a response is registered
	private Disposable updateReadTimeOutDisposable(Disposable current) {
		if (Objects.nonNull(current) && !current.isDisposed()) {
			current.dispose();
		}
		return Observable
				.intervalRange(1L, Long.MAX_VALUE, 0L, 1L, TimeUnit.SECONDS, SnoopySchedulers.timer())
				.takeWhile(time -> Objects.nonNull(atomicResponse.get()))
				.doOnSubscribe(disposable -> {
					// Resetting here keeps the initial 0, or a read from an earlier exchange, from
					// counting toward the timeout.
					lastTimeReadNanos.set(System.nanoTime());
				})
				.subscribe(counter -> {
					long lastRead = lastTimeReadNanos.get();
					SnoopyResponse<T> resp = atomicResponse.get();
					if (Objects.nonNull(resp)) {
						// Both sides are whole seconds: elapsed time is truncated (2.9 s gives 2)
						// and so are the limits (1500 ms gives 1 s), so a limit under one second
						// becomes 0 and trips on the first tick.
						long timeSinceLastRead =
								TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - lastRead);
						// The idle check runs first, so when both limits are passed in the same
						// tick, the response is marked IDLE before it is failed.
						if (timeSinceLastRead >= idleTimeUnit.toSeconds(idleTime)) {
							resp.setStatus(Status.IDLE);
						}
						if (timeSinceLastRead >= readTimeoutUnit.toSeconds(readTimeout)) {
							resp.onError(new ReadTimeoutException("Channel read timeout exceeded"));
						}
					}
				}, throwable -> {
				});
	}

	@Builder
	protected SnoopyInboundMessageTimeoutHandler(long readTimeout, TimeUnit readTimeoutUnit,
						  long idleTime, TimeUnit idleTimeUnit) {
		this.readTimeout = readTimeout;
		this.readTimeoutUnit = readTimeoutUnit;
		this.idleTime = idleTime;
		this.idleTimeUnit = idleTimeUnit;
		atomicResponse = new AtomicReference<>(null);
		atomicDisposable = new AtomicReference<>(null);
		lastTimeReadNanos = new AtomicLong(0L);
	}

}
