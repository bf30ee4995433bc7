package org.bitbucket.lorridor.snoopy.client.http;

import org.bitbucket.lorridor.snoopy.client.ClientException;

/**
 * Failure of an HTTP request, including an unsuccessful response status when the request asks to fail on it.
 */
public class HttpRequestException extends ClientException {
    public HttpRequestException(String message) {
        super(message);
    }

    public HttpRequestException(Throwable cause) {
        super(cause);
    }
}
