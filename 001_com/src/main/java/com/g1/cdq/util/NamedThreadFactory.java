package com.g1.cdq.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named after a pool, numbered in the order they are made: "name-1",
 * "name-2", ...
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String name;

    private final AtomicInteger threadNumber = new AtomicInteger(0);

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // incrementAndGet starts the count at 1 and gives each concurrent caller its own number.
        Thread thread = new Thread(runnable, name + "-" + threadNumber.incrementAndGet());
        // Daemon threads do not keep the JVM alive once the other threads have ended.
        thread.setDaemon(true);
        return thread;
    }
}
