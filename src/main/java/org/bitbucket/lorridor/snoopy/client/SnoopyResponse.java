/*
 * Receiving side of a request: onNext and onError deliver items or failures, release takes a
 * reference, and it links back to its request and connection.
 */
package org.bitbucket.lorridor.snoopy.client;

import org.bitbucket.lorridor.snoopy.client.bootstrap.Connection;

public interface SnoopyResponse<T> {

    boolean onNext(T e);

    boolean onError(Throwable t);

    boolean release(String reference);

    boolean isReleased();

    String reference();

    SnoopyRequest<T> request();

    Connection connection();

    void setStatus(Status status);

    void setThroughput(long throughput);

}
