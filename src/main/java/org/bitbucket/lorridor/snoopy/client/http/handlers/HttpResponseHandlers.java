/*
 * A holder that cannot be instantiated: its private constructor always throws AssertionError.
 */
package org.bitbucket.lorridor.snoopy.client.http.handlers;

public class HttpResponseHandlers {

    private HttpResponseHandlers() {
        throw new AssertionError("HttpResponseHandlers can not be instantiated.");
    }
}
