/*
 * Writes byte arrays to a file in the order they are collected, adding their lengths to an
 * optional progress. The file is opened when the collector is built, so construction fails if it
 * cannot be opened; finish closes the stream and returns the path.
 */
package org.bitbucket.lorridor.snoopy.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import lombok.Builder;
import lombok.NonNull;

/**
 * Writes each byte array to a file and adds its length to the progress.
 */
public class ByteArrayFileCollector implements Collector<byte[], Path> {

    private final Path path;
    private final Progress progress;
    private final OutputStream outputStream;

    @Builder
    ByteArrayFileCollector(@NonNull Path path, Progress progress) {
        this.path = path;
        this.progress = progress;
        try {
            // Files.newOutputStream with no options creates the file or truncates an existing one.
            this.outputStream = Files.newOutputStream(path);
        } catch (IOException exc) {
            throw new UncheckedIOException(exc);
        }
    }

    @Override
    public void collect(byte[] input) {
        try {
            outputStream.write(input);
        } catch (IOException exc) {
            throw new UncheckedIOException(exc);
        }
        // Progress is optional; without it only the file is written.
        if (Objects.nonNull(progress)) {
            progress.updateValue(input.length);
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
            outputStream.close();
        } catch (IOException exc) {
            throw new UncheckedIOException(exc);
        }
    }
}
