package org.bitbucket.lorridor.snoopy.util;

/**
 * Gives as a way to allocate buffers based on the target implementer
 *
 * @param <T> buffer type
 */
public interface BufferSupplier<T> {

    /**
     * Allocates a buffer with given capacity
     *
     * @param capacity target capacity
     * @return allocated buffer
     */
    T allocate(int capacity);
}
