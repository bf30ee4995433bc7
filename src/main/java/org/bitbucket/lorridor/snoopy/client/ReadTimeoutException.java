/*
 * SnoopyException subtype for read timeouts; its three constructors pass a message, a cause, or
 * both straight to the superclass.
 */
package org.bitbucket.lorridor.snoopy.client;

import org.bitbucket.lorridor.snoopy.exceptions.SnoopyException;

public class ReadTimeoutException extends SnoopyException {
    public ReadTimeoutException(String message) {
        super(message);
    }

    public ReadTimeoutException(Throwable cause) {
        super(cause);
    }

    public ReadTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
