package org.bitbucket.lorridor.snoopy.client.http;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.HttpContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bitbucket.lorridor.snoopy.util.BufferSupplier;
import org.bitbucket.lorridor.snoopy.util.ByteUnit;

/**
 * A body read from an input stream in pieces of at most chunkSize bytes. The stream is opened once, on the first
 * {@link #next(BufferSupplier)}, and closed by {@link #complete()}.
 */
public abstract class InputStreamRequestBody implements RequestBodyPart {

    protected final int chunkSize;

    private final AtomicBoolean paused = new AtomicBoolean(false);
    private final AtomicBoolean completed = new AtomicBoolean(false);
    private InputStream stream;

    /**
     * @param chunkSize largest piece to read at once; zero or less takes 8 KiB
     */
    protected InputStreamRequestBody(int chunkSize) {
        this.chunkSize = chunkSize > 0 ? chunkSize : (int) ByteUnit.KIB.toBytes(8.0);
    }

    protected abstract InputStream inputStream();

    protected abstract int getBufferInitialCapacity();

    protected abstract void preWrite(ByteBuf buffer);

    protected abstract void postWrite(ByteBuf buffer);

    /**
     * Reads the next piece of the stream
     *
     * @param bufferSupplier allocates the piece's buffer
     * @return the piece, or null at the end of the stream
     */
    @Override
    public HttpContent next(BufferSupplier<ByteBuf> bufferSupplier) {
        if (Objects.isNull(stream)) {
            stream = inputStream();
        }
        ByteBuf buffer = bufferSupplier.allocate(getBufferInitialCapacity());
        try {
            preWrite(buffer);
            if (buffer.writeBytes(stream, Math.min(chunkSize, buffer.writableBytes())) < 0) {
                buffer.release();
                return null;
            }
            postWrite(buffer);
            return new DefaultHttpContent(buffer);
        } catch (IOException exc) {
            buffer.release();
            throw new UncheckedIOException(exc);
        }
    }

    @Override
    public boolean pause() {
        return !completed.get() && paused.compareAndSet(false, true);
    }

    @Override
    public boolean resume() {
        return canResume() && paused.compareAndSet(true, false);
    }

    @Override
    public boolean isPaused() {
        return paused.get();
    }

    @Override
    public boolean canResume() {
        return !completed.get();
    }

    @Override
    public void complete() {
        completed.set(true);
        try {
            if (Objects.nonNull(stream)) {
                stream.close();
            }
        } catch (IOException exc) {
            throw new UncheckedIOException(exc);
        }
    }
}
