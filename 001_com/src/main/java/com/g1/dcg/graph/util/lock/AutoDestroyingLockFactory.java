/*
 * Extends LockFactory with a createLock variant whose flag asks for the named lock to be destroyed
 * on unlock.
 */
package com.g1.dcg.graph.util.lock;

import com.pb.spectrum.api.persistence.lock.LockFactory;

import java.util.concurrent.locks.Lock;

public interface AutoDestroyingLockFactory extends LockFactory {

    Lock createLock(String lockName, boolean destroyOnUnlock);

}
