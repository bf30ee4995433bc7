/*
 * Throughput listener receiving each new long value, with a no-op default.
 */
package org.bitbucket.lorridor.snoopy.client;

public interface ThroughputCallback {

    ThroughputCallback DO_NOTHING_THROUGHPUT_CALLBACK = (newThroughput) -> {
    };

    void onThroughputChange(long newThroughput);

}
