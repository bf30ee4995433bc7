/*
 * Contract for an HTTP request body that yields one HttpContent per next call, using buffers the
 * caller supplies. It can be paused and reports its type and length. toFlowable turns next calls
 * into a stream, and a null from next ends the body.
 */
package org.bitbucket.lorridor.snoopy.client.http;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.LastHttpContent;
import io.reactivex.rxjava3.core.Flowable;

import java.util.Objects;

import org.bitbucket.lorridor.snoopy.client.Pausable;
import org.bitbucket.lorridor.snoopy.util.BufferSupplier;

public interface RequestBody extends Pausable {
    HttpContent next(BufferSupplier<ByteBuf> bufferSupplier);

    default Flowable<HttpContent> toFlowable(BufferSupplier<ByteBuf> bufferSupplier) {
        // generate runs once per requested item, so next is called only as fast as downstream
        // asks.
        return Flowable.generate(e -> {
            // A paused body ends the stream with no LastHttpContent and without calling
            // complete().
            if (isPaused()) {
                e.onComplete();
                return;
            }

            try {
                HttpContent httpContent = next(bufferSupplier);
                if (Objects.nonNull(httpContent)) e.onNext(httpContent);
                else {
                    // Marks the message end for the HTTP encoder; complete() runs after
                    // onComplete.
                    e.onNext(LastHttpContent.EMPTY_LAST_CONTENT);
                    e.onComplete();
                    complete();
                }
            } catch (Throwable exc) {
                e.onError(exc);
            }
        });
    }

    CharSequence contentType();

    long contentLength();

    boolean canResume();

    void complete();
}
