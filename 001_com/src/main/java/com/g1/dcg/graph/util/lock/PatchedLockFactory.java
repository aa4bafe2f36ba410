/*
 * Decorates another LockFactory: lock names are escaped, plain locks come back wrapped in
 * PatchedLock, and read-write locks are passed through from the wrapped factory under the escaped
 * name. The three Hazelcast classes are looked up once at construction and shared by every
 * PatchedLock this factory makes. Semaphores are not supported.
 */
package com.g1.dcg.graph.util.lock;

import com.pb.spectrum.api.persistence.lock.LockFactory;
import com.pb.spectrum.api.persistence.lock.SemaphoreInterface;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

public class PatchedLockFactory implements AutoDestroyingLockFactory {
    private final LockFactory lockFactory;
    private final Class distributedObjectClass;
    private final Class iLockClass;
    private final Class distributedObjectDestroyedExceptionClass;

    public PatchedLockFactory(LockFactory lockFactory) {
        this.lockFactory = lockFactory;
        // Loaded through the wrapped factory's own class loader; any class that loader cannot find
        // is stored as null.
        this.distributedObjectClass = this.loadClass("com.hazelcast.core.DistributedObject");
        this.iLockClass = this.loadClass("com.hazelcast.core.ILock");
        this.distributedObjectDestroyedExceptionClass = this.loadClass("com.hazelcast.spi.exception.DistributedObjectDestroyedException");
    }

    private Class loadClass(String className) {
        try {
            return this.lockFactory.getClass().getClassLoader().loadClass(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public Lock createLock(String lockName) {
        // The one-argument form never destroys on unlock.
        return this.createLock(lockName, false);
    }

    public SemaphoreInterface createSemaphore(String lockName) {
        throw new UnsupportedOperationException();
    }

    public Lock createLock(String lockName, boolean destroyOnUnlock) {
        lockName = this.escapeInvalidLockNameCharacters(lockName);
        return new PatchedLock(this.lockFactory.createLock(lockName), lockName, destroyOnUnlock, this.distributedObjectClass, this.iLockClass, this.distributedObjectDestroyedExceptionClass);
    }

    public ReadWriteLock createReadWriteLock(String lockName, boolean allowTryLock) {
        lockName = this.escapeInvalidLockNameCharacters(lockName);
        return this.lockFactory.createReadWriteLock(lockName, allowTryLock);
    }

    // Escapes '_' first so that the '_a' replacement for '@' stays unambiguous.
    private String escapeInvalidLockNameCharacters(String lockName) {
        // For example "a@b_c" becomes "a@b_uc" and then "a_ab_uc". An input "_a" becomes "_ua", so
        // it cannot collide with an escaped "@".
        lockName = lockName.replace("_", "_u");
        return lockName.replace("@", "_a");
    }
}
