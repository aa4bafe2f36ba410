/*
 * Stand-in for the host platform's dataflow stage SDK: a record of named fields, each holding a
 * typed value, kept in the order the fields were first set.
 */
package com.g1.dcg.stage;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataMap extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public DataMap() {
    }

    /**
     * Copies the fields of the given map.
     */
    public DataMap(Map<String, ?> fields) {
        super(fields);
    }

}
