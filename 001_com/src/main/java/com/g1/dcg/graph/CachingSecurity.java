/*
 * Wraps a GraphSecurity and remembers each answer per id. Create, delete and write checks store
 * either null (allowed) or the access-denied exception, and that exception is rethrown on every
 * later call for the same id. Read answers and the logged-in username are cached the same way. No
 * method here removes entries, so an instance keeps the answers it got on first asking.
 */
package com.g1.dcg.graph;

import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.security.GraphSecurityChecker;
import com.pb.spectrum.api.security.ProductSecurityAccessDeniedException;

import java.util.HashMap;
import java.util.Map;

public class CachingSecurity implements GraphSecurityChecker {

	private final GraphSecurity graphSecurity;

	public CachingSecurity(GraphSecurity graphSecurity) {
		this.graphSecurity = graphSecurity;
	}

	/**
	 * A null value means the check passed, which is why the methods test containsKey rather than
	 * comparing get with null.
	 */
	Map<String, ProductSecurityAccessDeniedException> checkCreate = new HashMap<String, ProductSecurityAccessDeniedException>();
	Map<String, ProductSecurityAccessDeniedException> checkDelete = new HashMap<String, ProductSecurityAccessDeniedException>();
	Map<String, ProductSecurityAccessDeniedException> checkWrite = new HashMap<String, ProductSecurityAccessDeniedException>();
	Map<String, Boolean> hasRead = new HashMap<String, Boolean>();
	private String currentLoggedInUsername = null;

	@Override
	public void checkCreate(String id) {
		if (!checkCreate.containsKey(id))
			try {
				graphSecurity.checkCreate(id);
				checkCreate.put(id, null);
			} catch (ProductSecurityAccessDeniedException e) {
				checkCreate.put(id, e);
			}
		// The cached exception object is rethrown as is, so every later denial for this id carries
		// the stack trace of the first failure.
		ProductSecurityAccessDeniedException e = checkCreate.get(id);
		if (e != null)
			throw e;
	}
	@Override
	public void checkDelete(String id) {
		if (!checkDelete.containsKey(id))
			try {
				graphSecurity.checkDelete(id);
				checkDelete.put(id, null);
			} catch (ProductSecurityAccessDeniedException e) {
				checkDelete.put(id, e);
			}
		ProductSecurityAccessDeniedException e = checkDelete.get(id);
		if (e != null)
			throw e;
	}
	@Override
	public void checkWrite(String id) {
		if (!checkWrite.containsKey(id))
			try {
				graphSecurity.checkWrite(id);
				checkWrite.put(id, null);
			} catch (ProductSecurityAccessDeniedException e) {
				checkWrite.put(id, e);
			}
		ProductSecurityAccessDeniedException e = checkWrite.get(id);
		if (e != null)
			throw e;
	}
	@Override
	public boolean hasRead(String id) {
		if (!hasRead.containsKey(id))
			hasRead.put(id, graphSecurity.hasRead(id));
		return hasRead.get(id);
	}

	/**
	 * Returns the live cache, not a copy, so anything the caller puts or removes changes later
	 * hasRead answers.
	 */
	public Map<String, Boolean> getHasReadSecurity() {
		return hasRead;
	}

	@Override
	public String getCurrentLoggedInUsername() {
		// A null from the delegate is not cached, so the delegate is asked again on the next call.
		if (currentLoggedInUsername == null)
			currentLoggedInUsername = graphSecurity.getCurrentLoggedInUsername(); 
		return currentLoggedInUsername;
	}
	
}
