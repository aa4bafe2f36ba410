/*
 * Stand-in for the host platform's lock service: the LockFactory the host hands in. The cluster
 * is this one server, so a name stands for a lock (or semaphore) of this process: the same name
 * gives the same lock until the process ends.
 */
package com.pb.spectrum.api.persistence.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ProcessLockFactory implements LockFactory {

    private final Map<String, Lock> locks = new ConcurrentHashMap<>();
    private final Map<String, ReadWriteLock> readWriteLocks = new ConcurrentHashMap<>();
    private final Map<String, ProcessSemaphore> semaphores = new ConcurrentHashMap<>();

    @Override
    public Lock createLock(String lockName) {
        return locks.computeIfAbsent(lockName, name -> new ReentrantLock());
    }

    /**
     * A semaphore with one permit.
     */
    @Override
    public SemaphoreInterface createSemaphore(String lockName) {
        return semaphores.computeIfAbsent(lockName, name -> new ProcessSemaphore());
    }

    /**
     * Try-locks are always allowed on the locks of this process.
     */
    @Override
    public ReadWriteLock createReadWriteLock(String lockName, boolean allowTryLock) {
        return readWriteLocks.computeIfAbsent(lockName, name -> new ReentrantReadWriteLock());
    }

    static final class ProcessSemaphore extends Semaphore implements SemaphoreInterface {
        private static final long serialVersionUID = 1L;

        ProcessSemaphore() {
            super(1, true);
        }
    }
}
