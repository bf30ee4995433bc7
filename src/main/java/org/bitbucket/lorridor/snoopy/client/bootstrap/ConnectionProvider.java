/*
 * Asynchronously yields a Connection for a URI; release and shutdown complete the contract.
 */
package org.bitbucket.lorridor.snoopy.client.bootstrap;

import io.reactivex.rxjava3.core.Single;

import java.net.URI;

public interface ConnectionProvider {

    Single<Connection> connect(URI uri);

    void release(Connection connection);

    void shutdown();
}
