package com.g1.dcg.graph.neo4j.function;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

import java.util.List;

/**
 * Calls go point to point to the runtime node and block until the reply arrives, since async is
 * false.
 */
@RemoteManager(nodeType = NodeFilter.Runtime, destinationType = MessageType.PointToPoint,
        beanName = "NA.functionsProvider", async = false)
public interface FunctionsProvider {
    /**
     * Get the top n entities of the given type ordered by the count of relationships with the given label
     * connecting them to entities of the other type.
     */
    <V> List<TopNCount<V>> getTopNRelationshipCount(String graphName, String entityType, String relationshipLabel,
                                                    String otherEntityType, int n, long timeout);

    /**
     * Get the entities with the highest (or lowest, if asc) average of the property on their relationships
     * with the given label.
     */
    DataMap getTopNRelatedRelationshipPropertyAverage(String graphName, String entityType, String relationshipLabel,
                                                      String property, int n, boolean asc, long timeout);

    /**
     * Get the entities with the highest (or lowest, if asc) average of the property on the related entities.
     */
    DataMap getTopNRelatedEntityPropertyAverage(String graphName, String entityType, String relationshipLabel,
                                                String otherEntityType, String property, int n, boolean asc,
                                                long timeout);

    /**
     * Get the entities of the type with the highest/lowest property
     */
    <V extends Comparable<V>> DataMap getTopNEntityProperty(String graphName, String entityType, String property, int n,
                                                            boolean asc, long timeout);

    /**
     * Get the entity property values with the highest occurrence.
     */
    <V extends Comparable<V>> List<TopNValueCount<V>> getTopNEntityPropertyValues(String graphName, String entityType,
                                                                                  String property, int n, long timeout);

    /**
     * Get the top n entities by number of connections.
     *
     * @param direction - in, out, both - the direction of the relationship to consider
     */
    <V> DataMap getTopNConnected(String graphName, int n, boolean asc, String direction, long timeout);

    /**
     * Get the top n entities of the specified entity type by number of connections.
     *
     * @param direction  - in, out, both - the direction of the relationship to consider
     */
    <V> DataMap getTopNConnected(String graphName, String entityType, int n, boolean asc, String direction,
                                 long timeout);

    /**
     * Get the top n entities of the specified entity type by number of connections through the specified relationship.
     *
     * @param direction         - in, out, both - the direction of the relationship to consider
     */
    <V> DataMap getTopNConnected(String graphName, String entityType, String relationshipLabel, int n, boolean asc,
                                 String direction, long timeout);
}
