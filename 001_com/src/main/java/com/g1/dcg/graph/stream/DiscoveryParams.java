package com.g1.dcg.graph.stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DiscoveryParams {

  private List<String> edgeLabelFilters;
  private List<Object> startingNodes;
  private List<Object> priorSet;
  private List<Object> filterSet;

  public DiscoveryParams() {
  }
  
  public DiscoveryParams(List<String> edgeLabelFilters,
      List<Object> startingNodes,
      List<Object> priorSet,
      List<Object> filterSet) {
    this.edgeLabelFilters = edgeLabelFilters;
    this.startingNodes = startingNodes;
    this.priorSet = priorSet;
    this.filterSet = filterSet;
  }

  public List<String> getEdgeLabelFilters() {
    return this.edgeLabelFilters;
  }

  public List<Object> getStartingNodes() {
    // Each getter returns a fresh converted copy, so changes to the returned list do not reach
    // this object.
    return getObjectsWithNumbersAsLongs(this.startingNodes);
  }

  public List<Object> getPriorSet() {
    return getObjectsWithNumbersAsLongs(this.priorSet);
  }

  public List<Object> getFilterSet() {
    return getObjectsWithNumbersAsLongs(this.filterSet);
  }

  /*
  Copies the list, converting every Number (for example a node id parsed as a Double) to a Long;
  other values are kept as they are. A null list gives an empty list.
   */
  private static List<Object> getObjectsWithNumbersAsLongs(List<Object> list) {
    if (list == null) {
      return Collections.emptyList();
    }
    List<Object> filters = new ArrayList<Object>();
    for (Object filter : list) {
      if (filter instanceof Number) {
        // Fractions are truncated: 3.9 becomes 3L, and a Long stays the same value.
        filters.add(((Number) filter).longValue());
      } else {
        filters.add(filter);
      }
    }
    return filters;
  }
}
