package org.bitbucket.lorridor.snoopy.util;

/**
 * A serializable unit of data, as content or as object
 */
public interface Serializable {

    /**
     * Serializes the current object into an array of bytes
     * @return serialized content
     */
    byte[] serialize();
}
