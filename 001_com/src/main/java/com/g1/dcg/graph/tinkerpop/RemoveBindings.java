/*
 * Declares one no-argument operation, removeBindings, for implementers to clear their bindings.
 */
package com.g1.dcg.graph.tinkerpop;

public interface RemoveBindings {
    void removeBindings();
}
