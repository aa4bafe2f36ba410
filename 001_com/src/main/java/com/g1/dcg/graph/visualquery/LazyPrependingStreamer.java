package com.g1.dcg.graph.visualquery;

import com.g1.dcg.graph.util.LogUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.ws.rs.WebApplicationException;

import org.apache.commons.logging.Log;

/**
 * This handles the logging necessary for the query streamer. A subclass must extend this and fill in the writeOutput
 * method to complete the implementation.
 * The error handling code is written here in a single place, so exceptions thrown by writeOutput are handled here.
 * The error message will be written here on an exception.  
 */
abstract class LazyPrependingStreamer {

	private final ClassLoader classLoader;
	private final Log log;

	LazyPrependingStreamer(ClassLoader classLoader, Log log) {
		this.classLoader = classLoader;
		this.log = log;
	}

	
	/**
	 * We will assume that by default the first character is an entity meaning to execute a success function. If an
	 * error occurs before anything was written, an error character (-1) is prepended instead, followed by the message.
	 */
	public void write(OutputStream outputStream) throws IOException, WebApplicationException {
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		OutputStreamLazyPrepender outputStreamLazyPrepender = new OutputStreamLazyPrepender(outputStream, 0);
		try {
			Thread.currentThread().setContextClassLoader(classLoader);
			writeOutput(outputStreamLazyPrepender);
		}
		catch (Throwable e) {
			if (outputStreamLazyPrepender.isWritten()) {
				LogUtil.logExceptionAsWarning(log, "Exception thrown after writing stream ", e);
				throw new WebApplicationException(e);
			}
			else { 
				// Nothing has been written yet, so changing the prefix makes the stream start with
				// -1 instead of 0.
				outputStreamLazyPrepender.setPrefix(-1);
				PrintWriter pw = new PrintWriter(outputStreamLazyPrepender);
				// Falls back to the class name when the exception has no message.
				String message = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
				pw.write(message);
				pw.close();
				LogUtil.logExceptionAsWarning(log, "Exception thrown while writing stream ", e);
			}
		}
		finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
	}

	/**
	 * Either stream the successful output (headed with 0) or the error message (headed with -1).
	 * 
	 * @param outputStreamLazyPrepender the self-preceding stream
	 */
	abstract void writeOutput(OutputStreamLazyPrepender outputStreamLazyPrepender);
}
