/*
 * Creates Groovy Gremlin script engines for a commons-pool pool and counts live engines in an
 * atomic counter that is logged on creation and destruction. Each engine gets a
 * DefaultImportCustomizer that imports QueryOperations and its public methods, so scripts can call
 * them unqualified. Validation always succeeds and activation and passivation do nothing, so
 * pooled engines are reused as they are.
 */
package com.g1.dcg.graph.tinkerpop;

import com.g1.dcg.graph.util.CollectionUtils;
import com.g1.dcg.graph.util.ExceptionUtil;

import java.util.concurrent.atomic.AtomicInteger;

import javax.script.ScriptEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.tinkerpop.gremlin.groovy.jsr223.GremlinGroovyScriptEngine;
import org.apache.tinkerpop.gremlin.jsr223.Customizer;
import org.apache.tinkerpop.gremlin.jsr223.DefaultImportCustomizer;

import util.QueryOperations;

public class GremlinEngineFactory implements PoolableObjectFactory<ScriptEngine> {

    private static final Log log = LogFactory.getLog(GremlinEngineFactory.class);

    /**
     * Number of engines created and not yet destroyed, adjusted on creation, on failed creation
     * and on destroy.
     */
    private final AtomicInteger active = new AtomicInteger(0);

    private final GremlinEnginePool gremlinEnginePool;

    public static final String COLLECTION_UTILS_NAME = "collectionUtils";
    public static final String SETTINGS = "settings";
    public static final CollectionUtils COLLECTION_UTILS = new CollectionUtils();

    public GremlinEngineFactory(GremlinEnginePool gremlinEnginePool) {
        this.gremlinEnginePool = gremlinEnginePool;
    }

    @Override
    public ScriptEngine makeObject() {
        log.warn("Creating GremlinScriptEngine instance: " + active.incrementAndGet());
        RuntimeException exception = null;
        GremlinGroovyScriptEngine engine = null;
        try {

            final DefaultImportCustomizer customizer = DefaultImportCustomizer.build()
                    .addClassImports(new Class[] { QueryOperations.class })
                    .addMethodImports(QueryOperations.class.getMethods()).create();

            engine = new GremlinGroovyScriptEngine(new Customizer[] { customizer });

        } catch (RuntimeException e) {
            active.decrementAndGet();
            exception = e;
        } catch (Exception | Error e) {
            active.decrementAndGet();
            exception = new RuntimeException(e);
        }
        ExceptionUtil.throwNonNull(exception);
        return engine;
    }

    @Override
    public void destroyObject(ScriptEngine o) throws Exception {
        // getAndDecrement logs the count before the decrement, for example 3 when going from three
        // engines to two.
        log.warn("Destroying GremlinScriptEngine instance: " + active.getAndDecrement());
    }

    @Override
    public boolean validateObject(ScriptEngine scriptEngine) {
        // Always true, so the pool never discards an engine for failing validation.
        return true;
    }

    @Override
    public void activateObject(ScriptEngine o) throws Exception {

    }

    @Override
    public void passivateObject(ScriptEngine o) throws Exception {

    }

}
