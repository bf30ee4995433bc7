/*
 * Discards byte arrays, reporting each array's length to an optional Progress; no data is kept, so
 * closing has nothing to release.
 */
package org.bitbucket.lorridor.snoopy.util;

import java.util.Objects;

import lombok.Builder;

public class ByteArrayBlackHole implements Disposal<byte[]> {

    private final Progress progress;

    @Builder
    ByteArrayBlackHole(Progress progress) {
        this.progress = progress;
    }

    @Override
    public void dispose(byte[] buffer) {
        // Without a progress, disposal does nothing at all.
        if (Objects.nonNull(progress)) progress.updateValue(buffer.length);
    }

    @Override
    public void close() {
        //do nothing
    }
}
