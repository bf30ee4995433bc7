package org.bitbucket.lorridor.snoopy.util;

import org.bitbucket.lorridor.snoopy.exceptions.SnoopyException;

/**
 * Failure to serialize a request body.
 */
public class SerializationException extends SnoopyException {
    public SerializationException(Throwable cause) {
        super(cause);
    }
}
