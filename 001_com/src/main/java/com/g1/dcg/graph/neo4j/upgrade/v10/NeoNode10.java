/*
 * Exposes a stored Neo4j node as a read-only DcgNode. Identity fields come from the node's
 * reserved _stp_ properties. Ordinary attributes are read from the node on each call to get, which
 * converts stored primitives back to typed values through NeoUtils10 and the graph metadata. Keys
 * starting with _stp_ are left out of key listings. When a GraphSecurity is supplied, every other
 * key is checked for read rights and remembered as hidden once it is denied. Direct writes throw
 * UnsupportedOperationException, and the attributes map sends its writes to them.
 */
package com.g1.dcg.graph.neo4j.upgrade.v10;

import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.security.IdGenerator;
import com.g1.dcg.graph.util.FilteringIterable;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Node;

class NeoNode10 extends DcgNode {
    private final Node node;
    /**
     * Used only by get, to look up a property's declared type when converting stored values.
     */
    private GraphMetadataManager graphMetadataManager;
    private GraphSecurity modelSecurity = null;
    /**
     * Created only when modelSecurity is present; isHidden reads it only in that case, so the null
     * here is never dereferenced.
     */
    private IdGenerator nodeIdGenerator = null;

    /**
     * Reads type and stpId from the node's properties through the private constructor, then adds
     * the metadata and security context.
     */
    NeoNode10(Node node, GraphMetadataManager graphMetadataManager, GraphSecurity modelSecurity, String graphName) {
        this(node);
        this.graphMetadataManager = graphMetadataManager;
        this.modelSecurity = modelSecurity;
        nodeIdGenerator = modelSecurity == null ? null : IdGenerator.newEntityIdGenerator(graphName);
    }

    private NeoNode10(Node node) {
        super(node.getId());

        // getProperty without a default requires both reserved properties to exist and to hold
        // Strings; Neo4j throws NotFoundException when one is absent.
        this.type = (String) node.getProperty("_stp_type");
        this.stpId = (String) node.getProperty("_stp_id");
        this.name = getName(stpId);

        this.node = node;
    }

    /**
     * For callers that already know the type and id, so the node's reserved properties are not
     * read here.
     */
    NeoNode10(String type, String stpId, Node node, GraphMetadataManager graphMetadataManager,
              GraphSecurity modelSecurity, String graphName) {
        super(node.getId());

        this.type = type;
        this.name = getName(stpId);
        this.stpId = stpId;

        this.node = node;

        this.graphMetadataManager = graphMetadataManager;
        this.modelSecurity = modelSecurity;
        nodeIdGenerator = modelSecurity == null ? null : IdGenerator.newEntityIdGenerator(graphName);
    }

    /**
     * Returns the text after the first colon, so "person:42" gives "42". With no colon, indexOf
     * returns -1 and the whole id is returned.
     */
    private static String getName(final String stpId) {
        try {
            return stpId.substring(stpId.indexOf(":") + 1);
        } catch (StringIndexOutOfBoundsException ignore) {
            throw new RuntimeException("Invalid node stp_id format: " + stpId);
        }
    }

    Node getNode() {
        return node;
    }

    @Override
    public String getUser() {
        return (String) node.getProperty("_stp_user", null);
    }

    @Override
    public String getSupersededByUser() {
        return (String) node.getProperty("_stp_superseded_by_user", null);
    }

    @Override
    public String getParentRelationship() {
        return (String) node.getProperty("_stp_parent_id", null);
    }

    @Override
    public String getParentStpId() {
        return (String) node.getProperty("_stp_parent_id", null);
    }

    @Override
    public String getMasterStpId() {
        return (String) node.getProperty("_stp_master_id", null);
    }

    @Override
    public String getCreateEvent() {
        // The result is cached in the inherited field, so the node is read once. A node with no
        // stored create event reports "Create".
        if (createEvent == null) {
            final String createEvent = (String) node.getProperty("_stp_create_event", null);
            this.createEvent = createEvent == null ? "Create" : createEvent;
        }
        return createEvent;
    }

    @Override
    public Long getStartTimestamp() {
        return (Long) node.getProperty("_stp_timestamp_start", null);
    }

    @Override
    public long getStartTimestamp(long defaultValue) {
        // The boxed default comes back when the property is absent; a stored value that is not a
        // Long fails the cast.
        return (Long) node.getProperty("_stp_timestamp_start", defaultValue);
    }

    @Override
    public Long getEndTimestamp() {
        return (Long) node.getProperty("_stp_timestamp_end", null);
    }

    @Override
    public long getEndTimestamp(long defaultValue) {
        return (Long) node.getProperty("_stp_timestamp_end", defaultValue);
    }

    @Override
    public int size() {
        int i = 0;
        // Counts by walking the filtered keys, so every call costs a full scan and may run a
        // security check per key.
        for (final String ignored : getKeySetIterable()) {
            i++;
        }
        return i;
    }

    @Override
    public boolean isEmpty() {
        // Only the first visible key has to be found to answer.
        return !getKeySetIterable().iterator().hasNext();
    }

    @Override
    public boolean containsKey(final String key) {
        return node.hasProperty(key);
    }

    @Override
    public Object get(final String key) {
        // Double-underscore keys are computed rather than stored. Because they also start with
        // _stp_, the key filter never lists them.
        if (key.startsWith("_stp__")) {
            return getVirtualProperty(key);
        } else {
            final Object value = node.getProperty(key, null);
            // Absent and hidden keys both give null, so callers cannot tell them apart. The
            // property name picks the schema type used for conversion.
            return value != null && !isHidden(key) ? NeoUtils10.getFromPrimitiveNodeValue(graphMetadataManager, key, value) : null;
        }
    }

    @Override
    public void put(String key, Object value) {
        throw new UnsupportedOperationException("Write operations must be performed through the graph object.");
    }

    @Override
    public void remove(String key) {
        throw new UnsupportedOperationException("Write operations must be performed through the graph object.");
    }

    @Override
    public void putAll(final Map<String, ?> m) {
        throw new UnsupportedOperationException("Write operations must be performed through the graph object.");
    }

    @Override
    public Iterable<String> keySet() {
        return getKeySetIterable();
    }

    @Override
    public Map<String, Object> attributes() {
        // A live view: every call reads the node again, so it reflects changes made through the
        // graph.
        return new Map<String, Object>() {
            @Override
            public int size() {
                return NeoNode10.this.size();
            }

            @Override
            public boolean isEmpty() {
                return NeoNode10.this.isEmpty();
            }

            @Override
            public boolean containsKey(Object key) {
                return key != null && NeoNode10.this.containsKey(key.toString());
            }

            @Override
            public boolean containsValue(Object value) {
                // The argument is first turned into its stored form, so a Date is compared with
                // the stored millisecond Long. The raw stored values are compared, not get's
                // converted results.
                value = NeoUtils10.convertPropertyValueToPrimitiveType(value);
                for (final String key : NeoNode10.this.getKeySetIterable()) {
                    final Object next = node.getProperty(key);
                    if (value == null && next == null || next != null && next.equals(value)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public Object get(Object key) {
                return key == null ? null : NeoNode10.this.get(key.toString());
            }

            @Override
            public Object put(String key, Object value) {
                // Reads the old value first. The node's put then throws, so nothing is ever
                // returned here.
                final Object oldValue = get(key);
                NeoNode10.this.put(key, value);
                return oldValue;
            }

            @Override
            public Object remove(Object key) {
                // A missing key returns null without reaching the node's remove, which would
                // throw.
                if (!containsKey(key)) {
                    return null;
                }
                final Object retVal = NeoNode10.this.get(key.toString());
                NeoNode10.this.remove(key.toString());
                return retVal;
            }

            @Override
            public void putAll(Map<? extends String, ?> m) {
                for (final Map.Entry<? extends String, ?> e : m.entrySet()) {
                    NeoNode10.this.put(e.getKey(), e.getValue());
                }
            }

            @Override
            public void clear() {
                throw new UnsupportedOperationException("Write operations must be performed through the graph object.");
            }

            @Override
            public Set<String> keySet() {
                return new AbstractSet<String>() {
                    @Override
                    public Iterator<String> iterator() {
                        // Iterates the same filtered keys as the node itself, so reserved and
                        // hidden keys are absent here too.
                        final Iterator<String> iterator = getKeySetIterable().iterator();
                        return new Iterator<String>() {
                            @Override
                            public boolean hasNext() {
                                return iterator.hasNext();
                            }

                            @Override
                            public String next() {
                                return iterator.next();
                            }

                            @Override
                            public void remove() {
                                iterator.remove();
                            }
                        };
                    }

                    @Override
                    public int size() {
                        return NeoNode10.this.size();
                    }
                };
            }

            @Override
            public Collection<Object> values() {
                return new AbstractSet<Object>() {
                    // Each value goes through get, so hidden and conversion rules apply.
                    @Override
                    public Iterator<Object> iterator() {
                        final Iterator<String> iterator = getKeySetIterable().iterator();
                        return new Iterator<Object>() {
                            @Override
                            public boolean hasNext() {
                                return iterator.hasNext();
                            }

                            @Override
                            public Object next() {
                                return NeoNode10.this.get(iterator.next());
                            }

                            @Override
                            public void remove() {
                                iterator.remove();
                            }
                        };
                    }

                    @Override
                    public int size() {
                        return NeoNode10.this.size();
                    }
                };
            }

            @Override
            public Set<Entry<String, Object>> entrySet() {
                return new AbstractSet<Entry<String, Object>>() {
                    // Entries hold a snapshot of each value.
                    @Override
                    public Iterator<Entry<String, Object>> iterator() {
                        final Iterator<String> iterator = getKeySetIterable().iterator();
                        return new Iterator<Entry<String, Object>>() {
                            @Override
                            public boolean hasNext() {
                                return iterator.hasNext();
                            }

                            @Override
                            public Entry<String, Object> next() {
                                final String key = iterator.next();
                                return new AbstractMap.SimpleEntry<>(key, NeoNode10.this.get(key));
                            }

                            @Override
                            public void remove() {
                                iterator.remove();
                            }
                        };
                    }

                    @Override
                    public int size() {
                        return NeoNode10.this.size();
                    }
                };
            }
        };
    }

    private Object getVirtualProperty(final String key) {
        Node rawNode = this.node;
        // Degrees are counted on the node inside a historic wrapper. The default branch still
        // reads properties from this.node.
        if (node instanceof HistoricNodeWrapper10) {
            HistoricNodeWrapper10 hnw = (HistoricNodeWrapper10) node;
            rawNode = hnw.node;
        }

        switch (key) {
            case "_stp__indegree": {
                int allIn = rawNode.getDegree(Direction.INCOMING);
                int historicEdgeIn = rawNode.getDegree(NeoGraph10.HISTORIC_EDGE_TYPE, Direction.INCOMING);
                int historicVersionIn = rawNode.getDegree(NeoGraph10.HISTORIC_VERSION_TYPE, Direction.INCOMING);
                // Historic edge and version relationships are not counted: 5 incoming in total,
                // with 2 historic edges and 1 historic version, gives 2.
                return allIn - historicEdgeIn - historicVersionIn;
            }
            case "_stp__outdegree": {
                int allOut = rawNode.getDegree(Direction.OUTGOING);
                int historicEdgeOut = rawNode.getDegree(NeoGraph10.HISTORIC_EDGE_TYPE, Direction.OUTGOING);
                int historicVersionOut = rawNode.getDegree(NeoGraph10.HISTORIC_VERSION_TYPE, Direction.OUTGOING);
                return allOut - historicEdgeOut - historicVersionOut;
            }
            default:
                // Any other _stp__ key is returned as stored, without conversion or a hidden
                // check.
                return node.getProperty(key, null);
        }
    }

    private boolean isHidden(final String key) {
        // A key that was denied once is answered from the cache, so the security calls are not
        // repeated for it.
        if (hiddenAttributes.contains(key)) {
            return true;
        }
        if (modelSecurity != null) {
            // Reserved keys are exempt from read checks when security is on.
            if (key.startsWith("_stp_")) {
                return false;
            }
            // Both the general property id and the type-specific one must be readable; a denial on
            // either one hides the key.
            if (!modelSecurity.hasRead(nodeIdGenerator.getPropertyId(key)) ||
                    !modelSecurity.hasRead(nodeIdGenerator.getTypePropertyId(getType(), key))) {
                hideProperty(key);
                return true;
            }
        }
        return false;
    }

    private void hideProperty(final String key) {
        hiddenAttributes.add(key);
    }

    private Iterable<String> getKeySetIterable() {
        // The predicate runs as the iteration goes. Because it calls isHidden, iterating can grow
        // hiddenAttributes.
        return FilteringIterable.newFilteringIterable(node.getPropertyKeys(), (key -> !key.startsWith("_stp_") && !isHidden(key)));
    }
}
