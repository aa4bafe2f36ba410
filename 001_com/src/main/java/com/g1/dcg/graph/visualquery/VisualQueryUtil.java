package com.g1.dcg.graph.visualquery;

import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.AutoReturningGraphEngine;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.neo4j.NeoGraphInterface;
import com.g1.dcg.graph.neo4j.NeoUtils;
import com.g1.dcg.graph.parser.GraphSONWriter;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;

/**
 * This util class is for providing the support for Visual Query.
 */
public class VisualQueryUtil {

    private static final Log log = LogFactory.getLog(VisualQueryUtil.class);

    private static final long TIMEOUT = 60 * 1000; // ms

    /**
     * This method fetches the result of the cypher query
     * on the graph and writes the output
     * in GraphSON format.
     *
     * @param graphEngine
     * @param graphName
     * @param os
     * @param fillInEdges
     * @param maxNodes
     * @param maxEdges
     * @param finalQuery
     * @param bindings
     * @param limit - timeout in seconds for the cypher query.
     */
    public static void queryGraphAsGraphSON(AutoReturningGraphEngine graphEngine, String graphName,
                                            OutputStream os, boolean fillInEdges, long maxNodes,
                                            long maxEdges, String finalQuery, Map<String, Object> bindings, Long limit) {
        try (AutoReturningGraph autoReturningGraph = graphEngine.borrowGraph(graphName, false, false,
                GraphEngine.AccessMode.READ_ONLY)) {

            NeoGraphInterface neoGraphInterface = autoReturningGraph.getNeoGraphInterface();
            GraphDatabaseService gdb = neoGraphInterface.getNativeGraph();

            log.info("CYPHER: " + finalQuery);

            // Finishing the AutoGraph so it is not marked as queried/modified when nothing is actually queried/modified.
            autoReturningGraph.finish();

            // The transaction gets a fixed 60 second timeout, separate from the per-query limit in
            // seconds passed to execute below.
            try (Transaction transaction  = gdb.beginTx(TIMEOUT, TimeUnit.MILLISECONDS)) {

                // Query provided Graph type for Elements that match the Pattern
                Map<String, Object> parameters = new HashMap<>();
                // The parameters map starts empty and is filled by formattedQuery, so it must be
                // built before execute receives it.
                final Result result = gdb.execute(formattedQuery(finalQuery, bindings, parameters), parameters, limit, TimeUnit.SECONDS);
                // The subgraph reads from the live result, so it and the export must stay inside
                // the transaction block.
                Graph queryGraph = new CypherQuerySubGraph(autoReturningGraph, result, fillInEdges, maxNodes, maxEdges, graphEngine.getModelSecurity());

                GraphSONWriter.exportGraphSON(queryGraph, os, maxNodes, maxEdges,
                        new CachingSecurity(graphEngine.getModelSecurity()));
            }
        }
    }

    private static String formattedQuery(String q, Map<String, Object> bindings, Map<String, Object> parameters) {

        // A missing "data" entry, or an empty map, leaves the query text unchanged; a non-DataMap
        // value under "data" throws ClassCastException.
        DataMap dataMap = (DataMap)bindings.get("data");

        if (dataMap != null && dataMap.size() > 0)
        {
            // Every literal occurrence of data['key'] is replaced; keys absent from the query
            // simply cause no change.
            for (String k : dataMap.keySet()) {

                // Process the values
                String v = getValueAsString(dataMap.get(k), parameters);

                // Store the conversion in the query
                q = q.replace("data['" + k + "']", v);
            }
        }

        return q;
    }

    private static String getValueAsString(Object o, Map<String, Object> parameters) {

        // Numbers and temporal values are inlined as literal text; dates and datetimes become
        // epoch milliseconds, times become milliseconds of the day.
        if (o instanceof BigDecimal) return NeoUtils.normalizeBigDecimalString(o.toString());
        if (o instanceof Date) return String.valueOf(((Date) o).getTimeInMilliSeconds());
        if (o instanceof DateTime) return String.valueOf(((DateTime) o).getTimeInMilliSeconds());
        if (o instanceof Time) return String.valueOf(((Time) o).getMillisOfDay());

        // Number returns raw input, and string is passed as a query parameter
        if (o instanceof Number) return String.valueOf(o);

        // String is bound as a query parameter and referenced by name
        String name = "data_" + parameters.size();
        // Names are numbered by current map size, so the first bound string is data_0, the next
        // data_1; each value gets a unique name as long as nothing else adds to this map. A null
        // value is bound as the text "null".
        parameters.put(name, String.valueOf(o));
        return "$" + name;
    }

}
