package com.g1.dcg.graph;

/**
 * A node description; without an id it uses -1.
 */
@SuppressWarnings("WeakerAccess")
class NodeDescription extends DcgNode
{
    NodeDescription() {
        // -1 marks a description without a real node id.
        super(-1L);
    }

    NodeDescription(Object id) {
        super(id);
    }
}
