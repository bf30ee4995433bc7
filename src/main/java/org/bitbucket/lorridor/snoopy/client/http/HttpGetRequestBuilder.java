/*
 * Builds GET requests; each setter hands its value to the general request builder and returns this
 * builder with its own type, so a chain of calls keeps the GET type until build.
 */
package org.bitbucket.lorridor.snoopy.client.http;

import io.netty.handler.codec.http.HttpVersion;

import java.net.URI;

import org.bitbucket.lorridor.snoopy.client.SnoopyConfig;

/**
 * HTTP client GET request builder.
 */
public class HttpGetRequestBuilder extends HttpRequestBuilder {

  /**
   * Package-private, so instances come from code in this package.
   */
  HttpGetRequestBuilder() {
    super(HttpMethod.GET);
  }

  @Override
  public HttpGetRequestBuilder version(HttpVersion version) {
    super.version(version);
    return this;
  }

  @Override
  public HttpGetRequestBuilder config(SnoopyConfig config) {
    super.config(config);
    return this;
  }

  @Override
  public HttpGetRequestBuilder uri(URI uri) {
    super.uri(uri);
    return this;
  }

  @Override
  public HttpGetRequestBuilder host(CharSequence host) {
    super.host(host);
    return this;
  }

  @Override
  public HttpGetRequestBuilder keepConnectionAlive() {
    super.keepConnectionAlive();
    return this;
  }
}
