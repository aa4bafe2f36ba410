/*
 * Persistent row for one saved query, stored as node entity graph_query, with indexes on the two
 * name fields that NamedQueryPersistenceManager filters on.
 */
package com.g1.dcg.graph.query;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.Index;
import com.pb.spectrum.api.persistence.Indexes;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

@NodeEntity(name = "graph_query")
@Indexes({@Index(fields = "graphName"), @Index(fields = "queryName")})
public class PersistentNamedQuery implements Serializable {
    // Composite id built from the same graph and query names held in the separate properties.
    @Id
    public PersistentNamedQueryKey namedQueryKey;
    @Property
    public String graphName;
    @Property
    public String queryName;
    @Property
    public byte [] queryXml;

    @Property
    public NamedQueryEntity namedQueryEntity;

    public PersistentNamedQuery() {
    }

    public PersistentNamedQuery(String graphName, String queryName, NamedQueryEntity namedQueryEntity) {
        namedQueryKey = new PersistentNamedQueryKey(graphName, queryName);
        this.graphName = graphName;
        this.queryName = queryName;
        this.namedQueryEntity = namedQueryEntity;
    }

    // Equality and hash use only the two names, so two rows for the same pair with different query
    // contents are equal. Nulls count as 0, so for example the hash is 31 * graphName.hashCode() +
    // queryName.hashCode().
    @Override
    public int hashCode() {
        int result = graphName != null ? graphName.hashCode() : 0;
        result = 31 * result + (queryName != null ? queryName.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PersistentNamedQuery that = (PersistentNamedQuery) o;

        if (graphName != null ? !graphName.equals(that.graphName) : that.graphName != null) return false;
        return queryName != null ? queryName.equals(that.queryName) : that.queryName == null;
    }
}
