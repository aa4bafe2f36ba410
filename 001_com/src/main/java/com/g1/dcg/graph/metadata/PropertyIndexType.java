/*
 * Index kinds for a property; declaration order fixes each ordinal and byte value.
 */
package com.g1.dcg.graph.metadata;

public enum PropertyIndexType {
    NULL,
    NONE,
    EXACT,
    CASEINSENSITIVE;

    public byte ordinalAsByte() {
        return (byte)ordinal();
    }
}
