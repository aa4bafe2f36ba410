/*
 * Tracks one dispatched event with three things: a latch sized to the cluster's server count that
 * each success lowers by one, a failure tally with the first failure's message, and an optional
 * deadline that stream copying can push back. The dispatcher thread waits in await while reporting
 * threads call countDown.
 */
package com.g1.dcg.graph.dispatch;

import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.GraphException;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class ModelEventStatus {
    final ModelEvent modelEvent;
    int failures = 0;
    private volatile String firstExceptionMessage = null;
    private volatile String originatingInstanceExceptionMessage = null;
    private volatile String firstOtherInstanceExceptionMessage = null;
    private final Long timeoutInMilliseconds;
    /**
     * Absolute epoch milliseconds; null when there is no timeout, in which case await never reads
     * it.
     */
    private volatile Long whenToTimeOut = null;
    /**
     * Only selects the wording of the timeout error.
     */
    private volatile boolean timeoutReset = false;
    private final CountDownLatch countDownLatch;

    ModelEventStatus(ModelEvent modelEvent, Long timeoutInMilliseconds) {
        this.modelEvent = modelEvent;
        this.timeoutInMilliseconds = timeoutInMilliseconds;
        setWhenToTimeOut(timeoutInMilliseconds);
        countDownLatch = new CountDownLatch(GraphEngineFactory.HUB_SERVERS_PER_CLUSTER);
    }

    void resetWhenToTimeOut() {
        setWhenToTimeOut(timeoutInMilliseconds);
        timeoutReset = true;
    }

    private void setWhenToTimeOut(Long timeoutInMilliseconds) {
        if (timeoutInMilliseconds != null) {
            Date date = new Date();
            whenToTimeOut = date.getTime() + timeoutInMilliseconds;
        }
    }

    synchronized void countDown(boolean isOriginatingInstance, String finishingServerId, String exceptionMessage) {
        // A null or empty message counts as success.
        if (exceptionMessage != null && !"".equals(exceptionMessage)) {
            failures++;
            if (isOriginatingInstance) {
                originatingInstanceExceptionMessage = exceptionMessage;
            } else if (firstOtherInstanceExceptionMessage == null) {
                // Only the first failure from another server gets this prefix; for example, server
                // s2 failing with "disk full" records "s2 threw exception: disk full".
                exceptionMessage = finishingServerId + " threw exception: " + exceptionMessage;
                firstOtherInstanceExceptionMessage = exceptionMessage;
            }
            if (firstExceptionMessage == null) {
                firstExceptionMessage = exceptionMessage;
            }
            // Any failure drains the latch, so the waiter stops at once instead of waiting for the
            // remaining servers.
            while (countDownLatch.getCount() > 0) {
                countDownLatch.countDown();
            }

        } else {
            countDownLatch.countDown();
        }
    }

    void await() throws InterruptedException {
        if (timeoutInMilliseconds != null) {
            Date date = new Date();
            // The deadline is reread after each timed wait because resetWhenToTimeOut may have
            // moved it. For a 60000 ms timeout set at t=0, a wait starting at t=1000 lasts 59000
            // ms. If a reset at t=30000 moved the deadline to 90000, the expiry at 60000 finds
            // 30000 ms left and waits again.
            long timeLeft = whenToTimeOut - date.getTime();
            do {
                boolean success = countDownLatch.await(timeLeft, TimeUnit.MILLISECONDS);
                if (success) {
                    return;
                } else {
                    date = new Date();
                    timeLeft = whenToTimeOut - date.getTime();
                }
            } while (timeLeft >= 0);

            if (timeoutReset) {
                throw new GraphException("Timeout (" + timeoutInMilliseconds + " ms) exceeded waiting" +
                    " for event to progress: " + modelEvent);
            } else {
                throw new GraphException("Timeout (" + timeoutInMilliseconds + " ms) exceeded waiting" +
                    " for event execution: " + modelEvent);
            }

        } else {
            countDownLatch.await();
        }
    }

    String getExceptionMessage() {
        return firstExceptionMessage;
    }
}
