/*
 * Tests how the client handles a server that answers too slowly or is not yet listening, and tests
 * the retry and delay utilities on their own. The first two tests use real sockets and wall-clock
 * time; each builds its own client and shuts it down in a finally block. The last two run without
 * I/O: the retry strategy runs on a TestScheduler so time only moves when the test advances it,
 * and the delay is a pure calculation.
 */
package org.bitbucket.lorridor.snoopy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bitbucket.lorridor.snoopy.client.Snoopy;
import org.bitbucket.lorridor.snoopy.client.SnoopyConfig;
import org.bitbucket.lorridor.snoopy.client.Status;
import org.bitbucket.lorridor.snoopy.client.bootstrap.ConnectionException;
import org.bitbucket.lorridor.snoopy.client.http.HttpResponseException;
import org.bitbucket.lorridor.snoopy.util.ExponentialDelay;
import org.bitbucket.lorridor.snoopy.util.MaxRetriesExceededException;
import org.bitbucket.lorridor.snoopy.util.RetryStrategy;
import org.junit.jupiter.api.Test;

/**
 * Jobs 12 and 13: read timeout and idle status, connection retry and the rules of its strategy.
 */
class TimeoutRetryTest {

    @Test
    void silentServerFailsTheRequestAfterTheReadTimeout() throws Exception {
        List<Status> statuses = new CopyOnWriteArrayList<>();
        // A 2 s read timeout against a handler that sleeps 3.5 s makes the timeout fire first.
        Snoopy snoopy = Snoopy.builder().config(SnoopyConfig.builder()
                .readTimeout(2).readTimeoutUnit(TimeUnit.SECONDS).build()).build();
        try (LocalServer server = new LocalServer()
                .handle("/silent", exchange -> {
                    try {
                        Thread.sleep(3500);
                    } catch (InterruptedException ignored) {
                    }
                    LocalServer.text(exchange, "late");
                })
                .handle("/fast", exchange -> LocalServer.text(exchange, "fast"))) {
            long start = System.nanoTime();
            HttpResponseException error = assertThrows(HttpResponseException.class, () -> snoopy
                    .get(server.uri("/silent")).responseStatusCallback(statuses::add).consumeAsString());
            // toSeconds truncates, so 2.4 s counts as 2; the 2 to 6 window allows for a slow
            // machine.
            long seconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - start);
            assertEquals("Response read timeout", error.getMessage());
            assertTrue(seconds >= 2 && seconds < 6, "took " + seconds + " s");
            // FAILED is set just after the error reaches the caller.
            for (int i = 0; i < 20 && statuses.size() < 2; i++) {
                // The wait is at most 20 × 50 ms = 1 s for the FAILED status to arrive.
                Thread.sleep(50);
            }
            assertEquals(List.of(Status.IDLE, Status.FAILED), statuses);

            // The timed-out connection is closed, so its late answer reaches no later request.
            assertEquals("fast", snoopy.get(server.uri("/fast")).consumeAsString());
        } finally {
            snoopy.shutdown();
        }
    }

    @Test
    void retryReachesAServerThatStartsListeningLater() throws Exception {
        int port;
        // Binding port 0 picks a free loopback port; the socket is closed at once, so nothing
        // listens there until the late server starts.
        try (ServerSocket free = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        URI uri = URI.create("http://127.0.0.1:" + port + "/late");
        Snoopy snoopy = Snoopy.builder().config(SnoopyConfig.defaults()).build();
        try {
            // Without connectionRetry, the first refused connect fails the request.
            assertThrows(ConnectionException.class, () -> snoopy.get(uri).consumeAsString());

            // consumeAsString blocks, so it runs on another thread while this one starts the
            // server.
            CompletableFuture<String> retried = CompletableFuture.supplyAsync(
                    () -> snoopy.get(uri).connectionRetry(3).consumeAsString());
            // The pause lets at least the first attempt fail before the server exists.
            Thread.sleep(150);
            try (LocalServer late = new LocalServer(port).handle("/late", exchange -> LocalServer.text(exchange, "late"))) {
                assertEquals("late", retried.get(10, TimeUnit.SECONDS));
            }
        } finally {
            snoopy.shutdown();
        }
    }

    @Test
    void retryStrategyRetriesMatchingErrorsUntilItsAttemptsAreUsed() {
        TestScheduler scheduler = new TestScheduler();
        List<Integer> retried = new CopyOnWriteArrayList<>();
        // Up to 2 retries, starting at 100 ms, rising by 100 and capped at 150 ms. Only an
        // IllegalStateException is retried.
        RetryStrategy strategy = RetryStrategy.builder().maxAttempts(2).unit(TimeUnit.MILLISECONDS)
                .lowestDelay(100).growBy(100).highestDelay(150)
                .errorPredicate(IllegalStateException.class::isInstance)
                .onRetryConsumer((attempt, error) -> retried.add(attempt))
                .scheduler(scheduler).build();
        AtomicInteger subscriptions = new AtomicInteger();
        IllegalStateException failure = new IllegalStateException("down");
        var observer = Single.defer(() -> {
            subscriptions.incrementAndGet();
            return Single.<String>error(failure);
        }).retryWhen(strategy.retry()).test();

        // At 99 ms no retry has fired; at 100 ms the first does.
        scheduler.advanceTimeBy(99, TimeUnit.MILLISECONDS);
        assertEquals(1, subscriptions.get());
        scheduler.advanceTimeBy(1, TimeUnit.MILLISECONDS);
        assertEquals(2, subscriptions.get());
        // The second delay would be 200 ms but is capped at 150, so the third subscription comes
        // at 250 ms.
        scheduler.advanceTimeBy(150, TimeUnit.MILLISECONDS);
        assertEquals(3, subscriptions.get());
        assertEquals(List.of(1, 2), retried);
        // Once both attempts are used, the original error is wrapped as the cause of
        // MaxRetriesExceededException.
        observer.assertError(error -> error instanceof MaxRetriesExceededException && error.getCause() == failure);

        // An error the predicate rejects passes through unwrapped after a single subscription.
        AtomicInteger other = new AtomicInteger();
        Single.defer(() -> {
            other.incrementAndGet();
            return Single.<String>error(new IllegalArgumentException("other"));
        }).retryWhen(strategy.retry()).test().assertError(IllegalArgumentException.class);
        assertEquals(1, other.get());

        // With the builder defaults apart from unit and growBy, the error surfaces at once and
        // unwrapped, without any advance of time.
        Single.<String>error(failure).retryWhen(RetryStrategy.builder().unit(TimeUnit.MILLISECONDS).growBy(1).build().retry())
                .test().assertError(failure);
    }

    @Test
    void exponentialDelayGrowsWithinItsBounds() {
        ExponentialDelay delay = ExponentialDelay.builder().unit(TimeUnit.MILLISECONDS)
                .lower(150).upper(1000).growBy(100).build();
        // The values fit growBy × 2^(n−1) clamped to [150, 1000]. Attempt 1 gives 100, raised to
        // 150; attempt 4 gives 800; attempt 5 gives 1600, cut to 1000.
        assertEquals(150, delay.calculate(0));
        assertEquals(150, delay.calculate(1));
        assertEquals(200, delay.calculate(2));
        assertEquals(800, delay.calculate(4));
        assertEquals(1000, delay.calculate(5));
        // A very large attempt number must still give exactly the upper bound.
        assertEquals(1000, delay.calculate(70));
    }
}
