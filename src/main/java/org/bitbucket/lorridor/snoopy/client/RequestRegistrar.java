/*
 * Registrar for requests, tying the request type T to its payload type U.
 */
package org.bitbucket.lorridor.snoopy.client;

public interface RequestRegistrar<U, T extends SnoopyRequest<U>>
        extends Registrar<T> {

}
