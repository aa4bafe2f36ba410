/*
 * Package-private contract for one deferred security change, run at commit.
 */
package com.g1.dcg.graph.security.operations;

interface SecurityOperation {
    void applyOperation();
}
