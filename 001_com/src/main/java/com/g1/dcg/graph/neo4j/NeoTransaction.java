/*
 * Adapts a Neo4j Transaction to NativeTransaction by passing each call straight through; failure
 * also logs at debug level first.
 */
package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.NativeTransaction;
import com.g1.dcg.graph.util.LogUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.neo4j.graphdb.Transaction;

public class NeoTransaction implements NativeTransaction {
	private static final Log log = LogFactory.getLog(NeoTransaction.class);
	private final Transaction transaction;
	
	public NeoTransaction(Transaction transaction) { this.transaction = transaction; }

	@Override
	public void failure() {
		LogUtil.logExceptionAsDebug(log, "Transaction failure");
		transaction.failure();
	}

	@Override
	public void success() {
		transaction.success();
	}

	@Override
	public void finish() {
		// Closing ends the transaction, committing only if success was marked and failure was not.
		transaction.close();
	}
}
