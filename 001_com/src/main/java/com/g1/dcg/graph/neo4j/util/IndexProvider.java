package com.g1.dcg.graph.neo4j.util;

/**
 * A schema index provider of a model, by name and version, e.g. "lucene+native" and "2.0". Its
 * string form "name-version" is the form of Neo4j's dbms.index.default_schema_provider setting.
 */
public class IndexProvider {

    private final String name;
    private final String version;

    public IndexProvider(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /**
     * For example, name "lucene+native" and version "2.0" give "lucene+native-2.0", the form the
     * upgrader takes as its index provider.
     */
    @Override
    public String toString() {
        return name + "-" + version;
    }
}
