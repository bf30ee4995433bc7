package org.bitbucket.lorridor.snoopy.client.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.ReferenceCountUtil;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.flowables.ConnectableFlowable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bitbucket.lorridor.snoopy.client.ProgressCallback;
import org.bitbucket.lorridor.snoopy.client.ReadTimeoutException;
import org.bitbucket.lorridor.snoopy.client.SnoopyResponse;
import org.bitbucket.lorridor.snoopy.client.SnoopySchedulers;
import org.bitbucket.lorridor.snoopy.client.Status;
import org.bitbucket.lorridor.snoopy.client.StatusCallback;
import org.bitbucket.lorridor.snoopy.client.ThroughputCallback;
import org.bitbucket.lorridor.snoopy.client.bootstrap.Connection;
import org.bitbucket.lorridor.snoopy.util.IOUtils;
import org.bitbucket.lorridor.snoopy.util.StopWatch;

/**
 * Server response, wraps the request to provide the resolution of failed events, manage resources and make the response
 * content accessible
 */
public class SnoopyHttpResponse implements SnoopyResponse<HttpObject> {

    private static final Logger log = LogManager.getLogger(SnoopyHttpResponse.class);

    private final PublishSubject<HttpObject> publisher;
    private final CompletableFuture<HttpResponse> httpResponseFuture;
    private final ConnectableFlowable<HttpContent> receivePipeline;
    private final AtomicLong responseTime;
    private final AtomicBoolean released;
    private final AtomicReference<String> releaseReason;
    private final SnoopyHttpRequest request;
    private final boolean closeConnection;
    private final AtomicReference<Status> status;
    private final AtomicLong throughput;
    private final StatusCallback statusChangeCallback;
    private final ThroughputCallback throughputChangeCallback;
    private final ProgressCallback progressCallback;
    private final StopWatch stopWatch;

    /**
     * Called when a HttpObject is received
     * A false response ensures subscription cancellation
     *
     * @param value object received from server
     * @return true to continue subscription, false otherwise
     */
    @Override
    public boolean onNext(HttpObject value) {
        // After release nothing more is accepted, including objects still in flight from the
        // connection.
        if (isReleased()) {
            responseTime.set(stopWatch.time());
            throw new HttpResponseException("Response is released");
        }

        // The stopwatch starts at the first received object, so time() excludes any wait before
        // the server answered.
        if (!stopWatch.isStarted()) {
            stopWatch.start();
        }

        setStatus(Status.ACTIVE);

        if (!value.decoderResult().isSuccess()) {
            responseTime.set(stopWatch.time());
            throw Optional.ofNullable(value.decoderResult().cause())
                    .map(cause -> new HttpResponseException("Response decode error", cause))
                    .orElse(new HttpResponseException("Response decode error"));
        }

        // Only the first HttpResponse completes the future. A second head on the same response
        // makes responseComplete false and ends the exchange with an error.
        if (value instanceof HttpResponse && !responseComplete((HttpResponse) value)) {
            responseTime.set(stopWatch.time());
            throw new HttpResponseException("Response publisher is terminated");
        }

        // Content that arrives before the head is rejected, because headers(), charset() and the
        // body mapping all need the head.
        if (!(httpResponseFuture.isCompletedExceptionally() || httpResponseFuture.isDone())) {
            responseTime.set(stopWatch.time());
            throw new HttpResponseException("Response first part wasn't received");
        }

        // Bodiless methods have no publisher, so whatever arrives after the head is released here.
        // Returning false ends the subscription with status COMPLETE.
        if (!request.method().hasResponseBody()) {

            responseTime.set(stopWatch.time());
            ReferenceCountUtil.safeRelease(value);
            setStatus(Status.COMPLETE);

            return false;
        }

        // A full response is both HttpResponse and LastHttpContent. It goes through both branches:
        // it completes the head future, then publishes and completes the content.
        if (value instanceof HttpContent) {
            if (!contentSubmit(value)) {
                responseTime.set(stopWatch.time());
                throw new HttpResponseException("Response content publisher is terminated");
            }

            progressCallback.onProgress(((HttpContent) value).content().readableBytes());

            // The last chunk completes the content stream. Returning false stops further reads for
            // this response. The connection goes back and the status is COMPLETE before the stream
            // completes, so a caller that has read the body finds both.
            if (value instanceof LastHttpContent) {
                release("Last http content was received");
                responseTime.set(stopWatch.time());
                setStatus(Status.COMPLETE);

                if (!contentComplete()) {
                    throw new HttpResponseException("Response content publisher is terminated");
                }

                return false;
            }
        }

        return true;
    }

    /**
     * Called in case of an unexpected error occurred in server response
     *
     * @param throwable error
     * @return the result of calling release in case of not yet released, false otherwise
     */
    @Override
    public boolean onError(Throwable throwable) {
        // The head future and the content stream are failed, so callers blocked in headers() or on
        // the body see the error; this also holds for a response released before its head or end.
        // Failing them first keeps an error that the close raises, such as an inactive channel,
        // from taking this one's place. Only the first failure then closes the connection, since
        // the server may still answer on it, and returns what release returned.
        responseError(throwable);
        contentError(throwable);

        if (!isReleased()) {
            boolean released = release(String.format("Error: %s", throwable.getMessage()), true);

            responseTime.set(stopWatch.isStarted() ? stopWatch.time() : 0L);

            setStatus(Status.FAILED);

            return released;
        }
        return false;
    }

    /**
     * Ensure that related resource is released
     *
     * @param reason release reason
     * @return true in case of first release, false for consecutive releases
     */
    @Override
    public boolean release(@NonNull String reason) {
        return release(reason, closeConnection);
    }

    private boolean release(String reason, boolean close) {
        // compareAndSet makes cleanup run once even with concurrent callers. Only the first reason
        // is recorded.
        if (released.compareAndSet(false, true)) {
            releaseReason.set(reason);

            // The request asked for Connection: close, or the response failed, so the connection
            // is closed, which also releases it; otherwise it is handed to IOUtils.release.
            if (close && Objects.nonNull(request.connection())) {
                request.connection().close();
            } else {
                IOUtils.release(request.connection());
            }

            return true;
        }
        return false;
    }

    /**
     * Check if resource is released
     *
     * @return true to indicate released resource, false otherwise
     */
    @Override
    public boolean isReleased() {
        return released.get();
    }

    /**
     * Get the connection used for request fulfillment
     *
     * @return {@link Connection}
     */
    @Override
    public Connection connection() {
        return request().connection();
    }

    /**
     * Request that triggered current response
     *
     * @return {@link SnoopyHttpRequest}
     */
    @Override
    public SnoopyHttpRequest request() {
        return request;
    }

    /**
     * Expose response status
     *
     * @param status response status
     */
    @Override
    public void setStatus(Status status) {
        // The callback fires only when the value differs from the one read just before. ACTIVE is
        // set for every chunk but notifies once, on the first.
        Status before = this.status.get();
        Status after = this.status.updateAndGet(current -> status);

        if (before != after) {
            statusChangeCallback.onStatusChange(status);
        }
    }

    /**
     * Expose response throughput
     *
     * @param throughput amount of traffic
     */
    @Override
    public void setThroughput(long throughput) {
        // Same rule as setStatus: repeating the same throughput does not call the callback again.
        long before = this.throughput.get();
        long after = this.throughput.updateAndGet(current -> throughput);

        if (before != after) {
            throughputChangeCallback.onThroughputChange(throughput);
        }
    }

    /**
     * Tracking id
     *
     * @return id value
     */
    @Override
    public String reference() {
        return request.reference();
    }

    /**
     * Captures HTTP response first part
     *
     * @param response HTTP response
     * @return true if response hasn't been captured yet
     */
    private boolean responseComplete(HttpResponse response) {
        // Returns false when the future is already done, so a later head can never replace the
        // first.
        return !(httpResponseFuture.isCompletedExceptionally() || httpResponseFuture.isDone()) &&
                httpResponseFuture.complete(response);
    }

    private boolean responseError(Throwable throwable) {
        return !(httpResponseFuture.isCompletedExceptionally() || httpResponseFuture.isDone()) &&
                httpResponseFuture.completeExceptionally(throwable);
    }

    private boolean contentSubmit(HttpObject content) {
        // publisher is null for bodiless methods. After complete or error, submissions return
        // false instead of being pushed into a terminated subject.
        if (Objects.nonNull(publisher) && !(publisher.hasComplete() || publisher.hasThrowable())) {
            publisher.onNext(content);
            return true;
        }
        return false;
    }

    private boolean contentError(Throwable throwable) {
        if (Objects.nonNull(publisher) && !(publisher.hasComplete() || publisher.hasThrowable())) {
            publisher.onError(throwable);
            return true;
        }
        return false;
    }

    private boolean contentComplete() {
        if (Objects.nonNull(publisher) && !(publisher.hasComplete() || publisher.hasThrowable())) {
            publisher.onComplete();
            return true;
        }
        return false;
    }

    /**
     * Get the response status
     *
     * @return {@link HttpResponseStatus}
     */
    public HttpResponseStatus status() {
        // Blocks until the head arrives. A failed head releases the response and throws
        // HttpResponseException.
        return httpResponse().status();
    }

    /**
     * Get the related content length
     *
     * @return the length or -1 if missing
     */
    public long contentLength() {
        return HttpUtil.getContentLength(httpResponse(), -1L);
    }

    /**
     * Get the related content type
     *
     * @return the type
     */
    public CharSequence contentType() {
        return HttpUtil.getMimeType(httpResponse());
    }

    /**
     * Get the related URL extracted from Location header
     *
     * @return CharSequence representing connection location
     */
    public CharSequence location() {
        String locationUri = headers().get(HttpHeaderNames.LOCATION);
        if (StringUtils.isBlank(locationUri)) {
            return null;
        }
        return locationUri;
    }

    /**
     * Get the related content charset
     *
     * @return the charset
     */
    public Charset charset() {
        return HttpUtil.getCharset(httpResponse());
    }

    /**
     * Get the related content filename
     *
     * @return the name or null if missing
     */
    public CharSequence filename() {
        String contentDisposition = headers().get(HttpHeaderNames.CONTENT_DISPOSITION);

        if (StringUtils.isBlank(contentDisposition)) {
            return null;
        }

        // Matches the plain filename parameter, either quoted (the same quote opens and closes,
        // and the other quote may appear inside) or unquoted up to ; = quote or newline.
        // filename*= does not match because * precedes =. Example: attachment;
        // filename="report.pdf" gives filename="report.pdf".
        Matcher matcher = Pattern.compile("filename=(\"[^\"\\n]+\"|'[^'\\n]+'|[^'\";=\\n]+)").matcher(contentDisposition);

        if (!matcher.find()) {
            return null;
        }

        String match = matcher.group();
        String value = StringUtils.substringAfter(match, "=");

        // The enclosing quotes are stripped, then only the last path segment is kept, so
        // "../dir/a.txt" yields a.txt.
        Path filenamePath = Paths.get(StringUtils.strip(value, "'\""));

        return filenamePath.getFileName().toString();
    }

    /**
     * Check if server accepts range requests
     *
     * @return true if supported, false otherwise
     */
    public boolean supportPartialRequests() {
        String acceptRangesText = headers().get(HttpHeaderNames.ACCEPT_RANGES);
        // Only "bytes", in any case, counts. "none" or a missing header gives false.
        return StringUtils.equalsIgnoreCase(HttpHeaderValues.BYTES, acceptRangesText);
    }

    /**
     * Get body as String
     *
     * @return String representing response content
     */
    public Single<String> bodyAsString() {
        // Only works for the textual types listed in bodyAs. Any other type gives an error Single.
        return bodyAs(String.class)
                .collect(StringBuilder::new, (builder, text) -> builder.append(text))
                .map(StringBuilder::toString);
    }

    /**
     * Dispose the body without transferring its bytes
     *
     * @return number of disposed bytes
     */
    public long disposeBody() {
        // Blocks the caller until the body completes. Each chunk's readable bytes are summed and
        // the chunk is released; for example chunks of 100 and 28 bytes return 128.
        return bodyAs(ByteBuf.class)
                .map(buffer -> {
                    try {
                        return (long) buffer.readableBytes();
                    } finally {
                        ReferenceCountUtil.safeRelease(buffer);
                    }
                })
                .collect(AtomicLong::new, AtomicLong::addAndGet)
                .map(AtomicLong::get)
                .blockingGet();
    }

    /**
     * Map the response body to a Flowable of the requested type
     *
     * @param type requested type (Flowable consumption produces elements of this type)
     * @param <T>  type of requested elements
     * @return {@link Flowable<T>} or a failing Flowable on unknown or invalid type
     */
    @SuppressWarnings({"unchecked", "Duplicates"})
    public <T> Flowable<T> bodyAs(Class<T> type) {
        if (!hasBody()) {
            return Flowable.error(new HttpResponseException("No body"));
        }

        if (Objects.isNull(type)) {
            return Flowable.error(new HttpResponseException(new IllegalArgumentException("Invalid type")));
        }

        try {
            CharSequence contentType = contentType();

            // These two paths and the ByteBuf path hand chunks out unreleased, so the subscriber
            // owns releasing them.
            if (type == HttpContent.class) {
                return receivePipeline.observeOn(SnoopySchedulers.io()).cast(type);
            } else if (type == ByteBufHolder.class) {
                return receivePipeline.observeOn(SnoopySchedulers.io()).cast(type);
            } else if (type == ByteBuf.class) {
                return receivePipeline.observeOn(SnoopySchedulers.io()).map(content -> content.content()).cast(type);
            } else if (type == String.class && (HttpHeaderValues.TEXT_PLAIN.contentEquals(contentType)
                    || HttpHeaderValues.TEXT_CSS.contentEquals(contentType)
                    || HttpHeaderValues.TEXT_HTML.contentEquals(contentType)
                    || HttpHeaderValues.TEXT_EVENT_STREAM.contentEquals(contentType)
                    || HttpHeaderValues.APPLICATION_JSON.contentEquals(contentType)
                    || HttpHeaderValues.APPLICATION_XHTML.contentEquals(contentType)
                    || HttpHeaderValues.APPLICATION_XML.contentEquals(contentType))) {
                return receivePipeline.observeOn(SnoopySchedulers.io()).map(this::httpContentToString).cast(type);
            } else if (HttpHeaderValues.APPLICATION_JSON.contentEquals(contentType)) {
                //collect the whole body as text before parsing it
                return receivePipeline.observeOn(SnoopySchedulers.io()).map(this::httpContentToString)
                        .collect(StringBuilder::new, (builder, text) -> builder.append(text))
                        .flatMapPublisher(builder -> {
                            ObjectMapper mapper = new ObjectMapper();
                            JsonNode jsonNode = mapper.reader().readTree(builder.toString());

                            if (jsonNode.isArray() && !jsonNode.isEmpty()) {
                                return Flowable.fromIterable(jsonNode).map(node -> mapper.convertValue(node, type));
                            } else {
                                return Flowable.fromIterable(Collections.singleton(jsonNode))
                                        .map(node -> mapper.convertValue(node, type));
                            }
                        });
            }
            return Flowable.error(new HttpResponseException(
                    String.format("Cannot transform unknown content type to %s", type.getSimpleName())));
        } catch (Throwable t) {
            return Flowable.error(t);
        }
    }

    /**
     * Decodes content as String using the response charset and release the related buffer
     *
     * @param httpContent data to decode
     * @return String representation of passed data
     */
    private String httpContentToString(HttpContent httpContent) {
        try {
            ByteBuf buffer = httpContent.content();
            // Empty chunks, such as an empty final chunk, return "" without a charset lookup. The
            // finally block releases the chunk on both paths.
            if (buffer.readableBytes() <= 0) {
                return "";
            }
            // HttpUtil.getCharset falls back to ISO-8859-1 when Content-Type has no charset.
            return buffer.toString(Charset.forName(charset().toString()));
        } finally {
            ReferenceCountUtil.safeRelease(httpContent);
        }
    }

    /**
     * The time spent in connection phase
     *
     * @return time value in nanoseconds
     */
    public long connectionTime() {
        return request.connection().time();
    }

    /**
     * The time spent in request fulfillment stage
     *
     * @return time value in nanoseconds to complete the body content or to receive the header otherwise
     */
    public long time() {
        return responseTime.get();
    }

    /**
     * Exposes response headers
     *
     * @return {@link HttpHeaders}
     */
    public HttpHeaders headers() {
        return httpResponse().headers();
    }

    /**
     * Checks if response has successful HTTP status
     *
     * @return true if response represents successful execution
     */
    public boolean isSuccessful() {
        // Compares the hundreds digit only: 204 / 100 = 2 = 200 / 100, so any 2xx counts.
        return (status().code() / 100 - HttpResponseStatus.OK.code() / 100) == 0;
    }

    /**
     * Checks if response has redirect status
     *
     * @return true if response status is for redirect
     */
    public boolean isRedirect() {
        return (status().code() / 100 - HttpResponseStatus.MULTIPLE_CHOICES.code() / 100) == 0;
    }

    /**
     * Checks if response has client error status
     *
     * @return true if response status is for a client failure
     */
    public boolean isClientError() {
        return (status().code() / 100 - HttpResponseStatus.BAD_REQUEST.code() / 100) == 0;
    }

    /**
     * Checks if response has server error status
     *
     * @return true if response status is for a server failure
     */
    public boolean isServerError() {
        return (status().code() / 100 - HttpResponseStatus.INTERNAL_SERVER_ERROR.code() / 100) == 0;
    }

    /**
     * Checks if response has informational status
     *
     * @return true if response status is informational
     */
    public boolean isInformational() {
        return (status().code() / 100 - HttpResponseStatus.CONTINUE.code() / 100) == 0;
    }

    /**
     * Checks if response status represents an error
     *
     * @return true if response status is a client or server error
     */
    public boolean isError() {
        return isClientError() || isServerError();
    }

    /**
     * Checks if the method related with the request has response body
     *
     * @return true if the used HTTP method may have response body
     */
    public boolean hasBody() {
        return request.method().hasResponseBody();
    }

    /**
     * Access first part of HTTP response
     *
     * @return {@link HttpResponse}
     */
    private HttpResponse httpResponse() {
        try {
            // Blocks until onNext receives the head or onError fails the future.
            return httpResponseFuture.get();
        } catch (ExecutionException exc) {
            // The cause of the ExecutionException is mapped; a read timeout gets a fixed message.
            HttpResponseException responseException = Optional.ofNullable(exc.getCause())
                    .map(this::mapException)
                    .orElse(new HttpResponseException("Http response failed"));

            // Releases the connection, unless the response is already released, and fails the
            // content stream.
            onError(responseException);

            throw responseException;
        } catch (Exception exc) {
            HttpResponseException responseException = new HttpResponseException(exc);

            onError(responseException);

            throw responseException;
        } catch (Throwable throwable) {
            // Errors are passed on unchanged after cleanup.
            onError(throwable);
            throw throwable;
        }
    }

    /**
     * Map the related exception to {@link HttpResponseException}
     *
     * @param throwable exception occurred during {@link HttpResponse} access
     * @return {@link HttpResponseException}
     */
    private HttpResponseException mapException(Throwable throwable) {
        if (throwable instanceof ReadTimeoutException) {
            return new HttpResponseException("Response read timeout");
        }

        // A null or blank message is replaced so the exception always has text.
        return new HttpResponseException(Optional.ofNullable(throwable.getMessage())
                .filter(StringUtils::isNotBlank)
                .orElse("Http response failed"), throwable);
    }

    /**
     * Convert the passed ByteBufHolder data into a String
     *
     * @param content the ByteBufHolder with raw data
     * @param charset the used charset for decoding
     * @return String representation of the received data
     */
    private String decodeToString(HttpContent content, Charset charset) {
        if (content.content().readableBytes() < 1) {
            ReferenceCountUtil.safeRelease(content);
            return "";
        }

        byte[] bytes = new byte[content.content().readableBytes()];

        try {
            content.content().readBytes(bytes);
        } finally {
            ReferenceCountUtil.safeRelease(content);
        }

        return new String(bytes, charset);
    }

    /**
     * Builder for class {@link SnoopyHttpResponse}, it binds a {@link SnoopyHttpRequest}
     * to a {@link HttpResponse}
     *
     * @param request the request that invoked the server response
     */
    @Builder
    protected SnoopyHttpResponse(@NonNull SnoopyHttpRequest request,
                                 StatusCallback statusCallback,
                                 ThroughputCallback throughputCallback,
                                 ProgressCallback progressCallback) {
        this.request = request;
        this.httpResponseFuture = new CompletableFuture<>();

        if (request.method().hasResponseBody()) {
            this.publisher = PublishSubject.create();
            // Turns the hot subject into a Flowable that buffers without bound, so a slow consumer
            // never gets a backpressure failure. replay() keeps every chunk so a subscriber
            // arriving after the body has streamed in still sees all of it. Replayed chunks are
            // shared: once the String or dispose path has released them, they cannot be read
            // again.
            this.receivePipeline = publisher.materialize()
                    .toFlowable(BackpressureStrategy.BUFFER)
                    .dematerialize(input -> input)
                    .cast(HttpContent.class)
                    .replay();

            // Connected at once because a PublishSubject drops items while nothing observes it.
            // Chunks that arrive before any bodyAs() call are kept by the replay instead.
            this.receivePipeline.connect();
        } else {
            this.publisher = null;
            this.receivePipeline = null;
        }

        this.responseTime = new AtomicLong(0L);
        this.released = new AtomicBoolean(false);
        this.releaseReason = new AtomicReference<>(null);
        // Compared case-insensitively, so "Close" also marks the connection for closing on
        // release.
        this.closeConnection = StringUtils.equalsIgnoreCase(request.headers().get(HttpHeaderNames.CONNECTION), HttpHeaderValues.CLOSE);

        // Missing callbacks become no-ops, so the callbacks are called without null checks.
        this.statusChangeCallback = Optional.ofNullable(statusCallback).orElse(StatusCallback.DO_NOTHING_STATUS_CALLBACK);
        this.throughputChangeCallback = Optional.ofNullable(throughputCallback).orElse(ThroughputCallback.DO_NOTHING_THROUGHPUT_CALLBACK);
        this.progressCallback = Optional.ofNullable(progressCallback).orElse(ProgressCallback.DO_NOTHING_PROGRESS_CALLBACK);

        this.throughput = new AtomicLong(0L);
        this.status = new AtomicReference<>(Status.PENDING);

        this.stopWatch = StopWatch.builder().build();
    }
}
