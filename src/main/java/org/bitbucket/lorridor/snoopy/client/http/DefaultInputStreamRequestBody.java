/*
 * Request body part that streams a caller-given InputStream as application/octet-stream. It hands
 * back the same stream object on every call, reports no fixed length, and uses one name for both
 * the part and its filename. The read buffer starts at chunkSize.
 */
package org.bitbucket.lorridor.snoopy.client.http;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.HttpHeaderValues;

import java.io.InputStream;

import lombok.Builder;
import lombok.NonNull;

public class DefaultInputStreamRequestBody extends InputStreamRequestBody {
    private final InputStream inputStream;
    private final String      name;

    @Override
    protected InputStream inputStream() {
        return inputStream;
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
    public long contentLength() {
        // -1 because no size is known ahead for an arbitrary stream.
        return -1L;
    }

    @Override
    public CharSequence contentType() {
        return HttpHeaderValues.APPLICATION_OCTET_STREAM;
    }

    @Override
    public CharSequence name() {
        return name;
    }

    @Override
    public CharSequence contentDisposition() {
        // With name "report" this gives form-data; name="report"; filename="report".
        return String.format("form-data; name=\"%s\"; filename=\"%s\"", name, name);
    }

    @Builder
    public DefaultInputStreamRequestBody(@NonNull InputStream inputStream, int chunkSize, String name) {
        super(chunkSize);
        this.inputStream = inputStream;
        this.name = name;
    }
}
