/*
 * Presents a Neo4j relationship as a DcgEdge whose attributes are read lazily. The constructor
 * fixes the identity fields and the create event. The first call to a user, timestamp or
 * attribute-map getter runs checkLoadedProperties, which copies system _stp_ properties into
 * fields and readable user properties into the attribute map, after which reads use the cached
 * values. Until that load happens, get and the parent getters answer single questions straight
 * from the relationship, and every user property must pass isPermitted before it is exposed.
 */
package com.g1.dcg.graph.neo4j.upgrade.v10;

import com.g1.dcg.graph.DcgEdge;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.security.IdGenerator;

import java.util.Map;

import org.neo4j.graphdb.Relationship;

public class NeoEdge10 extends DcgEdge {

	private GraphMetadataManager graphMetadataManager = null;
	private GraphSecurity modelSecurity = null;
	private final String graphName;
	private final Relationship nativeEdge;
	private boolean hasLoadedProperties = false;
	/**
	 * Cached result of getIsHistoric; null until it is first asked for.
	 */
	private Boolean isHistoric = null;

	// Construct by reading from Neo.
	NeoEdge10(long id, NodeInterface subject, NodeInterface object, String label, String key, Relationship nativeEdge, GraphMetadataManager graphMetadataManager, GraphSecurity modelSecurity, String graphName) {
		super(id);
		this.nativeEdge = nativeEdge;
		this.subject = subject;
		this.object = object;
		this.label = label;
		this.stpId = calculateStpId(label, key);
		this.key = key;
		// The create event is read here, up front, so getCreateEvent never triggers a full
		// property load.
		this.createEvent = (String) nativeEdge.getProperty("_stp_create_event", null);
		this.graphMetadataManager = graphMetadataManager;
		this.modelSecurity = modelSecurity;
		this.graphName = graphName;
	}

	@Override
	public String getUser() {
		checkLoadedProperties();
		return super.getUser();
	}

	@Override
	public String getSupersededByUser() {
		checkLoadedProperties();
		return super.getSupersededByUser();
	}
	@Override
	public String getParentRelationship() {
		if (hasLoadedProperties) {
			return parentRelationship;
		}
		// Before loading, the parent label is rebuilt from the raw parent id and this edge's
		// _stp_id, the same calculation checkLoadedProperties uses, so the answer does not change
		// once the load has happened.
		String stpId = (String) nativeEdge.getProperty("_stp_parent_id", null);
		return stpId != null ? calculateLabel(stpId, (String) nativeEdge.getProperty("_stp_id", null)) : null;
	}
	@Override
	public String getParentStpId() {
		if (hasLoadedProperties) {
			// After loading, the parent stp id is derived from the cached parent label and the key
			// instead of being read from the relationship.
			return calculateStpId(parentRelationship, key);
		}
		return (String) nativeEdge.getProperty("_stp_parent_id", null);
	}
	@Override
	public String getCreateEvent() {
		return this.createEvent;
	}

	@Override
	public Long getStartTimestamp() {
		checkLoadedProperties();
		return super.getStartTimestamp();
	}
	@Override
	public long getStartTimestamp(long lDefault) {
		checkLoadedProperties();
		return super.getStartTimestamp(lDefault);
	}
	@Override
	public Long getEndTimestamp() {
		checkLoadedProperties();
		return super.getEndTimestamp();
	}
	@Override
	public long getEndTimestamp(long lDefault) {
		checkLoadedProperties();
		return super.getEndTimestamp(lDefault);
	}
	private void checkLoadedProperties() {
		// hasLoadedProperties is set only after the loop finishes, so an exception partway
		// through, such as a failed cast, leaves it false and the next getter starts the load
		// again.
		if (!hasLoadedProperties) {
			IdGenerator edgeIdGenerator = IdGenerator.newRelationshipIdGenerator(graphName);
			for (String propKey : nativeEdge.getPropertyKeys()) {
				Object property = nativeEdge.getProperty(propKey);
				// System properties fill fields and are never put into the attribute map;
				// unrecognised _stp_ keys fall through the switch and are skipped by the continue.
				if (propKey.startsWith("_stp_")) {
					switch (propKey) {
					case "_stp_user":
						this.user = (String) property;
						break;
					case "_stp_superseded_by_user":
						this.supersededByUser = (String) property;
						break;
					case "_stp_parent_id":
						this.parentRelationship = calculateLabel((String) property, (String) nativeEdge.getProperty("_stp_id", null));
						break;
					case "_stp_timestamp_start":
						this.startTimestamp = (Long) property;
						break;
					case "_stp_timestamp_end":
						this.endTimestamp = (Long) property;
						break;
					}
					continue;
				}
				// A user property is stored only when it is readable, after conversion from its
				// stored primitive form by NeoUtils10.
				if (isPermitted(edgeIdGenerator, propKey)) {
					put(propKey, NeoUtils10.getFromPrimitiveEdgeValue(graphMetadataManager, propKey, property));
				}
			}
			this.hasLoadedProperties = true;
		}
	}

	private boolean isPermitted(IdGenerator edgeIdGenerator, String propKey) {
		// This branch is reached only for _stp_ keys coming from get, because
		// checkLoadedProperties skips those keys before calling here.
		if (propKey.startsWith("_stp_")) {
			// Everyone has access to system properties
			return true;
		}
		// Historic entities are checked against their parent relationship's label
		String label = getIsHistoric() ? getParentRelationship() : this.label;
		// Reading requires both the general read permission on the property and the read
		// permission for this label's property; when modelSecurity is null, every property is
		// readable.
		return (modelSecurity == null) || modelSecurity.hasRead(edgeIdGenerator.getPropertyId(propKey)) && modelSecurity.hasRead(edgeIdGenerator.getTypePropertyId(label, propKey));
	}
	private Boolean getIsHistoric() {
		if (this.isHistoric == null) {
			// An edge is historic exactly when it has a parent relationship; this is computed
			// once, from the raw relationship if properties are not loaded yet.
			this.isHistoric = getParentRelationship() != null;
		}
		return this.isHistoric;
	}
	/**
	 * Get the value of the specified attribute.
	 *
	 * @param key The key of the attribute.
	 */
	@Override
	public Object get(String key) {
		if (key.startsWith("_stp_")) {
			// Identity keys are answered from fields without touching the relationship or
			// triggering a load.
			switch (key) { 
			case "_stp_id":
				return this.stpId;
			case "_stp_key":
				return this.key;
			case "_stp_label":
				return this.label;
			}
		}
		if (hasLoadedProperties) {
			// Once loaded, only the attribute map is consulted, and checkLoadedProperties never
			// puts system keys there.
			return super.getAttributes().get(key);
		}

		// Avoid loading properties if only one requested
		IdGenerator edgeIdGenerator = IdGenerator.newRelationshipIdGenerator(graphName);
		Object value = nativeEdge.getProperty(key, null);
		// An absent property and one the caller may not read both yield null, so the two cases
		// cannot be told apart.
		return (value == null || !isPermitted(edgeIdGenerator, key)) ? null : NeoUtils10.getFromPrimitiveEdgeValue(graphMetadataManager, key, value);
	}
	@Override
	protected Map<String, Object> getAttributes() {
		// Forces the full load, so the returned map holds every readable user property.
		checkLoadedProperties();
		return super.getAttributes();
	}

	public Relationship getNativeEdge() {
		return nativeEdge;
	}

}
