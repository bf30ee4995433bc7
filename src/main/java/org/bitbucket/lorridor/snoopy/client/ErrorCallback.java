/*
 * Single-method listener, usable as a lambda, that receives a failure.
 */
package org.bitbucket.lorridor.snoopy.client;

public interface ErrorCallback {

    void onError(Throwable e);

}
