/*
 * Acquires locks by name from a lock factory and records each one in a list. On close it finishes
 * the wrapped native transaction and then unlocks every recorded lock. Any failures from finishing
 * or unlocking are gathered into one exception, which is thrown only after all locks have been
 * tried.
 */
package com.g1.dcg.graph;

import com.g1.dcg.graph.util.lock.AutoDestroyingLockFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * This transaction uses a list of locks to hold onto any locks
 * that might be used in any process of this transaction.
 */
public class LockableTransactionImpl extends BaseLockableTransactionImpl
{
    /**
     * Every access to this list synchronizes on the list itself.
     */
    private final List<Lock> locks = new ArrayList<>();
    private final AutoDestroyingLockFactory lockFactory;

    public LockableTransactionImpl(AutoDestroyingLockFactory lockFactory, NativeTransaction nativeTransaction)
    {
        super(nativeTransaction);
        this.lockFactory = lockFactory;
    }

    @Override
    public void close()
    {
        RuntimeException exception = null;
        try
        {
            nativeTransaction.finish();
        } catch(RuntimeException e)
        {
            exception = e;
        } finally
        {
            // Unlocking runs in finally so the locks are released even when finishing fails.
            // Clearing the list means a second close finds nothing left to unlock.
            synchronized(locks)
            {
                for(Lock lock : locks)
                {
                    try
                    {
                        lock.unlock();
                    } catch(RuntimeException re2)
                    {
                        // The first failure is kept and later ones are attached as suppressed. For
                        // example, if finish fails and then one unlock fails, the finish exception
                        // is thrown with the unlock failure suppressed on it.
                        exception = addException(exception, re2);
                    }
                }
                locks.clear();
            }
        }
        if(exception != null)
            throw exception;
    }

    @Override
    public void lockNamedLock(String id)
    {
        Lock lock = lockFactory.createLock(id, true);
        // This blocks until the lock is held, and the lock is recorded only after that.
        lock.lock();
        addLock(lock);
    }

    @Override
    public void tryLockNamedLock(String id)
    {
        Lock lock = lockFactory.createLock(id, true);
        // This does not wait: if the lock is busy, CannotLockException is thrown and nothing is
        // recorded.
        if(lock.tryLock())
            addLock(lock);
        else
            throw new CannotLockException(id);
    }

    @Override
    public String getLocks()
    {
        synchronized(locks)
        {
            return locks.toString();
        }
    }

    private RuntimeException addException(RuntimeException exception, RuntimeException re2)
    {
        if(exception == null)
            exception = re2;
        else
            exception.addSuppressed(re2);
        return exception;
    }

    private void addLock(Lock lock)
    {
        synchronized(locks)
        {
            locks.add(lock);
        }
    }
}
