package com.g1.dcg.graph.metadata.cache;

import com.pb.spectrum.api.cache.EntityCache;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * An object for storing a single cached entity locally, emulating the
 * Hazelcast-style locking semantics of a distributed cache.
 */
class StandaloneEntityCache<K extends Serializable, V extends Serializable> implements EntityCache<K, V> {
	
	// Used to emulate locking
	private final ReentrantReadWriteLock reentrantReadWriteLock = new ReentrantReadWriteLock(true);
	private final Lock sharedLock = reentrantReadWriteLock.readLock();	
	private final Lock exclusiveLock = reentrantReadWriteLock.writeLock();	
	
	// The cached value
	private volatile V cachedValue = null;
	
	/* 
	 * The caller expects Hazelcast semantics so doesn't lock
	 * (non-Javadoc)
	 * @see com.pb.spectrum.api.cache.EntityCache#put(java.io.Serializable)
	 */
	@Override
	public void put(V value) {
		// Writes under the shared read lock, so put does not wait for a caller holding the
		// exclusive lock from lockAndGet.
		try {
			sharedLock.lock();
			cachedValue = value;
		} finally {
			sharedLock.unlock();
		}
	}
	
	/* 
	 * The caller expects Hazelcast semantics so already has the lock so we unlock
	 * (non-Javadoc)
	 * @see com.pb.spectrum.api.cache.EntityCache#putAndUnlock(java.io.Serializable)
	 */
	@Override
	public void putAndUnlock(V value) {
		// Precondition: the caller holds the exclusive lock from lockAndGet. Otherwise unlock
		// throws IllegalMonitorStateException.
		cachedValue = value;
		exclusiveLock.unlock();
	}

	/*
	 * NOT SUPPORTED
	 */
	public void lock(K key) {
		throw new UnsupportedOperationException();
	}

	/*
	 * Releases the exclusive lock taken by lockAndGet.
	 * (non-Javadoc)
	 * @see com.pb.spectrum.api.cache.EntityCache#unlock(java.io.Serializable)
	 */
	@Override
	public void unlock(K key) {
		// The key is ignored because there is only one value. Throws IllegalMonitorStateException
		// if this thread does not hold the exclusive lock.
		exclusiveLock.unlock();
	}

	/**
	 * NOT SUPPORTED
	 */
	public V remove(K key) {
		throw new UnsupportedOperationException();
	}

	/**
	 * NOT SUPPORTED
	 */
	public void removeAll() {
		throw new UnsupportedOperationException();		
	}

	/*
	 * Emulate taking a read lock
	 * (non-Javadoc)
	 * @see com.pb.spectrum.api.cache.EntityCache#get(java.io.Serializable)
	 */
	@Override
	public V get(K key) {
		// Blocks while another thread holds the exclusive lock, so a reader never sees a value
		// mid-update by a lockAndGet/putAndUnlock pair.
		try {
			sharedLock.lock();
			return cachedValue;
		} finally {
			sharedLock.unlock();
		}
	}

	/**
	 * Emulates Hazelcast semantics by taking the write lock
	 * (non-Javadoc)
	 * @see com.pb.spectrum.api.cache.EntityCache#lockAndGet(java.io.Serializable)
	 */
	@Override
	public V lockAndGet(K key) {
		// Blocks until no readers or writers remain. The lock stays held until putAndUnlock or
		// unlock; the key is ignored.
		exclusiveLock.lock();
		return cachedValue;
	}

	/**
	 * NOT SUPPORTED
	 */
	public V tryLockAndGet(K key, long time) {
		throw new UnsupportedOperationException();
	}

	/**
	 * NOT SUPPORTED
	 */
	public void evict(K key) {
		throw new UnsupportedOperationException();
	}

	/**
	 * NOT SUPPORTED
	 */
	public void clear() {
		throw new UnsupportedOperationException();		
	}

	/**
	 * NOT SUPPORTED
	 */
	public boolean isEmpty() {
		throw new UnsupportedOperationException();		
	}
	
	/**
	 * NOT SUPPORTED
	 */
	public int size() {
		throw new UnsupportedOperationException();		
	}	

	/**
	 * NOT SUPPORTED
	 */
	public Set<K> keySet() {
		throw new UnsupportedOperationException();		
	}

	/**
	 * NOT SUPPORTED
	 */
	public Class<V> getEntityType() {
		throw new UnsupportedOperationException();		
	}

	/**
	 * NOT SUPPORTED
	 */
	public String getName() {
		throw new UnsupportedOperationException();		
	}

}
