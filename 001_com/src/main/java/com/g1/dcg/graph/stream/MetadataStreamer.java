package com.g1.dcg.graph.stream;

import com.g1.dcg.graph.GraphProvider;

import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * write the metadata for a space taking care to delegate writing to the graph provider with the correct classloader and
 * dealing with exceptions
 */
class MetadataStreamer extends LazyPrependingStreamer implements StreamingOutput {

  private static final Log log = LogFactory.getLog(MetadataStreamer.class);

  private final GraphProvider graphProvider;
  private final String graphName;

  public MetadataStreamer(GraphProvider graphProvider, String graphName) {
    super(graphProvider.getClass().getClassLoader(), log);
    this.graphProvider = graphProvider;
    this.graphName = graphName;
  }

  /**
   * The success byte goes out with the first data written, so a failure before that is marked
   * with -1 and its message.
   */
  @Override
  void writeOutput(OutputStreamLazyPrepender outputStreamLazyPrepender) {
    // zero is passed for both node and edge limits when reading metadata
    graphProvider.getGraphML(graphName, outputStreamLazyPrepender, 0, 0);
  }
}
