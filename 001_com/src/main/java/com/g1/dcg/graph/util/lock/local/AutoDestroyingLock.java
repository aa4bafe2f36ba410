package com.g1.dcg.graph.util.lock.local;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * Lock of a {@link LocalLockFactory} that, once unlocked, asks the factory to drop its name, so no
 * entry for the name is left behind. The factory keeps the entry while the lock is still held or
 * handed out and not yet unlocked.
 */
class AutoDestroyingLock implements Lock {
    private final LocalLockFactory lockFactory;
    private final String lockName;
    private final Lock lock;

    AutoDestroyingLock(LocalLockFactory lockFactory, String lockName, Lock lock) {
        this.lockFactory = lockFactory;
        this.lockName = lockName;
        this.lock = lock;
    }

    @Override
    public void lock() {
        // The name is given back only by unlock(), after the lock has been obtained.
        lock.lock();
    }

    @Override
    public void lockInterruptibly() throws InterruptedException {
        lock.lockInterruptibly();
    }

    @Override
    public boolean tryLock() {
        return obtained(lock.tryLock());
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        return obtained(lock.tryLock(time, unit));
    }

    /**
     * A lock not obtained is never unlocked, so its hold on the name is given back here.
     */
    private boolean obtained(boolean locked) {
        if (!locked) {
            lockFactory.destroy(lockName);
        }
        return locked;
    }

    @Override
    public void unlock() {
        // If the inner unlock throws, destroy is not reached.
        lock.unlock();
        // The inner lock is released first, so the factory sees it free when it decides whether to
        // drop the entry.
        lockFactory.destroy(lockName);
    }

    @Override
    public Condition newCondition() {
        // Conditions are made on the inner lock. Waiting on one does not go through unlock() here,
        // so the name stays held.
        return lock.newCondition();
    }

    @Override
    public String toString() {
        return lockName;
    }
}
