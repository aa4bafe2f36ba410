package com.g1.dcg.graph.neo4j;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;

/**
 * Writes traced database operations to a text file, one line each: the time, the thread, the
 * operation and its arguments. Each line is flushed as it is written, so the trace is complete up
 * to the last operation even if the server stops.
 */
class PrintOperationWriter implements Closeable {

    private final PrintWriter writer;

    PrintOperationWriter(File file) throws IOException {
        // The file is created or emptied, then written as UTF-8 whatever the platform default
        // charset is.
        this.writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)));
    }

    /**
     * Array arguments, such as labels, are written element by element.
     */
    synchronized void writeOperation(String operation, Object... arguments) {
        // The whole line is built first so one println writes it; the method lock keeps lines from
        // different threads whole and in order.
        StringBuilder line = new StringBuilder();
        line.append(Instant.now()).append(" [").append(Thread.currentThread().getName()).append("] ").append(operation).append('(');
        for (int i = 0; i < arguments.length; i++) {
            if (i > 0) {
                line.append(", ");
            }
            Object argument = arguments[i];
            // A nested array prints its elements rather than its identity, and a null argument
            // prints as "null".
            line.append(argument instanceof Object[] ? Arrays.deepToString((Object[]) argument) : String.valueOf(argument));
        }
        line.append(')');
        writer.println(line);
        writer.flush();
    }

    @Override
    public synchronized void close() {
        writer.close();
    }
}
