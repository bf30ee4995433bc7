/*
 * Request body part whose bytes come from serializing an object, with content type and name fixed
 * at build time. inputStream and contentLength each call serialize again, so they agree only if
 * serialize returns the same bytes every time. The read buffer starts at chunkSize.
 */
package org.bitbucket.lorridor.snoopy.client.http;

import io.netty.buffer.ByteBuf;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import lombok.Builder;
import lombok.NonNull;

import org.bitbucket.lorridor.snoopy.util.Serializable;

public class SerializableRequestBody<T extends Serializable> extends InputStreamRequestBody {
    private final T          serializable;
    private final String     name;
    private final CharSequence contentType;

    @Builder
    public SerializableRequestBody(@NonNull T serializable, int chunkSize, String name, CharSequence contentType) {
        super(chunkSize);
        this.serializable = serializable;
        this.name = name;
        this.contentType = contentType;
    }

    @Override
    protected int getBufferInitialCapacity() {
        return chunkSize;
    }

    @Override
    protected void preWrite(ByteBuf buffer) {
        //to be overridden
    }

    @Override
    protected void postWrite(ByteBuf buffer) {
        //to be overridden
    }

    @Override
    protected InputStream inputStream() {
        // A fresh stream per call, so each one starts at byte 0.
        return new ByteArrayInputStream(serializable.serialize());
    }

    @Override
    public CharSequence contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        // A 120-byte serialization reports 120, unlike the -1 of the plain stream body.
        return serializable.serialize().length;
    }

    @Override
    public CharSequence contentDisposition() {
        // With name "payload" this gives form-data; name="payload", with no filename.
        return String.format("form-data; name=\"%s\"", name);
    }

    @Override
    public CharSequence name() {
        return name;
    }
}
