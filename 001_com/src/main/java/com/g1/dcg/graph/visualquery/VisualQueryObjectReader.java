/*
 * Turns a pattern query model into an executable Query for a graph and copies each input's name
 * and value into the query's data map.
 */
package com.g1.dcg.graph.visualquery;

import com.g1.dcg.graph.AutoReturningGraphEngine;
import com.g1.dcg.graph.query.Query;

import java.util.List;

/**
 * Reads a visual query object to populate a graph entity query
 */
public class VisualQueryObjectReader {
    public static Query getQuery(String graphName,
            PatternQueryModel model, AutoReturningGraphEngine graphEngine) {

        Query query = new PatternQueryModelQuery(model.pattern,
                graphName, graphEngine);
        // Null input data, a null input list or an empty input list leaves the data map as
        // PatternQueryModelQuery created it.
        final InputData inputData = model.inputData;
        if (inputData != null) {
            final List<Input> input = inputData.input;
            if (input != null && !input.isEmpty()) {
                for (Input i : input) {
                    query.getDataMap().put(i.name, i.value);
                }
            }
        }
        return query;
    }

}
