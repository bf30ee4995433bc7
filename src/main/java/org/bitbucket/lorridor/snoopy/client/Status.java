package org.bitbucket.lorridor.snoopy.client;

/**
 * Life cycle states of a request or a response, reported through {@link StatusCallback}.
 */
public enum Status {
    PENDING,
    ACTIVE,
    IDLE,
    RETRY,
    COMPLETE,
    FAILED
}
