/*
 * Asynchronously turns an Authentication into a Token, with both types narrowed by the generic
 * bounds.
 */
package org.bitbucket.lorridor.snoopy.client.authentication;

import io.reactivex.rxjava3.core.Single;

import org.bitbucket.lorridor.snoopy.model.Token;

public interface TokenProvider<T extends Authentication, U extends Token> {

  Single<U> token(T authentication);

}
