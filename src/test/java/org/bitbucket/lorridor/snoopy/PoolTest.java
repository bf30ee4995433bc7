/*
 * Checks connection reuse and pool behaviour by having the server answer /port with the
 * client-side port of the connection the request arrived on, so equal answers mean the same
 * connection. The handler sleeps for the milliseconds given in the query and tracks concurrent
 * handler calls in inFlight and maxInFlight, which concurrentPorts resets before firing a batch of
 * parallel requests. Most tests build their own client with a given pool mode and shut it down in
 * finally; the custom-mode test drives SnoopyConnectionPool directly, and the last test checks for
 * leftover threads.
 */
package org.bitbucket.lorridor.snoopy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.embedded.EmbeddedChannel;
import io.reactivex.rxjava3.core.Single;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bitbucket.lorridor.snoopy.client.Snoopy;
import org.bitbucket.lorridor.snoopy.client.SnoopyConfig;
import org.bitbucket.lorridor.snoopy.client.bootstrap.Connection;
import org.bitbucket.lorridor.snoopy.client.bootstrap.ConnectionPool;
import org.bitbucket.lorridor.snoopy.client.bootstrap.ConnectionPoolMode;
import org.bitbucket.lorridor.snoopy.client.bootstrap.ConnectionPoolStats;
import org.bitbucket.lorridor.snoopy.client.bootstrap.SnoopyConnectionPool;
import org.bitbucket.lorridor.snoopy.client.http.Http11ApplicationProtocol;
import org.bitbucket.lorridor.snoopy.client.http.SnoopyHttpResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Jobs 15 and 18: connection reuse, pool modes and limits, stats, idle clean-up and shutdown.
 */
class PoolTest {

    static LocalServer server;
    static final AtomicInteger inFlight = new AtomicInteger();
    /**
     * The highest number of handler calls running at once since the last reset.
     */
    static final AtomicInteger maxInFlight = new AtomicInteger();

    @BeforeAll
    static void start() {
        server = new LocalServer().handle("/port", exchange -> {
            // accumulateAndGet with Math::max records the peak right after each increment.
            maxInFlight.accumulateAndGet(inFlight.incrementAndGet(), Math::max);
            try {
                Thread.sleep(Long.parseLong(exchange.getRequestURI().getQuery()));
            } catch (InterruptedException ignored) {
            }
            inFlight.decrementAndGet();
            // The remote port seen by the server is the client's local port, which differs for
            // each TCP connection.
            LocalServer.text(exchange, String.valueOf(exchange.getRemoteAddress().getPort()));
        });
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static String port(Snoopy snoopy, long delay) {
        return snoopy.get(server.uri("/port?" + delay)).consumeAsString();
    }

    /**
     * Returns the distinct connection ports used by a batch of parallel requests, each held for
     * 300 ms so that they overlap.
     */
    static Set<String> concurrentPorts(Snoopy snoopy, int requests) {
        maxInFlight.set(0);
        List<CompletableFuture<String>> futures = IntStream.range(0, requests)
                .mapToObj(i -> CompletableFuture.supplyAsync(() -> port(snoopy, 300)))
                .collect(Collectors.toList());
        // Each join is bounded by 20 seconds, so a stuck pool fails the test instead of hanging
        // it.
        return futures.stream().map(future -> future.orTimeout(20, TimeUnit.SECONDS).join()).collect(Collectors.toSet());
    }

    @Test
    void keepAliveReusesOneConnectionAndCloseOpensANewOne() {
        Snoopy snoopy = Snoopy.builder().config(SnoopyConfig.defaults()).build();
        try {
            String first = port(snoopy, 0);
            // With keep-alive the second request arrives on the same port.
            assertEquals(first, port(snoopy, 0));
            // The request marked closeConnection still uses the pooled connection, but the
            // connection is closed afterwards, so the next request gets a new port.
            assertEquals(first, snoopy.get(server.uri("/port?0")).closeConnection().consumeAsString());
            assertNotEquals(first, port(snoopy, 0));
        } finally {
            snoopy.shutdown();
        }
    }

    @Test
    @Timeout(20)
    void moreHostsThanWorkerThreadsAreServed() {
        // With one worker thread, a second host must still be served; the timeout turns a deadlock
        // into a failure.
        Snoopy snoopy = Snoopy.builder().config(SnoopyConfig.builder().workerExecutorThreads(1).build()).build();
        try (LocalServer other = new LocalServer().handle("/other", exchange -> LocalServer.text(exchange, "other"))) {
            port(snoopy, 0);
            assertEquals("other", snoopy.get(other.uri("/other")).consumeAsString());
        } finally {
            snoopy.shutdown();
        }
    }

    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void requestStartedOnThePoolsEventLoopGetsANewConnection() throws Exception {
        Snoopy snoopy = Snoopy.builder().config(SnoopyConfig.defaults()).build();
        try {
            // The first response is still on its way, so the second request needs a new connection.
            SnoopyHttpResponse first = snoopy.get(server.uri("/port?500")).execute().blockingGet();
            CompletableFuture<String> second = new CompletableFuture<>();
            // The second request starts on the first connection's event loop, so the pool must not
            // wait there for that busy connection; the differing ports prove that a new connection
            // was opened.
            first.connection().channel().eventLoop().execute(() -> snoopy.get(server.uri("/port?0")).execute()
                    .flatMap(SnoopyHttpResponse::bodyAsString).subscribe(second::complete, second::completeExceptionally));
            assertNotEquals(first.bodyAsString().blockingGet(), second.get(10, TimeUnit.SECONDS));
        } finally {
            snoopy.shutdown();
        }
    }

    @Test
    void singleModeServesConcurrentRequestsOneAfterTheOther() {
        Snoopy snoopy = Snoopy.builder().config(SnoopyConfig.builder().singleConnectionPool().build()).build();
        try {
            // All three requests share one connection, and a peak of 1 shows they were served one
            // after another.
            assertEquals(1, concurrentPorts(snoopy, 3).size());
            assertEquals(1, maxInFlight.get());
        } finally {
            snoopy.shutdown();
        }
    }

    @Test
    void fixedModeKeepsThePerHostLimit() {
        Snoopy snoopy = Snoopy.builder().config(SnoopyConfig.builder().fixedConnectionPool()
                .maximumHostConnections(2).build()).build();
        try {
            // No more than two connections are used, and exactly two requests overlap at the peak.
            assertTrue(concurrentPorts(snoopy, 6).size() <= 2);
            assertEquals(2, maxInFlight.get());
            // A connection closed after its response is released once, so the limit still holds.
            port(snoopy, 0);
            snoopy.get(server.uri("/port?0")).closeConnection().consumeAsString();
            concurrentPorts(snoopy, 6);
            // A peak of 3 here would mean the closed connection freed an extra slot.
            assertEquals(2, maxInFlight.get());
        } finally {
            snoopy.shutdown();
        }
    }

    @Test
    void cachedModeReusesAnIdleConnectionAndReportsStats() {
        List<ConnectionPoolStats> stats = new CopyOnWriteArrayList<>();
        Snoopy snoopy = Snoopy.builder().config(SnoopyConfig.builder().cachedConnectionPool()
                .connectionPoolStatsListener(stats::add).build()).build();
        try {
            String first = port(snoopy, 0);
            assertEquals(first, port(snoopy, 0));
            // The last snapshot is taken after both requests, with the one connection back in the
            // pool.
            ConnectionPoolStats last = stats.get(stats.size() - 1);
            // The pool is named after the host and port of its target.
            assertEquals(String.format("127.0.0.1:%d", server.uri("/").getPort()), last.getName());
            // The cached pool has no connection cap and reports Integer.MAX_VALUE.
            assertEquals(Integer.MAX_VALUE, last.getMaxConnections());
            assertEquals(1, last.getConnectionsTotal());
            assertEquals(1, last.getIdleConnectionsTotal());
            assertEquals(0, last.getActiveConnectionsTotal());
            // Some earlier snapshot, taken while a request ran, shows the connection as active
            // with none idle.
            assertTrue(stats.stream().anyMatch(s -> s.getActiveConnectionsTotal() == 1 && s.getIdleConnectionsTotal() == 0));
        } finally {
            snoopy.shutdown();
        }
    }

    @Test
    void idleConnectionPastItsDurationIsClosed() throws Exception {
        List<ConnectionPoolStats> stats = new CopyOnWriteArrayList<>();
        // A 1-second idle duration lets the clean-up close the connection well within the
        // 10-second deadline polled below.
        Snoopy snoopy = Snoopy.builder().config(SnoopyConfig.builder()
                .maximumConnectionIdleDuration(1).maximumConnectionIdleDurationUnit(TimeUnit.SECONDS)
                .connectionPoolStatsListener(stats::add).build()).build();
        try {
            String first = port(snoopy, 0);
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            // Polls the latest stats snapshot every 100 ms until the connection total falls to 0
            // or the deadline passes.
            while (stats.get(stats.size() - 1).getConnectionsTotal() > 0 && System.nanoTime() < deadline) {
                Thread.sleep(100);
            }
            assertEquals(0, stats.get(stats.size() - 1).getConnectionsTotal());
            // A new port confirms that the closed connection was not reused.
            assertNotEquals(first, port(snoopy, 0));
        } finally {
            snoopy.shutdown();
        }
    }

    @Test
    void customModeUsesTheProvidersPool() {
        // An EmbeddedChannel gives a Connection without any network, and the custom pool returns
        // it for every acquire.
        Connection connection = Connection.builder().channel(new EmbeddedChannel()).build();
        ConnectionPool custom = new ConnectionPool() {
            public Single<Connection> acquire() {
                return Single.just(connection);
            }

            public void release(Connection released) {
            }

            public void shutdown() {
            }

            public void cleanUp() {
            }
        };
        Http11ApplicationProtocol protocol = Http11ApplicationProtocol.builder().config(SnoopyConfig.defaults()).build();
        // The protocol acts as both bootstrap provider and channel initializer; in CUSTOM mode the
        // provider function supplies the pool, so connect must return the stub's connection
        // instead of reaching the server.
        SnoopyConnectionPool pool = SnoopyConnectionPool.builder()
                .bootstrapProvider(protocol)
                .channelInitializer(protocol)
                .mode(ConnectionPoolMode.CUSTOM)
                .connectionPoolProvider(listener -> custom)
                .build();
        try {
            assertSame(connection, pool.connect(server.uri("/port?0")).blockingGet());
        } finally {
            pool.shutdown();
            protocol.shutdown();
        }
    }

    @Test
    void shutdownStopsTheClientsThreads() throws Exception {
        // Threads are recorded before the client exists, so only threads started afterwards are
        // counted.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        Snoopy snoopy = Snoopy.builder().config(SnoopyConfig.defaults()).build();
        port(snoopy, 0);
        snoopy.shutdown();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        Set<Thread> left;
        do {
            Thread.sleep(100);
            left = Thread.getAllStackTraces().keySet().stream()
                    .filter(thread -> !before.contains(thread) && !thread.isDaemon() && thread.isAlive())
                    .collect(Collectors.toSet());
        } while (!left.isEmpty() && System.nanoTime() < deadline);
        assertEquals(Set.of(), left);
    }
}
