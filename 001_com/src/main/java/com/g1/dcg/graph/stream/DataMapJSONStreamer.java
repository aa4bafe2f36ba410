/*
 * Runs a query described by a QueryModel through the GraphProvider and returns the result as a
 * DataMap. getQueryResult swaps the thread's context class loader for the provider's, passes the
 * model, fillInEdges and both limits through unchanged, adds a success flag, and restores the
 * caller's loader in the finally block whether or not the query fails.
 */
package com.g1.dcg.graph.stream;

import com.g1.dcg.graph.GraphProvider;
import com.g1.dcg.graph.query.model.QueryModel;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.common.data.DefaultDataMapFactory;

import javax.ws.rs.WebApplicationException;

/**
 * Support DataMap Streaming for graphs. Delegates actual streaming to the {@link GraphProvider} and
 * uses it's own Exception handling and Class loading
 * 
 */
class DataMapJSONStreamer {

  private final GraphProvider graphProvider;
  private final String graphName;
  private final boolean fillInEdges;
  private final long maxNodes;
  private final long maxEdges;
  /**
   * Filled in place and returned by reference, so repeated calls on one instance write into this
   * same map.
   */
  private final DataMap resultMap = new DefaultDataMapFactory().create();
  private final QueryModel model;

  public DataMapJSONStreamer(GraphProvider graphProvider, String graphName, boolean fillInEdges,
      long maxNodes, long maxEdges, QueryModel model) {
    this.graphProvider = graphProvider;
    this.graphName = graphName;
    this.fillInEdges = fillInEdges;
    this.maxNodes = maxNodes;
    this.maxEdges = maxEdges;
    this.model = model;
  }

  /**
   * @throws WebApplicationException when thrown on output or processing
   */
  public DataMap getQueryResult() throws WebApplicationException {
    ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(graphProvider.getClass().getClassLoader());
      graphProvider.queryGraphAsDataMapWithQueryObject(graphName, resultMap, model, fillInEdges,
          maxNodes, maxEdges);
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
