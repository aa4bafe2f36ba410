/*
 * Models a graph node identified by a type and a name, combined into an stpId "type:name", with an
 * attribute map for other properties. The factories build NodeDescription instances in one of four
 * ways: by splitting an stpId at its first ':', from a type and name, from all three values taken
 * as given, or by copying another node's id, identity and attributes. Reads of reserved "_stp_"
 * names are answered from the identity getters, and put refuses to write them. Equality compares
 * non-negative Long ids when both nodes have one and otherwise compares stpIds, while hashCode
 * always uses the stpId alone.
 */
package com.g1.dcg.graph;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class DcgNode extends AbstractDcgContainer implements NodeInterface, Serializable {
    /**
     * Same ':' value as DcgEdge's separator, kept private to this class.
     */
    private static final char STP_ID_SEPARATOR = ':';

    protected String type                   = null;
    protected String name                   = null;
    protected String stpId                  = null;
    protected final Set<String> hiddenAttributes = new HashSet<>();

    private final Object id;

    private final Map<String, Object> attributes = new HashMap<>();


    protected DcgNode(Object id) {
        // Final, so the id set at construction is the node's id for life.
        this.id = id;       // never allow id to be changed
    }

    /**
     * Splits at the first ':'; "person:alice" gives type "person" and name "alice", "a:b:c" gives
     * type "a" and name "b:c", "person" throws for the missing separator, and "person:" throws for
     * the empty name.
     */
    public static DcgNode newNode(String stpId) {
        if (stpId == null) {
            throw new IllegalArgumentException("Node stpId cannot be null.");
        }

        int delimiterIndex = stpId.indexOf(STP_ID_SEPARATOR);
        int nameIndex = delimiterIndex + 1;
        if (nameIndex == 0) {
            throw new IllegalArgumentException("Node stpId must include type identification, separated by : character: " +
                    stpId);
        }
        if (nameIndex == stpId.length()) {
            throw new IllegalArgumentException("Node name must be non-blank.");
        }

        DcgNode dcgNode = new NodeDescription();       // intrinsic properties
        dcgNode.type = stpId.substring(0, delimiterIndex);     // always identify type (type) and name (label)
        dcgNode.name = stpId.substring(nameIndex);
        dcgNode.stpId = stpId;
        return dcgNode;
    }

    public static DcgNode newNode(String type, String name) {
        if (type == null) {
            throw new IllegalArgumentException("Node type cannot be null.");
        }
        if (name == null) {
            throw new IllegalArgumentException("Node name cannot be null.");
        }
        DcgNode dcgNode = new NodeDescription();       // intrinsic properties
        dcgNode.type = type;     // always identify type (type) and name (label)
        dcgNode.name = name;
        // For type "person" and name "alice" the stpId becomes "person:alice".
        dcgNode.stpId = calculateStpId(type,name);
        return dcgNode;
    }

    /**
     * All three values are stored as given, and the stpId is not checked against type and name, so
     * they can disagree.
     */
    public static DcgNode newNode(String stpId, String type, String name) {
        if (stpId == null) {
            throw new IllegalArgumentException("Node stpId cannot be null.");
        }
        if (type == null) {
            throw new IllegalArgumentException("Node type cannot be null.");
        }
        if (name == null) {
            throw new IllegalArgumentException("Node name cannot be null.");
        }

        DcgNode dcgNode = new NodeDescription();       // intrinsic properties
        dcgNode.type = type;     // always identify type (type) and name (label)
        dcgNode.name = name;
        dcgNode.stpId = stpId;
        return dcgNode;
    }

    public static String calculateStpId(String type, String name) {
        // With a null name the type alone is the stpId; otherwise, for example, "person" and
        // "alice" give "person:alice".
        String result = type;
        if (name != null) {
            result = type + STP_ID_SEPARATOR + name;
        }
        return result;
    }

    public static DcgNode newNode(NodeInterface node, CachingSecurity cachingSecurity) {
        // Unlike the other factories, this keeps the source node's id, so equals can match the
        // copy to its source by id.
        DcgNode result = new NodeDescription(node.getId());

        result.type = node.getType();     // always identify type (type) and name (label)
        result.name = node.getName();
        result.stpId = node.getStpId();

        // Attributes are copied as they are; type and label are not taken from them.
        for (String s : node.keySet(cachingSecurity)) {
            // Written straight into the map, so the reserved-prefix check in put is not applied to
            // copied keys.
            result.attributes.put(s, node.get(s));
        }

        return result;
    }

    /* * * * * * * * NodeInterface methods * * * * * * * * */

    @Override
    public Object getId() {
        return id;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    @Deprecated
    public String get_stp_type() {
        return getType();
    }

    @Override
    public String[] getMergeFromStpIds() {
        // Always throws; nodes of this class do not report merge sources.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getName() {
        // The name is derived lazily from the stpId and cached: "person:alice" gives "alice", an
        // stpId without ':' is used whole, and a null stpId leaves the name null.
        if (name == null) {
            String nodeStpId = getStpId();
            if (nodeStpId != null) {
                int index = nodeStpId.indexOf(STP_ID_SEPARATOR);
                if (index == -1) {          // no separator: the whole stpId is the name
                    name = nodeStpId;
                } else {
                    name = nodeStpId.substring(index + 1);
                }
            }
        }
        return name;
    }


    @Override
    @Deprecated
    public String get_stp_label() {
        return getName();
    }

    @Override
    @Deprecated
    public String get_stp_id() {
        return getStpId();
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public String getStpId() {
        return stpId;
    }

    /* * * * * * * * Map methods * * * * * * * * */

    @Override
    public int size() {
        return getAttributes().size();
    }

    @Override
    public boolean isEmpty() {
        return getAttributes().isEmpty();
    }

    @Override
    public boolean containsKey(String key) {
        return getAttributes().containsKey(key);
    }

    @Override
    public Object get(String key) {
        // Reserved names go through the getters, so "_stp_label" can return a name derived from
        // the stpId even when the field was never set.
        if (key.startsWith("_stp_")) {
            switch (key) {
                case "_stp_id":
                    return getStpId();
                case "_stp_label":
                    return getName();
                case "_stp_type":
                    return getType();
                default:
                    break;
            }
        }

        return getAttributes().get(key);
    }

    @Override
    public void put(String key, Object value) {
        if (key.startsWith("_stp_")) {
            throw new IllegalArgumentException(key + " is a reserved property and cannot be modified.");
        }

        attributes.put(key, value);
    }

    @Override
    public Object getProperty(String key) {
        // Handles reserved names the same way get does, so both methods return the same result for
        // every key.
        if (key.startsWith("_stp_")) {
            switch (key) {
                case "_stp_id":
                    return getStpId();
                case "_stp_label":
                    return getName();
                case "_stp_type":
                    return getType();
                default:
                    break;
            }
        }

        return get(key);
    }

    @Override
    public void setProperty(String key, Object value) {
        put(key, value);
    }

    @Override
    public void remove(String key) {
        getAttributes().remove(key);
    }

    @Override
    public void putAll(Map<String, ?> m) {
        getAttributes().putAll(m);
    }

    @Override
    public Iterable<String> keySet() {
        return getAttributes().keySet();
    }

    @Override
    public Iterable<String> keySet(CachingSecurity cachingSecurity) {
        return getAttributes(cachingSecurity).keySet();
    }

    @Override
    public Map<String, Object> attributes() {
        // Read-only view, unlike DcgEdge.attributes(), which returns its live map.
        return Collections.unmodifiableMap(getAttributes());
    }

    @Override
    public Map<String, Object> attributes(CachingSecurity cachingSecurity) {
        return Collections.unmodifiableMap(getAttributes(cachingSecurity));
    }

    /* * * * * * * * DcgNode methods * * * * * * * * */

    protected Map<String, Object> getAttributes() {
        return attributes;
    }

    protected Map<String, Object> getAttributes(CachingSecurity cachingSecurity) {
        // The cachingSecurity argument is ignored; the full attribute map is returned.
        return attributes;
    }

    /* * * * * * * * Object methods * * * * * * * * */

    @Override
    public int hashCode() {
        // Needs a non-null stpId; a node without one throws NullPointerException here.
        return getStpId().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // A historic node is never equal to this node, unless it is the very same instance.
        if (o == null || !(o instanceof NodeInterface) || ((NodeInterface) o).isHistoric()) {
            return false;
        }

        NodeInterface other = (NodeInterface) o;

        // Use node ID for comparison.
        final Object id = getId();
        final Object otherId = other.getId();
        // Ids decide only when both are non-negative Longs; otherwise the stpIds are compared.
        if (id instanceof Long && ((Long) id).longValue() >= 0 && otherId instanceof Long && ((Long) otherId).longValue() >= 0) {
            return id.equals(otherId);
        }

        // Without non-negative ids use stpId for comparison.
        return getStpId().equals(other.getStpId());
    }

    @Override
    public String toString() {
        final String nodeStpId = getStpId();
        return nodeStpId == null ? "(null)" : nodeStpId;
    }
}
