package org.bitbucket.lorridor.snoopy.client.bootstrap;

import org.bitbucket.lorridor.snoopy.client.ClientException;

/**
 * Failure to open, use or write to a connection.
 */
public class ConnectionException extends ClientException {
    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
