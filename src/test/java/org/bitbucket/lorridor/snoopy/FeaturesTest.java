/*
 * Runs one shared Snoopy client against one shared LocalServer whose handlers echo the
 * Authorization or Host header, chain redirects, answer 404 or send a body slowly, and checks what
 * each request feature delivers. The client is built in start and shut down in stop, so every test
 * shares its pool and threads. The later tests call SnoopyInboundTrafficHandler, Collectors and
 * StopWatch directly instead of going through a whole request. The bodies are read with
 * consumeAsString or execute().blockingGet(), and both block the JUnit thread until the result
 * arrives.
 */
package org.bitbucket.lorridor.snoopy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.HttpObject;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import io.reactivex.rxjava3.core.Single;

import org.bitbucket.lorridor.snoopy.client.Snoopy;
import org.bitbucket.lorridor.snoopy.client.SnoopyConfig;
import org.bitbucket.lorridor.snoopy.client.Status;
import org.bitbucket.lorridor.snoopy.client.authentication.Authentication;
import org.bitbucket.lorridor.snoopy.client.handlers.SnoopyInboundTrafficHandler;
import org.bitbucket.lorridor.snoopy.client.http.HttpRequestException;
import org.bitbucket.lorridor.snoopy.client.http.SnoopyHttpResponse;
import org.bitbucket.lorridor.snoopy.client.http.authentication.HttpAuthenticationException;
import org.bitbucket.lorridor.snoopy.model.Token;
import org.bitbucket.lorridor.snoopy.util.Collector;
import org.bitbucket.lorridor.snoopy.util.Collectors;
import org.bitbucket.lorridor.snoopy.util.Progress;
import org.bitbucket.lorridor.snoopy.util.StopWatch;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 9, 10, 11, 16, 17 and 19: authentication, redirects, status failure, callbacks, raw bodies and utilities.
 */
class FeaturesTest {

    static LocalServer server;
    static Snoopy snoopy;
    /**
     * 64 KiB of zeros, which /slow sends in 16 chunks of 4096 bytes with 100 ms between them, so
     * the transfer lasts about 1.6 s and the callbacks see many small pieces.
     */
    static final byte[] SLOW_BODY = new byte[64 * 1024];

    @BeforeAll
    static void start() {
        // /absolute redirects with a full URI to /relative, which redirects with the bare "final"
        // resolved against its own location and so ends at /final; /loop redirects to itself
        // without end.
        server = new LocalServer()
                .handle("/auth", exchange -> LocalServer.text(exchange, exchange.getRequestHeaders().getFirst("Authorization")))
                .handle("/absolute", exchange -> redirect(exchange, server.uri("/relative").toString()))
                .handle("/relative", exchange -> redirect(exchange, "final"))
                .handle("/final", exchange -> LocalServer.text(exchange, "arrived at " + exchange.getRequestHeaders().getFirst("Host")))
                .handle("/loop", exchange -> redirect(exchange, "/loop"))
                .handle("/missing", exchange -> LocalServer.respond(exchange, 404, "text/plain", "not here"))
                .handle("/slow", exchange -> {
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    // The length is declared before the body, so the client receives a
                    // fixed-length body and not a chunked one.
                    exchange.sendResponseHeaders(200, SLOW_BODY.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        for (int offset = 0; offset < SLOW_BODY.length; offset += 4096) {
                            out.write(SLOW_BODY, offset, 4096);
                            out.flush();
                            // An interruption during this pause ends the body early and is
                            // swallowed.
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException ignored) {
                    }
                });
        snoopy = Snoopy.builder().config(SnoopyConfig.defaults()).build();
    }

    static void redirect(com.sun.net.httpserver.HttpExchange exchange, String location) throws java.io.IOException {
        exchange.getResponseHeaders().set("Location", location);
        // An empty byte array makes respond send the headers with length -1, so the 302 has no
        // body.
        LocalServer.respond(exchange, 302, null, new byte[0]);
    }

    @AfterAll
    static void stop() {
        snoopy.shutdown();
        server.close();
    }

    /**
     * A Token stub with a fixed one-minute duration; the valid flag lets a test hand out a token
     * that reports itself invalid.
     */
    static Token token(String content, boolean valid) {
        return new Token() {
            public Duration duration() {
                return Duration.ofMinutes(1);
            }

            public String content() {
                return content;
            }

            public boolean isValid() {
                return valid;
            }
        };
    }

    @Test
    void basicAndBearerAuthentication() {
        // The server echoes the Authorization header, so the expected string is exactly the Basic
        // value that the client builds from the two credentials.
        assertEquals("Basic dXNlcjpwYXNz", snoopy.get(server.uri("/auth")).basic("user", "pass").consumeAsString());

        // This empty anonymous Authentication serves only as an identity key: the provider below
        // returns "abc" only when it receives this very object.
        Authentication authentication = new Authentication() {
        };
        assertEquals("Bearer abc", snoopy.get(server.uri("/auth"))
                .tokenProvider(auth -> Single.just(token(auth == authentication ? "abc" : "wrong", true)))
                .authentication(authentication).consumeAsString());
        // A provider whose token reports isValid false makes the request fail with
        // HttpAuthenticationException.
        assertThrows(HttpAuthenticationException.class, () -> snoopy.get(server.uri("/auth"))
                .tokenProvider(auth -> Single.just(token("old", false)))
                .authentication(authentication).consumeAsString());
    }

    @Test
    void redirectsAreFollowedToTheFinalBodyAndLoopsFail() {
        assertEquals("arrived at 127.0.0.1",
                snoopy.get(server.uri("/absolute")).host("first.test").followRedirects(true).consumeAsString());
        // Without followRedirects the 302 itself is returned, which shows that following is off by
        // default.
        assertEquals(302, snoopy.get(server.uri("/absolute")).execute().blockingGet().status().code());
        // Since /loop never ends, the client must give up at its redirect limit and fail with this
        // exact message.
        HttpRequestException loop = assertThrows(HttpRequestException.class,
                () -> snoopy.get(server.uri("/loop")).followRedirects(true).consumeAsString());
        assertEquals("Too many redirects...", loop.getMessage());
    }

    @Test
    void unsuccessfulStatusFailsOnlyWhenAsked() {
        HttpRequestException error = assertThrows(HttpRequestException.class,
                () -> snoopy.get(server.uri("/missing")).failIfNotSuccessfulResponse(true).consumeAsString());
        // The failure message contains the status code; with the flag left off, the same 404 body
        // is read normally, as the next line checks.
        assertTrue(error.getMessage().contains("404"), error.getMessage());
        assertEquals("not here", snoopy.get(server.uri("/missing")).consumeAsString());
    }

    @Test
    void callbacksReceiveTheRealValues() {
        List<Status> requestStatuses = new CopyOnWriteArrayList<>();
        List<Status> responseStatuses = new CopyOnWriteArrayList<>();
        List<Long> progress = new CopyOnWriteArrayList<>();
        List<Long> throughput = new CopyOnWriteArrayList<>();
        // Each callback appends to a CopyOnWriteArrayList, so the test thread can read the lists
        // after they were filled from the client's side.
        SnoopyHttpResponse response = snoopy.get(server.uri("/slow"))
                .statusCallback(requestStatuses::add)
                .responseStatusCallback(responseStatuses::add)
                .responseProgressCallback(progress::add)
                .responseThroughputCallback(throughput::add)
                .execute().blockingGet();
        // disposeBody drains the body and returns its byte count, 65536 here.
        assertEquals(SLOW_BODY.length, response.disposeBody());
        // The request passes through PENDING, ACTIVE and COMPLETE, while the response statuses
        // begin at ACTIVE.
        assertEquals(List.of(Status.PENDING, Status.ACTIVE, Status.COMPLETE), requestStatuses);
        assertEquals(List.of(Status.ACTIVE, Status.COMPLETE), responseStatuses);
        // Progress callbacks receive byte increments and not running totals, so their sum equals
        // the body length.
        assertEquals(SLOW_BODY.length, progress.stream().mapToLong(Long::longValue).sum());
        assertTrue(throughput.stream().anyMatch(bytes -> bytes > 0), throughput.toString());
        // The throughput samples add up to no more than the body plus 1024 bytes, so each sample
        // counts only its own interval.
        assertTrue(throughput.stream().mapToLong(Long::longValue).sum() <= SLOW_BODY.length + 1024, throughput.toString());
    }

    @Test
    void throughputSamplerStartsAgainForTheNextResponse() throws Exception {
        // A 20 ms check interval means the 200 ms pause below spans several intervals while no
        // response is registered.
        SnoopyInboundTrafficHandler<HttpObject> handler = SnoopyInboundTrafficHandler.<HttpObject>builder()
                .checkInterval(20).checkIntervalUnit(TimeUnit.MILLISECONDS).build();
        SnoopyHttpResponse first = SnoopyHttpResponse.builder().request(snoopy.get(server.uri("/slow")).build()).build();
        // register and deregister both report true for this response; registering another one
        // after the pause must succeed again, which is the restart this test is named for.
        assertTrue(handler.register(first));
        assertTrue(handler.deregister(first));
        Thread.sleep(200);
        assertTrue(handler.register(SnoopyHttpResponse.builder().request(snoopy.get(server.uri("/slow")).build()).build()));
        // Removes the second registration so that nothing is left in the handler after the test.
        handler.deregisterAll();
    }

    @Test
    void rawBodyBytesAreHandedOut() {
        byte[] bytes = snoopy.get(server.uri("/missing")).execute()
                .flatMap(response -> response.bodyAs(ByteBuf.class).collect(ArrayList<Byte>::new, (list, buffer) -> {
                    while (buffer.isReadable()) {
                        list.add(buffer.readByte());
                    }
                    buffer.release();
                }))
                .map(list -> {
                    // The boxed bytes are copied into a primitive array so that assertArrayEquals
                    // can compare them with the expected text.
                    byte[] array = new byte[list.size()];
                    for (int i = 0; i < array.length; i++) {
                        array[i] = list.get(i);
                    }
                    return array;
                }).blockingGet();
        assertArrayEquals("not here".getBytes(StandardCharsets.UTF_8), bytes);
    }

    /**
     * A Progress stub that sums every updateValue count; progress() returns this raw total and not
     * a fraction.
     */
    static class CountingProgress implements Progress {
        final AtomicLong total = new AtomicLong();

        public void updateValue(long count) {
            total.addAndGet(count);
        }

        public float progress() {
            return total.get();
        }
    }

    @Test
    void collectorsWriteFilesAndBlackHolesCount(@TempDir Path dir) throws Exception {
        CountingProgress progress = new CountingProgress();
        // The file collector writes each buffer to the path in arrival order and adds its byte
        // count to progress.
        Collector<ByteBuf, Path> buffers = Collectors.byteBufferFileCollector(dir.resolve("a"), progress);
        ByteBuf first = Unpooled.copiedBuffer("ab", StandardCharsets.UTF_8);
        buffers.collect(first);
        buffers.collect(Unpooled.copiedBuffer("cde", StandardCharsets.UTF_8));
        // finish returns the target path once the pieces "ab" and "cde" are written as "abcde".
        assertEquals(dir.resolve("a"), buffers.finish());
        assertEquals("abcde", Files.readString(dir.resolve("a")));
        // A collected buffer is released, so its reference count reaches 0.
        assertEquals(0, first.refCnt());

        Collector<byte[], Path> arrays = Collectors.byteArrayFileCollector(dir.resolve("b"), progress);
        arrays.collect(new byte[]{1, 2, 3});
        assertEquals(dir.resolve("b"), arrays.finish());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(dir.resolve("b")));
        // Both file collectors share one progress: 2 + 3 buffer bytes plus 3 array bytes give 8.
        assertEquals(8, progress.total.get());

        ByteBuf disposed = Unpooled.buffer().writeBytes(new byte[10]);
        Collectors.byteBufferBlackHoleDisposal(progress).dispose(disposed);
        Collectors.byteArrayBlackHoleDisposal(progress).dispose(new byte[4]);
        // A null progress is accepted, and the disposal just drops the bytes.
        Collectors.byteArrayBlackHoleDisposal(null).dispose(new byte[4]);
        assertEquals(0, disposed.refCnt());
        // 8 + 10 + 4 = 22; the array disposed with a null progress adds nothing, and the disposed
        // buffer is released too.
        assertEquals(22, progress.total.get());
    }

    @Test
    void stopWatchMeasuresLaps() throws Exception {
        StopWatch stopWatch = StopWatch.builder().build();
        // Calling time before start, or calling start a second time, throws IllegalStateException.
        assertThrows(IllegalStateException.class, stopWatch::time);
        stopWatch.start();
        assertThrows(IllegalStateException.class, stopWatch::start);
        Thread.sleep(20);
        // time returns the nanoseconds of the current lap, so each 20 ms sleep yields at least
        // 20,000,000.
        long first = stopWatch.time();
        Thread.sleep(20);
        long second = stopWatch.time();
        assertTrue(first >= 20_000_000L && second >= 20_000_000L);
        // last holds the latest lap and total the sum of all laps so far.
        assertEquals(second, stopWatch.last());
        assertEquals(first + second, stopWatch.total());
        // A lap after reset is measured from the reset.
        stopWatch.reset();
        long lap = stopWatch.time();
        // The lap right after reset must be far below one second, and it is also the new total.
        assertTrue(lap < 1_000_000_000L, String.valueOf(lap));
        assertEquals(lap, stopWatch.total());
    }
}
