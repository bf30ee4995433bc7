/*
 * Asynchronously supplies a Netty Bootstrap for a given URI, with a shutdown method alongside.
 */
package org.bitbucket.lorridor.snoopy.client.bootstrap;

import io.netty.bootstrap.Bootstrap;
import io.reactivex.rxjava3.core.Single;

import java.net.URI;

public interface BootstrapProvider {

  Single<Bootstrap> bootstrap(URI uri);

  void shutdown();

}
