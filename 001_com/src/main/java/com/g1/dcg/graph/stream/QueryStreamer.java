/*
 * Streams the result of a graph query as a JAX-RS StreamingOutput. The graph provider writes
 * straight into the prefix-adding stream that the base class hands over. Graph name, settings
 * model, edge fill-in flag and limit are fixed at construction and passed unchanged to the
 * provider.
 */
package com.g1.dcg.graph.stream;

import com.g1.dcg.graph.GraphProvider;
import com.g1.dcg.graph.query.model.QueryGraphSettingsModel;

import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class QueryStreamer extends LazyPrependingStreamer implements StreamingOutput {
    private static final Log log = LogFactory.getLog(QueryStreamer.class);
    private final GraphProvider graphProvider;
    private final String graphName;
    private final QueryGraphSettingsModel model;

    private final boolean fillInEdges;
    private final long limit;

    QueryStreamer(GraphProvider graphProvider, String graphName, QueryGraphSettingsModel model, boolean fillInEdges, long limit) {
        // The base class gets the class loader of the provider's runtime class, together with this
        // class's logger.
        super(graphProvider.getClass().getClassLoader(), log);
        this.graphProvider = graphProvider;
        this.graphName = graphName;
        this.model = model;
        this.fillInEdges = fillInEdges;
        this.limit = limit;
    }

    @Override
    protected void writeOutput(OutputStreamLazyPrepender outputStreamLazyPrepender) {
        graphProvider.queryGraphAsGraphTypeWithQueryObject(graphName, outputStreamLazyPrepender, model, fillInEdges, limit);
    }
}
