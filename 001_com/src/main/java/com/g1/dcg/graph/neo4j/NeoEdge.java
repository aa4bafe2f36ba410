/*
 * Wraps a Neo4j relationship as a DcgEdge and reads its stored properties lazily. The constructor
 * fixes the endpoints, label, key, stp id and create event. Reserved "_stp_" values such as user,
 * parent and timestamps are read from the relationship on demand until checkLoadedProperties runs.
 * That method is triggered by the first mutation, attribute-map access, or user getter, and copies
 * everything into the inherited fields and map once. Ordinary properties are returned only if
 * GraphSecurity, or a supplied CachingSecurity, allows both a generic and a label-specific
 * property id. The split-model methods derive master and non-master entities from stored split or
 * merge arrays.
 */
package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.DcgEdge;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.ElementNotFoundException;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.security.IdGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.neo4j.graphdb.NotFoundException;
import org.neo4j.graphdb.Relationship;

public class NeoEdge extends DcgEdge {
  /**
   * One shared instance returned whenever no split or merge entity applies, instead of a new empty
   * array each time.
   */
  final static String[] EMPTY_ENTITIES = new String[0];

  private GraphMetadataManager graphMetadataManager = null;
  private GraphSecurity modelSecurity = null;
  private final String graphName;
  private final Relationship nativeEdge;
  private final IdGenerator edgeIdGenerator;
  /**
   * Once set it is never cleared; from then on attributes, user and parent come from the inherited
   * fields and map, and the timestamp getters stop consulting the relationship.
   */
  private boolean hasLoadedProperties = false;
  /**
   * Null until getIsHistoric first runs; afterwards caches whether the edge has a parent
   * relationship.
   */
  private Boolean isHistoric = null;

  NeoEdge(long id, NodeInterface subject, NodeInterface object, String label, String key,
      Relationship nativeEdge, GraphMetadataManager graphMetadataManager, GraphSecurity modelSecurity, String graphName) {
    super(id);
    this.nativeEdge = nativeEdge;
    this.subject = subject;
    this.object = object;
    this.label = label;
    this.stpId = DcgEdge.calculateStpId(label, key);
    this.key = key;
    this.createEvent = (String) NeoGraph.getProperty(nativeEdge, "_stp_create_event", null); // Always retrieve.

    this.graphMetadataManager = graphMetadataManager;
    this.modelSecurity = modelSecurity;
    // Left null without model security; hasRead tests modelSecurity for null first and never
    // touches the generator in that case.
    this.edgeIdGenerator = (modelSecurity == null) ? null : IdGenerator.newRelationshipIdGenerator(graphName);
    this.graphName = graphName;
  }


  @Override
  public Long getId() {
    return (Long) super.getId();
  }

  @Override
  public Object get(String key) {
    switch (key) {
      case "_stp_id":      return stpId;
      case "_stp_key":     return this.key;
      case "_stp_label":   return label;
      default: {
        if (hasLoadedProperties) {
          return super.getAttributes().get(key);
        } else {
          Object value = NeoGraph.getProperty(nativeEdge, key, null);
          // An absent start timestamp becomes Long.MAX_VALUE, so the conversion below always
          // receives a number alongside the nanos.
          long startTimestamp = getStartTimestamp(Long.MAX_VALUE);
          long startTimestampNanos = getStartTimestampNanos();
          // Reads one property without loading the rest; yields null when it is missing or the
          // caller may not read it.
          return (value != null && isPermitted(edgeIdGenerator, key)) ? NeoUtils.getFromPrimitiveEdgeValue(graphMetadataManager, key, value, startTimestamp, startTimestampNanos) : null;
        }
      }
    }
  }

  @Override
  public void put(String key, Object value) {
    // Loading first matters: the load copies every permitted stored property into the inherited
    // map with super.put, so if it ran after this change it would overwrite it.
    checkLoadedProperties();
    super.put(key, value);
  }

  @Override
  public void remove(String key) {
    checkLoadedProperties();
    super.remove(key);
  }

  @Override
  public void putAll(Map<String, ?> m) {
    checkLoadedProperties();
    super.putAll(m);
  }

  @Override
  protected Map<String, Object> getAttributes() {
    checkLoadedProperties();
    return super.getAttributes();
  }

  @Override
  protected Map<String, Object> getAttributes(CachingSecurity cachingSecurity) {
    // Permissions are applied only on the first load, so whichever security is in effect then
    // fixes the map's contents for the rest of the edge's life.
    checkLoadedProperties(cachingSecurity);
    return super.getAttributes();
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

  /**
   * Before loading, the parent label is derived from the stored parent id and the edge's own
   * stored stp id. After loading, parentRelationship holds the label derived the same way.
   */
  @Override
  public String getParentRelationship() {
    if (hasLoadedProperties) {
      return parentRelationship;
    } else {
      String stpId = (String) NeoGraph.getProperty(nativeEdge, "_stp_parent_id", null);
      return (stpId != null) ? DcgEdge.calculateLabel(stpId, (String)NeoGraph.getProperty(nativeEdge, "_stp_id", null)) : null;
    }
  }

  @Override
  public String getParentStpId() {
    if (hasLoadedProperties) {
      // Rebuilt from the cached parent label and this edge's key rather than read back from the
      // stored parent id.
      return DcgEdge.calculateStpId(parentRelationship, key);
    } else {
      return (String) NeoGraph.getProperty(nativeEdge, "_stp_parent_id", null);
    }
  }

  @Override
  public String getCreateEvent() {
    return createEvent;
  }

  @Override
  public Long getStartTimestamp() {
    // A missing property leaves the field null, so each call reads the relationship again.
    if (!hasLoadedProperties && startTimestamp == null) {
      startTimestamp = (Long) NeoGraph.getProperty(nativeEdge, "_stp_timestamp_start", null); // cache the value (temporally immutable)
      return startTimestamp;
    } else {
      return startTimestamp;
    }
  }

  @Override
  public long getStartTimestamp(long defaultValue) {
    if (!hasLoadedProperties && startTimestamp == null) {
      long startTimestampResult = (Long) NeoGraph.getProperty(nativeEdge, "_stp_timestamp_start", defaultValue); // cache the value (temporally immutable)
      // Only a value different from the default is cached; an absent property, or a stored value
      // equal to the default, is read again on the next call, possibly with another default.
      if (startTimestampResult != defaultValue) {
        this.startTimestamp = startTimestampResult;
      }
      return startTimestampResult;
    } else {
      // Reached after loading or once a value is cached; the inherited getter applies the default.
      return super.getStartTimestamp(defaultValue);
    }
  }

  @Override
  public long getStartTimestampNanos() {
    // Zero doubles as the not-yet-read mark, so a missing or zero stored value is read again on
    // each call.
    if (!hasLoadedProperties && startTimestampNanos == 0) {
      this.startTimestampNanos = (Long) NeoGraph.getProperty(nativeEdge, "_stp_timestamp_nanos_start", 0L); // cache the value (temporally immutable)
      return startTimestampNanos;
    } else {
      return startTimestampNanos;
    }
  }

  @Override
  public Long getEndTimestamp() {
    if (!hasLoadedProperties && endTimestamp == null) {
      endTimestamp = (Long) NeoGraph.getProperty(nativeEdge, "_stp_timestamp_end", null); // cache the value (temporally immutable)
      return endTimestamp;
    } else {
      return endTimestamp;
    }
  }

  @Override
  public long getEndTimestamp(long defaultValue) {
    if (!hasLoadedProperties && endTimestamp == null) {
      Long endTimestampResult = (Long) NeoGraph.getProperty(nativeEdge, "_stp_timestamp_end", defaultValue); // cache the value (temporally immutable)
      if (endTimestampResult != defaultValue) {
        endTimestamp = endTimestampResult;
      }
      return endTimestampResult;
    } else {
      return super.getEndTimestamp(defaultValue);
    }
  }

  @Override
  public long getEndTimestampNanos() {
    if (!hasLoadedProperties && endTimestampNanos == 0) {
      this.endTimestampNanos = (Long) NeoGraph.getProperty(nativeEdge, "_stp_timestamp_nanos_end", 0L); // cache the value (temporally immutable)
      return endTimestampNanos;
    } else {
      return endTimestampNanos;
    }
  }

  // ------------------------------ SPLIT MODEL METHODS ------------------------------

  public String getMasterEdgeIndex() {
    return (String) NeoGraph.getProperty(nativeEdge, "_stp_master_index");
  }

  public String getMasterEdgeSource() {
    return (String) NeoGraph.getProperty(nativeEdge, "_stp_master_source");
  }

  public String getMasterEdgeTarget() {
    return (String) NeoGraph.getProperty(nativeEdge, "_stp_master_target");
  }

  public String[] getCreateNonMasterEntities() {
    String subjectStpId = subject.getStpId();
    String objectStpId = object.getStpId();
    if ("Split".equals(createEvent)) {
      // Split yields at most one entity: the subject if it is not the master source, otherwise the
      // object if it is not the master target; if both match, the result is empty.
      if (!subjectStpId.equals(getMasterEdgeSource())) return new String[]{subjectStpId};
      if (!objectStpId.equals(getMasterEdgeTarget())) return new String[]{objectStpId};
    } else if ("Merge".equals(createEvent)) {
      String[] sources = (String[]) NeoGraph.getProperty(nativeEdge, "_stp_split_sources", null);
      String[] targets = (String[]) NeoGraph.getProperty(nativeEdge, "_stp_split_targets", null);
      // Merge uses parallel source and target arrays; missing or unequal-length arrays give an
      // empty result. Example: subject A, object X, sources [A, B], targets [Y, X] yields [Y, B],
      // since pair 0 matches A but differs at Y and pair 1 differs at B.
      if (sources != null && targets != null && sources.length == targets.length) {
        List<String> entities = new ArrayList<>(sources.length);
        for(int i = 0; i < sources.length; i++) {
          if (!subjectStpId.equals(sources[i])) {
            entities.add(sources[i]);
          } else if (!objectStpId.equals(targets[i])) {
            entities.add(targets[i]);
          }
        }

        return entities.toArray(new String[entities.size()]);
      }
    }
    return EMPTY_ENTITIES;
  }

  public String getCreateMasterEntity() {
    String subjectStpId = subject.getStpId();
    String objectStpId = object.getStpId();
    if ("Split".equals(createEvent)) {
      // Returns the master endpoint on the side where this edge differs from it, checking the
      // source side first.
      if (!subjectStpId.equals(getMasterEdgeSource())) return getMasterEdgeSource();
      if (!objectStpId.equals(getMasterEdgeTarget())) return getMasterEdgeTarget();
    } else if ("Merge".equals(createEvent)) {
      String[] sources = (String[]) NeoGraph.getProperty(nativeEdge, "_stp_split_sources", null);
      String[] targets = (String[]) NeoGraph.getProperty(nativeEdge, "_stp_split_targets", null);
      if (sources != null && targets != null && sources.length == targets.length) {
        for(int i = 0; i < sources.length; i++) {
          // Merge returns this edge's own subject or object from the first pair that differs; with
          // subject A, object X, sources [A, B], targets [Y, X], pair 0 gives X. Null when nothing
          // differs or the arrays are unusable.
          if (!subjectStpId.equals(sources[i])) return subjectStpId;
          else if (!objectStpId.equals(targets[i])) return objectStpId;
        }
      }
    }
    return null;
  }

  public Collection<EdgeInterface> getMergeSourceEdges() {
    if ("Merge".equals(createEvent)) {
      String[] sources = (String[]) NeoGraph.getProperty(nativeEdge, "_stp_split_sources", null);
      String[] targets = (String[]) NeoGraph.getProperty(nativeEdge, "_stp_split_targets", null);
      String[] indexes = (String[]) NeoGraph.getProperty(nativeEdge, "_stp_split_indexes", null);
      // Needs all three parallel arrays at one length; each position becomes a standalone edge
      // built from that position's index, source and target.
      if (sources != null && targets != null && indexes != null && sources.length == targets.length && sources.length == indexes.length) {
        List<EdgeInterface> sourceEdges = new ArrayList<>();
        for(int i = 0; i < sources.length; i++) {
          sourceEdges.add(DcgEdge.newEdge(indexes[i], DcgNode.newNode(sources[i]), DcgNode.newNode(targets[i])));
        }
        return sourceEdges;
      }
    }
    return Collections.emptyList();
  }

  // ------------------------------ END SPLIT MODEL METHODS ----------------------------

  private void checkLoadedProperties() {
    checkLoadedProperties(null);
  }

  private void checkLoadedProperties(CachingSecurity cachingSecurity) {
    // Succeeds at most once; if the relationship is gone, NotFoundException becomes
    // ElementNotFoundException and the flag stays false, so a later call tries again.
    if (!hasLoadedProperties) {
      try {
        List<String> propKeys = new ArrayList<>();
        // Built even without model security, shadowing the field that is null in that case.
        @SuppressWarnings("hiding")
        IdGenerator edgeIdGenerator = IdGenerator.newRelationshipIdGenerator(graphName);
        for (String propKey : nativeEdge.getPropertyKeys()) {
          // Reserved keys fill fields instead of the attribute map; reserved keys not listed, such
          // as the id and create event, are skipped entirely.
          if (propKey.startsWith("_stp_")) {
            switch (propKey) {
              case "_stp_user":                  user = (String) nativeEdge.getProperty(propKey);         continue;
              case "_stp_superseded_by_user":    supersededByUser = (String) nativeEdge.getProperty(propKey); continue;
              case "_stp_parent_id":             parentRelationship = DcgEdge.calculateLabel((String) nativeEdge.getProperty(propKey), (String) NeoGraph.getProperty(nativeEdge, "_stp_id", null));     continue;
              // Timestamps already cached by the lazy getters are kept; only unset ones are
              // filled.
              case "_stp_timestamp_start":       startTimestamp = (startTimestamp == null) ? (Long) nativeEdge.getProperty(propKey) : startTimestamp;  // Immutable value, may be set once.
                                                 continue;
              case "_stp_timestamp_nanos_start": startTimestampNanos = (startTimestampNanos == 0) ? (Long)nativeEdge.getProperty(propKey) : startTimestampNanos; // Immutable value, may be set once.
                                                 continue;
              case "_stp_timestamp_end":         endTimestamp = (endTimestamp == null) ? (Long) nativeEdge.getProperty(propKey) : endTimestamp;    // Immutable value, may be set once.
                                                 continue;
              case "_stp_timestamp_nanos_end":   endTimestampNanos = (endTimestampNanos == 0) ? (Long) nativeEdge.getProperty(propKey) : endTimestampNanos; // Immutable value, may be set once.
                                                 continue;
              default: continue;
            }
          } else {
            propKeys.add(propKey);
          }
        }

        long defaultedStartTimestamp = (startTimestamp == null) ? Long.MAX_VALUE : startTimestamp;
        EdgeMetadataPropertiesProvider provider = null;

        for (String propKey : propKeys) {
          if (isPermitted(edgeIdGenerator, propKey, cachingSecurity)) {
            // Created only when some property is permitted, so the schema is looked up lazily and
            // then shared by every property of this load.
            provider = (provider == null) ? new EdgeMetadataPropertiesProvider() : provider;
            super.put(propKey,
                NeoUtils.getValueFromPrimitive(provider, graphMetadataManager, propKey, nativeEdge.getProperty(propKey), defaultedStartTimestamp, startTimestampNanos));
          }
        }
        hasLoadedProperties = true;
      } catch(NotFoundException e) {
        throw new ElementNotFoundException(e);
      }
    }
  }

  private boolean isPermitted(IdGenerator edgeIdGenerator, String propKey) {
    return isPermitted(edgeIdGenerator, propKey, null);
  }

  private boolean isPermitted(IdGenerator edgeIdGenerator, String propKey, CachingSecurity cachingSecurity) {
    if (propKey.startsWith("_stp_")) return true; // stp are always permitted
    // An edge with a parent relationship is historic and is checked under the parent's label
    // rather than its own.
    String label = getIsHistoric() ? getParentRelationship() : this.label;
    return hasRead(edgeIdGenerator, label, propKey, cachingSecurity);
  }

  private boolean hasRead(IdGenerator edgeIdGenerator, String label, String propKey, CachingSecurity cachingSecurity) {
    if (cachingSecurity == null) {
      // Read needs both the generic property id and the label-specific property id; with no model
      // security everything is readable.
      return (modelSecurity == null) || (modelSecurity.hasRead(edgeIdGenerator.getPropertyId(propKey)) && modelSecurity.hasRead(edgeIdGenerator.getTypePropertyId(label, propKey)));
    } else {
      // With a caching security, model security only switches checking on; the actual lookups go
      // to the caching security.
      if (modelSecurity == null) return true;
      else if (!propKey.startsWith("_stp_")) {
        String propertyId = edgeIdGenerator.getPropertyId(propKey);
        String propertyTypeId = edgeIdGenerator.getTypePropertyId(label, propKey);
        return cachingSecurity.hasRead(propertyId) && cachingSecurity.hasRead(propertyTypeId);
      } else return true;
    }
  }

  private Boolean getIsHistoric() {
    if (isHistoric == null) {
      // Before loading this reads the stored parent id, after loading the cached parent label;
      // either way the answer is fixed once stored.
      isHistoric = (getParentRelationship() != null);
    }
    return isHistoric;
  }

  public Relationship getNativeEdge() {
    return nativeEdge;
  }

  private static class EdgeMetadataPropertiesProvider implements NeoUtils.MetadataPropertiesProvider {
    private Map<String, TypedGraphPropertyImpl> edgeProperties;

    @Override
    public Map<String, TypedGraphPropertyImpl> getContainerProperties(GraphMetadataManager graphMetadataManager,
        long startTimestamp, long startTimestampNanos) {
      // Arguments after the first call are ignored; checkLoadedProperties passes the same
      // timestamps for every property, so one instance serves one load.
      if (edgeProperties == null) {
        edgeProperties = graphMetadataManager.getGraphSchema(startTimestamp, startTimestampNanos).getEdgeProperties();
      }
      return edgeProperties;
    }
  }

}
