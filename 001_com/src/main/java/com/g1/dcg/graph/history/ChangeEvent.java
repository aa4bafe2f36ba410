package com.g1.dcg.graph.history;

import java.util.Date;

/**
 * Common view of node and edge history events, so both can be sorted on one timeline. The default
 * methods return null or empty strings, so callers get a value even from events that carry no edge
 * endpoints or change type.
 */
public interface ChangeEvent {

  /**
   * get the value used for ordering events in a list of events
   * @return the datetime when the event occurred
   */
  Date getVersionDatetime();

  /**
   * get the value used for breaking ties between changes that have
   * the same version datetime.
   * @return the datetime nanos of the event
   */
  long getVersionDatetimeNanos();

  /**
   * get the id of the entity that this event was about
   * @return the id of the changed entity, null by default
   */
  default Object getId() { return null; }

  /**
   * get the stpid of the entity that this event was about
   * @return the stpId of the changed entity
   */
  String getStpId();

  /**
   * gets the stpid of the source (subject) for an edge change
   * @return the source stpId for an edge, empty by default
   */
  default String getSourceStpId() { return ""; }

  /**
   * gets the stpid of the target (object) for an edge change
   * @return the target stpId for an edge, empty by default
   */
  default String getTargetStpId() { return ""; }

  /**
   * Gets the change type for the History entry
   * @return the change type, empty by default
   */
  default String getChangeType() { return ""; }
}
