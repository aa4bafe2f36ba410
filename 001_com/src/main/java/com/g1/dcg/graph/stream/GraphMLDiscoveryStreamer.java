/*
 * Streams a graph discovery as GraphML. The constructor reads the discovery lists out of
 * DiscoveryParams once, and writeOutput hands them with the node limit and direction flags to the
 * provider; the inherited write method runs that call under the provider's class loader and emits
 * the -1 error prefix with a message when the provider fails before writing anything.
 */
package com.g1.dcg.graph.stream;

import com.g1.dcg.graph.GraphProvider;

import java.util.List;

import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * write data taking care to delegate writing to the graph provider with the correct classloader and
 * dealing with exceptions
 *
 */
class GraphMLDiscoveryStreamer extends LazyPrependingStreamer implements StreamingOutput {

  private static final Log log = LogFactory.getLog(GraphMLDiscoveryStreamer.class);
  private final GraphProvider graphManager;
  private final String graphName;
  private final long maxNodes;
  private final boolean successors;
  private final boolean predecessors;
  private final List<String> edgeLabelFilters;
  private final List<Object> startingNodes;
  private final List<Object> priorSet;
  private final List<Object> filterSet;

  GraphMLDiscoveryStreamer(GraphProvider graphManager, String graphName, long maxNodes, boolean successors,
                           boolean predecessors, DiscoveryParams discoveryParams) {
    super(graphManager.getClass().getClassLoader(), log);
    this.graphManager = graphManager;
    this.graphName = graphName;
    this.maxNodes = maxNodes;
    this.successors = successors;
    this.predecessors = predecessors;
    // edgeLabelFilters is stored as given and may be null; the other three lists are fresh copies
    // with numeric entries converted to Long, and an absent list becomes empty.
    this.edgeLabelFilters = discoveryParams.getEdgeLabelFilters();
    this.startingNodes = discoveryParams.getStartingNodes();
    this.priorSet = discoveryParams.getPriorSet();
    this.filterSet = discoveryParams.getFilterSet();
  }

  @Override
  void writeOutput(OutputStreamLazyPrepender outputStreamLazyPrepender) {
    graphManager.discoverGraphAsGraphML(graphName, outputStreamLazyPrepender, startingNodes, maxNodes,
        successors, predecessors, edgeLabelFilters, priorSet, filterSet);
  }

}
