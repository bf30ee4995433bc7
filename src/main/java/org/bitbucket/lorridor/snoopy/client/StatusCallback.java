/*
 * Status-change listener with a no-op default for callers that ignore status.
 */
package org.bitbucket.lorridor.snoopy.client;

public interface StatusCallback {

    StatusCallback DO_NOTHING_STATUS_CALLBACK = (newStatus) -> {
    };

    void onStatusChange(Status status);

}
