/*
 * Composite persistent id for a saved query, pairing graph name and query name; remove builds one
 * to delete a row by id.
 */
package com.g1.dcg.graph.query;

import com.pb.spectrum.api.persistence.CompositeId;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

@CompositeId
public class PersistentNamedQueryKey implements Serializable {
    @Property
    public String graphName;
    @Property
    public String queryName;

    public PersistentNamedQueryKey() {
    }

    public PersistentNamedQueryKey(String graphName, String queryName) {
        this.graphName = graphName;
        this.queryName = queryName;
    }
}
