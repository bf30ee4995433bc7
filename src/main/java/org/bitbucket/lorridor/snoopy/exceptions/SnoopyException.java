package org.bitbucket.lorridor.snoopy.exceptions;

/**
 * Unchecked, so it can pass through lambdas and stream operators without being declared in throws
 * clauses.
 */
public class SnoopyException extends RuntimeException {

    /**
     * @param message exception message
     */
    public SnoopyException(String message) {
        super(message);
    }

    /**
     * @param cause exception cause
     */
    public SnoopyException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message exception message
     * @param cause   exception cause
     */
    public SnoopyException(String message, Throwable cause) {
        super(message, cause);
    }
}
