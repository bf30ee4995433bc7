package org.bitbucket.lorridor.snoopy.util;

import org.bitbucket.lorridor.snoopy.exceptions.SnoopyException;

/**
 * Raised by {@link RetryStrategy} when every attempt failed; the cause is the last error.
 */
public class MaxRetriesExceededException extends SnoopyException {
    public MaxRetriesExceededException(String message, Throwable cause) {
        super(message, cause);
    }
}
