/*
 * Wraps an output stream so that one prefix byte is written to it just before the first data, or
 * at close if no data was written. Every write method and close check the written flag, emit the
 * prefix once, then pass the call through. Flush passes through without emitting the prefix. The
 * prefix can be changed with setPrefix until it has been written.
 */
package com.g1.dcg.graph.stream;

import java.io.IOException;
import java.io.OutputStream;

class OutputStreamLazyPrepender extends OutputStream {
    private final OutputStream outputStream;
    /**
     * Written through OutputStream.write(int), so only its low eight bits reach the wrapped
     * stream.
     */
    private int prefix;
    /**
     * Set right after the prefix is written and never cleared, so later calls go straight to the
     * wrapped stream.
     */
    private boolean written = false;

    public OutputStreamLazyPrepender(OutputStream outputStream, int prefix) {
        this.outputStream = outputStream;
        this.prefix = prefix;
    }

    /**
     * Only takes effect if called before any write or close has emitted the prefix.
     */
    public void setPrefix(int prefix) {this.prefix = prefix;}

    /**
     * True once any write or close has sent the prefix, that is, once the wrapped stream has
     * received bytes through this wrapper.
     */
    public boolean isWritten() {
        return written;
    }

    @Override public void write(int b) throws IOException{
        if(written){
            outputStream.write(b);
        } else {
            outputStream.write(prefix);
            written = true;
            outputStream.write(b);
        }
    }
    @Override public void write(byte[] b) throws IOException{
        if(written){
            outputStream.write(b);
        } else {
            outputStream.write(prefix);
            written = true;
            outputStream.write(b);
        }
    }

    @Override public void write(byte[] b, int off, int len) throws IOException{
        if(written){
            outputStream.write(b, off, len);
        } else {
            outputStream.write(prefix);
            written = true;
            outputStream.write(b, off, len);
        }
    }

    /**
     * Flushing before any write sends no prefix, so an early flush leaves the wrapped stream
     * empty.
     */
    @Override public void flush() throws IOException{
        outputStream.flush();
    }

    @Override
    public void close() throws IOException{
        // Even with no data written, the prefix goes out before closing, so the wrapped stream
        // never closes empty.
        if(written){
            outputStream.close();
        } else {
            outputStream.write(prefix);
            written = true;
            outputStream.close();
        }
    }
}
