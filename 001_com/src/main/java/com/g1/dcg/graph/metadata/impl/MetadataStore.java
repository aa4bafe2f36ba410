/*
 * Persistence contract for graph metadata. MetadataTransaction calls replaceStore before commit,
 * then hands its ReplaceStoreResult, whose wasPersisted reports whether the write happened, to
 * replaceStoreComplete.
 */
package com.g1.dcg.graph.metadata.impl;

import com.g1.dcg.graph.metadata.changes.MetadataChanges;

public interface MetadataStore {
	GraphMetadataImpl getMetadata() throws MetadataException;
	GraphMetadataImpl getSchema() throws MetadataException;

	void initializeNewStore();

	void resetCounts(GraphMetadataImpl newCounts);
	void reset(GraphMetadataImpl newMetadata, boolean saveSchemaOnly, boolean replaceNodesRelationship);

	ReplaceStoreResult replaceStore(GraphMetadataImpl metadata, MetadataChanges metadataChanges);
	void replaceStoreComplete(ReplaceStoreResult result, MetadataChanges metadataChanges);

	public interface ReplaceStoreResult {
		boolean wasPersisted();
	}
}
