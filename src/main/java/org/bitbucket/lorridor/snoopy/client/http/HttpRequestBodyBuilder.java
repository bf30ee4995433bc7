package org.bitbucket.lorridor.snoopy.client.http;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpVersion;

import java.net.URI;
import java.util.Objects;

import org.bitbucket.lorridor.snoopy.client.SnoopyConfig;

/**
 * HTTP client request builder for methods that send a body.
 */
public class HttpRequestBodyBuilder extends HttpRequestBuilder {

  HttpRequestBodyBuilder(HttpMethod method) {
    super(method);
  }

  /**
   * Sets the request body, with its {@link HttpHeaderNames#CONTENT_TYPE} and {@link HttpHeaderNames#CONTENT_LENGTH},
   * or chunked {@link HttpHeaderNames#TRANSFER_ENCODING} when its length is unknown (-1).
   *
   * @param body {@link RequestBody}
   * @return the HttpRequest object
   */
  public HttpRequestBodyBuilder body(RequestBody body) {
    this.body = body;
    if (Objects.nonNull(body.contentType())) {
      headers.set(HttpHeaderNames.CONTENT_TYPE, body.contentType());
    }
    if (body.contentLength() < 0) {
      headers.remove(HttpHeaderNames.CONTENT_LENGTH);
      headers.set(HttpHeaderNames.TRANSFER_ENCODING, HttpHeaderValues.CHUNKED);
    } else {
      headers.remove(HttpHeaderNames.TRANSFER_ENCODING);
      headers.set(HttpHeaderNames.CONTENT_LENGTH, body.contentLength());
    }
    return this;
  }

  @Override
  public HttpRequestBodyBuilder version(HttpVersion version) {
    super.version(version);
    return this;
  }

  @Override
  public HttpRequestBodyBuilder config(SnoopyConfig config) {
    super.config(config);
    return this;
  }

  @Override
  public HttpRequestBodyBuilder uri(URI uri) {
    super.uri(uri);
    return this;
  }

  @Override
  public HttpRequestBodyBuilder host(CharSequence host) {
    super.host(host);
    return this;
  }

  @Override
  public HttpRequestBodyBuilder keepConnectionAlive() {
    super.keepConnectionAlive();
    return this;
  }
}
