/*
 * Creates HTTP/1.1 request builders for each verb, each preset with the shared config, the target
 * URI, a Host taken from that URI and keep-alive. Every builder is bound to one
 * Http11ApplicationProtocol built from the same config. Because that protocol owns the connection
 * pool, all requests made from one client instance draw on the same pooled connections.
 */
package org.bitbucket.lorridor.snoopy.client.http;

import io.netty.handler.codec.http.HttpVersion;

import java.net.URI;

import lombok.Builder;

import org.bitbucket.lorridor.snoopy.client.SnoopyConfig;

public class HttpClientImpl implements HttpClient {
    private final SnoopyConfig config;
    /**
     * One instance per client; every builder returned below gets this same reference.
     */
    private final Http11ApplicationProtocol applicationProtocol;

    @Builder
    public HttpClientImpl(SnoopyConfig config) {
        this.config = config;
        this.applicationProtocol = Http11ApplicationProtocol.builder().config(config).build();
    }

    /**
     * Stops the connection pool, its clean-up and the event loops that the client's requests use.
     */
    @Override
    public void shutdown() {
        applicationProtocol.shutdown();
    }

    /**
     * Sets the builder's protocol field directly before any chained call and returns the
     * argument's own type, so each verb method keeps the specific builder type it returns.
     */
    private <T extends HttpRequestBuilder> T withProtocol(T builder) {
        builder.applicationProtocol = applicationProtocol;
        return builder;
    }

    @Override
    public HttpPostRequestBuilder post(URI uri) {
        // uri.getHost() returns null when the URI has no host, such as a relative path, so the
        // Host value is then null; a null uri fails with NullPointerException at that call.
        return withProtocol(new HttpPostRequestBuilder())
                .version(HttpVersion.HTTP_1_1)
                .config(config)
                .uri(uri)
                .host(uri.getHost())
                .keepConnectionAlive();
    }

    @Override
    public HttpGetRequestBuilder get(URI uri) {
        return withProtocol(new HttpGetRequestBuilder())
                .version(HttpVersion.HTTP_1_1)
                .config(config)
                .uri(uri)
                .host(uri.getHost())
                .keepConnectionAlive();
    }

    @Override
    public HttpRequestBuilder head(URI uri) {
        // HEAD and OPTIONS use the plain builder, while PUT, PATCH and DELETE use the body
        // builder.
        return withProtocol(new HttpRequestBuilder(HttpMethod.HEAD))
                .version(HttpVersion.HTTP_1_1)
                .config(config)
                .uri(uri)
                .host(uri.getHost())
                .keepConnectionAlive();

    }

    @Override
    public HttpRequestBodyBuilder put(URI uri) {
        return withProtocol(new HttpRequestBodyBuilder(HttpMethod.PUT))
                .version(HttpVersion.HTTP_1_1)
                .config(config)
                .uri(uri)
                .host(uri.getHost())
                .keepConnectionAlive();
    }

    @Override
    public HttpRequestBodyBuilder patch(URI uri) {
        return withProtocol(new HttpRequestBodyBuilder(HttpMethod.PATCH))
                .version(HttpVersion.HTTP_1_1)
                .config(config)
                .uri(uri)
                .host(uri.getHost())
                .keepConnectionAlive();
    }

    @Override
    public HttpRequestBodyBuilder delete(URI uri) {
        return withProtocol(new HttpRequestBodyBuilder(HttpMethod.DELETE))
                .version(HttpVersion.HTTP_1_1)
                .config(config)
                .uri(uri)
                .host(uri.getHost())
                .keepConnectionAlive();
    }

    @Override
    public HttpRequestBuilder options(URI uri) {
        return withProtocol(new HttpRequestBuilder(HttpMethod.OPTIONS))
                .version(HttpVersion.HTTP_1_1)
                .config(config)
                .uri(uri)
                .host(uri.getHost())
                .keepConnectionAlive();
    }
}
