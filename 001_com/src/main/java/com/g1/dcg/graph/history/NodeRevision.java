package com.g1.dcg.graph.history;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "NodeRevision")
public class NodeRevision implements Serializable {
  public String stpId;
  public long revision;
  /**
   * nanosecond component of the time when the revision number was incremented,
   * used to break ties between objects with the same revision time.
   */
  public long revisionNanos;

  // needed for JAXB
  public NodeRevision() {
    ;
  }

  /**
   * Instances are built only through create or the JAXB constructor.
   */
  private NodeRevision(String stpId, long revision, long revisionNanos) {
    this.stpId = stpId;
    this.revision = revision;
    this.revisionNanos = revisionNanos;
  }

  /**
   * factory method to construct a node revision record
   * @param stpId model render name of the node
   * @param revision revision count of the node
   * @param revisionNanos nanosecond component of the revision time
   * @return a NodeRevision, or null if stpId is null
   */
  public static NodeRevision create(String stpId, long revision, long revisionNanos) {
    // A null stpId yields null, which NodeChange.addSource and addTarget then ignore.
    return stpId == null ? null : new NodeRevision(stpId, revision, revisionNanos);
  }

  @Override
  public int hashCode() {
    // Identity is the stpId alone, so the revision and its nanos do not affect set membership. A
    // null stpId makes this throw.
    return this.stpId.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof NodeRevision && this.stpId.equals(((NodeRevision)obj).stpId);
  }

  @Override
  public String toString() {
    return "" + stpId + '@' + revision + "," + revisionNanos;
  }
}
