/*
 * Contract for a transaction that can also take locks by name and report which locks it holds.
 */
package com.g1.dcg.graph;

public interface LockableTransaction extends AutoCloseable
{
    public void failure();
    public void success();
    public void close();
    public void lockNamedLock(String name);
    public void tryLockNamedLock(String name);
    public String getLocks();
    public long getTimestamp();
    public long getTimestampNanos();
}
