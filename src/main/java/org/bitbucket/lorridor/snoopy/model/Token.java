package org.bitbucket.lorridor.snoopy.model;

import java.time.Duration;

/**
 * A {@link Token} signature
 */
public interface Token {

    /**
     * Returns the duration of the current token
     *
     * @return the duration of the current token
     */
    Duration duration();

    /**
     * Returns the token signature content
     *
     * @return token signature content
     */
    String content();

    /**
     * Checks whether this token is still valid
     *
     * @return true if token is still valid, false otherwise
     */
    boolean isValid();
}
