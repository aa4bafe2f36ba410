package com.g1.dcg.graph.stream;

import com.g1.dcg.graph.util.LogUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.ws.rs.WebApplicationException;

import org.apache.commons.logging.Log;

/**
 * delegates to the written output of a subclass writing it through an {@link OutputStreamLazyPrepender} that delays
 * writing the output to the output stream until a single byte has been written to the {@link OutputStreamLazyPrepender}
 * and then writes the first byte to the {@link OutputStream} provided by {@link #write(java.io.OutputStream)}.
 * On an error before anything was written, the prefix is set to -1 and the error message is written with a
 * {@link PrintWriter}.
 */
abstract class LazyPrependingStreamer {

  private final ClassLoader classLoader;
  private final Log log;

  /**
   * @param classLoader the classloader to change to before calling #writeOutput.
   * @param log the Logger to use in exception handling.
   */
  LazyPrependingStreamer(ClassLoader classLoader, Log log) {
    this.classLoader = classLoader;
    this.log = log;
  }

  /**
   * write data taking care to delegate writing to the graph provider with the correct classloader
   * and dealing with exceptions.
   *
   * @param outputStream the stream that the output of writeOutput is written to through an
   * {@link OutputStreamLazyPrepender}
   * @throws IOException thrown on streaming I/O issue.
   * @throws WebApplicationException thrown from unhandled exception during processing
   */
  public void write(OutputStream outputStream) throws IOException, WebApplicationException {
    ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
    // Starts with prefix 0; nothing reaches the real stream until writeOutput writes its first
    // byte.
    OutputStreamLazyPrepender outputStreamLazyPrepender = new OutputStreamLazyPrepender(outputStream, 0);
    try {
      Thread.currentThread().setContextClassLoader(classLoader);
      writeOutput(outputStreamLazyPrepender);
    } catch (Throwable e) {
      // When output has already started, an error message would corrupt the partial data, so the
      // failure goes to the container.
      if (outputStreamLazyPrepender.isWritten()) {
        // output has already started, so no error message can be written; rethrow wrapped
        LogUtil.logExceptionAsWarning(log,"Exception thrown after writing stream ", e);
        throw new WebApplicationException(e);
      } else {
        // nothing written yet, so write the error prefix followed by the message
        outputStreamLazyPrepender.setPrefix(-1);
        PrintWriter pw = new PrintWriter(outputStreamLazyPrepender);
        // A null message falls back to the exception class name, so the client never gets an empty
        // error text.
        String message = (e.getMessage() != null ? e.getMessage() : e.getClass().getName());
        pw.write(message);
        pw.close();
        LogUtil.logExceptionAsWarning(log,"Exception thrown while writing stream ", e);
      }
    } finally {
      Thread.currentThread().setContextClassLoader(contextClassLoader);
    }
  }

  /**
   * @param outputStreamLazyPrepender writing a single byte leads to the prefix being written to the
   * OutputStream passed in the {@link #write(java.io.OutputStream)} call and all other bytes
   * written to this instance in this method will be written to that outputstream.
   */
  abstract void writeOutput(OutputStreamLazyPrepender outputStreamLazyPrepender);

}
