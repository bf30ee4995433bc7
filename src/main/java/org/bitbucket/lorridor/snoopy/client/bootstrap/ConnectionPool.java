/*
 * Acquires connections asynchronously, takes them back, and offers shutdown and cleanup.
 */
package org.bitbucket.lorridor.snoopy.client.bootstrap;

import io.reactivex.rxjava3.core.Single;

public interface ConnectionPool {

    Single<Connection> acquire();

    void release(Connection connection);

    void shutdown();

    void cleanUp();

}
