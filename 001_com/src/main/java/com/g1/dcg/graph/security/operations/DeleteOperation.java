/*
 * Queued operation that removes one security entity through the non-forced delete, so the entry is
 * kept while audit history is maintained.
 */
package com.g1.dcg.graph.security.operations;

import com.g1.dcg.graph.security.GraphSecurity;

public class DeleteOperation implements SecurityOperation {
    private final GraphSecurity graphSecurity;
    private final String        id;

    public DeleteOperation(GraphSecurity graphSecurity, String id) {
        this.graphSecurity = graphSecurity;
        this.id = id;
    }

    public void applyOperation() {
        graphSecurity.deleteModelEntity(id);
    }

    @Override
    public String toString() {
        return graphSecurity.toString() + " (" + id + ", )";
    }
}
