/*
 * Signals that a node is already present, and keeps that node. Both public constructors build the
 * message "Node already exists in model: " followed by the node's string form, which for a DcgNode
 * is its stpId, and one of them also records a cause.
 */
package com.g1.dcg.graph;

public class DuplicateNodeException extends GraphException {
    private NodeInterface node = null;

    public DuplicateNodeException(NodeInterface node) {
        this("Node already exists in model: " + node, node);
    }

    private DuplicateNodeException(String message, NodeInterface node) {
        super(message);
        this.node = node;
    }

    private DuplicateNodeException(String message, Throwable cause, NodeInterface node) {
        super(message, cause);
        this.node = node;
    }

    public DuplicateNodeException(Throwable cause, NodeInterface node) {
        this("Node already exists in model: " + node, cause, node);
        this.node = node;
    }

}
