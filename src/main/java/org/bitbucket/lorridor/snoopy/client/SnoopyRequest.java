/*
 * Asynchronous request: execute yields an RxJava Single of the matching SnoopyResponse, while the
 * status, throughput and handshake methods let the transport report back.
 */
package org.bitbucket.lorridor.snoopy.client;

import io.reactivex.rxjava3.core.Single;

import java.net.URI;

import javax.net.ssl.SSLSession;

import org.bitbucket.lorridor.snoopy.client.bootstrap.Connection;

public interface SnoopyRequest<T> {

    Single<? extends SnoopyResponse<T>> execute();

    String reference();

    Connection connection();

    long time();

    URI uri();

    void setStatus(Status status);

    void setThroughput(long throughput);

    Status getStatus();

    void handshake(SSLSession session);
}
