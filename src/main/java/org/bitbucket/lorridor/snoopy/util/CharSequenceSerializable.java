/*
 * Encodes a CharSequence with the given charset, or the platform default if null, caching the
 * bytes on the first serialize call.
 */
package org.bitbucket.lorridor.snoopy.util;

import java.nio.charset.Charset;
import java.util.Objects;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

/**
 * Encodes the given {@link CharSequence} object
 */
public class CharSequenceSerializable implements Serializable {

    private final CharSequence charSequence;

    private final Charset charset;

    private byte [] bytes;

    @Builder
    public CharSequenceSerializable(@NonNull CharSequence charSequence, Charset charset) {
        this.charSequence = charSequence;
        this.charset = Optional.ofNullable(charset).orElse(Charset.defaultCharset());
    }
    @Override
    public byte[] serialize() {
        // Later calls return the cached array, so later edits to a mutable sequence are not picked
        // up.
        if (Objects.isNull(bytes)) {
            bytes = charSequence.toString().getBytes(this.charset);
        }
        return bytes;
    }
}
