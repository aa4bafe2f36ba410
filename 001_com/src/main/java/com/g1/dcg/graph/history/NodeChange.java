package com.g1.dcg.graph.history;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * NodeChange is the bean that is used to transmit changes for a node and
 * optionally the edges that were created and deleted in association
 * with the node, in the form of EdgeChange objects.
 *
 * NodeChanges are ordered by version datetime and then by the
 * nanosecond component.
 */
@XmlType(name = "NodeChange")
public class NodeChange implements Comparable<NodeChange>, ChangeEvent, Serializable {
  /** the change type reported by getChangeType */
  @XmlTransient
  public String changeType;
  /** object id of the node that we changed */
  @XmlTransient
  public Object id;
  /** model render name for the node that we changed */
  @XmlTransient
  public String stpId;
  /** the type of changes that are with this node (create, delete, update) */
  public String eventType;
  /** the version datetime of the change */
  public Date versionDatetime;
  /** nanosecond component of the change time, used to break ties
   * between changes with the same version datetime. */
  @XmlTransient
  public long versionDatetimeNanos;
  /**
   * the username of the user that created the change; a null username
   * given to the constructor is stored as a zero length string.
   */
  public String username;
  /**
   * this list contains entries for the edges that were changed in
   * association with the node to which this event is attached
   */
  public List<EdgeChange> edgeChanges = new ArrayList<>();
  /** the property changes of the node */
  public List<PropertyChange> properties = new ArrayList<>();
  /** revisions of the sources, null until one is added */
  public Set<NodeRevision> sources = null;
  /** revisions of the targets, null until one is added */
  public Set<NodeRevision> targets = null;
  /** watched nodes connected to the node at the time of the change, null if not set */
  @XmlTransient
  public Collection<Object> connectedWatchedNodes;
  /** watched edges connected at the time of the change, null if not set */
  @XmlTransient
  public Collection<Object> connectedWatchedEdges;

  /**
   * No-argument constructor for JAXB. Fields left unset here stay null, including versionDatetime,
   * and compareTo on such an instance throws.
   */
  public NodeChange() { }

  /**
   * @param eventType type of event, one of Create, Delete, or Update
   * @param id object id of the node
   * @param stpId model render name for the node object
   * @param username name of user that created the change
   * @param versionDatetime the version date time, the epoch if null
   * @param versionDatetimeNanos nanosecond component of the change time
   */
  private NodeChange(String eventType, Object id, String stpId, String username, Date versionDatetime, long versionDatetimeNanos) {
    this.eventType = eventType;
    this.id = id;
    this.stpId = stpId;
    // A null username becomes "" and a null date becomes the epoch, so neither field is null after
    // this constructor.
    this.username = username != null ? username : "";
    this.versionDatetime = versionDatetime != null ? versionDatetime : new Date(0);
    this.versionDatetimeNanos = versionDatetimeNanos;
  }

  public NodeChange(String eventType, Object id, String stpId, String username, long millis, long nanos) {
    this(eventType, id, stpId, username, new Date(millis), nanos);
  }

  /**
   * adds a source revision for each of the given entities
   * @param entities array of model render names for the sources
   * @param revision the revision number of the sources
   * @param versionDatetimeNanos nanosecond component of the revision time
   */
  public void addSource(String[] entities, long revision, long versionDatetimeNanos) {
    // The entities array must be non-null. Null elements are skipped, because NodeRevision.create
    // returns null for them.
    for(String entity : entities) {
      addSource(entity, revision, versionDatetimeNanos);
    }
  }

  /**
   * adds a source revision to a node change; a null entity is ignored.
   * @param entity stpId of the source node
   * @param revision revision number of the source node
   * @param versionDatetimeNanos nanosecond component of the revision time
   */
  public void addSource(String entity, long revision, long versionDatetimeNanos) {
    addSource(NodeRevision.create(entity, revision, versionDatetimeNanos));
  }

  /**
   * Null is ignored and the set is created lazily, so sources stays null when nothing was added.
   * Insertion order is kept, and a second revision for the same stpId is dropped.
   */
  public void addSource(NodeRevision source) {
    if (source != null) {
      if (this.sources == null) {
        this.sources = new LinkedHashSet<>();
      }
      this.sources.add(source);
    }
  }
  
  /**
   * adds a target revision for each of the given entities
   * @param entities array of model render names for the targets
   * @param revision the revision number of the targets
   * @param versionDatetimeNanos nanosecond component of the revision time
   */
  public void addTarget(String[] entities, long revision, long versionDatetimeNanos) {
    // The entities array must be non-null; null elements are skipped.
    for(String entity : entities) {
      addTarget(entity, revision, versionDatetimeNanos);
    }
  }
  
  /**
   * adds a target revision to a node change; a null entity is ignored.
   * @param entity stpId of the target node
   * @param revision revision number of the target node
   * @param versionDatetimeNanos nanosecond component of the revision time
   */
  public void addTarget(String entity, long revision, long versionDatetimeNanos) {
    addTarget(NodeRevision.create(entity, revision, versionDatetimeNanos));
  }
  
  /**
   * Same rules as addSource(NodeRevision): null ignored, lazy set, one entry per stpId.
   */
  public void addTarget(NodeRevision target) {
    if (target != null) {
      if (this.targets == null) {
        this.targets = new LinkedHashSet<>();
      }
      this.targets.add(target);
    }
  }

  @Override
  public String getChangeType() {
    // changeType is never set in this class, so this returns null unless the field is assigned
    // from outside.
    return changeType;
  }

  @Override
  public Date getVersionDatetime() {
    return versionDatetime;
  }

  @Override
  public long getVersionDatetimeNanos() { return versionDatetimeNanos; }

  @Override
  public Object getId() {
    return id;
  }

  @Override
  public String getStpId() {
    return stpId;
  }
  
  @Override
  public String toString() {
    // Sources and targets are printed only when both sets exist. It throws if properties is null.
    return this.stpId + "_" + this.eventType + "(" + this.properties.size() + "/" + (this.edgeChanges == null ? 0 : this.edgeChanges.size()) + ")" +
        ((this.sources != null && this.targets != null) ? this.sources.toString() + "->" + this.targets.toString() : "");
  }

  @Override
  public int compareTo(NodeChange o) {
    // Orders by datetime, then by nanos. For example, equal dates with nanos 5 and 9 put the one
    // with 5 first. equals is not overridden, so an ordering of 0 does not mean equal objects.
    int compare = Objects.compare(this.versionDatetime, o.versionDatetime, Comparator.naturalOrder());
    if (compare == 0) {
      compare = Objects.compare(this.versionDatetimeNanos, o.versionDatetimeNanos, Comparator.naturalOrder());
    }
    return compare;
  }
}
