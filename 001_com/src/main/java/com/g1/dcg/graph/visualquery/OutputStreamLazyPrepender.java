/*
 * Output stream wrapper that writes a one-byte status prefix before the first data, or on close if
 * nothing was written. The reader therefore always gets a leading status byte. The prefix can be
 * changed until that first write, which lets a caller switch to an error marker after a failure.
 */
package com.g1.dcg.graph.visualquery;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a prefix byte to the underlying stream before the first data written (or on close if nothing was written).
 */
class OutputStreamLazyPrepender extends OutputStream {

	private final OutputStream outputStream;
	/**
	 * Only the low 8 bits reach the stream, so -1 is sent as 0xFF.
	 */
	private int prefix;
	/**
	 * Becomes true once the prefix is sent; after that, setPrefix has no effect.
	 */
	private boolean written = false;

	/**
	 * Create the stream with its underlying output stream.
	 */
	public OutputStreamLazyPrepender(OutputStream outputStream, int prefix) {
		this.outputStream = outputStream;
		this.prefix = prefix;
	}

	public void setPrefix(int prefix) {
		this.prefix = prefix;
	}

	public boolean isWritten() {
		return written;
	}
	
	@Override
	public void write(int b) throws IOException {
		if (written) {
			outputStream.write(b);
		}
		else  {
			outputStream.write(prefix);
			written = true;
			outputStream.write(b);
		}
	}

	@Override
	public void write(byte[] b) throws IOException {
		if (written) {
			outputStream.write(b);
		}
		else  {
			outputStream.write(prefix);
			written = true;
			outputStream.write(b);
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (written) {
			outputStream.write(b, off, len);
		}
		else  {
			outputStream.write(prefix);
			written = true;
			outputStream.write(b, off, len);
		}
	}

	/**
	 * Flushing does not send the prefix.
	 */
	@Override
	public void flush() throws IOException {
		outputStream.flush();
	}

	@Override
	public void close() throws IOException {
		if (written) {
			outputStream.close();
		}
		else  {
			// An empty output still gets its prefix, so the reader can tell success from failure.
			outputStream.write(prefix);
			written = true;
			outputStream.close();
		}
	}
}
