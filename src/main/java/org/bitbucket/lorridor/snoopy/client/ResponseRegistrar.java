/*
 * Registrar whose items are SnoopyResponse instances carrying payloads of type T.
 */
package org.bitbucket.lorridor.snoopy.client;

public interface ResponseRegistrar<T>
        extends Registrar<SnoopyResponse<T>> {

}
