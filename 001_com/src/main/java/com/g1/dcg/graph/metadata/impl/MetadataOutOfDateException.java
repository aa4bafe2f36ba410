/*
 * MetadataException subtype for stale metadata; its four constructors forward nothing, a message,
 * a message and cause, or a cause to the superclass.
 */
package com.g1.dcg.graph.metadata.impl;

/**
 * Thrown when metadata is out-of-date and needs refreshed
 */
public class MetadataOutOfDateException extends MetadataException {
    public MetadataOutOfDateException() {
    }

    public MetadataOutOfDateException(String message) {
        super(message);
    }

    public MetadataOutOfDateException(String message, Throwable cause) {
        super(message, cause);
    }

    public MetadataOutOfDateException(Throwable cause) {
        super(cause);
    }
}
