package com.g1.dcg.graph.metadata.impl;

/**
 * Thrown when meta-data (whether a node or edge type, or a property) has already been declared.
 */
public class MetadataAlreadyDefinedException extends MetadataException {
    /**
     * A subtype of MetadataException, so callers catching the parent also catch this.
     */
    public MetadataAlreadyDefinedException() {
    }

    public MetadataAlreadyDefinedException(String message) {
        super(message);
    }

    public MetadataAlreadyDefinedException(String message, Throwable cause) {
        super(message, cause);
    }

    public MetadataAlreadyDefinedException(Throwable cause) {
        super(cause);
    }
}
