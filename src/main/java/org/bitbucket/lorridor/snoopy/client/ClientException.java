package org.bitbucket.lorridor.snoopy.client;

import org.bitbucket.lorridor.snoopy.exceptions.SnoopyException;

/**
 * Failure of a client operation, such as a request, a response or a connection.
 */
public class ClientException extends SnoopyException {
    public ClientException(String message) {
        super(message);
    }

    public ClientException(Throwable cause) {
        super(cause);
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
