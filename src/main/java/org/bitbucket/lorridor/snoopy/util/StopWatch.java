package org.bitbucket.lorridor.snoopy.util;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Builder;

@Builder
public class StopWatch {

    private final AtomicLong startTime = new AtomicLong(0L);

    private final AtomicReference<Status> status = new AtomicReference<>(Status.READY);

    private final AtomicLong total = new AtomicLong(0L);

    private final AtomicLong last = new AtomicLong(0L);

    /**
     * Starts the stop watch timer.
     * @return start time
     */
    public long start() {
        // Only a READY watch can start. Nothing here sets it back to READY, so each instance
        // starts at most once.
        if (status.compareAndSet(Status.READY, Status.STARTED)) {
            final long now = System.nanoTime();
            return startTime.updateAndGet(time -> now);
        }
        throw new IllegalStateException("Stop watch is not in ready state");
    }

    /**
     * Records the time elapsed since the previous time point
     * @return time elapsed since the previous time point
     */
    public long time() {
        if (isStarted()) {
            final long now = System.nanoTime();
            // Measures one lap, the time since start or since the previous time() call, and then
            // moves the reference point to now. total accumulates the laps.
            final long time = now - startTime.getAndSet(now);
            total.addAndGet(time);
            return last.updateAndGet(currLast -> time);
        }
        throw new IllegalStateException("Stop watch is not in started state");
    }

    /**
     * Returns the last time point.
     * @return last time point.
     */
    public long last() {
        return last.get();
    }

    /**
     * Resets the current stop watch
     */
    public void reset() {
        // The compare-and-set from STARTED to STARTED only checks the state, so the watch stays
        // started, and the next lap is measured from now. last is not cleared.
        if (status.compareAndSet(Status.STARTED, Status.STARTED)) {
            this.startTime.set(System.nanoTime());
            this.total.set(0L);
            return;
        }
        throw new IllegalStateException("Stop watch is not in started state");
    }

    /**
     * Indicates whether the stop watch is already started.
     * @return true if started, false otherwise
     */
    public boolean isStarted() {
        // A compare-and-set to the same value acts as an atomic check that the state is STARTED,
        // and it changes nothing.
        return status.compareAndSet(Status.STARTED, Status.STARTED);
    }

    /**
     * Returns the overall elapsed time.
     * @return overall elapsed time.
     */
    public long total() {
        return this.total.get();
    }

    public enum Status {
        READY,
        STARTED,
        STOPPED
    }
}
