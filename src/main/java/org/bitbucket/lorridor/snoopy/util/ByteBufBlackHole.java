/*
 * Releases each ByteBuf passed to dispose and, if a Progress was given to the builder, adds the
 * bytes that were readable before release to it.
 */
package org.bitbucket.lorridor.snoopy.util;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

import lombok.Builder;

/**
 * Disposes the given {@link ByteBuf} using {@link IOUtils#release(ByteBuf)}
 */
@Builder
public class ByteBufBlackHole implements Disposal<ByteBuf> {

    private final Progress progress;

    @Override
    public void dispose(ByteBuf content) {
        // Counted before the buffer is released.
        final long readableBytes = content.readableBytes();
        // Release buffer
        IOUtils.release(content);
        // Update progress
        if (Objects.nonNull(this.progress)) {
            this.progress.updateValue(readableBytes);
        }
    }

    @Override
    public void close() {

    }
}
