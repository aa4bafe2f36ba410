package com.g1.dcg.graph.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.ws.rs.core.StreamingOutput;

/**
 * Error streamer writes a message indicating an error.
 */
class ErrorStreamer implements StreamingOutput {

  private final String message;

  /**
   * @param message the message to stream
   */
  public ErrorStreamer(String message) {
    this.message = message;
  }

  @Override
  public void write(OutputStream outputStream) throws IOException {
    // first byte -1 marks the stream as an error message
    outputStream.write(-1);
    PrintWriter pw = new PrintWriter(outputStream);
    pw.write(message);
    // Closing the writer flushes the message and also closes the given output stream.
    pw.close();
  }

}
