/*
 * A commons-pool GenericObjectPool, sized from GraphEngineSettingsManager, that keeps at least
 * minIdle idle objects ready. It fills the pool at construction, after each invalidation and
 * whenever the min-idle setting changes, registering itself as a settings listener for the last
 * case. Construction fails with a RuntimeException if the initial fill fails.
 */
package com.g1.dcg.graph.tinkerpop;

import com.g1.dcg.graph.GraphEngineSettingsManager;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

class MinIdleObjectPool<T> extends GenericObjectPool<T> implements GraphEngineSettingsManager.GremlinEnginePoolSettingsListener {

    /**
     * Matching is case-insensitive, so "Block" gives WHEN_EXHAUSTED_BLOCK. String.valueOf turns
     * null into "null", which falls to the default along with any unknown text.
     */
    private static byte parseExhaustedAction(String value, byte defaultAction) {
        switch(String.valueOf(value).toLowerCase()) {
            case "fail": return GenericObjectPool.WHEN_EXHAUSTED_FAIL;
            case "block": return GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
            case "grow": return GenericObjectPool.WHEN_EXHAUSTED_GROW;
            default: return defaultAction;
        }
    }

    MinIdleObjectPool(PoolableObjectFactory<T> poolableObjectFactory, GraphEngineSettingsManager graphEngineSettingsManager) {
        // The two false flags are testOnBorrow and testOnReturn in GenericObjectPool's constructor
        // order, and the eviction settings use the pool defaults.
        super(poolableObjectFactory,
                graphEngineSettingsManager.getGremlinEnginePoolMaxActive(),
                parseExhaustedAction(graphEngineSettingsManager.getGremlinEnginePoolWhenExhaustedActionAsString(), WHEN_EXHAUSTED_BLOCK),
                (long)(graphEngineSettingsManager.getGremlinEnginePoolMaxWait()),
                graphEngineSettingsManager.getGremlinEnginePoolMaxIdle(),
                graphEngineSettingsManager.getGremlinEnginePoolMinIdle(),
                false,
                false,
                DEFAULT_TIME_BETWEEN_EVICTION_RUNS_MILLIS,
                DEFAULT_NUM_TESTS_PER_EVICTION_RUN,
                DEFAULT_MIN_EVICTABLE_IDLE_TIME_MILLIS,
                DEFAULT_TEST_WHILE_IDLE);

        graphEngineSettingsManager.registerGremlinEnginePoolSettingsListener(this);
        // With the default eviction interval no evictor runs, so GenericObjectPool never tops up
        // minIdle on its own; this fill and the later ones do it.
        tryAddingIdleObjects(true);
    }

    @Override
    public void invalidateObject(T o) throws Exception {
        super.invalidateObject(o);
        // failures halt the initial pool setup, but are ignored here so the pool can recover on later attempts
        tryAddingIdleObjects(false);
    }

    /**
     * Adds minIdle minus numIdle objects, with both counted once up front; for example, 1 idle
     * with minIdle 4 makes three addObject calls, and a gap of zero or less adds none. The first
     * failure stops the loop, and objects added before it stay.
     */
    private void tryAddingIdleObjects(boolean throwExceptionIfFails) {
        int numIdle = super.getNumIdle();
        int minIdle = super.getMinIdle();
        try {
            for (int i = numIdle; i < minIdle; i++) {
                super.addObject();
            }
        } catch (Exception e) {
            if (throwExceptionIfFails) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void minIdleChanged(final int minIdle) {
        // Applies the new minimum and fills at once; a failure reaches the caller of this listener
        // as a RuntimeException.
        setMinIdle(minIdle);
        tryAddingIdleObjects(true);
    }
}
