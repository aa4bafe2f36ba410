/*
 * Collects create, create-child and delete operations against one GraphSecurity and applies them
 * in the order they were added when committed.
 */
package com.g1.dcg.graph.security.operations;

import com.g1.dcg.graph.security.GraphSecurity;

import java.util.LinkedHashSet;

public class SecurityOperations {
    private final GraphSecurity                   graphSecurity;
    /**
     * Stays null until the first add, so an instance that never queues anything allocates no set.
     * None of the operation classes override equals, so every added operation stays a separate
     * entry.
     */
    private       LinkedHashSet<SecurityOperation> operations = null;

    public SecurityOperations(GraphSecurity graphSecurity) {
        this.graphSecurity = graphSecurity;
    }

    public void addCreateOperation(String id) {
        getOrCreateOperations().add(new CreateOperation(graphSecurity, id));
    }

    public void addCreateChildOperation(String id, String parentId) {
        getOrCreateOperations().add(new CreateChildOperation(graphSecurity, id, parentId));
    }

    public void addDeleteOperation(String id) {
        getOrCreateOperations().add(new DeleteOperation(graphSecurity, id));
    }

    /**
     * An exception from one operation stops the rest. The set is not cleared afterwards, so
     * committing again applies every operation a second time.
     */
    public void commitOperations() {
        if (operations != null) {
            for (SecurityOperation operation : operations) {
                operation.applyOperation();
            }
        }
    }

    public int size() {
        if (operations != null) {
            return operations.size();
        }

        return 0;
    }

    private LinkedHashSet<SecurityOperation> getOrCreateOperations() {
        if (operations == null) {
            operations = new LinkedHashSet<SecurityOperation>();
        }
        return operations;
    }
}
