/*
 * Completion listener taking no arguments, with a no-op default instance.
 */
package org.bitbucket.lorridor.snoopy.client;

public interface SuccessCallback {

    SuccessCallback DO_NOTHING_SUCCESS_CALLBACK = () -> {
    };

    void onSuccess();

}
