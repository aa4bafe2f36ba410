/*
 * Copies a stream in 4096-byte reads while keeping an event's timeout alive. The deadline is reset
 * at the start and again once more than 1 MiB has passed since the last reset. With full reads,
 * the 257th read (1052672 bytes) triggers a reset, not the 256th (exactly 1048576).
 */
package com.g1.dcg.graph.dispatch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class StreamUtil {
    private static final int BUFFER_SIZE = 4096;
    private static final int PROGRESS_FREQUENCY_IN_BYTES = 1048576;

    static void copyStreamUpdatingStatus(InputStream is, OutputStream os, ModelEventStatus eventStatus) throws IOException {
        eventStatus.resetWhenToTimeOut();
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        long count = 0;
        while (-1 != (n = is.read(buffer))) {
            os.write(buffer, 0, n);
            count += n;
            if (count > PROGRESS_FREQUENCY_IN_BYTES) {
                eventStatus.resetWhenToTimeOut();
                count = 0;
            }
        }
    }
}
