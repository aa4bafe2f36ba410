/*
 * Presents an edge's state after an update without changing it. Identity fields (id, label, key,
 * stp ids, subject, object) always come from the old edge. Attribute reads look at the updates
 * first and fall back to the old edge. Mutators, size, isEmpty, hashCode and equals all throw
 * UnsupportedOperationException.
 */
package com.g1.dcg.graph.monitor;

import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.DcgEdge;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.NodeInterface;

import java.util.Map;
import java.util.Set;

/**
 * An 'edge' intended to be used only for passing an edge before and after
 * state to, e.g., an EventMonitor. The edge immediately before the modification
 * is kept, and a read-only composite view that lays the updates over it is
 * constructed.
 */
public class ReadonlyCompositeEdge extends DcgEdge {
    
    private final EdgeInterface oldEdge;
    private final EdgeInterface updates;
    
    /**
     * oldEdge must be non-null, since its id is read before anything else.
     */
    public ReadonlyCompositeEdge(EdgeInterface oldEdge,
            EdgeInterface updates) {
        // The parent needs an id; reuse the one of the old edge.
        super(oldEdge.getId());
        this.oldEdge = oldEdge;
        this.updates = updates;
    }

    @Override
    public Object getId() {
        return oldEdge.getId();
    }

    @Override
    public String getLabel() {
        return oldEdge.getLabel();
    }

    @Override
    public String getKey() {
        return oldEdge.getKey();
    }

    @Override
    @Deprecated
    public String get_stp_label() {
        return oldEdge.get_stp_label();
    }

    @Override
    @Deprecated
    public String get_stp_id() {
        return oldEdge.get_stp_id();
    }

    @Override
    public NodeInterface getSubject() {
        return oldEdge.getSubject();
    }

    @Override
    public NodeInterface getObject() {
        return oldEdge.getObject();
    }

    @Override
    public String getStpId() {
        return oldEdge.getStpId();
    }

    @Override
    public int size() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEmpty() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsKey(String key) {
        // A key that updates holds with a null value counts as absent. For updates {color: null}
        // over an old edge {color: red}, this returns false and get returns null, so a null update
        // reads as a removal.
        if(updates.containsKey(key)) {
            return updates.get(key) != null;
        } else {
            return oldEdge.containsKey(key);
        }
    }

    @Override
    public Object get(String key) {
        // Same precedence as containsKey: any key present in updates wins, even when its value is
        // null.
        return updates.containsKey(key) ? updates.get(key) : oldEdge.get(key);
    }

    @Override
    public void put(String key, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putAll(Map<String, ?> m) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> keySet() {
        // Only the keys in updates are listed. An attribute found only on the old edge is still
        // returned by get but does not appear here.
        return updates.attributes().keySet();
    }
    
    @Override
    public Set<String> keySet(CachingSecurity cachingSecurity) {
        return updates.attributes(cachingSecurity).keySet();
    }

    @Override
    public int hashCode() {
        // Because hashCode and equals throw, an instance cannot serve as a HashMap key or a
        // HashSet element.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object o) {
        throw new UnsupportedOperationException();
    }
}
