/*
 * Owns one pool of Gremlin script engines, built from the engine-pool settings and a
 * GremlinEngineFactory, and hands it to callers who borrow and return engines.
 */
package com.g1.dcg.graph.tinkerpop;

import com.g1.dcg.graph.GraphEngineSettingsManager;

import javax.script.ScriptEngine;

import org.apache.commons.pool.ObjectPool;

public class GremlinEnginePool {

    private final ObjectPool<ScriptEngine> objectPool;

    public GremlinEnginePool(GraphEngineSettingsManager graphEngineSettingsManager) {
        objectPool = new MinIdleObjectPool<>(new GremlinEngineFactory(this), graphEngineSettingsManager);
    }

    public ObjectPool<ScriptEngine> getScriptEngineObjectPool() {
        return objectPool;
    }
}
