/*
 * Flattens graph query results into DataMap rows. queryGraphAsDataMap runs the query and hands
 * each Map, Vertex or Edge result to the copyResult overloads: maps are walked entry by entry,
 * lists recurse with a growing path, and elements are written as prefixed property fields, with
 * edges also pulling in their source and target vertices. A null propertyMap copies every ordinary
 * property under its own name, while a non-null one copies only properties whose path it lists,
 * renamed to the mapped field name. getIterator turns any result shape into a closeable iterator.
 */
package util;

import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.tinkerpop.CloseableIteratorImpl;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CollectionUtils;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;

public class QueryResultUtil
{
    /**
     * Lists become lists of converted items under the same key, vertices and edges are flattened
     * into outputRow with the entry key as field prefix, and other values are stored unchanged.
     */
    public static void copyResult(DataMapFactory dataFactory, DataMap outputRow, Map<String,String> propertyMap, Map<String,?> result, boolean includeDegrees)
    {
        for (Map.Entry<String,?> entry : result.entrySet())
        {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof List)
            {
                List<?> list = (List<?>) value;
                List<Object> outputList = new ArrayList<>(list.size());
                // Nested paths start as /key/, so with a propertyMap a vertex inside list friends
                // has its age looked up as /friends/friends.age.
                copyResult(dataFactory, outputList, "/" + key + '/', propertyMap, key, list, includeDegrees);
                outputRow.put(key, outputList);
            }
            else if (value instanceof Vertex)
            {
                copyResult(outputRow, "", propertyMap, key, (Vertex) value, includeDegrees);
            }
            else if (value instanceof Edge)
            {
                copyResult(outputRow, "", propertyMap, key, (Edge) value);
            }
            else
            {
                outputRow.put(key, value);
            }
        }
    }

    /**
     * Each map, vertex or edge item becomes its own new DataMap, while other items are added
     * unchanged; the list's key stays the element prefix.
     */
    private static void copyResult(DataMapFactory dataFactory, List<Object> outputList, String path, Map<String,String> propertyMap, String key, List<?> list, boolean includeDegrees)
    {
        for (Object value : list)
        {
            if (value instanceof Map)
            {
                DataMap dataMap = dataFactory.create();
                copyResult(dataFactory, dataMap, path, propertyMap, (Map<String,?>) value, includeDegrees);
                outputList.add(dataMap);
            }
            else if (value instanceof Vertex)
            {
                DataMap dataMap = dataFactory.create();
                copyResult(dataMap, path, propertyMap, key, (Vertex) value, includeDegrees);
                outputList.add(dataMap);
            }
            else if (value instanceof Edge)
            {
                DataMap dataMap = dataFactory.create();
                copyResult(dataMap, path, propertyMap, key, (Edge) value);
                outputList.add(dataMap);
            }
            else
            {
                outputList.add(value);
            }
        }
    }

    private static void copyResult(DataMapFactory dataFactory, DataMap outputRow, String path, Map<String,String> propertyMap, Map<String,?> result, boolean includeDegrees)
    {
        for (Map.Entry<String,?> entry : result.entrySet())
        {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof List)
            {
                List<?> list = (List<?>) value;
                List<Object> outputList = new ArrayList<>(list.size());
                // A list met at this depth extends the path, e.g. /friends/ plus tags gives
                // /friends/tags/.
                copyResult(dataFactory, outputList, path + key + '/', propertyMap, key, list, includeDegrees);
                outputRow.put(key, outputList);
            }
            else if (value instanceof Vertex)
            {
                copyResult(outputRow, path, propertyMap, key, (Vertex) value, includeDegrees);
            }
            else if (value instanceof Edge)
            {
                copyResult(outputRow, path, propertyMap, key, (Edge) value);
            }
            else
            {
                outputRow.put(key, value);
            }
        }
    }

    /**
     * Returns how many properties were written through propertyMap; without a map the count stays
     * 0. Without a map, names become key.name, or just name when key is empty, and _stp_neoId with
     * the same prefix is written before the first property, so an element with no ordinary
     * properties gets no id field. With a map, the lookup path is path + key + '.' + name, e.g.
     * v.age at the top level.
     */
    private static int copyResult(DataMap dataMap, String path, Map<String,String> propertyMap, String key, Element element, boolean includeDegrees)
    {
        int itemsAdded = 0;
        boolean first = true;
        Iterator<? extends Property<Object>> properties = element.properties();
        while (properties.hasNext())
        {
            Property<Object> property = properties.next();
            String name = property.key();

            if (name.startsWith("_stp__")) // only handle degrees via includeDegree flag
            {
                continue;
            }

            if (propertyMap == null)
            {
                if (first)
                {
                    String fieldName = (key.isEmpty() ? "" : key + '.') + "_stp_neoId";
                    dataMap.put(fieldName, element.id());
                    first = false;
                }
                String fieldName = (key.isEmpty() ? "" : key + '.') + name;
                Object value = property.value();
                dataMap.put(fieldName, value);
            }
            else
            {
                String fieldPath = path + key + '.' + name;
                String fieldName = propertyMap.get(fieldPath);
                if (fieldName != null)
                {
                    Object value = property.value();
                    dataMap.put(fieldName, value);
                    itemsAdded++;
                }
            }
        }
        // Degree fields carry no key prefix, and both degree properties must exist as Integers,
        // since value() throws on an absent property. Example: 4 in and 1 out give _stp__degree 5.
        if (includeDegrees)
        {
            Integer inDegree = (Integer) element.property("_stp__indegree").value();
            Integer outDegree = (Integer) element.property("_stp__outdegree").value();
            dataMap.put("_stp__indegree", inDegree);
            dataMap.put("_stp__outdegree", outDegree);
            dataMap.put("_stp__degree", inDegree + outDegree);
        }

        return itemsAdded;
    }

    /**
     * Copies the edge's own properties, then adds source and target vertices unless propertyMap
     * shows they are not needed. Early exit when every mapped entry was filled by the edge, or all
     * but one were and that one is the edge's _stp_key path while the edge has no _stp_key.
     * Example: a map of e.name and e._stp_key with an edge holding only name gives 1 of 2, so the
     * endpoints are skipped.
     */
    private static void copyResult(DataMap dataMap, String path, Map<String,String> propertyMap, String key, Edge edge)
    {
        int itemsAdded = copyResult(dataMap, path, propertyMap, key, edge, false);

        if (propertyMap != null)
        {
            if (itemsAdded == propertyMap.size())
            {
                return;
            }
            if (itemsAdded == propertyMap.size() - 1)
            {
                String fieldPath = path + key + '.' + "_stp_key";
                if (propertyMap.containsKey(fieldPath) && !edge.property("_stp_key").isPresent())
                {
                    return;
                }
            }
        }

        copyResultIfNeeded(dataMap, path, propertyMap, key, edge, true, ".source");
        copyResultIfNeeded(dataMap, path, propertyMap, key, edge, false, ".target");
    }

    /**
     * With a propertyMap the vertex is copied only if some mapped path starts with path + key +
     * suffix + '.', such as e.source.; without one it always is. The vertex prefix becomes key
     * plus suffix, so a top-level edge with empty key writes .source.name and .source._stp_neoId.
     */
    private static void copyResultIfNeeded(DataMap dataMap, String path, Map<String,String> propertyMap, String key, Edge edge, boolean out, String suffix)
    {
        boolean doCopy = false;
        if (propertyMap != null)
        {
            String prefix = path + key + suffix + '.';
            for (String propertyPath : propertyMap.keySet())
            {
                if (propertyPath.startsWith(prefix))
                {
                    doCopy = true;
                    break;
                }
            }
        }
        else
        {
            doCopy = true;
        }
        if (doCopy)
        {
            // The source is the edge's outVertex and the target its inVertex.
            Vertex vertex = out ? edge.outVertex() : edge.inVertex();
            copyResult(dataMap, path, propertyMap, key + suffix, vertex, false);
        }
    }

    /**
     * CloseableIterator is tested before Iterator because it is one, and is returned as is; an
     * Iterator that is also AutoCloseable is wrapped so closing reaches the source; an Iterable
     * goes through CollectionUtils.asCloseableIterable; null throws; any other object is passed to
     * CollectionUtils.asIterator.
     */
    public static CloseableIterator<Object> getIterator(Object resultPipe)
    {
        CloseableIterator<Object> iterator;
        if (resultPipe instanceof CloseableIterator)
        {
            @SuppressWarnings("unchecked")
            CloseableIterator<Object> tempIterator = (CloseableIterator<Object>) resultPipe;
            iterator = tempIterator;
        }
        else if (resultPipe instanceof Iterator)
        {
            Iterator<?> tempIterator = (Iterator<?>) resultPipe;
            if (resultPipe instanceof AutoCloseable)
            {
                @SuppressWarnings("unchecked")
                CloseableIteratorImpl<Object> tempClosableIterator = new CloseableIteratorImpl<Object>((AutoCloseable) resultPipe, (Iterator<Object>) tempIterator);
                iterator = tempClosableIterator;
            }
            else
            {
                iterator = CloseableIterator.asCloseable((Iterator<Object>) tempIterator);
            }
        }
        else if (resultPipe instanceof Iterable)
        {
            iterator = new CloseableIteratorImpl<Object>(CollectionUtils.asCloseableIterable((Iterable<Object>) resultPipe));
        }
        else
        {
            if (resultPipe == null)
            {
                throw new IllegalArgumentException("Query returned null result. Expected collection of maps.");
            }
            iterator = CloseableIterator.asCloseable(CollectionUtils.asIterator(resultPipe));
        }
        return iterator;
    }

    public static void queryGraphAsDataMap(Graph graph, DataMap resultDataMap, long maxNodes, Map<String,Object> bindings, String escapedQuery, DataMapFactory dataFactory)
    {
        queryGraphAsDataMap(graph, resultDataMap, maxNodes, bindings, null, escapedQuery, dataFactory);
    }

    /**
     * maxNodes 0 means no cap; otherwise at most maxNodes rows are read, e.g. 2 stops after the
     * second row. limit goes to the query itself, and the shorter overload passes null.
     */
    public static void queryGraphAsDataMap(Graph graph, DataMap resultDataMap, long maxNodes, Map<String,Object> bindings, Long limit, String escapedQuery, DataMapFactory dataFactory)
    {
        try (CloseableIterable<?> results = graph.queryGraph(escapedQuery, bindings, limit))
        {
            int recordNumber = 0;
            Iterator<?> iterator = results.iterator();
            while (iterator.hasNext() && (maxNodes == 0 || recordNumber < maxNodes)) // limit results
            {
                recordNumber++;

                DataMap outputRow = dataFactory.create();
                Object result = iterator.next();

                if (result instanceof Map)
                {
                    @SuppressWarnings("unchecked")
                    Map<String,?> mapResult = (Map<String,?>) result;
                    // Top-level results use no propertyMap and include degrees; a bare vertex with
                    // empty key writes plain property names.
                    copyResult(dataFactory, outputRow, null, mapResult, true);
                }
                else if (result instanceof Vertex)
                {
                    Vertex vertexResult = (Vertex) result;
                    copyResult(outputRow, "", null, "", vertexResult, true);
                }
                else if (result instanceof Edge)
                {
                    Edge edgeResult = (Edge) result;
                    copyResult(outputRow, "", null, "", edgeResult);
                }
                else if (result == null)
                {
                    throw new IllegalArgumentException("Query returned null element. Expected collection of non-null maps.");
                }
                else
                {
                    throw new IllegalArgumentException("Unsupported query result. (found " + result.getClass().getName() + ") ");
                }

                // The result list is created on the first row, so a query with no rows leaves
                // resultDataMap without a result key.
                if (!resultDataMap.containsKey("result"))
                {
                    resultDataMap.put("result", new ArrayList<DataMap>());
                }
                @SuppressWarnings("unchecked")
                ArrayList<DataMap> tempArray = (ArrayList<DataMap>) resultDataMap.get("result");
                tempArray.add(outputRow);
            }
        }
    }

}
