package com.g1.dcg.graph.util;

/**
 * A callback invoked after an element has been removed.
 */
interface RemoveHandler {

    /**
     * Called when an element is removed.
     */
    void elementRemoved();
}
