/*
 * Wraps a native transaction and forwards success, failure and close to it, while named locking
 * does nothing and getLocks always reports an empty list. Creation time is captured both in
 * wall-clock milliseconds and from System.nanoTime so that transactions can be ordered.
 */
package com.g1.dcg.graph;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

public class BaseLockableTransactionImpl implements LockableTransaction, Comparable {

    final NativeTransaction nativeTransaction;
    private final long timestamp = new Date().getTime();
    private final long nanos = System.nanoTime();

    public BaseLockableTransactionImpl(NativeTransaction tx) {
        super();
        this.nativeTransaction = tx;
    }

    @Override
    public void failure() {
        nativeTransaction.failure();
    }

    @Override
    public void success() {
        nativeTransaction.success();
    }

    @Override
    public void close() {
        nativeTransaction.finish();
    }

    @Override
    public void lockNamedLock(String name) {
    }

    @Override
    public void tryLockNamedLock(String name) {
    }

    @Override
    public String getLocks() {
        // Yields the text "[]".
        return Collections.emptyList().toString();
    }

    //for sorting
    @Override
    public long getTimestamp() {
        return timestamp;
    }

    //for sorting
    @Override
    public long getTimestampNanos() {
        return nanos;
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for anything that is not this class or a subclass.
        BaseLockableTransactionImpl tx2 = (BaseLockableTransactionImpl)o;
        int compare = Objects.compare(timestamp, tx2.getTimestamp(), Comparator.naturalOrder());
        // Transactions created in the same millisecond are ordered by nanoTime instead; for
        // example, two with timestamp 1000 fall back to comparing nanos 5 and 9.
        if (compare == 0) {
            compare = Objects.compare(nanos, tx2.getTimestampNanos(), Comparator.naturalOrder());
        }
        return compare;
    }
}
