package com.g1.dcg.graph;

/**
 * A node, relationship or property that was asked for is not in the model, for example because it
 * was deleted while it was being read.
 */
public class ElementNotFoundException extends GraphException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked like every GraphException, so callers need not declare it.
     */
    public ElementNotFoundException(String message) {
        super(message);
    }

    public ElementNotFoundException(Throwable cause) {
        super(cause);
    }
}
