package org.bitbucket.lorridor.snoopy.util;

import java.io.Closeable;

/**
 * Collects stream of objects or binary data to an object of type {@code O}
 *
 * @param <I> input objects type
 * @param <O> output type
 */
public interface Collector<I, O> extends Closeable {

    /**
     * Collects data to this collector
     *
     * @param input input data
     */
    void collect(I input);

    /**
     * Finishes collecting data
     *
     * @return collected data
     */
    O finish();
}
