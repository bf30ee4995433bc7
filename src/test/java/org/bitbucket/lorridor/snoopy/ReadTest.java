/*
 * Tests how the client reads responses from a local HTTP server that is started once for the whole
 * class. Each path on that server serves a fixed body, fixed headers, or an echo of the request.
 * start registers every handler and builds one client before any test runs, and stop tears both
 * down afterwards, so all tests share that server and client. The tests cover status, content
 * type, charset and length, string, JSON and file bodies, HEAD and OPTIONS, and how query
 * parameters and headers reach the server.
 */
package org.bitbucket.lorridor.snoopy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.bitbucket.lorridor.snoopy.client.Snoopy;
import org.bitbucket.lorridor.snoopy.client.SnoopyConfig;
import org.bitbucket.lorridor.snoopy.client.http.HttpResponseException;
import org.bitbucket.lorridor.snoopy.client.http.SnoopyHttpResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 2 to 5 and 8: reading bodies and heads, HEAD and OPTIONS, query parameters and headers.
 */
class ReadTest {

    static LocalServer server;
    static Snoopy snoopy;

    /**
     * Public fields and the implicit no-arg constructor give the client a JSON mapping target; the
     * field names match the keys that /object and /array serve.
     */
    public static class Item {
        public String name;
        public int count;
    }

    @BeforeAll
    static void start() {
        server = new LocalServer()
                .handle("/text", exchange -> LocalServer.respond(exchange, 200, "text/plain; charset=UTF-8", "héllo wörld"))
                .handle("/latin", exchange -> LocalServer.respond(exchange, 200, "text/plain; charset=ISO-8859-1",
                        "café".getBytes(StandardCharsets.ISO_8859_1)))
                .handle("/object", exchange -> LocalServer.respond(exchange, 200, "application/json",
                        "{\"name\":\"a\",\"count\":1}"))
                .handle("/array", exchange -> LocalServer.respond(exchange, 200, "application/json",
                        "[{\"name\":\"a\",\"count\":1},{\"name\":\"b\",\"count\":2}]"))
                .handle("/head", exchange -> {
                    exchange.getResponseHeaders().set("X-Head", "yes");
                    exchange.getResponseHeaders().set("Allow", "GET, HEAD, OPTIONS");
                    // OPTIONS gets 204 and every other method gets 200, which lets one path serve
                    // both the HEAD and the OPTIONS checks.
                    LocalServer.respond(exchange, "OPTIONS".equals(exchange.getRequestMethod()) ? 204 : 200, "text/plain", "body");
                })
                .handle("/chunked", exchange -> {
                    exchange.getResponseHeaders().set("Content-Type", "text/plain");
                    // With the JDK HttpServer, a response length of 0 means a chunked body with no
                    // Content-Length header, so the client must report a length of -1.
                    exchange.sendResponseHeaders(200, 0);
                    exchange.getResponseBody().write("in chunks".getBytes(StandardCharsets.UTF_8));
                    // Closing the exchange ends the chunked stream; without it the client would
                    // keep waiting for more chunks.
                    exchange.close();
                })
                .handle("/echo", exchange -> LocalServer.text(exchange, exchange.getRequestURI().toString()
                        + "|" + exchange.getRequestHeaders().getFirst("Host")
                        + "|" + exchange.getRequestHeaders().getFirst("X-One")
                        + "|" + exchange.getRequestHeaders().getFirst("X-Two")));
        // One client serves every test, so a connection left broken by one test could affect the
        // next.
        snoopy = Snoopy.builder().config(SnoopyConfig.defaults()).build();
    }

    @AfterAll
    static void stop() {
        // The client shuts down before the server closes.
        snoopy.shutdown();
        server.close();
    }

    @Test
    void getReadsTextBodyAndHead() {
        SnoopyHttpResponse response = snoopy.get(server.uri("/text")).execute().blockingGet();
        assertEquals(200, response.status().code());
        assertEquals("text/plain", response.contentType().toString());
        assertEquals(StandardCharsets.UTF_8, response.charset());
        // The length counts bytes, not characters: "héllo wörld" has 11 characters but 13 UTF-8
        // bytes, because é and ö take two bytes each.
        assertEquals("héllo wörld".getBytes(StandardCharsets.UTF_8).length, response.contentLength());
        assertEquals("text/plain; charset=UTF-8", response.headers().get("Content-Type"));
        assertEquals("héllo wörld", response.bodyAsString().blockingGet());

        assertEquals("héllo wörld", snoopy.get(server.uri("/text")).consumeAsString());
        // The body is four ISO-8859-1 bytes; it decodes to "café" only if the client uses the
        // charset parameter instead of assuming UTF-8.
        assertEquals("café", snoopy.get(server.uri("/latin")).consumeAsString());

        SnoopyHttpResponse chunked = snoopy.get(server.uri("/chunked")).execute().blockingGet();
        assertEquals(-1, chunked.contentLength());
        assertEquals("in chunks", chunked.bodyAsString().blockingGet());
    }

    @Test
    void responseReleasedEarlyStillFailsItsHead() {
        // The response is built by hand with no connection behind it, so nothing but the two calls
        // below ever completes its head.
        SnoopyHttpResponse response = SnoopyHttpResponse.builder().request(snoopy.get(server.uri("/text")).build()).build();
        response.release("Released before the head");
        response.onError(new HttpResponseException("Cut off"));
        // status must throw the stored error rather than block forever; the preemptive 5 s timeout
        // turns a hang into a failure.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(HttpResponseException.class, response::status));
    }

    @Test
    void jsonObjectAndArrayComeBackAsTheClass() {
        Item item = snoopy.get(server.uri("/object")).consumeAs(Item.class);
        assertEquals("a", item.name);
        assertEquals(1, item.count);

        // For a JSON array, bodyAs emits one Item per element, and toList collects them in body
        // order.
        List<Item> items = snoopy.get(server.uri("/array")).execute()
                .flatMap(response -> response.bodyAs(Item.class).toList()).blockingGet();
        assertEquals(2, items.size());
        assertEquals("b", items.get(1).name);
        assertEquals(2, items.get(1).count);
    }

    @Test
    void bodySavedToFile(@TempDir Path dir) throws Exception {
        // The returned path is the one passed in, and the file holds the raw UTF-8 bytes.
        Path path = snoopy.get(server.uri("/text")).consumeAsFile(dir.resolve("out.txt"));
        assertEquals(dir.resolve("out.txt"), path);
        assertArrayEquals("héllo wörld".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(path));
    }

    @Test
    void headAndOptionsReturnStatusAndHeaders() {
        SnoopyHttpResponse head = snoopy.head(server.uri("/head")).execute().blockingGet();
        assertEquals(200, head.status().code());
        assertEquals("yes", head.headers().get("X-Head"));
        // A HEAD reply has no body even though the handler writes one, so reading it fails with
        // "No body".
        assertFalse(head.hasBody());
        head.bodyAs(String.class).test().assertError(error -> error.getMessage().equals("No body"));

        SnoopyHttpResponse options = snoopy.options(server.uri("/head")).execute().blockingGet();
        assertEquals(204, options.status().code());
        assertEquals("GET, HEAD, OPTIONS", options.headers().get("Allow"));

        // The connection that served HEAD serves the next request too.
        assertEquals("héllo wörld", snoopy.get(server.uri("/text")).consumeAsString());
    }

    @Test
    void queryParametersAndHeadersReachTheServer() {
        // Values are percent-encoded, but the name "c%41" is passed through unchanged, and an
        // empty name drops the pair. The host call replaces the Host header that the URI would
        // give.
        String seen = snoopy.get(server.uri("/echo?z=0"))
                .query("a", "1", "2")
                .query("b", " x&y", "")
                .query("c%41", "3")
                .query("", "ignored")
                .header("X-One", "1")
                .headers(Map.of("X-Two", List.of("2")))
                .host("example.test")
                .consumeAsString();
        // The separator is escaped because split takes a regex.
        String[] parts = seen.split("\\|");
        // The request target is the path and query alone.
        assertTrue(parts[0].startsWith("/echo?z=0&"), seen);
        assertTrue(parts[0].contains("a=1&a=2"), seen);
        // A space becomes '+' and '&' becomes %26, so the value cannot split the query.
        assertTrue(parts[0].contains("b=+x%26y"), seen);
        assertTrue(parts[0].contains("c%41=3"), seen);
        assertFalse(parts[0].contains("ignored"), seen);
        assertEquals("example.test", parts[1]);
        assertEquals("1", parts[2]);
        assertEquals("2", parts[3]);
    }
}
