/*
 * Writes one error byte and then the message text, the same framing that OutputStreamLazyPrepender
 * gives a failure.
 */
package com.g1.dcg.graph.visualquery;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.ws.rs.core.StreamingOutput;

/**
 * Streams an error message headed with the error byte (-1)
 */
class ErrorStreamer implements StreamingOutput {

	private final String message;

	public ErrorStreamer(String message) {
		this.message = message;
	}

	
	@Override
	public void write(OutputStream outputStream) throws IOException {
		// write(int) keeps the low 8 bits, so -1 goes out as 0xFF.
		outputStream.write(-1);
		PrintWriter pw = new PrintWriter(outputStream);
		pw.write(message);
		// Closing the writer flushes the text and also closes the stream it was given.
		pw.close();
	}
}
