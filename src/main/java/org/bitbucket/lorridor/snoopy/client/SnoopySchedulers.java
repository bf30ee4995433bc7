package org.bitbucket.lorridor.snoopy.client;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The RxJava schedulers that the library runs its timers and blocking work on.
 */
public class SnoopySchedulers {

    /**
     * Scheduler for periodic checks and delays.
     */
    public static Scheduler timer() {
        return Schedulers.computation();
    }

    /**
     * Scheduler for blocking work, such as reading request bodies and consuming response bodies.
     */
    public static Scheduler io() {
        return Schedulers.io();
    }

    private SnoopySchedulers() {
        throw new AssertionError("SnoopySchedulers cannot be instantiated");
    }
}
