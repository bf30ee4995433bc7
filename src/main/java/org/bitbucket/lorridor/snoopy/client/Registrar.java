/*
 * Generic contract to add or remove items of type T, plus removal of all items at once.
 */
package org.bitbucket.lorridor.snoopy.client;

public interface Registrar<T> {

    boolean register(T t);

    boolean deregister(T t);

    void deregisterAll();

}
