/*
 * Signals HTTP authentication failures as a ClientException subtype, so handlers for
 * ClientException also catch them; each constructor passes its arguments straight up.
 */
package org.bitbucket.lorridor.snoopy.client.http.authentication;

import org.bitbucket.lorridor.snoopy.client.ClientException;

public class HttpAuthenticationException extends ClientException {

    public HttpAuthenticationException(String message) {
        super(message);
    }

    public HttpAuthenticationException(Throwable cause) {
        super(cause);
    }

    public HttpAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
