/*
 * Keeps in-process locks in maps keyed by name, so every request for a name gets the same lock
 * while its entry exists. Plain locks and their reference counts are guarded by masterLock.
 * Read-write locks have their own map and guard and are never removed. Requests with
 * destroyOnUnlock are counted and wrapped in an AutoDestroyingLock built with this factory.
 * destroy drops a name once its count is used up and the lock is free.
 */
package com.g1.dcg.graph.util.lock.local;

import com.g1.dcg.graph.util.lock.AutoDestroyingLockFactory;
import com.pb.spectrum.api.persistence.lock.SemaphoreInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LocalLockFactory implements AutoDestroyingLockFactory {
    private Map<String, ReentrantLock> locks = new HashMap<>();
    private Map<String, ReadWriteLock> readWriteLocks = new HashMap<>();
    /**
     * Number of outstanding destroyOnUnlock handles per name; an absent entry means none.
     */
    private Map<String, Integer> references = new HashMap<>();
    private Lock masterLock = new ReentrantLock();
    private Lock readWriteMasterLock = new ReentrantLock();

    @Override
    public Lock createLock(String lockName) {
        masterLock.lock();
        try {
            ReentrantLock lock = locks.get(lockName);
            if (lock == null) {
                locks.put(lockName, lock = new ReentrantLock());
            }
            return lock;
        } finally {
            masterLock.unlock();
        }
    }

    public SemaphoreInterface createSemaphore(String lockName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Lock createLock(String lockName, boolean destroyOnUnlock) {
        // masterLock is reentrant, so the nested createLock call takes it again; holding it across
        // both the lookup and the count keeps them atomic with respect to destroy.
        masterLock.lock();
        try {
            Lock lock = createLock(lockName);
            if (destroyOnUnlock) {
                Integer count = references.get(lockName);
                references.put(lockName, count == null ? 1 : count + 1);
            }
            // Callers without destroyOnUnlock get the shared lock itself and add nothing to the
            // count.
            return destroyOnUnlock ?
                    new AutoDestroyingLock(this, lockName, lock) :
                    lock;
        } finally {
            masterLock.unlock();
        }
    }

    @Override
    public ReadWriteLock createReadWriteLock(String lockName, boolean allowTryLock) {
        readWriteMasterLock.lock();
        try {
            ReadWriteLock lock = readWriteLocks.get(lockName);
            if (lock == null) {
                readWriteLocks.put(lockName, lock = new ReentrantReadWriteLock());
            }
            return lock;
        } finally {
            readWriteMasterLock.unlock();
        }
    }

    /**
     * A lock still held, or handed out with destroyOnUnlock and not yet unlocked, is kept, so a
     * name is never dropped while in use; later requests for the name then get a fresh lock.
     */
    void destroy(String lockName) {
        masterLock.lock();
        try {
            ReentrantLock lock = locks.get(lockName);
            Integer count = references.get(lockName);
            // With a count of 2, the remaining 1 is stored and the lock is kept. With a count of
            // 1, or no count at all, remaining is 0 or less, so the count entry is removed and the
            // lock may be dropped.
            int remaining = count == null ? 0 : count - 1;
            if (remaining > 0) {
                references.put(lockName, remaining);
            } else {
                references.remove(lockName);
            }
            if (lock != null) {
                if (!lock.isLocked() && remaining <= 0) {
                    locks.remove(lockName);
                }
            }
        } finally {
            masterLock.unlock();
        }
    }

}
