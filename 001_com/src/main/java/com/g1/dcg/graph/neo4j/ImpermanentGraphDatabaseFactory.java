/*
 * Test database factory whose embedded-database methods return impermanent databases instead, so
 * code asking for an embedded database at a path gets one whose data is not kept on disk.
 */
package com.g1.dcg.graph.neo4j;

import java.io.File;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.factory.GraphDatabaseBuilder;
import org.neo4j.test.TestGraphDatabaseFactory;

class ImpermanentGraphDatabaseFactory extends TestGraphDatabaseFactory {
    @Override
    public GraphDatabaseService newEmbeddedDatabase(File path) {
        return super.newImpermanentDatabase(path);
    }

    @Override
    public GraphDatabaseBuilder newEmbeddedDatabaseBuilder(File path) {
        return super.newImpermanentDatabaseBuilder(path);
    }
}
