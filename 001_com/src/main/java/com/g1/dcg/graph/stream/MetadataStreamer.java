package com.g1.dcg.graph.stream;

import com.g1.dcg.graph.GraphProvider;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

/**
 * write the metadata for a space taking care to delegate writing to the graph provider with the correct classloader and
 * dealing with exceptions
 */
class MetadataStreamer implements StreamingOutput {

  private final GraphProvider graphProvider;
  private final String graphName;

  public MetadataStreamer(GraphProvider graphProvider, String graphName) {
    this.graphProvider = graphProvider;
    this.graphName = graphName;
  }

  /**
   * write data taking care to perform any initialization and clean reset at the end
   */
  @Override
  public void write(OutputStream outputStream) throws IOException,
      WebApplicationException {
    ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(graphProvider.getClass().getClassLoader());
      // Writes the success byte before any data, so a failure after it cannot be marked with -1 in
      // the stream.
      outputStream.write(0);
      // zero is passed for both node and edge limits when reading metadata
      graphProvider.getGraphML(graphName, outputStream, 0, 0);
    } catch (RuntimeException e) {
      // wrap runtime exceptions in a WebApplicationException
      throw new WebApplicationException(e);
    } finally {
      Thread.currentThread().setContextClassLoader(contextClassLoader);
    }
  }
}
