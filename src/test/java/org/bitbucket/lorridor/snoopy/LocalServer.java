package org.bitbucket.lorridor.snoopy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * A local HTTP server on 127.0.0.1, on a free port unless one is given, for the tests.
 */
public class LocalServer implements AutoCloseable {

    private final HttpServer server;

    public LocalServer() {
        // Port 0 lets the system choose a free port, which uri reads back from the bound address.
        this(0);
    }

    public LocalServer(int port) {
        this(create(port));
    }

    protected LocalServer(HttpServer server) {
        this.server = server;
        // The cached pool adds a thread whenever every existing thread is busy, so slow handlers
        // can overlap, which the pool tests measure.
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "local-server");
            thread.setDaemon(true);
            return thread;
        }));
        // The server starts in the constructor, so each handler added later with handle is live as
        // soon as it is registered.
        server.start();
    }

    private static HttpServer create(int port) {
        try {
            return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException exc) {
            throw new UncheckedIOException(exc);
        }
    }

    public LocalServer handle(String path, HttpHandler handler) {
        // HttpServer matches contexts by path prefix, and the query is not part of the path, so
        // "/port" also receives "/port?300".
        server.createContext(path, handler);
        return this;
    }

    public URI uri(String pathAndQuery) {
        // The port comes from the actual bound address, and scheme() lets a subclass switch to
        // https.
        return URI.create(scheme() + "://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery);
    }

    protected String scheme() {
        return "http";
    }

    public static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        // The request body is drained first, so a kept-alive connection is left at a clean request
        // boundary.
        exchange.getRequestBody().readAllBytes();
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        // For HEAD or an empty body, length -1 tells HttpServer that no body follows; otherwise a
        // positive length fixes Content-Length.
        boolean noBody = "HEAD".equals(exchange.getRequestMethod()) || body.length == 0;
        exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    public static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        respond(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void text(HttpExchange exchange, String body) throws IOException {
        respond(exchange, 200, "text/plain; charset=UTF-8", body);
    }

    @Override
    public void close() {
        // stop(0) returns without waiting for exchanges still in progress.
        server.stop(0);
    }
}
