/*
 * Queued operation that creates one root security entity, with no parent, when applied; toString
 * leaves the parent slot empty.
 */
package com.g1.dcg.graph.security.operations;

import com.g1.dcg.graph.security.GraphSecurity;

public class CreateOperation implements SecurityOperation {
    private final GraphSecurity graphSecurity;
    private final String        id;

    public CreateOperation(GraphSecurity graphSecurity, String id) {
        this.graphSecurity = graphSecurity;
        this.id = id;
    }

    public void applyOperation() {
        graphSecurity.createEntity(id);
    }

    @Override
    public String toString() {
        return graphSecurity.toString() + " (" + id + ", )";
    }
}
