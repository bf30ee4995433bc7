/*
 * A ClientException subtype whose three constructors pass a message, a cause, or both straight to
 * the superclass.
 */
package org.bitbucket.lorridor.snoopy.client.http;

import org.bitbucket.lorridor.snoopy.client.ClientException;

public class HttpResponseException extends ClientException {
    public HttpResponseException(String message) {
        super(message);
    }

    public HttpResponseException(Throwable cause) {
        super(cause);
    }

    public HttpResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
