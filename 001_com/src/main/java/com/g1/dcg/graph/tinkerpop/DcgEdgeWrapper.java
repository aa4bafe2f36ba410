/*
 * Presents the project's own edge model as a TinkerPop Edge, so traversal code can read its ends,
 * label, id and properties. A fixed set of reserved keys is answered from the edge's fields and
 * from its subject and object nodes, while any other key goes to the edge's attribute lookup.
 * Endpoints are wrapped as DcgNodeWrapper with the same graph source and security. Writes go to
 * the edge, but any key starting with _stp_ is refused, and remove and graph are unsupported.
 * Equality and hashing follow the wrapped edge.
 */
package com.g1.dcg.graph.tinkerpop;

import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.GraphSource;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.util.ElementHelper;
import org.apache.tinkerpop.gremlin.util.iterator.IteratorUtils;

public class DcgEdgeWrapper extends DcgElementWrapper implements Edge {

    /**
     * Reserved keys for the subject end of the edge, answered in property() from
     * edge.getSubject().
     */
    private static final String STP_SOURCE_ID = "_stp_source_id";
    private static final String STP_SOURCE_TYPE = "_stp_source_type";
    private static final String STP_SOURCE_LABEL = "_stp_source_label";

    /**
     * Reserved keys for the object end of the edge, answered in property() from edge.getObject().
     */
    private static final String STP_TARGET_ID = "_stp_target_id";
    private static final String STP_TARGET_TYPE = "_stp_target_type";
    private static final String STP_TARGET_LABEL = "_stp_target_label";

    protected final EdgeInterface edge;
    protected final GraphSource graphSource;
    /**
     * Passed to the attribute lookups and to each endpoint wrapper; it is null when built with the
     * two-argument constructor.
     */
    private final CachingSecurity cachingSecurity;

    public DcgEdgeWrapper(GraphSource graphSource, EdgeInterface edge) {
        this.graphSource = graphSource;
        this.edge = edge;
        this.cachingSecurity = null;
        // The returned map is not kept; keys() asks the edge again each time it is called.
        edge.attributes(this.cachingSecurity);
    }
    
    public DcgEdgeWrapper(GraphSource graphSource, EdgeInterface edge, CachingSecurity cachingSecurity) {
        this.graphSource = graphSource;
        this.edge = edge;
        this.cachingSecurity = cachingSecurity;
        edge.attributes(cachingSecurity);
    }

    /**
     * Shares the other wrapper's graph source, edge and security object rather than copying them.
     */
    protected DcgEdgeWrapper(DcgEdgeWrapper edge) {
        this(edge.graphSource, edge.edge, edge.cachingSecurity);
    }
    
    @Override
    public Iterator<Vertex> vertices(Direction direction) {
        // OUT yields the subject and IN the object; any other direction, such as BOTH, yields
        // subject then object. Each call builds new node wrappers.
        switch(direction) {
            case OUT: return IteratorUtils.of(new DcgNodeWrapper(graphSource, edge.getSubject(), cachingSecurity));
            case IN: return IteratorUtils.of(new DcgNodeWrapper(graphSource, edge.getObject(), cachingSecurity));
            default: return IteratorUtils.of(new DcgNodeWrapper(graphSource, edge.getSubject(), cachingSecurity), new DcgNodeWrapper(graphSource, edge.getObject(), cachingSecurity));
        }
    }

    @Override
    public String label() {
        return edge.getLabel();
    }

    @Override
    public Graph graph() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <V> Property<V> property(String key) {
        V value;
        // Reserved keys read the edge or its ends, for example _stp_source_label gives the subject
        // node's name; every other key goes to edge.get. The cast to V is unchecked, so a wrong
        // type only fails where the caller uses the value.
        switch(key){
            case "_stp_id":
                value = (V) edge.getStpId();
                break;
            case "_stp_label":
                value = (V) edge.getLabel();
                break;
            case "_stp_key":
                value = (V) edge.getKey();
                break;
            case STP_SOURCE_ID:
                value = (V) edge.getSubject().getStpId();
                break;
            case STP_SOURCE_LABEL:
                value = (V) edge.getSubject().getName();
                break;
            case STP_SOURCE_TYPE:
                value = (V) edge.getSubject().getType();
                break;
            case STP_TARGET_ID:
                value = (V) edge.getObject().getStpId();
                break;
            case STP_TARGET_LABEL:
                value = (V) edge.getObject().getName();
                break;
            case STP_TARGET_TYPE:
                value = (V) edge.getObject().getType();
                break;
            case "_stp_is_virtual":
                value = (V) (Boolean) edge.isVirtual();
                break;
            default:
                value = (V) edge.get(key);
        }
        return new DcgProperty<>(key, value);
    }

    @Override
    public <V> Iterator<Property<V>> properties(String ... keys) {
        // keys() is filtered against the requested names; ElementHelper.keyExists accepts every
        // key when no names are given, so a call with no arguments returns all keys listed by
        // keys().
        return IteratorUtils.stream(this.keys()).filter(key -> ElementHelper.keyExists(key, keys)).map(key -> this.<V>property(key)).iterator();
    }

    /**
     * Lists the attribute keys visible under the security in use, plus _stp_id and _stp_label, and
     * _stp_key only when the edge has a key. The source, target and virtual keys are readable
     * through property() but are not added here.
     */
    public Set<String> keys(){
        Set<String> keys = new HashSet<>();
        keys.addAll(edge.attributes(this.cachingSecurity).keySet());
        keys.add("_stp_id");
        keys.add("_stp_label");
        if(edge.getKey() != null) {
            keys.add("_stp_key");
        }
        return keys;
    }
    
    @Override
    public <V> Property<V> property(String key, V value) {
        // Any key with the _stp_ prefix is refused, including ones property() reads, such as
        // _stp_key, and ones it does not treat as reserved.
        if(key.startsWith("_stp_")) {
            throw new IllegalArgumentException("Cannot set reserved edge property: " + key);
        }
        edge.put(key, value);
        return new DcgProperty<>(key, value);
    }

    @Override
    public void remove() {
        // Remove edge
        throw new UnsupportedOperationException();
    }

    @Override
    public Object id() {
        return edge.getId();
    }

    @Override
    public int hashCode() {
        // Hash and equality come from the wrapped edge only, so wrappers of equal edges match
        // whatever their graph source or security; instanceof also lets subclasses compare equal.
        return edge == null ? 0 : edge.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof DcgEdgeWrapper)) return false;

        DcgEdgeWrapper other = (DcgEdgeWrapper) o;

        return edge == null ? other.edge == null : edge.equals(other.edge);
    }

    @Override
    public String toString() {
        return edge.toString();
    }

    /**
     * Gives callers the wrapped edge itself, for operations this adapter does not expose.
     */
    public EdgeInterface getBaseEdge() {
        return edge;
    }
}
