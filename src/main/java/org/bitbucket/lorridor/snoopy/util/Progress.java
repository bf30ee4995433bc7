package org.bitbucket.lorridor.snoopy.util;

/**
 * Represents the progress of an operation as flow through time
 */
public interface Progress {

    /**
     * Updates the value of the current progress
     * @param count delta count
     */
    void updateValue(long count);

    /**
     * Returns the progress as float.
     * @return progress
     */
    float progress();
}
