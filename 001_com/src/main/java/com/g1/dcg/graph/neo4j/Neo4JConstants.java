/*
 * Holds shared string keys, setting names and a length limit for the Neo4j layer. For example,
 * NODE_LABEL_KEY is the property IngestNode reads as a node's name and hides from its key listing.
 */
package com.g1.dcg.graph.neo4j;

public final class Neo4JConstants
{
    public static final int MAXIMUM_CONSTRAINT_LENGTH34 = 4039;
    public static final String NODE_LABEL_KEY = "_stp_label";
    public static final String INDEX_TYPE_LUCENE_10 = "lucene-1.0";
    public static final String INDEX_TYPE_LUCENE_AND_NATIVE_10 = "lucene+native-1.0";
    public static final String INDEX_TYPE_LUCENE_AND_NATIVE_20 = "lucene+native-2.0";
    public static final String INDEX_DEFAULT_SCHEMA_PROVIDER = "dbms.index.default_schema_provider";
    public static final String NEO4J_PROPERTIES = "neo4j.properties";
    public static final String DBMS_ALLOW_FORMAT_MIGRATION = "dbms.allow_format_migration";
    /**
     * Built once from the limit above, so changing that limit changes this message.
     */
    public static final String INDEX_SIZE_FAILURE_MESSAGE = "INDEX PROPERTY EXCEEDS MAX LENGTH OF " + MAXIMUM_CONSTRAINT_LENGTH34;

    /**
     * Private, so the class cannot be instantiated.
     */
    private Neo4JConstants()
    {
    }
}
