package org.bitbucket.lorridor.snoopy.util;

/**
 * Disposes data that is not needed, such as a body that is read but not kept
 *
 * @param <T> data type
 */
public interface Disposal<T> {

    /**
     * Disposes the given data
     *
     * @param data data to dispose
     */
    void dispose(T data);

    /**
     * Ends the disposal
     */
    void close();
}
