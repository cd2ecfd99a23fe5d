package com.melvatro;

/**
 * Receives rendering progress: the stage ID, the percentage done (0..100), a message and the
 * milliseconds since the render started.
 */
public interface ProgressListener {
    void progressUpdate(int messageID, int progress, String message, long msec);
}
