package com.g1.dcg.graph.neo4j;

import org.neo4j.kernel.internal.GraphDatabaseAPI;

/**
 * A GraphDatabaseAPI that wraps another one and gives access to the wrapped instance.
 */
public interface GraphDatabaseApiDecorator extends GraphDatabaseAPI {

    /**
     * @return base graphDatabaseService being decorated
     */
    GraphDatabaseAPI getBaseGraphDatabase();
}
