package com.g1.dcg.graph.visualquery;

import com.g1.dcg.graph.GraphProvider;

import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The implementation of the {@link StreamingOutput} interface for
 * visual query. It directly writes the query response to the output stream.
 *
 */
class VisualQueryStreamer extends LazyPrependingStreamer implements StreamingOutput {

    private static final Log log = LogFactory.getLog(VisualQueryStreamer.class);

    private final GraphProvider graphManager;
    private final String graphName;
    private final PatternQueryModel model;
    private final long limit;


    /*
    * Constructor for VisualQueryStreamer.
    */
    VisualQueryStreamer(GraphProvider graphManager, String graphName,
                        PatternQueryModel model, long limit) {

        // The graph provider's own class loader is handed to the base streamer, so the write runs
        // with the loader that can see the provider's classes rather than whatever loader the
        // calling thread carries.
        super(graphManager.getClass().getClassLoader(), log);

        this.graphManager = graphManager;
        this.graphName = graphName;
        this.model = model;
        this.limit = limit;

    }


    /*
    * Writes the visual query response on the output stream.
    */
    @Override
    protected void writeOutput(OutputStreamLazyPrepender outputStream) {
        // Results are written straight into the prepending stream, so nothing is buffered here;
        // the limit is passed through unchanged.
        graphManager.queryGraphAsGraphTypeWithVisualQueryObject(
                graphName,
                outputStream,
                model, limit);
    }
}
