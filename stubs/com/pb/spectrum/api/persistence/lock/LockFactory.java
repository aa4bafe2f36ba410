/*
 * Stand-in for the host platform's lock service: hands out named locks and semaphores.
 * ProcessLockFactory is the host's implementation here, with the locks of this process.
 */
package com.pb.spectrum.api.persistence.lock;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

public interface LockFactory {

    Lock createLock(String lockName);

    SemaphoreInterface createSemaphore(String lockName);

    ReadWriteLock createReadWriteLock(String lockName, boolean allowTryLock);
}
