package com.g1.dcg.graph.metadata.impl;

import com.g1.dcg.graph.GraphException;

/**
 * Thrown when the metadata (schema) of a model cannot be read, stored or changed as asked, for
 * example when a type or property is not defined or a change conflicts with existing data. A
 * graph failure like any other, so callers that catch GraphException catch it too.
 */
public class MetadataException extends GraphException {

    /**
     * Fixed at 1, so a serialized exception still reads back while the class keeps its fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The constructors mirror those of Exception: message, cause, both or neither.
     */
    public MetadataException() {
    }

    public MetadataException(String message) {
        super(message);
    }

    public MetadataException(String message, Throwable cause) {
        super(message, cause);
    }

    public MetadataException(Throwable cause) {
        super(cause);
    }
}
