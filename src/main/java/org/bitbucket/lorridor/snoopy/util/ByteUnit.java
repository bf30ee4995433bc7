package org.bitbucket.lorridor.snoopy.util;

/**
 * Units of data size.
 */
public enum ByteUnit {
    KIB(1024L);

    private final long bytes;

    ByteUnit(long bytes) {
        this.bytes = bytes;
    }

    /**
     * Converts a size in this unit to bytes
     *
     * @param size size in this unit
     * @return size in bytes
     */
    public double toBytes(double size) {
        return size * bytes;
    }
}
