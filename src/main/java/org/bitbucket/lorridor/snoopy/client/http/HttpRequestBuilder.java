package org.bitbucket.lorridor.snoopy.client.http;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpVersion;
import io.reactivex.rxjava3.core.Single;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.bitbucket.lorridor.snoopy.client.ApplicationProtocol;
import org.bitbucket.lorridor.snoopy.client.HandshakeCallback;
import org.bitbucket.lorridor.snoopy.client.ProgressCallback;
import org.bitbucket.lorridor.snoopy.client.SnoopyConfig;
import org.bitbucket.lorridor.snoopy.client.StatusCallback;
import org.bitbucket.lorridor.snoopy.client.ThroughputCallback;
import org.bitbucket.lorridor.snoopy.client.authentication.Authentication;
import org.bitbucket.lorridor.snoopy.client.authentication.Authenticator;
import org.bitbucket.lorridor.snoopy.client.authentication.TokenProvider;
import org.bitbucket.lorridor.snoopy.client.bootstrap.ConnectionException;
import org.bitbucket.lorridor.snoopy.client.http.authentication.BearerTokenAuthenticator;
import org.bitbucket.lorridor.snoopy.model.Token;
import org.bitbucket.lorridor.snoopy.util.RetryStrategy;

/**
 * HTTP client request builder.
 */
public class HttpRequestBuilder {

  /**
   * Passes the request through unchanged by emitting it as-is; used when no token can be produced.
   */
  protected Authenticator<HttpObject, SnoopyHttpRequest> DO_NOTHING_AUTHENTICATOR = Single::just;

  protected HttpMethod method;
  protected URI uri;
  protected HttpVersion version;
  protected HttpHeaders headers;
  protected Authentication authentication;
  protected TokenProvider<? super Authentication, ? super Token> tokenProvider;
  protected String reference;
  protected boolean followRedirects;
  protected int redirectsDepth;
  protected SnoopyConfig config;
  protected boolean failIfNotSuccessfulResponse;
  protected StatusCallback responseStatusCallback;
  protected ThroughputCallback responseThroughputCallback;
  protected ProgressCallback responseProgressCallback;
  protected StatusCallback statusCallback;
  protected HandshakeCallback handshakeCallback;
  protected int connectionRetry;
  protected RequestBody body;
  protected ApplicationProtocol applicationProtocol;
  /**
   * Maps a query name to its already URL-encoded values. Calling query() again with the same name
   * replaces the earlier values.
   */
  protected final Map<CharSequence, List<CharSequence>> queryMap;

  HttpRequestBuilder(HttpMethod method) {
    this.method = method;
    this.headers = new DefaultHttpHeaders();
    this.queryMap = new HashMap<>();
  }

  /**
   * Returns the length of the body, if set explicitly in {@link HttpHeaderNames#CONTENT_LENGTH} header.
   *
   * @return Length of the body if set explicitly in {@link HttpHeaderNames#CONTENT_LENGTH} header, otherwise null
   */
  public CharSequence contentLength() {
    // Returns the raw header text without parsing it. Returns null when no Content-Length header
    // has been set.
    return headers.get(HttpHeaderNames.CONTENT_LENGTH);
  }

  /**
   * Sets a token provider to generate authorization tokens based on {@link Authentication} details.
   *
   * @param tokenProvider {@link TokenProvider}
   * @return the HttpRequest object
   */
  public HttpRequestBuilder tokenProvider(TokenProvider<Authentication, Token> tokenProvider) {
    this.tokenProvider = tokenProvider;
    return this;
  }

  /**
   * Sets a reference for the request.
   *
   * @param reference Reference
   * @return the HttpRequest object
   */
  public HttpRequestBuilder reference(String reference) {
    this.reference = reference;
    return this;
  }

  /**
   * Sets HTTP protocol version.
   *
   * @param version {@link HttpVersion}
   * @return the HttpRequest object
   */
  public HttpRequestBuilder version(HttpVersion version) {
    this.version = version;
    return this;
  }

  /**
   * Sets the Host header value.
   *
   * @param host Host
   * @return the HttpRequest object
   */
  public HttpRequestBuilder host(CharSequence host) {
    this.headers.set(HttpHeaderNames.HOST, host);
    return this;
  }

  /**
   * Sets the Connection header value to close.
   *
   * @return the HttpRequest object
   */
  public HttpRequestBuilder closeConnection() {
    this.headers.set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
    return this;
  }

  /**
   * Sets the Connection header value to keep-alive.
   *
   * @return the HttpRequest object
   */
  public HttpRequestBuilder keepConnectionAlive() {
    this.headers.set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
    return this;
  }

  /**
   * Sets the destination resource URI.
   *
   * @param uri Resource {@link URI}
   * @return the HttpRequest object
   */
  public HttpRequestBuilder uri(URI uri) {
    this.uri = uri;
    return this;
  }

  /**
   * Sets the authentication to use to generate authorization header; null is ignored.
   *
   * @param authentication Authentication
   * @return the HttpRequest object
   */
  public HttpRequestBuilder authentication(Authentication authentication) {
    // A null argument keeps any authentication set earlier rather than clearing it.
    if (Objects.nonNull(authentication)) {
      this.authentication = authentication;
    }
    return this;
  }

  /**
   * Sets a custom header(s).
   *
   * @param name   Header name
   * @param values Header values
   * @return the HttpRequest object
   */
  public HttpRequestBuilder header(CharSequence name, CharSequence... values) {
    // A null or empty value list leaves any existing header with this name untouched. Otherwise
    // all earlier values for the name are replaced.
    if (Objects.isNull(values) || values.length < 1) {
      return this;
    }

    headers.set(name, Arrays.asList(values));

    return this;
  }

  /**
   * Sets a query key-value(s) to be appended to the destination URI.
   *
   * @param name   URI query name
   * @param values Query values
   * @return the HttpRequest object
   */
  public HttpRequestBuilder query(CharSequence name, CharSequence... values) {
    // A blank name or no values is a no-op, so the existing entry for the name is kept.
    if (StringUtils.isBlank(name) || ArrayUtils.isEmpty(values)) {
      return this;
    }

    // Blank values are dropped. A value whose encoding throws is also dropped silently, so fewer
    // values than were given may be stored.
    List<CharSequence> encodedValues = Stream.of(values)
        .filter(StringUtils::isNoneBlank)
        .flatMap(value -> {
          try {
            return Stream.of(URLEncoder.encode(value.toString(), StandardCharsets.UTF_8.name()));
          } catch (Exception exc) {
            return Stream.empty();
          }
        })
        .collect(Collectors.toCollection(LinkedList::new));

    // When every value was dropped, the existing entry is kept rather than replaced with an empty
    // list.
    if (encodedValues.isEmpty()) {
      return this;
    }

    queryMap.put(name, encodedValues);
    return this;
  }

  /**
   * Sets custom headers.
   *
   * @param headerMap Map of headers
   * @return the HttpRequest object
   */
  public HttpRequestBuilder headers(Map<CharSequence, List<CharSequence>> headerMap) {
    if (Objects.isNull(headerMap) || headerMap.isEmpty()) {
      return this;
    }

    // Each entry replaces all existing values for its header name. Headers not named in the map
    // are kept.
    headerMap.forEach((key, values) -> this.headers.set(key, values));
    return this;
  }

  /**
   * Sets whether this request should follow redirects.
   *
   * @param followRedirects Follow redirection
   * @return the HttpRequest object
   */
  public HttpRequestBuilder followRedirects(boolean followRedirects) {
    this.followRedirects = followRedirects;
    return this;
  }

  /**
   * Sets the client configuration.
   *
   * @param config Configuration {@link SnoopyConfig}
   * @return the HttpRequest object
   */
  public HttpRequestBuilder config(SnoopyConfig config) {
    this.config = config;
    return this;
  }

  /**
   * Sets whether the request should fail if it receives an unsuccessful response.
   *
   * @param failIfNotSuccessfulResponse Fail request if it receives unsuccessful status response
   * @return the HttpRequest object
   */
  public HttpRequestBuilder failIfNotSuccessfulResponse(boolean failIfNotSuccessfulResponse) {
    this.failIfNotSuccessfulResponse = failIfNotSuccessfulResponse;
    return this;
  }

  /**
   * Sets a callback to receive webserver response status when available.
   *
   * @param statusCallback Callback to receive response status
   * @return the HttpRequest object
   */
  public HttpRequestBuilder responseStatusCallback(StatusCallback statusCallback) {
    this.responseStatusCallback = statusCallback;
    return this;
  }

  /**
   * Sets a callback to receive webserver response transfer rate when available.
   *
   * @param throughputCallback Callback to receive response transfer rate
   * @return the HttpRequest object
   */
  public HttpRequestBuilder responseThroughputCallback(ThroughputCallback throughputCallback) {
    this.responseThroughputCallback = throughputCallback;
    return this;
  }

  /**
   * Sets a callback to receive webserver response transfer progress when available.
   *
   * @param progressCallback Callback to receive response transfer progress
   * @return the HttpRequest object
   */
  public HttpRequestBuilder responseProgressCallback(ProgressCallback progressCallback) {
    this.responseProgressCallback = progressCallback;
    return this;
  }

  /**
   * Sets a callback to receive request status when available.
   *
   * @param statusCallback Callback to receive request status
   * @return the HttpRequest object
   */
  public HttpRequestBuilder statusCallback(StatusCallback statusCallback) {
    this.statusCallback = statusCallback;
    return this;
  }

  /**
   * Sets a callback to receive request Handshake information when available.
   *
   * @param callback Callback to receive Handshake information.
   * @return the HttpRequest object
   */
  public HttpRequestBuilder handshakeCallback(HandshakeCallback callback) {
    this.handshakeCallback = callback;
    return this;
  }

  /**
   * Sets the number of times to retry if request failed to connect.
   *
   * @param retry number of times
   * @return the HttpRequest object
   */
  public HttpRequestBuilder connectionRetry(int retry) {
    this.connectionRetry = retry;
    return this;
  }

  /**
   * Sets the username and password to generate {@link HttpHeaderNames#AUTHORIZATION} header.
   *
   * @param username Username
   * @param password Password
   * @return the HttpRequest object
   */
  public HttpRequestBuilder basic(CharSequence username, CharSequence password) {
    // When either part is blank, any existing Authorization header stays as it is.
    if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
      return this;
    }

    // Replaces any earlier Authorization header. For example, "user" and "pass" give "Basic
    // dXNlcjpwYXNz", which is the Base64 of "user:pass" in UTF-8.
    this.header(HttpHeaderNames.AUTHORIZATION,
        String.format("Basic %s",
            Base64.getEncoder().encodeToString(String.format("%s:%s", username, password).getBytes(StandardCharsets.UTF_8))));

    return this;
  }

  /**
   * OAuth2 authorization builder hook; currently has no effect.
   *
   * @param builder Authorization builder
   * @return the HttpRequest object
   */
  public HttpRequestBuilder oauth2(HttpRequestBuilder builder) {
    if (this == builder) {
      return this;
    }

    return this;
  }

  protected HttpRequestBuilder redirectsDepth(int redirectsDepth) {
    this.redirectsDepth = redirectsDepth;
    return this;
  }

  protected ApplicationProtocol applicationProtocol(HttpVersion version) {
    // The version argument does not affect the result. Every request gets the one
    // Http11ApplicationProtocol of the client that made this builder.
    return applicationProtocol;
  }

  protected Authenticator<HttpObject, SnoopyHttpRequest> authenticator(TokenProvider<? super Authentication, ? super Token> tokenProvider,
                                                                       Authentication authentication) {
    // Bearer authentication needs both a token provider and authentication details. If either is
    // null, requests go out unauthenticated.
    if (Objects.isNull(tokenProvider) || Objects.isNull(authentication)) {
      return DO_NOTHING_AUTHENTICATOR;
    }

    return BearerTokenAuthenticator.builder()
        .authentication(authentication)
        .tokenProvider(tokenProvider)
        .build();
  }

  /**
   * Appends the collected query pairs to the given URI without changing the uri field. Repeated
   * build() calls therefore never stack query strings. Names are not encoded here, only values.
   */
  protected URI buildUri(URI uri) {
    if (queryMap.isEmpty()) {
      return uri;
    }

    // Each name expands to one pair per value. For example, {a: [1, 2]} gives "a=1&a=2". The order
    // of different names follows HashMap iteration and is not fixed.
    String queryString = queryMap.entrySet().stream()
        .map(entry -> {
          // The name's own percent signs are doubled, so the value's format call keeps them. For
          // name "a", the pattern becomes "a=%s".
          String pattern = entry.getKey().toString().replace("%", "%%") + "=%s";
          return entry.getValue().stream()
              .map(value -> String.format(pattern, value))
              .collect(Collectors.joining("&"));
        })
        .collect(Collectors.joining("&"));

    // The pairs go before any fragment, which follows them unchanged.
    String base = StringUtils.substringBefore(uri.toString(), "#");
    String fragment = Optional.ofNullable(uri.getRawFragment()).map(raw -> "#" + raw).orElse("");
    String newUriString;
    if (StringUtils.isNoneBlank(uri.getRawQuery())) {
      newUriString = String.format("%s&%s%s", base, queryString, fragment);
    } else {
      newUriString = String.format("%s?%s%s", base, queryString, fragment);
    }

    return URI.create(newUriString);
  }

  /**
   * Builds an HTTP request.
   */
  public SnoopyHttpRequest build() {
    // Each call creates a new request from the builder's current state. The builder itself is
    // passed along with it.
    return SnoopyHttpRequest.builder()
        .uri(buildUri(this.uri))
        .reference(reference)
        .version(version)
        .method(method)
        .headers(headers)
        .followRedirects(followRedirects)
        .redirectsDepth(redirectsDepth)
        .applicationProtocol(applicationProtocol(version))
        .body(body)
        .authenticator(authenticator(tokenProvider, authentication))
        .failIfNotSuccessfulResponse(failIfNotSuccessfulResponse)
        .responseStatusCallback(responseStatusCallback)
        .responseThroughputCallback(responseThroughputCallback)
        .responseProgressCallback(responseProgressCallback)
        .statusChangeCallback(statusCallback)
        .handshakeCallback(handshakeCallback)
        .builder(this)
        .connectionRetryStrategy(connectionRetry > 0 ? RetryStrategy.builder()
            .maxAttempts(connectionRetry)
            .lowestDelay(100)
            .growBy(100)
            .highestDelay(500)
            .unit(TimeUnit.MILLISECONDS)
            .errorPredicate(ConnectionException.class::isInstance)
            .build() : null)
        .build();
  }

  /**
   * Executes the request.
   *
   * @return An observer to consume the response
   */
  public Single<SnoopyHttpResponse> execute() {
    // Builds a new request on every call, so any builder changes made between calls take effect.
    return build().execute();
  }

  /**
   * Builds and executes the request then consumes the response as string.
   *
   * @return text
   */
  public String consumeAsString() {
    return build().consumeAsString();
  }

  /**
   * Builds and executes the request then consumes the response to the provided {@code path}.
   *
   * @return The created path.
   */
  public Path consumeAsFile(Path path) {
    return build().consumeAsFile(path);
  }

  /**
   * Builds and executes the request then consumes the response as an object.
   *
   * @return The desired object.
   */
  public <T> T consumeAs(Class<T> clazz) {
    return build().consumeAs(clazz);
  }

}
