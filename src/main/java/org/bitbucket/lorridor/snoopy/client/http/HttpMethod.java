package org.bitbucket.lorridor.snoopy.client.http;

/**
 * HTTP methods of the client. The names match Netty's method names.
 */
public enum HttpMethod {
    GET,
    POST,
    HEAD,
    PUT,
    PATCH,
    DELETE,
    OPTIONS;

    /**
     * Whether a response to this method may carry a body.
     *
     * @return false for HEAD, true otherwise
     */
    public boolean hasResponseBody() {
        return this != HEAD;
    }
}
