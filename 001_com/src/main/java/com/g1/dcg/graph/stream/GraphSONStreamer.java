/*
 * Streams a graph, or a query over it, as GraphSON through the provider. One constructor keeps
 * query XML with a null model, the other keeps a QueryGraphSettingsModel with an empty query
 * string, and writeOutput branches on those two fields. The inherited write method installs the
 * provider's class loader first and, if nothing was written when an exception occurs, writes the
 * -1 prefix and the message instead.
 */
package com.g1.dcg.graph.stream;

import com.g1.dcg.graph.GraphProvider;
import com.g1.dcg.graph.query.model.QueryGraphSettingsModel;

import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Support GraphSON streaming for graphs. Delegates actual streaming to the {@link GraphProvider}
 * and uses it's own Exception handling and Class loading
 * 
 */
class GraphSONStreamer extends LazyPrependingStreamer implements StreamingOutput {

  private static final Log log = LogFactory.getLog(GraphSONStreamer.class);

  private final GraphProvider graphProvider;
  private final String graphName;
  private final String queryXml;
  private final QueryGraphSettingsModel model;
  private final boolean fillInEdges;
  private final long maxNodes;
  private final long maxEdges;

  /**
   * Both package-level constructors funnel into this one, supplying either queryXml or model and
   * defaulting the other to an empty string or null.
   */
  private GraphSONStreamer(GraphProvider graphProvider, String graphName, String queryXml,
      QueryGraphSettingsModel model, boolean fillInEdges, long maxNodes, long maxEdges) {
    super(graphProvider.getClass().getClassLoader(), log);
    this.graphProvider = graphProvider;
    this.graphName = graphName;
    this.queryXml = queryXml;
    this.model = model;
    this.fillInEdges = fillInEdges;
    this.maxNodes = maxNodes;
    this.maxEdges = maxEdges;
  }

  GraphSONStreamer(GraphProvider graphProvider, String graphName, String queryXml,
      boolean fillInEdges, long maxNodes, long maxEdges) {
    this(graphProvider, graphName, queryXml, null, fillInEdges, maxNodes, maxEdges);
  }

  GraphSONStreamer(GraphProvider graphProvider, String graphName, QueryGraphSettingsModel model, 
      boolean fillInEdges, long maxNodes, long maxEdges) {
    this(graphProvider, graphName, "", model, fillInEdges, maxNodes, maxEdges);
  }

  @Override
  protected void writeOutput(OutputStreamLazyPrepender outputStreamLazyPrepender) {
    // A model takes precedence and is sent with the type graphSON; with no model, an empty query
    // string fetches via getGraphSON using just the node and edge limits, while a non-empty one is
    // run as a query with a fixed true flag.
    if (model != null) {
      graphProvider.queryGraphAsGraphTypeWithQueryObject("graphSON", graphName, 
          outputStreamLazyPrepender, model, fillInEdges, maxNodes, maxEdges);
    } else if (queryXml.isEmpty()) {
      graphProvider.getGraphSON(graphName, outputStreamLazyPrepender, maxNodes, maxEdges);
    } else {
      graphProvider.queryGraphAsGraphSON(graphName, outputStreamLazyPrepender, queryXml, true,
          fillInEdges, maxNodes, maxEdges);
    }
  }

}
