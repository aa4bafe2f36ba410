/*
 * Queued operation that creates a security entity under a parent. When that fails, it recovers
 * once by recreating the parent as a root entity and retrying the child.
 */
package com.g1.dcg.graph.security.operations;

import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.util.LogUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateChildOperation implements SecurityOperation {
    private static final Log log = LogFactory.getLog(CreateChildOperation.class);

    private final GraphSecurity graphSecurity;
    private final String        id;
    private final String        parentId;

    public CreateChildOperation(GraphSecurity graphSecurity, String id, String parentId) {
        this.graphSecurity = graphSecurity;
        this.id = id;
        this.parentId = parentId;
    }

    public void applyOperation() {
        try {
            graphSecurity.createEntity(id, parentId);
        }
        catch (RuntimeException e1) {
            // On failure, the parent is recreated as a root and the child is tried once more; a
            // failure of that retry propagates unchanged.
            LogUtil.logExceptionAsWarning(log, "Exception creating security entry (" + id + ") with parentId (" + parentId + ')', e1);
            try {
                graphSecurity.createEntity(parentId);
            }
            catch (RuntimeException e2) {
                LogUtil.logExceptionAsWarning(log, "Exception recreating parent security entry (" + parentId + ')', e2);
                // If the parent cannot be created either, the original child-creation error is
                // rethrown, not the parent's.
                throw e1;
            }
            graphSecurity.createEntity(id, parentId);
        }
    }

    @Override
    public String toString() {
        // A null parent id shows as "<root>".
        return graphSecurity.toString() + " (" + id + ", " + ((parentId == null) ? "<root>" : parentId) + ')';
    }
}
