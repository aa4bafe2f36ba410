/*
 * Streams the result of a Cypher query on a graph, where the query is built either from a pattern
 * model or from a raw string. Each constructor fills exactly one of model and query and sets the
 * other to null. writeOutput tests model to choose which GraphProvider overload receives the
 * stream and the limit. The parent streamer is given the provider's class loader and this class's
 * log.
 */
package com.g1.dcg.graph.visualquery;

import com.g1.dcg.graph.GraphProvider;

import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Visual cypher query streamer.
 */
class VisualCypherQueryStreamer extends LazyPrependingStreamer implements
		StreamingOutput {
	private static final Log log = LogFactory
			.getLog(VisualCypherQueryStreamer.class);

	private final GraphProvider graphProvider;
	private final String graphName;
	private final PatternQueryModel model;
	private final String query;
	private final long limit;

	VisualCypherQueryStreamer(GraphProvider graphProvider, String graphName,
			PatternQueryModel model, long limit) {
		super(graphProvider.getClass().getClassLoader(), log);
		this.graphProvider = graphProvider;
		this.graphName = graphName;
		this.model = model;
		this.limit = limit;
		this.query = null;
	}

	VisualCypherQueryStreamer(GraphProvider graphProvider, String graphName,
			String query, long limit) {
		super(graphProvider.getClass().getClassLoader(), log);
		this.graphProvider = graphProvider;
		this.graphName = graphName;
		this.model = null;
		this.limit = limit;
		this.query = query;
	}

	/**
	 * A non-null model always takes priority. Otherwise the string is passed on, even if it is
	 * null.
	 */
	@Override
	protected void writeOutput(OutputStreamLazyPrepender lazyLoadingStream) {
		if (model != null) {
			graphProvider
					.queryGraphAsGraphTypeWithVisualCypherQueryObject(graphName, lazyLoadingStream,
							model, limit);
		} else {
			graphProvider
					.queryGraphAsGraphTypeWithVisualCypherQueryObject(graphName, lazyLoadingStream,
							query, limit);
		}
	}
}
