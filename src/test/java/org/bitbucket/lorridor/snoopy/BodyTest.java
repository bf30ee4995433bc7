/*
 * Runs the client against local servers to check request bodies end to end: single bodies with
 * each method that sends one, large uploads with and without a known length, an upload paused and
 * resumed mid-stream, a body whose stream fails, and multipart bodies read back by Netty's
 * multipart parser. One echo server and one client are shared by all tests, started once before
 * them and shut down after them. Most tests compare the echo server's one-line summary of what it
 * received with the expected method, headers and body or body hash.
 */
package org.bitbucket.lorridor.snoopy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bitbucket.lorridor.snoopy.client.Snoopy;
import org.bitbucket.lorridor.snoopy.client.SnoopyConfig;
import org.bitbucket.lorridor.snoopy.client.Status;
import org.bitbucket.lorridor.snoopy.client.http.DefaultInputStreamRequestBody;
import org.bitbucket.lorridor.snoopy.client.http.HttpRequestBodyBuilder;
import org.bitbucket.lorridor.snoopy.client.http.SerializableRequestBody;
import org.bitbucket.lorridor.snoopy.client.http.SnoopyHttpRequest;
import org.bitbucket.lorridor.snoopy.client.http.SnoopyHttpResponse;
import org.bitbucket.lorridor.snoopy.util.CharSequenceSerializable;
import org.bitbucket.lorridor.snoopy.util.JsonSerializable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 6 and 7: bodies sent with POST, PUT, PATCH and DELETE, large and paused uploads, multipart/form-data.
 */
class BodyTest {

    /**
     * Static because the JUnit setup and teardown that assign them are static.
     */
    static LocalServer server;
    static Snoopy snoopy;

    @BeforeAll
    static void start() {
        // The echo reply joins method, Content-Type, Content-Length, Transfer-Encoding and body
        // with |; an absent header reads as null, and a body over 1000 bytes is replaced by its
        // SHA-256 hex so large uploads compare in one line.
        server = new LocalServer().handle("/echo", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String received = String.join("|", exchange.getRequestMethod(),
                    exchange.getRequestHeaders().getFirst("Content-Type"),
                    exchange.getRequestHeaders().getFirst("Content-Length"),
                    exchange.getRequestHeaders().getFirst("Transfer-Encoding"),
                    body.length > 1000 ? sha256(body) : new String(body, StandardCharsets.UTF_8));
            LocalServer.text(exchange, received);
        });
        snoopy = Snoopy.builder().config(SnoopyConfig.defaults()).build();
    }

    @AfterAll
    static void stop() {
        snoopy.shutdown();
        server.close();
    }

    /**
     * Lower-case hex SHA-256; checked exceptions become IllegalStateException.
     */
    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception exc) {
            throw new IllegalStateException(exc);
        }
    }

    static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // Seeded with the size, so the same size yields the same bytes on every run.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    @Test
    void serializableBodiesWithEveryBodyMethod() {
        URI uri = server.uri("/echo");
        // All four builders go through the same body method, so one expected string that differs
        // only by method covers them.
        Map<String, HttpRequestBodyBuilder> builders = Map.of("POST", snoopy.post(uri), "PUT", snoopy.put(uri),
                "PATCH", snoopy.patch(uri), "DELETE", snoopy.delete(uri));
        // héllo is 6 bytes in UTF-8 because é takes two, hence Content-Length 6; a known length
        // means no Transfer-Encoding.
        builders.forEach((method, builder) -> assertEquals(method + "|text/plain; charset=UTF-8|6|null|héllo",
                builder.body(SerializableRequestBody.builder()
                        .serializable(CharSequenceSerializable.builder().charSequence("héllo").charset(StandardCharsets.UTF_8).build())
                        .contentType("text/plain; charset=UTF-8").build()).consumeAsString()));

        // The JSON text has 12 ASCII characters, so 12 bytes.
        assertEquals("PUT|application/json|12|null|{\"name\":\"a\"}",
                snoopy.put(uri).body(SerializableRequestBody.builder()
                        .serializable(JsonSerializable.builder().content(Map.of("name", "a")).build())
                        .contentType("application/json").build()).consumeAsString());
    }

    @Test
    void largeBodiesArriveWhole() {
        // 6 MiB, far over the echo's 1000-byte threshold, so the body is compared by hash.
        byte[] bytes = randomBytes(6 * 1024 * 1024);
        // A stream body has no known length, so the request goes out chunked with no
        // Content-Length; the expected content type is application/octet-stream although none is
        // set here.
        assertEquals("POST|application/octet-stream|null|chunked|" + sha256(bytes), snoopy.post(server.uri("/echo"))
                .body(DefaultInputStreamRequestBody.builder().inputStream(new ByteArrayInputStream(bytes)).build())
                .consumeAsString());
        // The same bytes as a serializable body have a known length, 6291456, sent in 64 KiB
        // pieces with Content-Length and no chunking.
        assertEquals("PUT|application/octet-stream|" + bytes.length + "|null|" + sha256(bytes), snoopy.put(server.uri("/echo"))
                .body(SerializableRequestBody.builder().serializable(() -> bytes).chunkSize(64 * 1024)
                        .contentType("application/octet-stream").build())
                .consumeAsString());
    }

    @Test
    void uploadPausedAndResumedByTheCallerArrivesWhole() throws Exception {
        byte[] bytes = randomBytes(2 * 1024 * 1024);
        CountDownLatch reading = new CountDownLatch(1);
        // Each read counts down the latch and sleeps 1 ms, so the 2 MiB upload lasts long enough
        // to pause while it runs.
        InputStream slow = new ByteArrayInputStream(bytes) {
            @Override
            public synchronized int read(byte[] buffer, int offset, int length) {
                reading.countDown();
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignored) {
                }
                return super.read(buffer, offset, length);
            }
        };
        SnoopyHttpRequest request = snoopy.post(server.uri("/echo"))
                .body(DefaultInputStreamRequestBody.builder().inputStream(slow).build()).build();
        SnoopyHttpResponse response = request.execute().blockingGet();
        // Waiting for the first read makes sure the body is being pulled before pause is tried.
        assertTrue(reading.await(5, TimeUnit.SECONDS));
        // True means the upload was still running and is now paused.
        assertTrue(request.pause());
        // Holds the pause for 300 ms before letting the upload go on.
        Thread.sleep(300);
        assertTrue(request.resume());
        // The original hash shows no bytes were lost or repeated around the pause; the timeout
        // bounds the wait.
        assertEquals("POST|application/octet-stream|null|chunked|" + sha256(bytes),
                response.bodyAsString().timeout(20, TimeUnit.SECONDS).blockingGet());
    }

    @Test
    void failingBodyStreamFailsTheRequestAlone() throws Exception {
        List<Throwable> unhandled = new CopyOnWriteArrayList<>();
        // Errors RxJava cannot deliver anywhere land in this list instead of the default handler.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        try {
            InputStream broken = new InputStream() {
                @Override
                public int read() throws IOException {
                    // Fails on the first read, so the body fails before any of its bytes are
                    // produced.
                    throw new IOException("Broken stream");
                }
            };
            SnoopyHttpRequest request = snoopy.post(server.uri("/echo"))
                    .body(DefaultInputStreamRequestBody.builder().inputStream(broken).build()).build();
            // The failure reaches the caller through the request's own result.
            assertThrows(RuntimeException.class, request::consumeAsString);
            assertEquals(Status.FAILED, request.getStatus());
            // The write has left the event loop once a later task there has run.
            request.connection().channel().eventLoop().submit(() -> null).get(5, TimeUnit.SECONDS);
            // An empty list means the stream error surfaced only through the request and nothing
            // was left undelivered.
            assertEquals(List.of(), unhandled);
        } finally {
            // Restores the default handler so later tests are not affected.
            RxJavaPlugins.setErrorHandler(null);
        }
    }

    @Test
    void multipartPartsReachAMultipartParser() throws Exception {
        // A Netty server with one event loop is used here because it can decode multipart bodies
        // with HttpPostRequestDecoder.
        EventLoopGroup group = new NioEventLoopGroup(1);
        try {
            // Port 0 lets the system pick a free port, read back from the bound channel to build
            // the URI.
            Channel channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            // The aggregator joins the whole request, up to 16 MiB, into one
                            // FullHttpRequest so the decoder sees the full body.
                            ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(16 * 1024 * 1024),
                                    new SimpleChannelInboundHandler<FullHttpRequest>() {
                                        @Override
                                        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
                                            StringBuilder seen = new StringBuilder();
                                            HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(request);
                                            for (InterfaceHttpData data : decoder.getBodyHttpDatas()) {
                                                byte[] bytes = ((io.netty.handler.codec.http.multipart.HttpData) data).get();
                                                // Each entry reads name=filename:content; entries
                                                // that are not file uploads show - as filename, and
                                                // content over 100 bytes is hashed.
                                                seen.append(data.getName()).append('=')
                                                        .append(data instanceof FileUpload ? ((FileUpload) data).getFilename() : "-")
                                                        .append(':').append(bytes.length > 100 ? sha256(bytes) : new String(bytes, StandardCharsets.UTF_8))
                                                        .append(';');
                                            }
                                            // destroy releases the data the decoder holds.
                                            decoder.destroy();
                                            DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                                                    HttpResponseStatus.OK, Unpooled.copiedBuffer(seen, StandardCharsets.UTF_8));
                                            response.headers().set("Content-Type", "text/plain; charset=UTF-8");
                                            // Sets Content-Length so the client can tell where the
                                            // reply ends.
                                            HttpUtil.setContentLength(response, response.content().readableBytes());
                                            ctx.writeAndFlush(response);
                                        }
                                    });
                        }
                    }).bind(new InetSocketAddress("127.0.0.1", 0)).sync().channel();
            URI uri = URI.create("http://127.0.0.1:" + ((InetSocketAddress) channel.localAddress()).getPort() + "/upload");
            // 300 KiB, above the 100-byte threshold, so the file is compared by hash.
            byte[] file = randomBytes(300 * 1024);
            // true sends a part of known length, giving the multipart body a Content-Length; false
            // sends a stream part, which makes the body chunked.
            for (boolean knownLength : List.of(true, false)) {
                String seen = snoopy.post(uri)
                        .part(SerializableRequestBody.builder().name("title")
                                .serializable(CharSequenceSerializable.builder().charSequence("a title").build()).build())
                        .part(knownLength
                                ? SerializableRequestBody.builder().name("file").serializable(() -> file)
                                        .contentType("application/octet-stream").build()
                                : DefaultInputStreamRequestBody.builder().name("data.bin")
                                        .inputStream(new ByteArrayInputStream(file)).build())
                        .consumeAsString();
                // The expected text has the serializable part named file as a plain field and the
                // stream part as a file upload whose filename is its name, data.bin.
                assertEquals("title=-:a title;" + (knownLength ? "file=-:" : "data.bin=data.bin:") + sha256(file) + ";", seen);
            }
            channel.close().sync();
        } finally {
            // No quiet period and at most one second, so teardown ends quickly.
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        }
    }
}
