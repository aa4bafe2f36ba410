/*
 * Hands out Neo4j transactions so that nested begin calls on one thread share a single underlying
 * transaction. A per-thread depth counter decides the path: only the outermost beginTx asks the
 * TransactionFactory for a real transaction and wraps it, and deeper calls return the same
 * per-thread wrapper. Closing the wrapper lowers the depth, and only the close at depth one
 * commits or rolls back, firing GraphEventManager events around it. Open outermost transactions
 * from all threads are tracked in a shared set, and a volatile flag picks the write-lock mode for
 * the next one opened.
 */
package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.LockableTransaction;
import com.g1.dcg.graph.event.GraphEventManager;
import com.g1.dcg.graph.util.ExceptionUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Class to create, nest, and close Neo4j transactions.
 * 
 * THREADS - Thread-safe.
 * 
 * */
class TransactionManager{
	
	/**
	 * Nesting level of the calling thread, starting at 0; each beginTx raises it and each wrapper
	 * close lowers it, so they must be paired.
	 */
	private static final ThreadLocal<Integer> transactionDepth = new ThreadLocal<Integer>(){
		@Override
		protected Integer initialValue(){
			return 0;
		}
	};
	/**
	 * Wrapper returned to nested beginTx calls on the same thread; it is set only when an
	 * outermost transaction opens.
	 */
	private static final ThreadLocal<LockableTransaction> currentTransaction = new ThreadLocal<LockableTransaction>();
	private final GraphEventManager graphEventManager;
	private final TransactionFactory transactionFactory;
	/**
	 * Concurrent set so that other threads can read it through getTransactions while transactions
	 * open and close.
	 */
	private final Set<LockableTransaction> activeTransactions = new ConcurrentSkipListSet<LockableTransaction>();
	/**
	 * Volatile so a change made on one thread is seen by the next outermost beginTx on any thread;
	 * transactions already open keep the mode they started with.
	 */
	private volatile boolean lockedForWrite = false;
	
	
	TransactionManager(final TransactionFactory transactionFactory, final GraphEventManager graphEventManager){
		this.graphEventManager = graphEventManager;
		this.transactionFactory = transactionFactory;
	}
	
	
	void setLockedForExclusiveWrite(){
		lockedForWrite = true;
	}
	
	
	void setUnlockedForExclusiveWrite(){
		lockedForWrite = false;
	}
	
	
	LockableTransaction beginTx(){
		// Trace: the outer call sees 0 and opens a transaction (depth 1), an inner call sees 1 and
		// gets the same wrapper (depth 2), the inner close only drops back to 1, and the outer
		// close at depth 1 commits.
		int transactionDepth = TransactionManager.transactionDepth.get();
		TransactionManager.transactionDepth.set(transactionDepth + 1);
		LockableTransaction returnValue;
		if(transactionDepth == 0){  // New transaction
			LockableTransaction opened = null;
			boolean started = false;
			try{
				opened = transactionFactory.beginTx(lockedForWrite);
				activeTransactions.add(opened);
				graphEventManager.transactionStart();
				started = true;
			} finally{
				// If opening or registering failed, the depth is restored and any half-opened
				// transaction is marked failed and closed, so the thread is not left counted as
				// inside a transaction.
				if(!started){
					TransactionManager.transactionDepth.set(transactionDepth);
					if(opened != null){
						activeTransactions.remove(opened);
						try{
							opened.failure();
						} finally{
							opened.close();
						}
					}
				}
			}
			final LockableTransaction lockableTransaction = opened;
			// The wrapper records its own success and failure flags so that close can decide
			// between commit and rollback and fire matching events.
			returnValue = new LockableTransaction(){
					
				private boolean success = false;
				private boolean failure = false;
				private final long timestamp = lockableTransaction.getTimestamp();
				private final long nanos = lockableTransaction.getTimestampNanos();


				@Override
				public void failure(){
					ExceptionUtil.throwNonNull(setFailure(null));
				}


				@Override
				public void success(){
					// success is honoured only at the outermost level, so a success call from a
					// nested block does not commit work the outer block may still fail.
					if(TransactionManager.transactionDepth.get() == 1){
						graphEventManager.transactionSuccess();
						lockableTransaction.success();
						success = true;
					}
				}
				
				
				// Returns an exception raised while marking failure instead of throwing it, so
				// close can combine it with later errors.
				private RuntimeException setFailure(RuntimeException exception){
					try{
						failure = true;
						graphEventManager.transactionFailure();
						lockableTransaction.failure();
					} catch(RuntimeException runtimeException){
						exception = runtimeException;
					}
					return exception;
				}


				@Override
				public void close(){
					int transactionDepth = TransactionManager.transactionDepth.get();
					RuntimeException exception = null;
					// The depth is decremented in the finally block whatever happens, and all
					// collected exceptions are thrown together only after every cleanup step has
					// run.
					try{
						if(transactionDepth == 1){
							// Closing without calling success or failure counts as failure, so the
							// transaction rolls back.
							if(!success && !failure)
								exception = setFailure(null);
							try{
								try{
									// beforeCommit listeners run only on a commit path; if one
									// throws, the underlying transaction is marked failed before
									// it is closed, so the commit does not go ahead.
									if(isSuccess())
										graphEventManager.beforeCommit();
								} catch(RuntimeException runtimeException){
									exception = ExceptionUtil.addRuntimeException(exception, runtimeException);
									lockableTransaction.failure();
								} finally{
									try{
										lockableTransaction.close();
									} catch(RuntimeException runtimeException){
										exception = ExceptionUtil.addRuntimeException(exception, runtimeException);
									}
								}
							} finally{
								// Any error during close turns the outcome into failure for the
								// listeners, even when success had been called.
								if(exception != null){
									try{
										failure = true;
										graphEventManager.transactionFailure();
									} catch(RuntimeException runtimeException){
										exception = ExceptionUtil.addRuntimeException(exception, runtimeException);
									}
								}
								try{
									graphEventManager.transactionFinish();
								} catch(RuntimeException runtimeException){
									exception = ExceptionUtil.addRuntimeException(exception, runtimeException);
								} finally{
									// Removal sits in a finally block so the transaction leaves
									// the active set even if the finish event throws.
									activeTransactions.remove(lockableTransaction);
								}
							}
						}
					} finally{ TransactionManager.transactionDepth.set(transactionDepth - 1); }
					ExceptionUtil.throwNonNull(exception);
				}


				private boolean isSuccess(){
					return success && !failure;
				}


				@Override
				public void lockNamedLock(String name){
					lockableTransaction.lockNamedLock(name);
				}


				@Override
				public void tryLockNamedLock(String name){
					lockableTransaction.tryLockNamedLock(name);
				}


				@Override
				public String getLocks(){
					return lockableTransaction.getLocks();
				}


				@Override
				public long getTimestamp(){
					return timestamp;
				}


				@Override
				public long getTimestampNanos(){
					return nanos;
				}
			};
			currentTransaction.set(returnValue);
		} else
			returnValue = getCurrentTransaction();
		return returnValue;
	}
	
	
	LockableTransaction getCurrentTransaction(){
		return currentTransaction.get();
	}
	
	
	Collection<LockableTransaction> getTransactions(){
		// Read-only view backed by the live set, so it reflects later opens and closes.
		return Collections.unmodifiableSet(activeTransactions);
	}
}
