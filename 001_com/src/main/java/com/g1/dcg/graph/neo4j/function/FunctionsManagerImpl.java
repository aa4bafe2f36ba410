/*
 * Runs read-only "top N" queries against a Neo4j-backed graph and returns the matching nodes,
 * counts or averages to the caller. Each public query borrows a read-only graph from graphEngine
 * and checks read rights through modelSecurity. It then builds a Cypher string with
 * backtick-quoted names, calls graph.finish(), and runs the query in a native transaction bounded
 * by the caller's timeout. Rows become DataMaps through toDataMap and the convert helpers. Most
 * methods wrap them as {"success", "Error", "result": {"nodes": [...]}}, while two return plain
 * lists and rethrow graph failures unchecked. The setters must run first, and while
 * setProductSecurityManager has not been called every security check is skipped.
 */
package com.g1.dcg.graph.neo4j.function;

import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.AutoReturningGraphEngine;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.GraphEngineSettingsManager;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.NodeTypeImpl;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;
import com.g1.dcg.graph.neo4j.NeoGraphInterface;
import com.g1.dcg.graph.neo4j.NeoUtils;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.security.GraphSecurityFactory;
import com.g1.dcg.graph.security.IdGenerator;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CloseableIterableAdapter;
import com.g1.dcg.graph.util.CollectionUtils;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.api.security.ProductSecurityManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.kernel.impl.core.NodeProxy;

import util.DiscoveryResultUtil;

/**
 *  Implementation for a functions manager.
 */
public class FunctionsManagerImpl implements FunctionsManager {
    /**
     * Source of read-only graphs for every query, and it must be set before any public method
     * runs. Each borrowed graph is closed by the try-with-resources blocks below.
     */
    private AutoReturningGraphEngine graphEngine = null;
    /**
     * Builds every result map, every node copy made in toDataMap and every per-row map in the
     * convert helpers.
     */
    private DataMapFactory dataMapFactory;
    private GraphEngineSettingsManager graphEngineSettingsManager;
    /**
     * Stays null until setProductSecurityManager runs. Every check in this class tests for null
     * first, so with no security manager all types and properties count as readable.
     */
    private GraphSecurity modelSecurity;
    /**
     * Values accepted for the direction argument of getTopNConnected. DIRECTION_BOTH is never
     * compared because the switch default already covers it.
     */
    private static final String DIRECTION_IN = "in";
    private static final String DIRECTION_OUT = "out";
    private static final String DIRECTION_BOTH = "both";

    /**
     * Schema type names that getAndCheckNumericType accepts for the averaging queries. Any other
     * type, such as a string property, is rejected before a query is built.
     */
    private Set<String> supportedNumericTypes =
            new HashSet<>(Arrays.asList("int", "long", "double", "float", "bigdecimal"));

    private static final Log log = LogFactory.getLog(FunctionsManagerImpl.class);

    public void setGraphEngine(AutoReturningGraphEngine graphEngine) {
        this.graphEngine = graphEngine;
    }

    public void setDataMapFactory(DataMapFactory dataMapFactory) {
        this.dataMapFactory = dataMapFactory;
    }

    public void setGraphEngineSettingsManager(GraphEngineSettingsManager graphEngineSettingsManager) {
        this.graphEngineSettingsManager = graphEngineSettingsManager;
    }

    public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
        // Derives the model-level security object from the product security manager and registers
        // its security type at once. Later checks in this class only call hasRead and checkRead on
        // it.
        GraphSecurityFactory graphSecurityFactory = new GraphSecurityFactory(productSecurityManager);
        this.modelSecurity = graphSecurityFactory.newModelSecurity();
        modelSecurity.registerSecurityType();
    }

    /**
     * Finds the count of the number of related relationships for each node by entity type or by entity type and
     * relationship.
     *
     * @param graphName The graph name.
     * @param entityType The entity type of the nodes.
     * @param relationshipLabel The relations type for which to get the count per node.
     * @param otherEntityType If not supplied implies all types.
     * @param n The n in Top N
     * @param timeout Query timeout in milliseconds.
     * @return List of objects of TopNCount class.
     */

    @Override
    public  <V> List<TopNCount<V>> getTopNRelationshipCount(
            String graphName, String entityType, String relationshipLabel, String otherEntityType, int n, long timeout)
    {
        // Rows are appended in the order Cypher returns them, which is already sorted by count
        // descending and cut to n.
        List<TopNCount<V>> topNCounts = new ArrayList<>();
        try (AutoReturningGraph graph = graphEngine.borrowGraph(
               graphName, false, false, GraphEngine.AccessMode.READ_ONLY)) {

            // Each check does nothing when its argument is null, so a null type or label means
            // "any" and is not checked here.
            checkReadForNodeType(graph,entityType);
            checkReadForEdgeLabel(graph, relationshipLabel);
            checkReadForNodeType(graph,otherEntityType);

            NeoGraphInterface graphAutoTx = graph.getNeoGraphInterface();
            GraphDatabaseService nativeGraph = graphAutoTx.getNativeGraph();

            String source = "s";
            String whereClause = "";
            // With no entity type, every node label can match. The rows are briefly renamed so the
            // shared exclusion clause, which always tests a variable named n, can drop historic
            // and unreadable node types.
            if( entityType != null) {
                source += ":"+quoteName(entityType);
            } else {
                // Produces, for example, " WITH s AS n, r WHERE NOT n:_stp_historic  AND NOT
                // n:`Secret`  WITH n AS s, r". This keeps s and r in scope for the RETURN clause.
                whereClause = " WITH s AS n, r "+getWhereClauseToExcludeUnSecureTypes(graph)+" WITH n AS s, r";
            }
            String relationship = "r";
            if( relationshipLabel != null) {
                relationship += ":"+quoteName(relationshipLabel);
            }
            String target = "t";
            if( otherEntityType != null) {
                target = "t: "+quoteName(otherEntityType);
            }
            // For entityType "Trip", no label, no other type and n=5, this gives
            // "MATCH(s:`Trip`)-[r]-(t) RETURN s, count(r) as count ORDER BY count DESC LIMIT 5".
            // The pattern is undirected, so relationships in both directions are counted.
            String cypher = "MATCH("+source+")-["+relationship+"]-("+target+")"+whereClause+" RETURN s, count(r) as count ORDER BY count DESC LIMIT "+n;

            // Schema lookups and security checks are already done. The query below runs in its own
            // native transaction, not in the borrowed graph's transaction.
            graph.finish(); // Commit our work, so we don't tie up transactions.
            // The timeout bounds the whole query. The transaction is closed by try-with-resources
            // without a success mark, which is enough for a read.
            try( Transaction transaction = nativeGraph.beginTx(timeout, TimeUnit.MILLISECONDS) ) {
                log.debug("getTopNRelationshipCount: "+cypher);

                Result result = nativeGraph.execute( cypher );
                while ( result.hasNext() )
                {
                    Map<String, Object> map = result.next();

                    // Cypher count() yields a Long and node columns yield Node proxies, so these
                    // casts match the RETURN clause above.
                    Long count = (Long)map.get("count");
                    Node nativeNode = (NodeProxy)map.get("s");

                    // Each node is copied into a fresh DataMap through toDataMap while the native
                    // transaction is still open.
                    topNCounts.add( new TopNCount(toDataMap(graphAutoTx, nativeNode), count, true ));
                }
            }
        } catch (GraphException e) {
            // Like the other list-returning function, a graph failure reaches the caller as an
            // unchecked exception.
            throw new RuntimeException(e);
        }
        return topNCounts;
    }

    /**
     * getTopNRelatedRelationshipPropertyAverage - Traverse relationship of input type and calculate average value of a given property of the
     * relationship, and return the top (or bottom) n values.
     *
     * @param graphName The graph name.
     * @param entityType The entity type of the entities whose relationships are traversed.
     * @param relationshipLabel The relationship label to be traversed.
     * @param property The property of the relationship to be averaged.
     * @param n The n in "Top N".
     * @param asc Whether to order the value ascending.
     * @param timeout The query timeout in milliseconds.
     * @return The top (or bottom) n values.
     */

    @Override
    public DataMap getTopNRelatedRelationshipPropertyAverage(String graphName, String entityType,
                 String relationshipLabel, String property, int n, boolean asc, long timeout)
    {
        DataMap resultMap = dataMapFactory.create();

        List<TopNAverage> averages = new ArrayList<>();
        try (AutoReturningGraph graph =  graphEngine.borrowGraph(
                graphName, false, false, GraphEngine.AccessMode.READ_ONLY)) {

            GraphMetadataImpl graphMetadata = graph.getGraphMetadataManager().getGraphSchema();
            // Fails with IllegalArgumentException when the property is missing from the edge
            // schema or is not numeric. Only GraphException is caught below, so this propagates to
            // the caller instead of becoming a "success": false map.
            checkNumericType(graphMetadata.getEdgeProperties(),property);
            checkReadForNodeType(graph,entityType);
            // Checks read on the label and on the label's property. With a null label neither
            // check runs.
            checkReadForEdgeLabel(graph,relationshipLabel,property);

            NeoGraphInterface graphAutoTx = graph.getNeoGraphInterface();
            GraphDatabaseService nativeGraph = graphAutoTx.getNativeGraph();

            // Cannot be null here, because checkNumericType above already rejected a property
            // missing from the edge schema.
            TypedGraphPropertyImpl graphProperty = graphMetadata.getEdgeProperties().get(property);

            String source = "s";
            String whereClause = "";
            if( entityType != null) {
                source += ":"+quoteName(entityType);
            } else {
                whereClause = " WITH s AS n, r, t "+getWhereClauseToExcludeUnSecureTypes(graph)+" WITH n AS s, r, t";
            }
            String relationship = "r";
            if( relationshipLabel != null) {
                relationship += ":"+quoteName(relationshipLabel);
            }
            // The relationship property, quoted, that is filtered on and averaged.
            String avgProperty = "r."+quoteName(property);

            // Returned parameter to be avg'd. Need to call convert.toString first for bigdecimal.
            String avgParam = avgProperty;
            if("bigdecimal".equals(graphProperty.getType())) {
                // A BigDecimal value held as a list of characters, for example ['1','2','.','5'],
                // is joined by reduce into "12.5" and then made numeric by toFloat, giving 12.5
                // for avg.
                avgParam = "toFloat(reduce(x = '', i in "+avgProperty+" | x + apoc.convert.toString(i)))";
            }

            // The NOT clause drops rows whose matched relationship r is an _stp_historic_version
            // one, and "<> ''" drops empty values. Rows are ordered by average in the requested
            // direction, then by count descending, and cut to n in the database.
            String cypher = "MATCH("+source+")-["+relationship+"]-(t)"+whereClause+" WHERE NOT (()-[r:"+"_stp_historic_version"
                    +"]-()) AND "+avgProperty+" <> ''"
                    +" RETURN s, count(*) as count, avg("+avgParam+") as average ORDER BY average "+ (asc ? " ASC" : " DESC")+", count DESC LIMIT "+n;

            graph.finish(); // Commit our work, so we don't tie up transactions.
            try( Transaction transaction = nativeGraph.beginTx(timeout, TimeUnit.MILLISECONDS) ) {
                log.debug("getTopNRelatedRelationshipPropertyAverage: "+cypher);

                Result result = nativeGraph.execute( cypher );
                while ( result.hasNext() )
                {
                    Map<String, Object> map = result.next();

                    Long count = (Long)map.get("count");
                    Double average = (Double)map.get("average");
                    Node nativeNode = (NodeProxy)map.get("s");
                    
                    // Rows that pass are placed into the list in TopNAverage's own sort order by
                    // insertTopNAverageList, which also keeps the list at no more than n entries.
                    if(count > 0) {
                        insertTopNAverageList(averages, new TopNAverage(
                            toDataMap(graphAutoTx, nativeNode), average, count.intValue(), asc), n);
                    }
                }
            }

            // Set only after every row is read. A GraphException thrown while borrowing or
            // querying leaves "success" false with the error message instead.
            resultMap.put("success", true);

        } catch (GraphException e) {
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        // Runs on success and on failure alike. A failed call therefore still carries "result"
        // with a node list that may be empty.
        ArrayList<DataMap> nodeList = convertTopNAveragesToDataMaps(averages);
        addNodesToResultDataMap(resultMap,nodeList);
        return resultMap;
    }

    /**
     * getTopNRelatedEntityPropertyAverage - Traverse relationship of input type to target of input type and calculate average
     * value of a given property of the target node, and return the top (or bottom) n values.
     *
     * @param graphName The graph name.
     * @param entityType The entity type of the entities whose relationships are traversed.
     * @param relationshipLabel The relationship label to be traversed.
     * @param otherEntityType The entity type of the target entity.
     * @param property The property of the other node to be averaged.
     * @param n The n in "Top N".
     * @param asc Whether to order the value ascending.
     * @param timeout The query timeout in milliseconds.
     * @return The top (or bottom) n values.
     */

    @Override
    public DataMap getTopNRelatedEntityPropertyAverage(String graphName, String entityType,
                 String relationshipLabel, String otherEntityType, String property, int n, boolean asc, long timeout)
    {
        DataMap resultMap = dataMapFactory.create();

        List<TopNAverage> averages = new ArrayList<>();
        try (AutoReturningGraph graph =  graphEngine.borrowGraph(
                graphName, false, false, GraphEngine.AccessMode.READ_ONLY)) {

            GraphMetadataImpl graphMetadata = graph.getGraphMetadataManager().getGraphSchema();
            // The property is looked up in the node schema as a whole, not per type, before the
            // per-type read checks that follow.
            checkNumericType(graphMetadata.getNodeProperties(),property);
            checkReadForNodeType(graph,entityType);
            checkReadForEdgeLabel(graph,relationshipLabel);
            // Checks read on the target type and on the averaged property of that type. Nothing is
            // checked when otherEntityType is null.
            checkReadForNodeType(graph,otherEntityType,property);

            NeoGraphInterface graphAutoTx = graph.getNeoGraphInterface();
            GraphDatabaseService nativeGraph = graphAutoTx.getNativeGraph();

            TypedGraphPropertyImpl graphProperty = graphMetadata.getNodeProperties().get(property);

            String source = "s";
            String whereClause = "";
            if( entityType != null) {
                source += ":"+quoteName(entityType);
            } else {
                whereClause = " WITH s AS n, r, t "+getWhereClauseToExcludeUnSecureTypes(graph)+" WITH n AS s, r, t";
            }
            String relationship = "r";
            if( relationshipLabel != null) {
                relationship += ":"+quoteName(relationshipLabel);
            }
            String target = "t";
            if( otherEntityType != null) {
                target = "t: "+quoteName(otherEntityType);
            }
            // Averages the target node's property, not the source's. Each source node s gets the
            // mean over all of its matching neighbours.
            String avgProperty = "t."+quoteName(property);

            // Returned parameter to be avg'd. Need to call convert.toString first for bigdecimal.
            String avgParam = avgProperty;
            if("bigdecimal".equals(graphProperty.getType())) {
                avgParam = "toFloat(reduce(x = '', i in "+avgProperty+" | x + apoc.convert.toString(i)))";
            }

            // The same shape as the relationship-average query, except that the target may carry a
            // label and the averaged property belongs to t.
            String cypher = "MATCH("+source+")-["+relationship+"]-("+target+")"+whereClause+" WHERE NOT (()-[r:"+"_stp_historic_version"
                    +"]-()) AND "+avgProperty+" <> ''"
                    +" RETURN s, count(*) as count, avg("+avgParam+") as average ORDER BY average "+ (asc ? " ASC" : " DESC")+", count DESC LIMIT "+n;

            graph.finish(); // Commit our work, so we don't tie up transactions.
            try( Transaction transaction = nativeGraph.beginTx(timeout, TimeUnit.MILLISECONDS) ) {
                log.debug("getTopNRelatedEntityPropertyAverage: "+cypher);

                Result result = nativeGraph.execute( cypher );
                while ( result.hasNext() )
                {
                    Map<String, Object> map = result.next();

                    Long count = (Long)map.get("count");
                    Double average = (Double)map.get("average");
                    Node nativeNode = (NodeProxy)map.get("s");

                    // A node is kept only if the database counted at least one matching row for
                    // it.
                    if(count > 0) {
                        insertTopNAverageList(averages, new TopNAverage(
                                toDataMap(graphAutoTx, nativeNode), average, count.intValue(), asc), n);
                    }
                }
            }

            resultMap.put("success", true);

        } catch (GraphException e) {
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        // As with the relationship average, the node list is attached even when the query failed.
        ArrayList<DataMap> nodeList = convertTopNAveragesToDataMaps(averages);
        addNodesToResultDataMap(resultMap,nodeList);
        return resultMap;
    }

    /**
     * TopNEntityProperty - Find top (or bottom) n nodes of a specified entity type in an order specified  by the value of a property.
     * @param <V> The type of the property. should be Comparable.
     *
     * @param graphName The graph name.
     * @param entityType The entity whose nodes will be examined.
     * @param property The property whose value will be used for sorting.
     * @param n The n in "Top N".
     * @param asc Whether to order the value ascending.
     * @param timeout The query timeout in milliseconds.
     * @return The top (or bottom) n values.
     */

    @SuppressWarnings("unchecked")
    @Override
    public <V extends Comparable<V>> DataMap getTopNEntityProperty(String graphName, String entityType, String property, int n, boolean asc, long timeout) {

        DataMap resultMap = dataMapFactory.create();

        try (AutoReturningGraph graph =  graphEngine.borrowGraph(
                graphName, false, false, GraphEngine.AccessMode.READ_ONLY)) {

            // With a null entityType this checks nothing. Read rights are then tested per type in
            // the loop further down.
            checkReadForNodeType(graph,entityType,property);

            List<TopNValue<V>> topNValues = new ArrayList<>();

            NeoGraphInterface graphAutoTx = graph.getNeoGraphInterface();
            GraphDatabaseService nativeGraph = graphAutoTx.getNativeGraph();

            GraphMetadataImpl metadata = graph.getGraphMetadataManager().getGraphSchema();
            TypedGraphPropertyImpl graphProperty = metadata.getNodeProperties().get(property);
            // The index type depends on both the property's schema type and its name. It decides
            // which stored key getIndexedKey returns.
            PropertyIndexType indexType = metadata.getIndexTypeForNodeProperty(graphProperty.getType(), property);

            // From here on, property holds the stored key, and both the query and
            // getComparableProperty read that key. The schema name is still available through
            // graphProperty.getName().
            property = NeoUtils.getIndexedKey(graphProperty.getType(),indexType, property, property);

            String cypher = "";
            if(entityType != null) {
                // Sorts by the property, and nodes with equal values are ordered by _stp_label
                // ascending. Nodes without the property are excluded by exists().
                cypher = "MATCH(n:"+quoteName(entityType)+") WHERE exists(n."+quoteName(property)
                    +")RETURN n ORDER BY n."+quoteName(property)+(asc ? " ASC" : " DESC")+", n."+"_stp_label"+" ASC LIMIT "+n;
            }else {
                // Uses the schema name, because property was replaced by the stored key above.
                Collection<NodeTypeImpl> nodeTypes = metadata.getNodeTypesWithProperty(graphProperty.getName());
                IdGenerator nodeIdGenerator = IdGenerator.newEntityIdGenerator(graph.getName());
                boolean valid = false;
                for(NodeTypeImpl nt : nodeTypes) {
                    // A type is skipped if either the type or its property is unreadable, so such
                    // nodes never enter the query.
                    if(modelSecurity != null
                            && (!modelSecurity.hasRead(nodeIdGenerator.getTypeId(nt.getType()))
                              || !modelSecurity.hasRead(nodeIdGenerator.getTypePropertyId(nt.getType(),graphProperty.getName())))) {
                        continue;
                    }
                    valid = true;
                    // Collect the top n rows of each readable type into one list
                   cypher = cypher + "OPTIONAL MATCH(n:"+quoteName(nt.getType())+") WHERE exists(n." + quoteName(property)
                            + ") WITH n"+(cypher.length() > 0 ? ", rows " : " ")
                            +"ORDER BY n." + quoteName(property) + (asc ? " ASC " : " DESC ") + "LIMIT " + n
                            + " WITH"+(cypher.length() > 0 ? " rows + " : " ")+"COLLECT (n) as rows ";
                }
                // Also reached when no node type has the property at all. This exception is not a
                // GraphException and so reaches the caller.
                if(!valid) {
                    throw new IllegalArgumentException("Access denied for property "+graphProperty.getName()+" on all entity types.");
                }
                // Flattens the per-type lists and picks the overall top n, with the same
                // _stp_label tie-break as the single-type query.
                cypher = cypher + "UNWIND rows as n RETURN n ORDER BY n." + quoteName(property) + (asc ? " ASC " : " DESC ")
                        + ", n."+"_stp_label"+" ASC LIMIT " + n;
            }

            graph.finish(); // Commit our work, so we don't tie up transactions.
            try( Transaction transaction = nativeGraph.beginTx(timeout, TimeUnit.MILLISECONDS) ) {
                log.debug("getTopNEntityProperty: "+cypher);

                Result result = nativeGraph.execute( cypher );
                // Views the Cypher result as a closeable iterable of rows. The adapter maps each
                // row to its "n" column, so the loop sees plain Nodes.
                CloseableIterable<Map<String, Object>> maps = CollectionUtils.asCloseableIterable((ResourceIterator) result);
                CloseableIterable<Node> closeableIterable = new CloseableIterableAdapter<>(maps, (Map<String, Object> map) -> {
                    return (Node)map.get("n");
                });

                Iterator<Node> iterator = closeableIterable.iterator();
                while(iterator.hasNext()) {
                    Node nativeNode = iterator.next();

                    // A node whose stored value is absent yields null and is left out. A value
                    // that is neither Comparable nor char[] makes getComparableProperty throw.
                    V value = getComparableProperty(nativeNode,property);
                    if( value != null) {
                        topNValues.add(new TopNValue(toDataMap(graphAutoTx,nativeNode),value,asc));
                    }
                }
            }

            resultMap.put("success", true);

            // Unlike the averaging queries, the node list is attached only on success. A failed
            // call has no "result" key.
            ArrayList<DataMap> nodeList = convertTopNValuesToDataMaps(topNValues);
            addNodesToResultDataMap(resultMap,nodeList);
        } catch (GraphException e) {
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return resultMap;
    }

    /**
     * Returns up to n distinct values of a node property with how many nodes hold each. With no
     * entity type, every readable type is combined, and any GraphException is rethrown wrapped in
     * RuntimeException.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <V extends Comparable<V>> List<TopNValueCount<V>> getTopNEntityPropertyValues(String graphName, String entityType, String property, int n, long timeout) {
        try (AutoReturningGraph graph =  graphEngine.borrowGraph(
                graphName, false, false, GraphEngine.AccessMode.READ_ONLY)) {
            checkReadForNodeType(graph,entityType,property);

            List<TopNValueCount<V>> topNValueCounts = new ArrayList<>();

            NeoGraphInterface graphAutoTx = graph.getNeoGraphInterface();
            GraphDatabaseService nativeGraph = graphAutoTx.getNativeGraph();

            GraphMetadataImpl metadata = graph.getGraphMetadataManager().getGraphSchema();
            TypedGraphPropertyImpl graphProperty = metadata.getNodeProperties().get(property);
            PropertyIndexType indexType = metadata.getIndexTypeForNodeProperty(graphProperty.getType(), property);

            // Queries and result maps use the stored key from here on, in the same way as
            // getTopNEntityProperty.
            property = NeoUtils.getIndexedKey(graphProperty.getType(),indexType, property, property);

            String cypher = "";
            if(entityType != null) {
                // Cypher groups by value implicitly, because count is the only aggregate. Ties in
                // count are broken by value descending.
                cypher = "MATCH(n:"+quoteName(entityType)+") WHERE exists(n."+quoteName(property)
                        +")RETURN n."+quoteName(property)+" as value, COUNT(n) as count  ORDER BY count DESC, value DESC LIMIT "+n;
            }else {
                Collection<NodeTypeImpl> nodeTypes = metadata.getNodeTypesWithProperty(graphProperty.getName());
                IdGenerator nodeIdGenerator = IdGenerator.newEntityIdGenerator(graph.getName());
                boolean valid = false;
                for(NodeTypeImpl nt : nodeTypes) {
                    if(modelSecurity != null
                            && (!modelSecurity.hasRead(nodeIdGenerator.getTypeId(nt.getType()))
                              || !modelSecurity.hasRead(nodeIdGenerator.getTypePropertyId(nt.getType(),graphProperty.getName())))) {
                        continue;
                    }
                    valid = true;
                    // Collect the top n value counts of each readable type into one list
                    cypher = cypher + "OPTIONAL MATCH(n:"+quoteName(nt.getType())+") WHERE exists(n." + quoteName(property)
                            + ") WITH n."+quoteName(property)+" as value, COUNT(n) as count"+(cypher.length() > 0 ? ", rows " : " ")
                            +"ORDER BY count DESC, value DESC LIMIT " + n
                            + " WITH"+(cypher.length() > 0 ? " rows + " : " ")+"COLLECT ({value: value, count: count}) as rows ";
                }
                if(!valid) {
                    throw new IllegalArgumentException("Access denied for property "+graphProperty.getName()+" on all entity types.");
                }
                // The final order uses count only, so ties between types keep no defined value
                // order.
                cypher = cypher + "UNWIND rows as n RETURN n.value as value, n.count as count ORDER BY count DESC LIMIT " + n;
            }

            graph.finish(); // Commit our work, so we don't tie up transactions.
            try( Transaction transaction = nativeGraph.beginTx(timeout, TimeUnit.MILLISECONDS) ) {
                log.debug("getTopNEntityPropertyValues: "+cypher);

                Result result = nativeGraph.execute( cypher );

                while ( result.hasNext() )
                {
                    Map<String, Object> map = result.next();
                    Long count = (Long)map.get("count");
                    // The unchecked cast trusts the stored type. The DataMap is keyed by the
                    // stored key, not the schema name.
                    V value = (V)map.get("value");
                    DataMap dm = dataMapFactory.create();
                    dm.put(property,value);
                    // The map is built before this test, but only rows with a non-null value are
                    // kept.
                    if(value != null) {
                        topNValueCounts.add(new TopNValueCount(dm,value,count,false));
                    }
                }
            }

            return topNValueCounts;
        } catch (GraphException e) {
            // List-returning callers get no success flag, so a graph failure surfaces as an
            // unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps list sorted by TopNAverage's compareTo and no longer than size. binarySearch gives a
     * negative value -(insertion point)-1 when no equal entry exists, and that is always below
     * size. For example, with size 3 and three entries, inserting at point 1 (index -2) pushes the
     * old third entry to position 3, where remove(size) drops it.
     */
    private void insertTopNAverageList(List<TopNAverage> list, TopNAverage topNAverage, int size) {
        int index = Collections.binarySearch(list, topNAverage);
        // An equal entry found at or past size means the new item could not make the list, so it
        // is ignored.
        if(index < size) {
            list.add(index < 0 ? -index -1 : index, topNAverage);
            if(list.size() > size) {
                list.remove(size);
            }
        }
    }

    /**
     * Shorthand for all entity types and all relationship labels.
     */
    @Override
    public <V> DataMap getTopNConnected(String graphName, int n, boolean asc, String direction, long timeout)
    {
        return getTopNConnected(graphName, null, null, n, asc, direction, timeout);
    }

    /**
     * Shorthand for all relationship labels of the given entity type.
     */
    @Override
    public <V> DataMap getTopNConnected(String graphName, String entityType, int n, boolean asc, String direction, long timeout)
    {
        return getTopNConnected(graphName, entityType, null, n, asc, direction, timeout);
    }

    /**
     * Gets the topN relationships for each node using degree. Optional input of node type. Null returns all nodes.
     *
     * @param graphName  The graph name.
     * @param entityType The entity type. Can be NULL to return all types.
     * @param relationshipLabel The edge type. Can be null to return all types.
     * @param n          Top 'n' to be returned.
     * @param asc        Ascending or descending.
     * @param direction  Direction to perform the query.
     * @param timeout Query timeout in milliseconds.
     * @return DataMap of the queried result.
     */
    @Override
    public <V> DataMap getTopNConnected(String graphName, String entityType, String relationshipLabel, int n, boolean asc, String direction, long timeout)
    {
        DataMap resultMap = dataMapFactory.create();

        List<TopNCount<V>> topNCounts = new ArrayList<>();
        try (AutoReturningGraph graph =  graphEngine.borrowGraph(
           graphName, false, false, GraphEngine.AccessMode.READ_ONLY)) {

            checkReadForNodeType(graph,entityType);
            checkReadForEdgeLabel(graph,relationshipLabel);

            NeoGraphInterface graphAutoTx = graph.getNeoGraphInterface();
            GraphDatabaseService nativeGraph = graphAutoTx.getNativeGraph();

            String source = "n";
            String whereClause = "";
            if (entityType != null) {
                source += ":" + quoteName(entityType);
            }else {
                // When set, whereClause begins with "WHERE NOT n:_stp_historic", so the degree
                // tests below are joined to it with AND. Otherwise they start their own WHERE.
                whereClause = whereClause+getWhereClauseToExcludeUnSecureTypes(graph);
            }
            String r = "";
            if( relationshipLabel != null) {
                r += ":"+quoteName(relationshipLabel);
            }

            String inDir = "";
            String outDir = "";
            // direction must not be null, since switching on a null String throws
            // NullPointerException. Any value other than "in" or "out" leaves both arrows empty,
            // which counts relationships in either direction.
            switch (direction) {
                case DIRECTION_IN:
                    inDir = "<";
                    break;
                case DIRECTION_OUT:
                    outDir = ">";
                    break;
                default:
                    break; // DIRECTION_BOTH or invalid assumes direction "both".
            }

            // MATCH (n:Trip) with n, Size((n)<-[:_stp_association]-())+Size((n)-[:_stp_association]->()) as degree WHERE degree > 0
            // MATCH (n:Trip) with n, degree - Size((n)<-[:_stp_historic_version]-())-Size((n)-[:_stp_historic_version]->()) as count WHERE count > 0
            // RETURN n, count order by count desc limit 5
            String cypher = "MATCH ("+source+") ";
            // For "in", r empty, this is "SIZE((n)<-[]-())", the number of incoming relationships
            // of n of any label.
            cypher += "WITH n, SIZE((n)"+inDir+"-["+r+"]-"+outDir+"()) as degree ";
            cypher += (whereClause.length() > 0 ? whereClause+" AND " : " WHERE ")+" degree > 0 ";
            cypher += "MATCH ("+source+") ";
            // Subtracts the node's _stp_historic_version relationships in the same direction. For
            // example, with no label, 5 relationships of which 2 are historic give degree 5 and
            // count 3. Nodes whose count falls to 0 are dropped on the next line.
            cypher += "WITH n, degree - SIZE((n)"+inDir+"-[:"+"_stp_historic_version"+"]-"+outDir+"()) as count ";
            cypher += (whereClause.length() > 0 ? whereClause+" AND " : " WHERE ")+" count > 0 ";
            cypher += "RETURN n, count ORDER BY count " + (asc ? " ASC" : " DESC") + " LIMIT " + n;

            graph.finish(); // Commit our work, so we don't tie up transactions.
            try( Transaction transaction = nativeGraph.beginTx(timeout, TimeUnit.MILLISECONDS) ) {
                log.debug("getTopNConnected: "+cypher);

                Result result = nativeGraph.execute( cypher );
                while ( result.hasNext() )
                {
                    Map<String, Object> map = result.next();

                    Long count = (Long)map.get("count");
                    Node nativeNode = (NodeProxy)map.get("n");

                    // Unlike getTopNRelationshipCount, this passes the caller's asc flag to each
                    // TopNCount.
                    topNCounts.add(new TopNCount(toDataMap(graphAutoTx,nativeNode),count,asc ));
                }
            }

            resultMap.put("success", true);

        } catch (GraphException e) {
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }

        // As in the averaging queries, the node list is attached even after a failure.
        ArrayList<DataMap> nodeList = convertTopNCountsToDataMaps(topNCounts);
        addNodesToResultDataMap(resultMap,nodeList);

        return resultMap;
    }

    /**
     * Copies each item's map and adds its count under "_stp__count". The copy keeps the item map
     * itself unchanged.
     */
    private <V> ArrayList<DataMap> convertTopNCountsToDataMaps(List<TopNCount<V>> topNCounts) {
        ArrayList<DataMap> nodeList = new ArrayList<>();

        for(TopNCount<V> topNCount : topNCounts) {
            DataMap dataMap = dataMapFactory.create(topNCount.item);
            dataMap.put("_stp__count",topNCount.count);
            nodeList.add(dataMap);
        }
        return nodeList;
    }

    /**
     * Adds the sort value under "_stp__value" to a copy of each node map.
     */
    private <V extends Comparable<V>> ArrayList<DataMap> convertTopNValuesToDataMaps(List<TopNValue<V>> topNValues) {
        ArrayList<DataMap> nodeList = new ArrayList<>();

        for(TopNValue<V> topNValue : topNValues) {
            DataMap dataMap = dataMapFactory.create(topNValue.item);
            dataMap.put("_stp__value",topNValue.value);
            nodeList.add(dataMap);
        }
        return nodeList;
    }

    /**
     * Adds both "_stp__average" and "_stp__count" to a copy of each node map, keeping list order.
     */
    private ArrayList<DataMap> convertTopNAveragesToDataMaps(List<TopNAverage> averages) {
        ArrayList<DataMap> nodeList = new ArrayList<>();

        for(TopNAverage topNAverage : averages) {
            DataMap dataMap = dataMapFactory.create(topNAverage.item);
            dataMap.put("_stp__average",topNAverage.average);
            dataMap.put("_stp__count",topNAverage.count);
            nodeList.add(dataMap);
        }
        return nodeList;
    }

    /**
     * Nests the list as result.nodes in the given map, replacing any "result" entry already there.
     */
    private void addNodesToResultDataMap(DataMap dataMapResults,  ArrayList<DataMap> nodeList) {
        DataMap results = dataMapFactory.create();
        results.put("nodes",nodeList);

        dataMapResults.put("result",results);
    }

    @SuppressWarnings("unchecked")
    private <V extends Comparable<V>> V getComparableProperty(Node nativeNode, String property) {
        // The null default makes a missing key read as null instead of throwing.
        Object value = nativeNode.getProperty(property,null);
        if(value == null) {
            return null;
        } else if(value instanceof Comparable) {
            return (V) value;
        }else if( value instanceof char[]) {
            return (V)new BigDecimal((char[])value);
        }
        throw new IllegalArgumentException("Property "+property+" is not a comparable type: "+value.getClass());
    }


    private void checkReadForNodeType(AutoReturningGraph graph, String entityType) {
        checkReadForNodeType(graph,entityType,null);
    }

    /**
     * Checks read on the type, then on the type's property when one is given. With no security
     * object or a null type, nothing is checked.
     */
    private void checkReadForNodeType(AutoReturningGraph graph, String type, String property ) {
        if(modelSecurity != null && type != null) {
            IdGenerator nodeIdGenerator = IdGenerator.newEntityIdGenerator(graph.getName());
            modelSecurity.checkRead(nodeIdGenerator.getTypeId(type));

            if(property != null) {
                modelSecurity.checkRead(nodeIdGenerator.getTypePropertyId(type,property));
            }
        }
    }

    private void checkReadForEdgeLabel(AutoReturningGraph graph, String relationshipLabel) {
        checkReadForEdgeLabel(graph,relationshipLabel,null);
    }

    /**
     * Does the same checks for relationship labels, using relationship ids instead of entity ids.
     */
    private void checkReadForEdgeLabel(AutoReturningGraph graph, String label, String property) {
        if(modelSecurity != null &&  label != null) {
            IdGenerator edgeIdGenerator = IdGenerator.newRelationshipIdGenerator(graph.getName());
            modelSecurity.checkRead(edgeIdGenerator.getTypeId(label));

            if(property != null) {
                modelSecurity.checkRead(edgeIdGenerator.getTypePropertyId(label,property));
            }
        }
    }
    private void checkNumericType(Map<String,TypedGraphPropertyImpl> properties, String property) {
        getAndCheckNumericType(properties,property);
    }

    /**
     * Returns the schema type name when it is in supportedNumericTypes. A missing property and an
     * unsupported type each throw IllegalArgumentException with a different message.
     */
    private String getAndCheckNumericType(Map<String,TypedGraphPropertyImpl> properties, String property) {
        TypedGraphPropertyImpl typedGraphProperty = properties.get(property);

        if(typedGraphProperty != null) {
            String type = typedGraphProperty.getType();
            if(!supportedNumericTypes.contains(type)) {
                throw new IllegalArgumentException("Property "+property+" is not a supported numeric type: "+type);
            }
            return type;
        }
        throw new IllegalArgumentException("Property "+property+" not in model schema");
    }

    /**
     * Always excludes historic nodes, then adds one "AND NOT n:`Type`" for each schema node type
     * that modelSecurity denies. The variable must be named n. For example, with Secret unreadable
     * the result is "WHERE NOT n:_stp_historic  AND NOT n:`Secret` ".
     */
    private String getWhereClauseToExcludeUnSecureTypes(AutoReturningGraph graph) {
        String whereClause = "WHERE NOT n:_stp_historic ";
        IdGenerator nodeIdGenerator = IdGenerator.newEntityIdGenerator(graph.getName());
        for(String type : graph.getGraphMetadataManager().getGraphSchema().getNodeTypes().keySet()) {
            if(modelSecurity != null && !modelSecurity.hasRead(nodeIdGenerator.getTypeId(type))) {
                whereClause += " AND NOT n:"+quoteName(type)+" ";
            }
        }
        return whereClause;
    }

    /**
     * Wraps the name in backticks and doubles inner backticks, so "a`b" becomes "`a``b`". Callers
     * pass only non-null names, because a null would fail on replace.
     */
    private static String quoteName(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

    /**
     * Converts the native node to the graph's node interface and copies its data into a fresh
     * DataMap. This must run while the native transaction is open.
     */
    private DataMap toDataMap(NeoGraphInterface graphAutoTx, Node nativeNode) {

        DataMap resultDataMap = dataMapFactory.create();
        DiscoveryResultUtil.copyResult(resultDataMap, graphAutoTx.toNodeInterface(nativeNode));

        return resultDataMap;
    }
}
