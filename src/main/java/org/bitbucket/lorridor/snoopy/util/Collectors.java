/*
 * Static factories for file collectors and discarding disposals over Netty ByteBuf or byte[]
 * chunks; each passes its path and optional Progress through the matching builder and returns the
 * result as the Collector or Disposal interface.
 */
package org.bitbucket.lorridor.snoopy.util;

import io.netty.buffer.ByteBuf;

import java.nio.file.Path;

public class Collectors {

    public static Collector<ByteBuf, Path> byteBufferFileCollector(Path path, Progress progress) {
        return ByteBufFileCollector.builder().path(path).progress(progress).build();
    }

    public static Collector<byte[], Path> byteArrayFileCollector(Path path, Progress progress) {
        return ByteArrayFileCollector.builder().path(path).progress(progress).build();
    }

    public static Disposal<ByteBuf> byteBufferBlackHoleDisposal(Progress progress) {
        return ByteBufBlackHole.builder().progress(progress).build();
    }

    public static Disposal<byte[]> byteArrayBlackHoleDisposal(Progress progress) {
        return ByteArrayBlackHole.builder().progress(progress).build();
    }

    /**
     * Throwing here stops the utility class from being created, even through reflection.
     */
    private Collectors() {
        throw new AssertionError("Cannot be instantiated");
    }
}
