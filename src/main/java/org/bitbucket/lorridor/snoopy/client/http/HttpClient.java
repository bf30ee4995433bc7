package org.bitbucket.lorridor.snoopy.client.http;

import java.net.URI;

public interface HttpClient {
    /**
     * head and options take no body; put, patch and delete return body builders.
     */
    HttpPostRequestBuilder post(URI uri);

    HttpGetRequestBuilder get(URI uri);

    HttpRequestBuilder head(URI uri);

    HttpRequestBodyBuilder put(URI uri);

    HttpRequestBodyBuilder patch(URI uri);

    HttpRequestBodyBuilder delete(URI uri);

    HttpRequestBuilder options(URI uri);

    /**
     * Stops what the client started: its connection pools, timers, event loops and worker threads.
     */
    void shutdown();
}
