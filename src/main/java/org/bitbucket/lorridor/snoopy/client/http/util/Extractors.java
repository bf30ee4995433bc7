package org.bitbucket.lorridor.snoopy.client.http.util;

import io.netty.buffer.ByteBuf;
import io.reactivex.rxjava3.core.Single;

import java.nio.file.Path;

import org.bitbucket.lorridor.snoopy.client.http.SnoopyHttpResponse;
import org.bitbucket.lorridor.snoopy.util.Collector;
import org.bitbucket.lorridor.snoopy.util.Collectors;

/**
 * Extracts response bodies to other forms.
 */
public class Extractors {

    /**
     * Writes the response body to the file at the given path
     *
     * @param response response whose body is written
     * @param path     target file, created or truncated
     * @return the path, once the whole body is written
     */
    public static Single<Path> saveBodyToFile(SnoopyHttpResponse response, Path path) {
        return Single.using(() -> Collectors.byteBufferFileCollector(path, null),
                collector -> response.bodyAs(ByteBuf.class)
                        .doOnNext(collector::collect)
                        .ignoreElements()
                        .toSingle(collector::finish),
                Collector::close);
    }

    private Extractors() {
        throw new AssertionError("Extractors cannot be instantiated");
    }
}
