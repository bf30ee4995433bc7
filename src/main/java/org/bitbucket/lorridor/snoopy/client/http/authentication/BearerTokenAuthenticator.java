/*
 * Authenticates a request by asking the token provider for a token for the stored authentication
 * and, if the token is valid, writing it into the request's Authorization header as a bearer
 * credential. The same request object is returned, changed in place. The provider is asked again
 * on each authenticate call.
 */
package org.bitbucket.lorridor.snoopy.client.http.authentication;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObject;
import io.reactivex.rxjava3.core.Single;

import lombok.Builder;
import lombok.NonNull;

import org.bitbucket.lorridor.snoopy.client.authentication.Authentication;
import org.bitbucket.lorridor.snoopy.client.authentication.Authenticator;
import org.bitbucket.lorridor.snoopy.client.authentication.TokenProvider;
import org.bitbucket.lorridor.snoopy.client.http.SnoopyHttpRequest;
import org.bitbucket.lorridor.snoopy.model.Token;

/**
 * Sets the {@link HttpHeaderNames#AUTHORIZATION} header to a bearer token that the token provider issues for the
 * authentication; a token that is not valid fails the request with {@link HttpAuthenticationException}.
 */
public class BearerTokenAuthenticator implements Authenticator<HttpObject, SnoopyHttpRequest> {

    private final Authentication authentication;
    private final TokenProvider<? super Authentication, ? super Token> tokenProvider;

    @Builder
    public BearerTokenAuthenticator(@NonNull Authentication authentication,
                                    @NonNull TokenProvider<? super Authentication, ? super Token> tokenProvider) {
        this.authentication = authentication;
        this.tokenProvider = tokenProvider;
    }

    @Override
    public Single<SnoopyHttpRequest> authenticate(SnoopyHttpRequest request) {
        // Errors from the provider pass through flatMap unchanged and fail the returned Single.
        return tokenProvider.token(authentication).flatMap(token -> {
            if (!token.isValid()) {
                return Single.error(new HttpAuthenticationException("Invalid authentication token"));
            }
            // set replaces any earlier Authorization value; a token whose content is abc gives
            // Bearer abc.
            request.headers().set(HttpHeaderNames.AUTHORIZATION, String.format("Bearer %s", token.content()));
            return Single.just(request);
        });
    }
}
