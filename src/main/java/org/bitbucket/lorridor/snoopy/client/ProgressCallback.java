/*
 * Progress listener receiving a long value, with a no-op default instance.
 */
package org.bitbucket.lorridor.snoopy.client;

public interface ProgressCallback {

    ProgressCallback DO_NOTHING_PROGRESS_CALLBACK = (progress) -> {
    };

    void onProgress(long progress);

}
