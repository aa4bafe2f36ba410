/*
 * Caches one GraphMetadataManager per graph name and hands it out, building a
 * GraphMetadataManagerImpl over the graph's model directory when none is cached, when createNew is
 * set, or when a graph is supplied and the cached manager is not listening. Both public getters
 * funnel into one private builder while holding the factory's monitor, which also guards delete,
 * clear and the event lookup. The factory registers itself for SchemaChangeEvent through
 * setProductEventManager and refreshes the matching cached manager on each event.
 * setProductEventManager must come first, since every built manager receives the current
 * productEventManager field, which stays null until then.
 */
package com.g1.dcg.graph.metadata.impl;

import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.security.GraphSecurity;
import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.api.event.ProductEventListener;
import com.pb.spectrum.api.event.ProductEventManager;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class GraphMetadataManagerFactory implements ProductEventListener {
	/**
	 * Prefixed to the graph name to form the store directory; for graph "sales" under graphDir the
	 * manager reads graphDir/model.sales.
	 */
	private static final String GRAPH_DIR_PREFIX = "model.";

	private ProductEventManager productEventManager;

	/**
	 * A plain HashMap, read and written only under this factory's lock.
	 */
	private final Map<String, GraphMetadataManager> metadataManagerMap = new HashMap<>();

	public void setProductEventManager(ProductEventManager productEventManager) {
		this.productEventManager = productEventManager;
		productEventManager.registerListener(SchemaChangeEvent.class, this);
	}

	public synchronized GraphMetadataManager getInstance(File graphDir, String graphName,
														 GraphSecurity modelSecurity, GraphSecurity modelMetadataSecurity,
														 EntityCacheFactory entityCacheFactory) {
		// Passing a null graph and createNew false means a cached manager is always reused, and a
		// store that fails to open yields the empty fallback instead of an exception.
		return getInstance(graphDir, graphName, null, false, modelSecurity, modelMetadataSecurity, entityCacheFactory);
	}

	public synchronized GraphMetadataManager getAndLockInstance(File graphDir, String graphName, Graph graph,
																boolean createNew, GraphSecurity modelSecurity, GraphSecurity modelMetadataSecurity,
																EntityCacheFactory entityCacheFactory) {
		// A graph is required here because a supplied graph is what makes the builder replace a
		// non-listening manager and propagate GraphException.
		if (graph == null) {
			throw new IllegalArgumentException("Cannot lock null model");
		}
	
		return getInstance(graphDir, graphName, graph,  createNew, modelSecurity, modelMetadataSecurity, entityCacheFactory);
	}
	
	private GraphMetadataManager getInstance(File graphDir, String graphName, Graph graph,
			boolean createNew, GraphSecurity modelSecurity, GraphSecurity modelMetadataSecurity, EntityCacheFactory entityCacheFactory) {

		GraphMetadataManager graphMetadataManager = null;
		// With createNew the cache is skipped, so a fresh manager is always built and overwrites
		// the map entry.
		if (!createNew && metadataManagerMap.containsKey(graphName)) {
			graphMetadataManager = metadataManagerMap.get(graphName);
		}

        if (graphMetadataManager == null || (graph != null && !graphMetadataManager.isListening())) {
        	try {
        		graphMetadataManager = new GraphMetadataManagerImpl(graphName, new File(graphDir, GRAPH_DIR_PREFIX + graphName), graph,
						modelSecurity, modelMetadataSecurity, entityCacheFactory, productEventManager);
                // Only a successfully built manager is cached; the empty fallback from the catch
                // block is returned but not stored, so the next call tries the store again.
                metadataManagerMap.put(graphName, graphMetadataManager);
        	} catch (GraphException ex) {
				if (graph != null) {
					// if passed a model, then don't swallow the exception but propagate it
					throw ex;
				}
				// Fall back to an empty metadata manager if no store found
				graphMetadataManager = createEmptyMetadataManager(graphName, modelSecurity, modelMetadataSecurity, entityCacheFactory);
			}
		}

		return graphMetadataManager;
	}

	/**
	 * Only drops the cache entry; the next getInstance for this name builds a new manager.
	 */
	public synchronized void delete(String graphName) {
		metadataManagerMap.remove(graphName);
	}

	@Deprecated
	public synchronized void clear() {
		metadataManagerMap.clear();
	}

	private GraphMetadataManager createEmptyMetadataManager(final String graphName,  GraphSecurity modelSecurity, GraphSecurity modelMetadataSecurity, EntityCacheFactory entityCacheFactory) {
		try {
			// The fallback is rooted at the current directory with no graph, and any failure
			// building it is wrapped in a RuntimeException.
			final File path = new File(".");
			return new GraphMetadataManagerImpl(graphName, path, null, modelSecurity, modelMetadataSecurity, entityCacheFactory, productEventManager);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void handleEvent(Serializable event) {
		if (event instanceof SchemaChangeEvent) {
			final SchemaChangeEvent schemaChangeEvent = (SchemaChangeEvent) event;
			final String modelName = schemaChangeEvent.modelName;
			final GraphMetadataManager graphMetadataManager;
			// The lock covers only the map lookup; refreshSchema runs after it is released, so a
			// refresh does not hold the factory lock.
			synchronized (this) {
				graphMetadataManager = metadataManagerMap.get(modelName);
			}
			if (graphMetadataManager != null) {
				graphMetadataManager.refreshSchema();
			}
		}
	}
}
