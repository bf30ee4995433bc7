/*
 * Writes Netty buffers to a file through a channel that is created or truncated when the collector
 * is built, and takes ownership of each buffer it is given, releasing it whether or not the write
 * succeeds. finish closes the channel and returns the path; closing a FileChannel that is already
 * closed has no effect, so a close after finish changes nothing.
 */
package org.bitbucket.lorridor.snoopy.util;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

import lombok.Builder;
import lombok.NonNull;

/**
 * Writes each {@link ByteBuf} to a file, releases it and adds its size to the progress.
 */
public class ByteBufFileCollector implements Collector<ByteBuf, Path> {

    private final Path path;
    private final Progress progress;
    private final FileChannel fileChannel;

    @Builder
    ByteBufFileCollector(@NonNull Path path, Progress progress) {
        this.path = path;
        this.progress = progress;
        try {
            this.fileChannel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException exc) {
            throw new UncheckedIOException(exc);
        }
    }

    @Override
    public void collect(ByteBuf input) {
        try {
            // Taken before the loop, because reading advances the reader index until no bytes are
            // readable.
            final int size = input.readableBytes();
            while (input.isReadable()) {
                // A channel write may take fewer bytes than asked, so the loop repeats until the
                // buffer is drained.
                input.readBytes(fileChannel, input.readableBytes());
            }
            if (Objects.nonNull(progress)) {
                progress.updateValue(size);
            }
        } catch (IOException exc) {
            throw new UncheckedIOException(exc);
        } finally {
            // Released even when the write fails, since the collector owns every buffer passed in.
            IOUtils.release(input);
        }
    }

    @Override
    public Path finish() {
        close();
        return path;
    }

    @Override
    public void close() {
        try {
            fileChannel.close();
        } catch (IOException exc) {
            throw new UncheckedIOException(exc);
        }
    }
}
