package com.g1.dcg.graph;

/**
 * Edge description created with id -1.
 */
class EdgeDescription extends DcgEdge {

    EdgeDescription() {
        super(-1L);
    }
}
