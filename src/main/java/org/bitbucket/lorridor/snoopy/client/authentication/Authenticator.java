/*
 * Authenticates a request asynchronously; the Single emits a request of the same type R.
 */
package org.bitbucket.lorridor.snoopy.client.authentication;

import io.reactivex.rxjava3.core.Single;

import org.bitbucket.lorridor.snoopy.client.SnoopyRequest;

public interface Authenticator<T, R extends SnoopyRequest<T>> {

  Single<R> authenticate(R request);

}
