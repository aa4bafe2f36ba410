/*
 * Wraps a Lock so that acquiring it keeps working after the underlying distributed object has been
 * destroyed. Each acquire method retries while the delegate throws an instance of the
 * destroyed-object exception class. Any other runtime failure goes through handleLockException
 * before it is rethrown. The three Class fields come from PatchedLockFactory and are used only
 * through isInstance and reflection, so this class has no compile-time link to the Hazelcast
 * types. With destroyOnUnlock set, unlock destroys a distributed lock object instead of releasing
 * it; otherwise it releases the delegate as usual.
 */
package com.g1.dcg.graph.util.lock;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class PatchedLock implements Lock {
    private final static Log log = LogFactory.getLog(PatchedLock.class);
    private final Lock lock;
    private final String lockName;
    private final boolean destroyOnUnlock;
    /**
     * Resolved by PatchedLockFactory through the wrapped factory's class loader; null when that
     * loader cannot find the class.
     */
    private final Class distributedObjectClass;
    private final Class iLockClass;
    private final Class distributedObjectDestroyedExceptionClass;
    /**
     * Static and shared by every instance, so once it is set, no instance logs the warning in
     * unlock again.
     */
    private static boolean warned = false;

    PatchedLock(Lock lock, String lockName, boolean destroyOnUnlock, Class distributedObjectClass, Class iLockClass, Class distributedObjectDestroyedExceptionClass) {
        this.lock = lock;
        this.lockName = lockName;
        this.destroyOnUnlock = destroyOnUnlock;
        this.distributedObjectClass = distributedObjectClass;
        this.iLockClass = iLockClass;
        this.distributedObjectDestroyedExceptionClass = distributedObjectDestroyedExceptionClass;
    }

    public void lock() {
        try {
            // False until the first destroyed-object retry; waitForRetry then returns true, so the
            // first retry is immediate and each later one pauses.
            boolean retried = false;

            while (true) {
                try {
                    this.lock.lock();
                    return;
                } catch (RuntimeException e) {
                    // Only the destroyed-object exception is retried; any other runtime exception
                    // leaves the loop and reaches the outer catch.
                    if (!this.distributedObjectDestroyedExceptionClass.isInstance(e)) {
                        throw e;
                    }

                    retried = this.waitForRetry(this.lockName, retried);
                }
            }
        } catch (RuntimeException e) {
            // The outer catch receives both rethrown delegate failures and the RuntimeException
            // that waitForRetry throws on interrupt, so cleanup runs for either before the
            // exception is rethrown.
            throw this.handleLockException(e);
        }
    }

    public void lockInterruptibly() throws InterruptedException {
        try {
            boolean retried = false;

            while (true) {
                try {
                    // InterruptedException is checked, not a RuntimeException, so an interrupted
                    // acquire passes through both catches with no retry and no cleanup.
                    this.lock.lockInterruptibly();
                    return;
                } catch (RuntimeException e) {
                    if (!this.distributedObjectDestroyedExceptionClass.isInstance(e)) {
                        throw e;
                    }

                    retried = this.waitForRetry(this.lockName, retried);
                }
            }
        } catch (RuntimeException e) {
            throw this.handleLockException(e);
        }
    }

    public boolean tryLock() {
        try {
            boolean retried = false;

            while (true) {
                try {
                    // A false result is returned as is; only an exception leads to another
                    // attempt.
                    boolean locked = this.lock.tryLock();
                    return locked;
                } catch (RuntimeException e) {
                    if (!this.distributedObjectDestroyedExceptionClass.isInstance(e)) {
                        throw e;
                    }

                    retried = this.waitForRetry(this.lockName, retried);
                }
            }
        } catch (RuntimeException e) {
            throw this.handleLockException(e);
        }
    }

    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        try {
            boolean retried = false;

            while (true) {
                try {
                    // Each attempt is given the full time again, so with retries the total wait
                    // can exceed the requested timeout.
                    boolean locked = this.lock.tryLock(time, unit);
                    return locked;
                } catch (RuntimeException e) {
                    if (!this.distributedObjectDestroyedExceptionClass.isInstance(e)) {
                        throw e;
                    }

                    retried = this.waitForRetry(this.lockName, retried);
                }
            }
        } catch (RuntimeException e) {
            throw this.handleLockException(e);
        }
    }

    // If the failed lock attempt left the lock held by this thread, destroy it so it is not leaked.
    private RuntimeException handleLockException(RuntimeException e) {
        if (this.iLockClass.isInstance(this.lock)) {
            try {
                Class lockClass = this.lock.getClass();
                Method method = lockClass.getMethod("isLockedByCurrentThread");
                // Destroys only when this thread holds the lock, so a lock held by another thread
                // is left alone.
                if ((Boolean) method.invoke(this.lock)) {
                    Method destroy = lockClass.getMethod("destroy");
                    destroy.invoke(this.lock);
                }
            } catch (RuntimeException | NoSuchMethodException | IllegalAccessException | InvocationTargetException suppressed) {
                log.error("Exception during lock and also during attempt to clean up: " + this.lockName);
                // The cleanup failure is attached to the original exception, which is still the
                // one returned and thrown by the caller.
                e.addSuppressed(suppressed);
            }
        }

        return e;
    }

    public void unlock() {
        if (this.destroyOnUnlock) {
            // When this check passes, destroy is invoked in place of unlock and the return skips
            // this.lock.unlock(). A null class means the type was not found, and the code falls
            // through.
            if (this.distributedObjectClass != null && this.distributedObjectClass.isInstance(this.lock)) {
                try {
                    Method destroy = this.lock.getClass().getMethod("destroy");
                    destroy.invoke(this.lock);
                    return;
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    // Reflection failures, including an exception thrown by destroy itself and
                    // wrapped in InvocationTargetException, become an unchecked exception that
                    // names the lock.
                    throw new RuntimeException("Exception destroying " + this.lock.getClass().getSimpleName() + ": " + this.lockName, e);
                }
            }

            // Reached when destruction was requested but the delegate is not a distributed object,
            // or its class could not be loaded; the lock is then released normally below.
            if (!warned) {
                log.warn("\n####################################################################################\n# Unable to destroy distributed lock. Check JMX-Console for excessive lock MBeans. #\n####################################################################################");
                warned = true;
            }
        }

        this.lock.unlock();
    }

    public Condition newCondition() {
        return this.lock.newCondition();
    }

    // Retries immediately the first time, then pauses briefly before each further retry.
    private boolean waitForRetry(String lockName, boolean retried) {
        try {
            if (retried) {
                // Sleeps 0 ms plus 1000 ns, a pause of about one microsecond, on the second and
                // each later retry.
                Thread.sleep(0L, 1000);
            }

            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // The interrupt flag is restored first; the thrown RuntimeException then reaches the
            // acquiring method's outer catch and so passes through handleLockException.
            throw new RuntimeException("Interrupted while waiting for destroyed lock: " + lockName);
        }
    }

    public String toString() {
        return this.lockName;
    }
}
