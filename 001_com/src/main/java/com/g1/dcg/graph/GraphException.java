package com.g1.dcg.graph;

/**
 * Failure of a graph operation. Unchecked, so it passes through the engine, the stages and the
 * services without being declared; subclasses name the particular failures.
 */
public class GraphException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * With no message, getMessage() gives null.
     */
    public GraphException() {
        super();
    }

    public GraphException(String message) {
        super(message);
    }

    public GraphException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message becomes the cause's toString(), as for RuntimeException(Throwable).
     */
    public GraphException(Throwable cause) {
        super(cause);
    }
}
