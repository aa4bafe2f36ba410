/*
 * Contract for an executable query: its script text, bindings and optional result limit.
 */
package com.g1.dcg.graph.query;

import com.g1.dcg.stage.DataMap;

public interface Query {
    String getScript();
    DataMap getDataMap();
    Long getLimit();
}
