/*
 * Runs a graph discovery through the GraphProvider and returns the outcome as a DataMap rather
 * than streaming bytes. The constructor only stores its inputs, and getDiscoveryResult switches
 * the thread's context class loader to the provider's loader, lets the provider fill the result
 * map, then records a success flag and, on failure, an error message before restoring the caller's
 * loader.
 */
package com.g1.dcg.graph.stream;

import com.g1.dcg.graph.GraphProvider;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.common.data.DefaultDataMapFactory;

import javax.ws.rs.WebApplicationException;

/**
 * Support DataMapStreaming for graphs. Delegates actual streaming to the {@link GraphProvider} and
 * uses it's own Exception handling and Class loading
 *
 */
class DataMapDiscoveryJSONStreamer {

  private final GraphProvider graphProvider;
  private final String graphName;
  private final long maxNodes;
  private final boolean successors;
  private final boolean predecessors;
  private final DiscoveryParams discoveryParams;
  /**
   * Created once per instance and filled in place, so a second getDiscoveryResult call writes into
   * this same map.
   */
  private final DataMap resultMap = new DefaultDataMapFactory().create();

  public DataMapDiscoveryJSONStreamer(GraphProvider graphProvider, String graphName, long maxNodes,
      boolean successors, boolean predecessors, DiscoveryParams discoveryParams) {
    this.graphProvider = graphProvider;
    this.graphName = graphName;
    this.maxNodes = maxNodes;
    this.successors = successors;
    this.predecessors = predecessors;
    this.discoveryParams = discoveryParams;
  }


  public DataMap getDiscoveryResult() throws WebApplicationException {
    ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(graphProvider.getClass().getClassLoader());
      // The DiscoveryParams getters hand over copies in which numbers become Longs, e.g. a
      // starting node parsed as 7.0 arrives as 7L, and an absent list arrives empty.
      graphProvider.discoverGraphAsDataMap(graphName, resultMap, discoveryParams.getStartingNodes(),
          maxNodes, successors, predecessors, discoveryParams.getEdgeLabelFilters(),
          discoveryParams.getPriorSet(), discoveryParams.getFilterSet());
      resultMap.put("success", true);
    } catch (RuntimeException e){
      resultMap.put("success", false);
      resultMap.put("Error", ExceptionUtil.getMessage(e));
    } finally {
      Thread.currentThread().setContextClassLoader(contextClassLoader);
    }
    return resultMap;
  }
}
