/*
 * Narrowed view of GraphSecurity: create, delete and write checks, a read test, and the current
 * username.
 */
package com.g1.dcg.graph.security;

public interface GraphSecurityChecker {
    void checkCreate(String id);
    void checkDelete(String id);
    void checkWrite(String id);
    boolean hasRead(String id);
    String getCurrentLoggedInUsername();
}
