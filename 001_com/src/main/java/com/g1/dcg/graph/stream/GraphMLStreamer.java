/*
 * Streams a graph, or a query over it, as GraphML through the provider. The two package-level
 * constructors pick the mode: one stores query XML and leaves the model null, the other stores a
 * QueryGraphSettingsModel with an empty query string. writeOutput chooses the provider call from
 * those fields, and the inherited write method sets the class loader and turns an early failure
 * into the error prefix and message.
 */
package com.g1.dcg.graph.stream;

import com.g1.dcg.graph.GraphProvider;
import com.g1.dcg.graph.query.model.QueryGraphSettingsModel;

import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * write data taking care to delegate writing to the graph provider with the correct classloader and
 * dealing with exceptions
 */
class GraphMLStreamer extends LazyPrependingStreamer implements StreamingOutput {

  private static final Log log = LogFactory.getLog(GraphMLStreamer.class);

  private final GraphProvider graphManager;
  private final String graphName;
  private final String queryXml;
  private final QueryGraphSettingsModel model;
  private final boolean fillInEdges;
  private final long maxNodes;
  private final long maxEdges;

  /**
   * Shared by both public-facing constructors; each supplies one of queryXml or model and fills
   * the other with an empty string or null.
   */
  private GraphMLStreamer(GraphProvider graphProvider, String graphName, String queryXml,
      QueryGraphSettingsModel model, boolean fillInEdges, long maxNodes, long maxEdges) {
    super(graphProvider.getClass().getClassLoader(), log);
    this.graphManager = graphProvider;
    this.graphName = graphName;
    this.queryXml = queryXml;
    this.model = model;
    this.fillInEdges = fillInEdges;
    this.maxNodes = maxNodes;
    this.maxEdges = maxEdges;
  }
  GraphMLStreamer(GraphProvider graphProvider, String graphName, String queryXml, 
      boolean fillInEdges, long maxNodes, long maxEdges) {
   this(graphProvider, graphName, queryXml, null, fillInEdges, maxNodes, maxEdges);
  }

  GraphMLStreamer(GraphProvider graphProvider, String graphName, QueryGraphSettingsModel model, 
      boolean fillInEdges, long maxNodes, long maxEdges) {
   this(graphProvider, graphName, "", model, fillInEdges, maxNodes, maxEdges);
  }

  @Override
  void writeOutput(OutputStreamLazyPrepender outputStreamLazyPrepender) {
    // The model is checked first: with a model the provider is asked for type graphML; without
    // one, an empty query string calls getGraphML with only the limits, and any other string is
    // run as a query with a fixed true flag.
    if (model != null) {
      graphManager.queryGraphAsGraphTypeWithQueryObject("graphML", graphName, outputStreamLazyPrepender, 
          model, fillInEdges, maxNodes, maxEdges);
    } else if (queryXml.isEmpty()) {
      graphManager.getGraphML(graphName, outputStreamLazyPrepender, maxNodes, maxEdges);
    } else {
      graphManager.queryGraphAsGraphML(graphName, outputStreamLazyPrepender, queryXml, true,
          fillInEdges, maxNodes, maxEdges);
    }
  }

}
