/*
 * Wraps a Neo4j node as a DcgNode, working out its type, name and stp id from the node's label and
 * properties, or from a given stp id. Single-key reads go straight to the node until the first
 * write or full-attribute request. That request loads every permitted user property into the
 * inherited map and fills the system fields, and later reads come from that map. Timestamps and
 * the create event are cached in inherited fields on first read. Each property is filtered through
 * the optional security and converted using the graph schema in force at the node's start
 * timestamp.
 */
package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.ElementNotFoundException;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.security.IdGenerator;
import com.g1.dcg.graph.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.NotFoundException;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;

class NeoNode extends DcgNode implements NeoNodeInterface {
    /**
     * Cache for getMergeFromStpIds; null means not computed yet, while an empty array means
     * computed with no result.
     */
    private String[] mergeToStpIds = null;
    private final GraphSecurity modelSecurity;
    /**
     * Created only when modelSecurity is non-null, which is the only case where isPermitted
     * consults it.
     */
    private IdGenerator nodeIdGenerator = null;
    private final Node node;
    /**
     * Once true, reads of ordinary keys come from the inherited attribute map and the timestamp
     * getters stop touching the node.
     */
    private boolean hasLoadedProperties = false;
    private GraphMetadataManager graphMetadataManager;

    /**
     * Type, name and stp id are left unset here and resolved on demand by getStpId.
     */
    NeoNode(Node node, GraphMetadataManager graphMetadataManager, /*Nullable*/GraphSecurity modelSecurity, String graphName) {
        super(node.getId());
        this.node = node;
        this.graphMetadataManager = graphMetadataManager;
        this.modelSecurity = modelSecurity;
        this.nodeIdGenerator = modelSecurity == null ? null : IdGenerator.newEntityIdGenerator(graphName);
    }
    /**
     * Identity is supplied directly, so no label or property lookup is needed for type, name or
     * stp id.
     */
    NeoNode(String type, String name, String stpId, Node node, /*Nullable*/GraphSecurity modelSecurity, String graphName) {
        super(node.getId());
        this.type = type;
        this.name = name;
        this.stpId = stpId;
        this.node = node;
        this.modelSecurity = modelSecurity;
        this.nodeIdGenerator = modelSecurity == null ? null : IdGenerator.newEntityIdGenerator(graphName);
    }
    /**
     * The stp id must contain a colon, because it is split at once into type and name.
     */
    NeoNode(String stpId, Node node, GraphMetadataManager graphMetadataManager, /*Nullable*/GraphSecurity modelSecurity, String graphName) {
        super(node.getId());
        this.stpId = stpId;
        parseStpIdIntoTypeAndLabel();
        this.node = node;
        this.graphMetadataManager = graphMetadataManager;
        this.modelSecurity = modelSecurity;
        this.nodeIdGenerator = modelSecurity == null ? null : IdGenerator.newEntityIdGenerator(graphName);
    }

    @Override
    public Long getId() {
        return (Long)super.getId();
    }
    /**
     * A null type triggers getStpId, which fills type, name and stp id together.
     */
    public String getType() {
        if (type == null) getStpId();
        return type;
    }
    public String getName() {
        if (name == null) getStpId();
        return name;
    }
    /**
     * Resolves the identity once and caches it; later calls return the stored stp id.
     */
    public String getStpId() {
        if (stpId == null) {
            Label label = CollectionUtils.getSingle(node.getLabels().iterator());
            // A historic node takes its identity from the stp id stored in its parent-id property
            // rather than from its label.
            if (NeoGraph.HISTORIC_LABEL.equals(label)) {
                stpId = (String) NeoGraph.getProperty(node, "_stp_parent_id");
                parseStpIdIntoTypeAndLabel();
            } else {
                // When getSingle yields null, the node is treated as having no label and
                // resolution fails.
                if (label == null) {
                    throw new GraphException("Found node with no label (" + node + ")." +
                            " Most probable cause is model was not upgraded from legacy indexes to schema indexes.");
                }
                this.type = label.name();
                this.name = (String) node.getProperty("_stp_label");
                this.stpId = type + ":" + name;
            }
        }
        return stpId;
    }
    /**
     * Splits at the first colon, so "Person:A:B" gives type "Person" and name "A:B". With no
     * colon, indexOf returns -1, and substring(0, -1) throws, which is reported as an invalid
     * format.
     */
    private void parseStpIdIntoTypeAndLabel() {
        try {
            int delimiterIndex = stpId.indexOf(":");
            this.type = stpId.substring(0, delimiterIndex);
            this.name = stpId.substring(delimiterIndex + 1);
        } catch (StringIndexOutOfBoundsException ignore) {
            throw new RuntimeException("Invalid entity stp_id format: " + stpId);
        }
    }
    /**
     * Only a node created by a "Merge" event has sources. For it, the stp ids of the version nodes
     * whose end time equals this node's start time are collected. For example, with start 1000/5
     * ns, a version ending at 1000/5 ns matches, but one with no end (read as Long.MAX_VALUE) does
     * not.
     */
    public String[] getMergeFromStpIds() {
        try {
            if (mergeToStpIds == null) {
                String createEvent = (String) getCreateEvent();
                List<String> mergeTos = new ArrayList<>();
                if ("Merge".equals(createEvent)) {
                    Long startTimestamp = getStartTimestamp();
                    Long startTimestampNanos = getStartTimestampNanos();
                    for (Relationship r : node.getRelationships(Direction.OUTGOING, NeoGraph.HISTORIC_VERSION_TYPE)) {
                        Node endNode = r.getEndNode();
                        long endTimestamp = (Long) endNode.getProperty("_stp_timestamp_end", Long.MAX_VALUE);
                        long endTimestampNanos = (Long) endNode.getProperty("_stp_timestamp_nanos_end", 0L);
                        // Objects.equals compares boxed values, so a null start timestamp never
                        // matches.
                        if (Objects.equals(endTimestamp, startTimestamp) &&
                                Objects.equals(endTimestampNanos, startTimestampNanos)) {
                            mergeTos.add(NeoGraph.getOriginalStpId(endNode));
                        }
                    }
                }
                // The array is cached even when it is empty, so the relationship scan runs at most
                // once per instance.
                this.mergeToStpIds = mergeTos.toArray(new String[mergeTos.size()]);
            }
            return this.mergeToStpIds;
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
    }
    /**
     * System keys map to the identity and timestamp getters, "_stp__" keys are computed, and other
     * keys come from the loaded map or straight from the node.
     */
    public Object get(String key) {
        switch (key) {
            case "_stp_label":
                return getName();
            case "_stp_type":
                return getType();
            case "_stp_id":
                return getStpId();
            case "_stp_timestamp_start":
                return getStartTimestamp();
            case "_stp_timestamp_nanos_start":
                return getStartTimestampNanos();
            case "_stp_timestamp_end":
                return getEndTimestamp();
            case "_stp_timestamp_nanos_end":
                return getEndTimestampNanos();
            default: break;
        }
        // The "_stp__" prefix check must come after the exact system keys, all of which start with
        // "_stp_" but not "_stp__".
        if (key.startsWith("_stp__")) return getVirtualProperty(key);

        if (hasLoadedProperties) {
            return super.getAttributes().get(key);
        }
        // Unloaded path: a missing or unreadable key yields null. The conversion uses
        // Long.MAX_VALUE when the node has no start timestamp.
        Object value = NeoGraph.getProperty(node, key, (Object)null);
        long startTimestamp = getStartTimestamp(Long.MAX_VALUE);
        long startTimestampNanos = getStartTimestampNanos();
        return value == null || !isPermitted(nodeIdGenerator, key) ?
                null :
                NeoUtils.getFromPrimitiveNodeValue(graphMetadataManager, key, value, startTimestamp, startTimestampNanos);
    }
    /**
     * Loads all properties first, so the edit is applied over the full map rather than an empty
     * one.
     */
    public void put(String key, Object value) {
        checkLoadedProperties();
        super.put(key, value);
    }
    public void remove(String key) {
        checkLoadedProperties();
        super.remove(key);
    }
    public void putAll(Map<String, ?> m) {
        checkLoadedProperties();
        super.putAll(m);
    }

    @Override
    protected Map<String, Object> getAttributes() {
        checkLoadedProperties();
        return super.getAttributes();
    }

    /**
     * The cachingSecurity only affects the first load; once loaded, the same map is returned
     * whatever security is passed later.
     */
    @Override
    protected Map<String, Object> getAttributes(CachingSecurity cachingSecurity) {
        checkLoadedProperties(cachingSecurity);
        return super.getAttributes();
    }

    public Node getNode() {
        return node;
    }
    public String getUser() {
        return (String) NeoGraph.getProperty(node, "_stp_user", (Object)null);
    }
    public String getSupersededByUser() {
        return (String) NeoGraph.getProperty(node, "_stp_superseded_by_user", (Object)null);
    }
    public String getParentRelationship() {
        return (String) NeoGraph.getProperty(node, "_stp_parent_id", (Object)null);
    }
    /**
     * Reads the same property as getParentRelationship.
     */
    public String getParentStpId() {
        return (String) NeoGraph.getProperty(node, "_stp_parent_id", (Object)null);
    }
    public String getMasterStpId() {
        return (String) NeoGraph.getProperty(node, "_stp_master_id", (Object)null);
    }
    /**
     * A node without a create-event property is treated as "Create", and that default is cached
     * too.
     */
    public String getCreateEvent() {
        if (this.createEvent == null) {
            String createEvent = (String) NeoGraph.getProperty(node, "_stp_create_event", (Object)null);
            this.createEvent = createEvent == null ? "Create" : createEvent;
        }
        return this.createEvent;
    }
    public Long getStartTimestamp() {
        // A missing property leaves the field null, so the node is read again on the next call.
        if (!hasLoadedProperties && super.startTimestamp == null) {
            super.startTimestamp = (Long) NeoGraph.getProperty(node, "_stp_timestamp_start", (Object)null);
            return super.startTimestamp;
        } else return super.startTimestamp;
    }
    public long getStartTimestamp(long defaultValue) {
        // The value is cached only when it differs from the default. A stored value equal to the
        // default is re-read on each call, with the same result.
        if (!hasLoadedProperties && super.startTimestamp == null) {
            long startTimestampResult = (long) NeoGraph.getProperty(node, "_stp_timestamp_start", defaultValue);
            if (startTimestampResult != defaultValue)
                super.startTimestamp = startTimestampResult;
            return startTimestampResult;
        } else return super.getStartTimestamp(defaultValue);
    }
    public long getStartTimestampNanos() {
        // Zero doubles as "not read yet", so a stored value of 0 is re-read on each call.
        if (!hasLoadedProperties && super.startTimestampNanos == 0) {
            super.startTimestampNanos = (Long) NeoGraph.getProperty(node, "_stp_timestamp_nanos_start", 0L);
            return super.startTimestampNanos;
        } else return super.startTimestampNanos;
    }
    public Long getEndTimestamp() {
        if (!hasLoadedProperties && super.endTimestamp == null) {
            super.endTimestamp = (Long) NeoGraph.getProperty(node, "_stp_timestamp_end", (Object)null);
            return super.endTimestamp;
        } else return super.endTimestamp;
    }
    public long getEndTimestamp(long defaultValue) {
        if (!hasLoadedProperties && super.endTimestamp == null) {
            Long endTimestampResult = (Long) NeoGraph.getProperty(node, "_stp_timestamp_end", defaultValue);
            if (endTimestampResult != defaultValue)
                super.endTimestamp = endTimestampResult;
            return endTimestampResult;
        } else return super.getEndTimestamp(defaultValue);
    }
    public long getEndTimestampNanos() {
        if (!hasLoadedProperties && super.endTimestampNanos == 0) {
            super.endTimestampNanos = (Long) NeoGraph.getProperty(node, "_stp_timestamp_nanos_end", 0L);
            return super.endTimestampNanos;
        } else return super.endTimestampNanos;
    }
    private void checkLoadedProperties() {
        checkLoadedProperties(null);
    }

    /**
     * Two passes: system "_stp_" keys fill inherited fields, and the other keys are collected for
     * a permission check and conversion. The flag is set only after both passes finish.
     */
    private void checkLoadedProperties(CachingSecurity cachingSecurity) {
        try {
        if (!hasLoadedProperties) {
            List<String> propKeys = new ArrayList<>();
            for (String propKey : node.getPropertyKeys()) {
                if (propKey.startsWith("_stp_")) {
                    switch (propKey) {
                        case "_stp_user":
                            super.user = (String) node.getProperty(propKey);
                            break;
                        case "_stp_superseded_by_user":
                            super.supersededByUser = (String) node.getProperty(propKey);
                            break;
                        case "_stp_parent_id":
                            super.parentRelationship = (String) node.getProperty(propKey);
                            break;
                        case "_stp_timestamp_start":
                            // Timestamps already cached by the getters are kept; only unset ones
                            // (null or 0) take the stored value.
                            super.startTimestamp = super.startTimestamp == null ? (Long) node.getProperty(propKey) : super.startTimestamp;
                            break;
                        case "_stp_timestamp_nanos_start":
                            super.startTimestampNanos = super.startTimestampNanos == 0 ? (Long) node.getProperty(propKey) : super.startTimestampNanos;
                            break;
                        case "_stp_timestamp_end":
                            super.endTimestamp = super.endTimestamp == null ? (Long) node.getProperty(propKey) : super.endTimestamp;
                            break;
                        case "_stp_timestamp_nanos_end":
                            super.endTimestampNanos = super.endTimestampNanos == 0 ? (Long) node.getProperty(propKey) : super.endTimestampNanos;
                            break;
                        default:
                            break;
                    }
                } else {
                    propKeys.add(propKey);
                }
            }
            // Without a start timestamp, Long.MAX_VALUE is used so the conversion still has a
            // point in time.
            long defaultedStartTimestamp = super.startTimestamp == null ? Long.MAX_VALUE : super.startTimestamp;
            NodeMetadataPropertiesProvider provider = null;
            for (String propKey : propKeys) {
                if (isPermitted(nodeIdGenerator, propKey, cachingSecurity)) {
                    // The provider is created only when a permitted key exists. It caches the
                    // schema lookup, so the schema is fetched at most once per load.
                    provider = provider == null ? new NodeMetadataPropertiesProvider() : provider;
                    super.put(propKey, NeoUtils.getValueFromPrimitive(provider, graphMetadataManager, propKey, node.getProperty(propKey), defaultedStartTimestamp, super.startTimestampNanos));
                }
            }
            hasLoadedProperties = true;
        }
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
    }
    private boolean isPermitted(IdGenerator nodeIdGenerator, String propKey) {
        return isPermitted(nodeIdGenerator, propKey, null);
    }
    /**
     * Everything is readable without model security, and "_stp_" keys always are. Otherwise read
     * access is needed on both the plain property id and the type-specific one. A given
     * cachingSecurity replaces modelSecurity for those two checks. getType may trigger identity
     * resolution.
     */
    private boolean isPermitted(IdGenerator nodeIdGenerator, String propKey, CachingSecurity cachingSecurity) {
    	if (cachingSecurity == null)
	        return modelSecurity == null || propKey.startsWith("_stp_") ||
	                (modelSecurity.hasRead(nodeIdGenerator.getPropertyId(propKey)) &&
	                        modelSecurity.hasRead(nodeIdGenerator.getTypePropertyId(getType(), propKey)));
        else
	        return modelSecurity == null || propKey.startsWith("_stp_") ||
	                (cachingSecurity.hasRead(nodeIdGenerator.getPropertyId(propKey)) &&
	                        cachingSecurity.hasRead(nodeIdGenerator.getTypePropertyId(getType(), propKey)));
    	
    }
    /**
     * Degree counts use the underlying node of a HistoricNodeWrapper. Other "_stp__" keys are read
     * from the node as given, with a null default.
     */
    private Object getVirtualProperty(String key) {
        Node rawNode = node;
        if (node instanceof HistoricNodeWrapper) {
            HistoricNodeWrapper hnw = (HistoricNodeWrapper) node;
            rawNode = hnw.node;
        }
        try {
        switch(key) {
            case "_stp__indegree": {
                int allIn = rawNode.getDegree(Direction.INCOMING);
                int historicEdgeIn = rawNode.getDegree(NeoGraph.HISTORIC_EDGE_TYPE, Direction.INCOMING);
                int historicVersionIn = rawNode.getDegree(NeoGraph.HISTORIC_VERSION_TYPE, Direction.INCOMING);
                // Only current relationships are counted: 5 incoming with 1 historic edge and 2
                // historic versions gives 2.
                return allIn - historicEdgeIn - historicVersionIn;
            }
            case "_stp__outdegree": {
                int allOut = rawNode.getDegree(Direction.OUTGOING);
                int historicEdgeOut = rawNode.getDegree(NeoGraph.HISTORIC_EDGE_TYPE, Direction.OUTGOING);
                int historicVersionOut = rawNode.getDegree(NeoGraph.HISTORIC_VERSION_TYPE, Direction.OUTGOING);
                return allOut - historicEdgeOut - historicVersionOut;
            }
            default: return node.getProperty(key, null);
        }
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
    }

    /**
     * Caches the node-property schema from its first call; later calls return that map even with
     * other timestamps.
     */
    private static class NodeMetadataPropertiesProvider implements NeoUtils.MetadataPropertiesProvider {
        private Map<String, TypedGraphPropertyImpl> nodeProperties;
        @Override
        public Map<String, TypedGraphPropertyImpl> getContainerProperties(GraphMetadataManager graphMetadataManager, long startTimestamp, long startTimestampNanos) {
            if (nodeProperties == null) {
                nodeProperties = graphMetadataManager.getGraphSchema(startTimestamp, startTimestampNanos).getNodeProperties();
            }
            return nodeProperties;
        }
    }
}
