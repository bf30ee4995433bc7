/*
 * Jackson writes the content as a JSON string, which is encoded with the given charset or the
 * platform default and cached on the first serialize call.
 */
package org.bitbucket.lorridor.snoopy.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.Charset;
import java.util.Objects;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

/**
 * Serializes the given content into JSON encoded data.
 * @param <T> content generic type.
 */
public class JsonSerializable<T> implements Serializable {

    private final T content;

    private final ObjectMapper jsonEncoderDecoder;

    private final Charset charset;

    private byte [] encoded;

    @Builder
    public JsonSerializable(@NonNull T content, Charset charset) {
        this.content = content;
        this.charset = Optional.ofNullable(charset).orElse(Charset.defaultCharset());
        this.jsonEncoderDecoder = new ObjectMapper();
    }

    @Override
    public byte[] serialize() {
        // Encoding runs once, so later changes to the content object are not reflected in the
        // returned bytes.
        if (Objects.isNull(encoded)) {
            try {
                encoded = this.jsonEncoderDecoder.writeValueAsString(this.content).getBytes(this.charset);
            } catch (Exception exc) {
                // Any Jackson or encoding failure is rethrown as SerializationException.
                throw new SerializationException(exc);
            }
        }
        return encoded;
    }
}
