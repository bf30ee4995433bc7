/*
 * Builds a handler shaped for Flowable.retryWhen that retries failed streams with exponentially
 * growing delays, up to a fixed number of attempts. The constructor replaces null arguments with
 * defaults and passes the delay bounds to ExponentialDelay. retry() then turns each upstream error
 * into a timer, which lets the retry go ahead, or into a terminal error.
 */
package org.bitbucket.lorridor.snoopy.util;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.functions.Function;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import lombok.Builder;
import org.bitbucket.lorridor.snoopy.client.SnoopySchedulers;
import org.reactivestreams.Publisher;

import static java.lang.String.format;
import static java.util.Optional.ofNullable;

public class RetryStrategy {

    private final ExponentialDelay delay;
    private final int maxAttempts;
    private final Predicate<Throwable> errorPredicate;
    private final BiConsumer<Integer, Throwable> onRetryConsumer;
    private final Scheduler scheduler;

    @Builder
    public RetryStrategy(final int maxAttempts,
                         final TimeUnit unit,
                         final int lowestDelay,
                         final int highestDelay,
                         final int growBy,
                         final Predicate<Throwable> errorPredicate,
                         final BiConsumer<Integer, Throwable> onRetryConsumer,
                         final Scheduler scheduler) {
        this.maxAttempts = maxAttempts;
        // A null predicate retries every error, a null consumer ignores retries, and a null
        // scheduler falls back to the shared timer scheduler.
        this.errorPredicate = ofNullable(errorPredicate).orElse(error -> true);
        this.onRetryConsumer = ofNullable(onRetryConsumer).orElse((attempt, error) -> { /*NOP*/});
        this.scheduler = ofNullable(scheduler).orElseGet(SnoopySchedulers::timer);
        this.delay = ExponentialDelay.builder()
                .unit(unit)
                .lower(lowestDelay)
                .upper(highestDelay)
                .growBy(growBy)
                .build();
    }

    public Function<Flowable<Throwable>, Publisher<Long>> retry() {
        // With zero or negative maxAttempts, every error passes straight through and nothing is
        // retried.
        if (maxAttempts < 1)
            return errors -> errors.flatMap(Flowable::error);
        // The counter is created once per retry() call, so every stream given to the returned
        // handler shares the same attempt count.
        final AtomicInteger counter = new AtomicInteger(0);
        return errors -> errors.flatMap(error -> {
            // Errors the predicate rejects end the stream without using an attempt.
            if (!errorPredicate.test(error)) return Flowable.error(error);
            final int attempt = counter.incrementAndGet();
            if (attempt <= maxAttempts) {
                // Exceptions from the callback are swallowed, so a failing listener cannot stop
                // the retry.
                try {
                    onRetryConsumer.accept(attempt, error);
                } catch (Exception e) {
                    //nop
                }
                return Flowable.timer(delay.calculate(attempt), delay.getUnit(), scheduler);
            }
            // With maxAttempts 3, errors one to three wait and retry; the fourth fails, wrapped
            // together with the last error.
            return Flowable.error(new MaxRetriesExceededException(
                    format("Reached %d attempts with no success", maxAttempts),
                    error));
        });
    }
}
