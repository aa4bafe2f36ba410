/*
 * Persistable record that stores a visual query under a graph name and a query name, with an index
 * on each name. Identity, through equals and hashCode, depends only on the two names.
 */
package com.g1.dcg.graph.visualquery;

import com.g1.dcg.graph.query.PersistentNamedQueryKey;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.Index;
import com.pb.spectrum.api.persistence.Indexes;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

/**
 * A wrapper around a visual query to enable persistence to the graph.
 */
@NodeEntity(name="graph_visual_query")
@Indexes({@Index(fields="graphName"), @Index(fields="queryName")})
public class PersistentVisualQuery implements Serializable {
	
	@Id
	public PersistentNamedQueryKey namedQueryKey;

	@Property
	public String graphName;
	
	@Property
	public String queryName;

	@Property
	public VisualQueryEntity visualQueryEntity;

	public PersistentVisualQuery() {
	}

	// The ID key is built from the same two names, so the key and the indexed fields always agree
	// after this constructor runs.
	public PersistentVisualQuery(String graphName, String queryName, VisualQueryEntity visualQueryEntity) {
		this.namedQueryKey = new PersistentNamedQueryKey(graphName, queryName);
		this.graphName = graphName;
		this.queryName = queryName;
		this.visualQueryEntity = visualQueryEntity;
	}

	// Uses only the two names, matching equals; the stored query entity and the key object are
	// ignored.
	@Override
	public int hashCode() {
		int result = graphName != null ? graphName.hashCode() : 0;
		result = 31 * result + (queryName != null ? queryName.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Requires the exact same class, so a subclass instance never equals a base instance.
		if (o == null || getClass() != o.getClass()) return false;

		PersistentVisualQuery that = (PersistentVisualQuery) o;

		// Null names are equal only to null names.
		if (graphName != null ? !graphName.equals(that.graphName) : that.graphName != null) return false;
		return queryName != null ? queryName.equals(that.queryName) : that.queryName == null;
	}
}
