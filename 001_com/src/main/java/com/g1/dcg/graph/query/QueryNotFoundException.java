/*
 * Unchecked, package-private exception that NamedQuery throws when the provider finds no saved
 * query.
 */
package com.g1.dcg.graph.query;

class QueryNotFoundException extends RuntimeException{
    public QueryNotFoundException(String message) {
        super(message);
    }
}
