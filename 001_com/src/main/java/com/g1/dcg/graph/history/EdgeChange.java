package com.g1.dcg.graph.history;

import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.operations.DcgEdgeIdentifier;
import com.g1.dcg.graph.operations.EdgeIdentifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * An EdgeChange contains the changes that were applied to a particular
 * edge, together with the source and target node of the edge and the
 * revisions of its sources and targets.
 */
@XmlType(name = "EdgeChange")
public class EdgeChange implements ChangeEvent, Serializable {
  /** object id for the edge */
  @XmlTransient
  public Object id;
  /** model render name */
  public String stpId;
  /** the type of the change */
  public String eventType;
  /** object id of the edge's source node */
  @XmlTransient
  public Object sourceId;
  /** the edge's source (subject) node model render name */
  public String sourceStpId;
  /** object id of the edge's target node */
  @XmlTransient
  public Object targetId;
  /** the edge's target (object) node model render name */
  public String targetStpId;
  /** the date time of the change */
  public Date versionDatetime;
  /** nanosecond component, orders changes with the same datetime */
  private long versionDatetimeNanos;
  /** the user that made the change */
  public String username;
  /** property changes applied to the edge */
  public List<PropertyChange> changes = new ArrayList<>();
  /** revisions of the edge's source, null until one is added */
  public Set<EdgeRevision> sources = null;
  /** revisions of the edge's target, null until one is added */
  public Set<EdgeRevision> targets = null;

  /**
   * No-argument constructor so JAXB and other bean tools can build an instance. All fields start
   * unset, except that changes starts as an empty list.
   */
  public EdgeChange() {}

  /**
   * private because it should only be called from create below
   * @param eventType the type of the change
   * @param username user that the Edge was created or deleted
   * @param date date time of the change, the epoch if null
   * @param versionDatetimeNanos nanosecond component of the change time
   * @param edgeId the object id of the edge
   * @param stpId the model render name for the edge
   * @param sourceId the object id of the source for the edge
   * @param sourceStpId the model render name for the edge's source
   * @param targetId the object id of the target for the edge
   * @param targetStpId the model render name for the edge's target
   */
  private EdgeChange(
      String eventType,
      String username,
      Date date,
      long versionDatetimeNanos,
      Object edgeId,
      String stpId,
      Object sourceId,
      String sourceStpId,
      Object targetId,
      String targetStpId) {
    this.eventType = eventType;
    this.username = username;
    // A null date becomes the epoch, so getVersionDatetime never returns null for objects built
    // through create.
    this.versionDatetime = date != null ? date : new Date(0);
    this.versionDatetimeNanos = versionDatetimeNanos;
    this.id = edgeId;
    this.stpId = stpId;
    this.sourceId = sourceId;
    this.sourceStpId = sourceStpId;
    this.targetId = targetId;
    this.targetStpId = targetStpId;
  }

  /**
   * factory method for creating an EdgeChange
   *
   * @param eventType the type of the change
   * @param username user that Edge was created or deleted
   * @param versionDatetime date time of the change
   * @param versionTimestampNanos nanosecond component, ordering in the event of a time collision
   * @param latestEdge the edge at the time of calculation, supplies the object ids
   * @param stpId the model render name of the latest edge
   * @param edge the edge that was changed, supplies the source and target stpIds
   * @return an EdgeChange
   */
  public static EdgeChange create(
      String eventType,
      String username,
      long versionDatetime,
      long versionTimestampNanos,
      EdgeInterface latestEdge,
      String stpId,
      EdgeInterface edge) {
    // Object ids come from latestEdge while the endpoint stpIds come from edge, so the two edges
    // may be different snapshots. Both must be non-null and have a subject and an object, or this
    // throws NullPointerException.
    return new EdgeChange(
        eventType,
        username,
        new Date(versionDatetime),
        versionTimestampNanos,
        latestEdge.getId(),
        stpId,
        latestEdge.getSubject().getId(),
        edge.getSubject().getStpId(),
        latestEdge.getObject().getId(),
        edge.getObject().getStpId());
  }

  /**
   * adds a source revision to an edge change; null is ignored.
   * @param source revision of the source
   */
  public void addSource(EdgeRevision source) {
    // Null revisions are dropped, and the set is created lazily, so sources stays null when
    // nothing was added. The LinkedHashSet keeps insertion order, and a revision equal to one
    // already present is not added again.
    if (source != null) {
      if (sources == null) {
        sources = new LinkedHashSet<>();
      }
      this.sources.add(source);
    }
  }

  /**
   * Same rules as addSource: null is ignored, the set is created lazily, and insertion order is
   * kept with duplicates dropped.
   */
  public void addTarget(EdgeRevision target) {
    if (target != null) {
      if (this.targets == null) {
        this.targets = new LinkedHashSet<>();
      }
      this.targets.add(target);
    }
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
  public String getSourceStpId() {
    return sourceStpId;
  }

  @Override
  public String getTargetStpId() {
    return targetStpId;
  }

  public Object getSourceId() {
    return sourceId;
  }

  public Object getTargetId() {
    return targetId;
  }

  @Override
  public String toString() {
    // Prints as "eventType: source->edge->target(n)", where n is the number of property changes.
    // It throws if changes has been set to null.
    return "" + eventType + ": " + sourceStpId + "->" + stpId + "->" + targetStpId + "(" + changes.size() + ")";
  }

  /**
   * converts this change into an EdgeIdentifier, splitting the stpId
   * into label and key at the first colon.
   * @return this EdgeChange as EdgeIdentifier
   */
  public EdgeIdentifier toEdgeIdentifier() {
    // The stpId is split at the first colon only. For example, "label:a:b" gives name "label" and
    // key "a:b", and with no colon the key is null. A null stpId throws NullPointerException.
    int i = stpId.indexOf(':');
    String changeName;
    String changeKey;
    if (i == -1) {
      changeName = stpId;
      changeKey = null;
    } else {
      changeName = stpId.substring(0, i);
      changeKey  = stpId.substring(i + 1);
    }
    return new DcgEdgeIdentifier(sourceStpId, targetStpId, changeName, changeKey);
  }
}
