/*
 * An HTTP request that runs once through an RxJava chain: it checks single use, authenticates,
 * connects with retries, registers itself and a new response on the connection, writes itself,
 * then follows redirects and can fail on an unsuccessful status. Status and throughput sit in
 * atomic fields, and their callbacks fire when the stored value changes. Pause and resume go to
 * the request body; a resume writes the remaining body again on the connection stored by submit.
 * Each redirect builds and executes a new request through the shared builder, carrying the
 * redirect depth forward. The consume methods block on execute for callers that don't use RxJava.
 */
package org.bitbucket.lorridor.snoopy.client.http;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import java.net.URI;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLSession;

import lombok.Builder;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bitbucket.lorridor.snoopy.client.ApplicationProtocol;
import org.bitbucket.lorridor.snoopy.client.HandshakeCallback;
import org.bitbucket.lorridor.snoopy.client.Pausable;
import org.bitbucket.lorridor.snoopy.client.ProgressCallback;
import org.bitbucket.lorridor.snoopy.client.SnoopyRequest;
import org.bitbucket.lorridor.snoopy.client.SnoopySchedulers;
import org.bitbucket.lorridor.snoopy.client.SslSessionInfo;
import org.bitbucket.lorridor.snoopy.client.Status;
import org.bitbucket.lorridor.snoopy.client.StatusCallback;
import org.bitbucket.lorridor.snoopy.client.ThroughputCallback;
import org.bitbucket.lorridor.snoopy.client.authentication.Authenticator;
import org.bitbucket.lorridor.snoopy.client.bootstrap.Connection;
import org.bitbucket.lorridor.snoopy.client.http.util.Extractors;
import org.bitbucket.lorridor.snoopy.util.Collectors;
import org.bitbucket.lorridor.snoopy.util.IOUtils;
import org.bitbucket.lorridor.snoopy.util.RetryStrategy;
import org.bitbucket.lorridor.snoopy.util.StopWatch;

public class SnoopyHttpRequest implements SnoopyRequest<HttpObject>, Pausable {

	private static final Logger log = LogManager.getLogger(SnoopyHttpRequest.class);

	private final URI uri;
	private final String reference;
	private final HttpRequest request;
	/**
	 * Zero until onSuccess or onError stores the stopwatch reading.
	 */
	private final AtomicLong requestTime;
	/**
	 * Null until submit registers this request on a connection; resume writes only when it is set.
	 */
	private final AtomicReference<Connection> connection;
	private final HttpMethod method;
	private final boolean followRedirects;
	/**
	 * Starts at the builder's depth and grows by one per redirect followed.
	 */
	private final AtomicInteger redirectsDepth;
	private final HttpRequestBuilder builder;
	private final RequestBody body;
	private final ApplicationProtocol applicationProtocol;
	private final Authenticator<HttpObject, SnoopyHttpRequest> authenticator;
	private final boolean failIfNotSuccessfulResponse;
	private final StatusCallback responseStatusChangeCallback;
	private final ThroughputCallback responseThroughputChangeCallback;
	private final ProgressCallback responseProgressCallback;
	private final StatusCallback statusChangeCallback;
	private final ThroughputCallback throughputChangeCallback;
	private final HandshakeCallback handshakeCallback;
	/**
	 * Starts null so that the constructor's move to PENDING counts as a change.
	 */
	private final AtomicReference<Status> status;
	private final AtomicLong throughput;
	/**
	 * Flipped by verify, so only the first execution of this instance gets past that step.
	 */
	private final AtomicBoolean executed;
	private final RetryStrategy connectionRetryStrategy;
	private final ProgressCallback progressCallback;
	/**
	 * Makes the request line and headers go out on the first write only.
	 */
	private final AtomicBoolean headSent;
	private final StopWatch stopWatch;
	/**
	 * Filled once by submit; onError passes failures to the response held here.
	 */
	private final AtomicReference<SnoopyHttpResponse> response;

	@Override
	public String reference() {
		return reference;
	}

	@Override
	public Connection connection() {
		return connection.get();
	}

	@Override
	public Single<SnoopyHttpResponse> execute() {
		// Nothing runs until the Single is subscribed, and each subscription passes through verify
		// first, so a second subscription fails there before authenticating or connecting. The
		// authenticator's result is reduced to its URI, which is what gets connected to.
		return Single.just(this).flatMap(this::verify).flatMap(authenticator::authenticate).map(SnoopyRequest::uri)
				.flatMap(this::connect).flatMap(this::submit).flatMap(this::followRedirects)
				.flatMap(this::failIfNotSuccessfulResponse);
	}

	@Override
	public void setStatus(Status status) {
		var before = this.status.get();
		// COMPLETE is final, and FAILED can only move to RETRY. Example: FAILED then ACTIVE stays
		// FAILED with no callback, while FAILED then RETRY becomes RETRY and fires the callback.
		var after = this.status.updateAndGet(current -> {
			if (current == Status.COMPLETE) {
				return current;
			} else if (current == Status.FAILED && status != Status.RETRY) {
				return current;
			} else {
				return status;
			}
		});
		// The callback gets the requested status, which equals the stored one whenever they differ
		// from the earlier value.
		if (before != after) {
			statusChangeCallback.onStatusChange(status);
		}
	}

	@Override
	public void setThroughput(long throughput) {
		var before = this.throughput.get();
		// The new value is always stored; the callback fires only when it differs, so 0 then 500
		// fires once and a second 500 stays silent.
		var after = this.throughput.updateAndGet(current -> throughput);
		if (before != after) {
			throughputChangeCallback.onThroughputChange(throughput);
		}
	}

	@Override
	public boolean pause() {
		// False when there is no body or the body refuses; the status goes to IDLE only on
		// success.
		var success = Objects.nonNull(body) && body.pause();
		if (success) {
			setStatus(Status.IDLE);
		}
		return success;
	}

	@Override
	public boolean resume() {
		var success = Objects.nonNull(body) && body.resume();
		if (success) {
			setStatus(Status.ACTIVE);
			// A resumed body is written again on the stored connection. toFlowable then sends only
			// the remaining body, without the request line and headers. The write is a task of the
			// channel's event loop, so a resume raised inside the current write runs after it, and
			// a body that the current write completed is not written again.
			var conn = connection.get();
			// Before submit has run there is no connection, so the status changes but nothing is
			// written.
			if (Objects.nonNull(conn)) {
				conn.channel().eventLoop().execute(() -> {
					if (body.canResume()) {
						conn.writeAndFlush(this, this::onSuccess, this::onError);
					}
				});
			}
		}
		return success;
	}

	@Override
	public boolean isPaused() {
		return Objects.nonNull(body) && body.isPaused();
	}

	@Override
	public Status getStatus() {
		return status.get();
	}

	@Override
	public long time() {
		return requestTime.get();
	}

	@Override
	public URI uri() {
		return uri;
	}

	@Override
	public void handshake(SSLSession sslSession) {
		// Errors from reading the session, such as getPeerCertificates throwing when the peer is
		// not verified, are wrapped in HttpRequestException.
		try {
			handshakeCallback.onHandshake(SslSessionInfo.builder()
					.certificates(sslSession.getPeerCertificates())
					.cipherSuite(sslSession.getCipherSuite())
					.host(sslSession.getPeerHost())
					.port(sslSession.getPeerPort())
					.protocol(sslSession.getProtocol()).build());
		} catch (Exception exc) {
			throw new HttpRequestException(exc);
		}
	}

	public String consumeAsString() {
		// Blocks the calling thread until the whole body has been read as a string.
		return execute().flatMap(SnoopyHttpResponse::bodyAsString).blockingGet();
	}

	public <T> T consumeAs(Class<T> clazz) {
		// Collects every decoded item and returns the first; a body that yields no item makes
		// getFirst throw NoSuchElementException.
		return execute()
				.flatMap(response -> response.bodyAs(clazz)
						.collect(LinkedList<T>::new,
								(list, item) -> list.add(item))
						.map(LinkedList<T>::getFirst))
				.blockingGet();
	}

	public Path consumeAsFile(Path path) {
		// Blocks until the body has been written to the path that the extractor returns.
		return execute().flatMap(response -> Extractors.saveBodyToFile(response, path)).blockingGet();
	}

	public HttpHeaders headers() {
		// The same headers object the Netty request was built with, so changes made here show in
		// what is written.
		return request.headers();
	}

	public HttpVersion protocolVersion() {
		return request.protocolVersion();
	}

	public HttpMethod method() {
		return method;
	}

	private Single<Connection> connect(URI uri) {
		// Connection failures are retried according to the strategy. When none is given, the
		// default, which never retries, is used. The connect is deferred, so each retry connects
		// anew.
		return Single.defer(() -> applicationProtocol.connect(uri)).retryWhen(connectionRetryStrategy.retry());
	}

	private Single<SnoopyHttpRequest> verify(SnoopyHttpRequest request) {
		// compareAndSet lets exactly one caller win even when executions race.
		if (request.executed.compareAndSet(false, true)) {
			return Single.just(request);
		}
		return Single.error(new HttpRequestException("Request is already executed"));
	}

	private Single<SnoopyHttpResponse> followRedirects(SnoopyHttpResponse response) {
		if (followRedirects && response.isRedirect()) {
			var location = response.location();
			if (Objects.isNull(location)) {
				return Single.error(new HttpRequestException("No new location found."));
			} else {
				URI uri;
				try {
					// A relative location is resolved against this request's URI.
					uri = this.uri.resolve(location.toString());
				} catch (Throwable throwable) {
					return Single.error(throwable);
				}
				// The depth goes up before the check. Starting from 0, five redirects are followed
				// and the sixth gives 6, which fails.
				var redirectsDepth = this.redirectsDepth.incrementAndGet();
				if (redirectsDepth > 5) {
					return Single.error(new HttpRequestException("Too many redirects..."));
				}
				// The redirect response is released here, before its replacement is requested. Its
				// body chunks are drained and freed.
				discardBody(response);
				response.release("Releasing redirect response");
				log.debug("Redirect to a new location redirect depth: {} url: {}", redirectsDepth, uri);
				// The new request runs the whole chain again, including its own redirect and
				// status handling, with the resolved URI, its host and the raised depth.
				return builder.uri(uri).host(uri.getHost()).redirectsDepth(redirectsDepth).execute();
			}
		} else {
			return Single.just(response);
		}
	}

	private Single<SnoopyHttpResponse> failIfNotSuccessfulResponse(SnoopyHttpResponse response) {
		if (failIfNotSuccessfulResponse && !response.isSuccessful()) {
			// The caller never gets this response, so its body chunks are drained and freed here;
			// the response releases its connection when the body ends.
			discardBody(response);
			return Single.error(new HttpRequestException(
					String.format("Response returned has http status code: %d phrase: %s", response.status().code(), response.status().reasonPhrase())));
		}
		return Single.just(response);
	}

	/**
	 * Frees the body chunks of a response that no caller reads, as they arrive. A response without
	 * a body has nothing to free.
	 */
	private void discardBody(SnoopyHttpResponse response) {
		response.bodyAs(ByteBuf.class).subscribe(Collectors.byteBufferBlackHoleDisposal(null)::dispose, error -> {});
	}

	private Single<SnoopyHttpResponse> submit(@NonNull Connection connection) {
		return Single.just(connection).flatMap(conn -> {
			SnoopyHttpResponse response = null;
			try {
				// The request is registered first; when that is refused, the connection is never
				// stored.
				if (!conn.register(this)) {
					return Single.error(new HttpRequestException("Request cannot be registered."));
				}

				// Stored before the write so that a later resume can write again on the same
				// connection.
				this.connection.set(conn);

				response = SnoopyHttpResponse.builder()
						.request(this)
						.statusCallback(responseStatusChangeCallback)
						.throughputCallback(responseThroughputChangeCallback)
						.progressCallback(responseProgressCallback).build();

				// Both the connection's registration and this request's single response slot must
				// accept it; otherwise the unused response is released.
				if (!conn.register(response) || !this.response.compareAndSet(null, response)) {
					response.release("Response cannot be registered.");
					return Single.error(new HttpRequestException("Response cannot be registered."));
				}

				// Started just before the write, so the stored time runs from the write to
				// onSuccess or onError.
				stopWatch.start();

				conn.writeAndFlush(this, this::onSuccess, this::onError);
				// The response timeout starts only after the write is issued.
				conn.startResponseTimeout();

				return Single.just(response);
			} catch (Exception exc) {
				var requestException = new HttpRequestException(exc);
				Optional.ofNullable(response)
						.map(resp -> resp.onError(requestException))
						.orElseGet(() -> IOUtils.release(conn));

				return Single.error(requestException);
			} catch (Throwable throwable) {
				Optional.ofNullable(response)
						.map(resp -> resp.onError(throwable))
						.orElseGet(() -> IOUtils.release(conn));

				return Single.error(throwable);
			}
		});
	}

	public void onSuccess() {
		// COMPLETE is final in setStatus, so later FAILED calls no longer change the status.
		setStatus(Status.COMPLETE);
		requestTime.set(stopWatch.time());
	}

	public void onProgress(long progress) {
		// Each progress report also moves the status to ACTIVE unless it is already final.
		setStatus(Status.ACTIVE);
		progressCallback.onProgress(progress);
	}

	public void onError(Throwable throwable) {
		requestTime.set(stopWatch.time());
		setStatus(Status.FAILED);
		// An HttpRequestException is passed on unchanged; any other throwable is wrapped, so the
		// response always receives an HttpRequestException.
		response.get().onError(Optional.of(throwable).filter(HttpRequestException.class::isInstance).orElse(new HttpRequestException(throwable)));
	}

	protected HttpRequest request() {
		return request;
	}

	public Flowable<? extends HttpObject> toFlowable(ByteBufAllocator allocator) {
		// The request line and headers go out only on the first write; later writes (after resume) send the body only
		if (headSent.compareAndSet(false, true)) {
			// The head is emitted first and the body is concatenated after it, so the head always
			// comes before the content.
			return Flowable.<HttpObject>just(request).concatWith(bodyFlowable(allocator));
		}
		return bodyFlowable(allocator);
	}

	private Flowable<HttpContent> bodyFlowable(ByteBufAllocator allocator) {
		// Without a body, a single empty last content ends the message after the head. Buffers are
		// direct, with initial and maximum capacity equal, and the body is read on the io
		// scheduler rather than the caller's thread.
		return Optional.ofNullable(body)
				.map(body -> body.toFlowable(capacity -> allocator.directBuffer(capacity, capacity)).subscribeOn(SnoopySchedulers.io()))
				.orElse(Flowable.just(LastHttpContent.EMPTY_LAST_CONTENT));
	}

	/**
	 * Created by the Lombok builder; the redirect path also builds requests through
	 * HttpRequestBuilder.
	 */
	@Builder
	SnoopyHttpRequest(URI uri, HttpVersion version, HttpHeaders headers, HttpMethod method, String reference,
			boolean followRedirects, int redirectsDepth, HttpRequestBuilder builder,
			ApplicationProtocol applicationProtocol, Authenticator<HttpObject, SnoopyHttpRequest> authenticator,
			RequestBody body, boolean failIfNotSuccessfulResponse, StatusCallback responseStatusCallback,
			ThroughputCallback responseThroughputCallback, ProgressCallback responseProgressCallback,
			StatusCallback statusChangeCallback, ThroughputCallback throughputChangeCallback,
			ProgressCallback progressCallback, HandshakeCallback handshakeCallback,
			RetryStrategy connectionRetryStrategy) {
		this.uri = uri;
		// The Netty method is looked up by this method's name, so the two enums must share names.
		// The request target is the path and query; an empty path is sent as "/".
		this.request = new DefaultHttpRequest(version, io.netty.handler.codec.http.HttpMethod.valueOf(method.name()),
				StringUtils.defaultIfEmpty(uri.getRawPath(), "/")
						+ Optional.ofNullable(uri.getRawQuery()).map(query -> "?" + query).orElse(""), headers);
		this.method = method;
		this.requestTime = new AtomicLong(0);
		this.reference = reference;
		this.connection = new AtomicReference<Connection>(null);
		this.followRedirects = followRedirects;
		this.redirectsDepth = new AtomicInteger(redirectsDepth);
		this.builder = builder;
		this.applicationProtocol = applicationProtocol;
		this.authenticator = authenticator;
		this.failIfNotSuccessfulResponse = failIfNotSuccessfulResponse;
		this.responseStatusChangeCallback = responseStatusCallback;
		this.responseThroughputChangeCallback = responseThroughputCallback;
		this.responseProgressCallback = responseProgressCallback;
		// Missing request callbacks are replaced with do-nothing ones, so later calls need no null
		// checks.
		this.statusChangeCallback = Optional.ofNullable(statusChangeCallback)
				.orElse(StatusCallback.DO_NOTHING_STATUS_CALLBACK);
		this.throughputChangeCallback = Optional.ofNullable(throughputChangeCallback)
				.orElse(ThroughputCallback.DO_NOTHING_THROUGHPUT_CALLBACK);
		this.progressCallback = Optional.ofNullable(progressCallback)
				.orElse(ProgressCallback.DO_NOTHING_PROGRESS_CALLBACK);
		this.handshakeCallback = Optional.ofNullable(handshakeCallback)
				.orElse(HandshakeCallback.DO_NOTHING_HANDSHAKE_CALLBACK);
		this.body = body;
		this.throughput = new AtomicLong(0);
		this.status = new AtomicReference<Status>(null);
		this.executed = new AtomicBoolean(false);
		// Placed after the status callback is assigned, because this call fires it: the status
		// moves from null to PENDING.
		this.setStatus(Status.PENDING);
		// The default never retries; its delay settings only satisfy ExponentialDelay's checks.
		this.connectionRetryStrategy = Optional.ofNullable(connectionRetryStrategy)
				.orElseGet(() -> RetryStrategy.builder().unit(TimeUnit.MILLISECONDS).growBy(1).build());
		this.headSent = new AtomicBoolean(false);
		// Started in submit and read in onSuccess and onError.
		this.stopWatch = StopWatch.builder().build();
		this.response = new AtomicReference<>(null);
	}
}
