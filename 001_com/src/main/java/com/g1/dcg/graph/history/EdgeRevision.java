package com.g1.dcg.graph.history;

import com.g1.dcg.graph.EdgeInterface;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

/**
 * EdgeRevision is a trivial beanish object that records an edge,
 * identified by its source, target and stpId, together with a revision.
 */
@XmlType(name = "EdgeRevision")
public class EdgeRevision implements Serializable {
  /**
   * Despite their names, sourceId and targetId hold the stpIds of the endpoint nodes, not object
   * ids.
   */
  public String sourceId;
  public String targetId;
  public String stpId;
  public long revision;
  /**
   * nanosecond component of the revision time, used to break ties
   * between objects with the same revision time.
   */
  public long revisionNanos;

  // needed for JAXB
  public EdgeRevision() {
    ;
  }

  private EdgeRevision(String sourceId, String targetId, String stpId, long revision, long revisionNanos) {
    this.sourceId = sourceId;
    this.targetId = targetId;
    this.stpId = stpId;
    this.revision = revision;
    this.revisionNanos = revisionNanos;
  }

  /**
   * factory method to map an edge to an EdgeRevision
   * @param sourceId model render name of the source (subject) node
   * @param targetId model render name of the target (object) node
   * @param stpId model render name of the edge
   * @param revision edge subjects or object revision count
   * @param revisionNanos nanosecond component of the revision time
   * @return an EdgeRevision, or null if stpId is null
   */
  public static EdgeRevision create(String sourceId, String targetId, String stpId, long revision, long revisionNanos) {
    // A null stpId yields null instead of an instance, which the addSource and addTarget methods
    // then ignore.
    return stpId == null ? null : new EdgeRevision(sourceId, targetId, stpId, revision, revisionNanos);
  }

  /**
   * edge based static factory method
   * @param edge EdgeInterface to map into an EdgeRevision
   * @param revision edge subjects or object revision count
   * @param revisionNanos nanosecond component of the revision time
   * @return an EdgeRevision instance, or null if edge is null
   */
  public static EdgeRevision create(EdgeInterface edge, long revision, long revisionNanos) {
    // A non-null edge must have a subject and an object, or this throws NullPointerException.
    return edge == null
        ? null
        : EdgeRevision.create(edge.getSubject().getStpId(), edge.getObject().getStpId(), edge.getStpId(), revision, revisionNanos);
  }

  @Override
  public int hashCode() {
    // Identity covers only source, target and stpId; the revision and its nanos are left out. A
    // set therefore keeps one entry per edge. Any of the three fields being null makes this throw.
    return sourceId.hashCode() * 31 + targetId.hashCode() * 31 + stpId.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof EdgeRevision) {
      EdgeRevision other = (EdgeRevision) o;
      // Matches hashCode: two revisions of the same edge are equal whatever their revision
      // numbers.
      if (sourceId.equals(other.sourceId) && targetId.equals(other.targetId) && stpId.equals(other.stpId)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return "" + sourceId + "->" + stpId + "->" + targetId + '@' + revision + "," + revisionNanos;
  }
}
