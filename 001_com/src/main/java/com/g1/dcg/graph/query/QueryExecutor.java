/*
 * Runs Gremlin script text against one graph using script engines borrowed from a pool and held
 * per thread, then wraps the result in a chain of iterators. A thread's first query borrows an
 * engine and seeds its bindings, later queries on that thread reuse it, and removeBindings trims
 * the bindings back and returns the engine. Each thread must therefore call removeBindings when
 * done. Script failures are logged and rethrown as GraphException, while a MissingMethodException
 * or an Error discards the engine and may retry once on a fresh one.
 */
package com.g1.dcg.graph.query;

import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.GraphEngineSettingsManager;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.TinkerGraph;
import com.g1.dcg.graph.query.timeout.QueryTimeoutException;
import com.g1.dcg.graph.query.timeout.TimeoutGuardException;
import com.g1.dcg.graph.query.transform.AggregatingIterator;
import com.g1.dcg.graph.query.transform.LimitingIterator;
import com.g1.dcg.graph.query.transform.NameResolvingIterator;
import com.g1.dcg.graph.query.transform.SplittingIterator;
import com.g1.dcg.graph.tinkerpop.GremlinEngineFactory;
import com.g1.dcg.graph.tinkerpop.GremlinEnginePool;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CollectionUtils;
import com.g1.dcg.graph.util.ExceptionUtil;

import groovy.lang.MissingMethodException;

import java.io.CharArrayWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;
import org.neo4j.graphdb.TransactionFailureException;
import org.neo4j.graphdb.TransactionTerminatedException;
import org.neo4j.graphdb.TransientTransactionFailureException;

import util.QueryResultUtil;

public class QueryExecutor {
    /**
     * Binding key that stores the engine's key list from first seeding, so removeBindings knows
     * which keys to keep.
     */
    private static final String STARTING_BINDINGS = "StartingBindings";

    private Graph graph;
    private GraphEngineSettingsManager graphEngineSettingsManager;
    private GremlinEnginePool gremlinEnginePool;
    private final org.apache.tinkerpop.gremlin.structure.Graph readOnlyGraph;

    /**
     * Static, so all executors share one engine per thread; borrowScriptEngine rebinds graph on
     * every call so a script sees the current executor's graph.
     */
    private static final ThreadLocal<ScriptEngine> threadLocalScriptEngines = new ThreadLocal<>();
    private static final Log log = LogFactory.getLog(QueryExecutor.class);

    
    public QueryExecutor(Graph graph, GraphEngineSettingsManager graphEngineSettingsManager, GremlinEnginePool gremlinEnginePool, GraphEngine graphEngine) {
        this.graph = graph;
        this.graphEngineSettingsManager = graphEngineSettingsManager;
        this.gremlinEnginePool = gremlinEnginePool;
        this.readOnlyGraph = new TinkerGraph(graph, graphEngine);
    }
	
	/**
	 * retryOnMissingMethod allows one retry: the recursive call passes false, so a second failure
	 * is thrown.
	 */
	public CloseableIterable<?> queryGraphWithRetry(String query, Map<String, Object> bindings, Long limit, boolean retryOnMissingMethod) {

        CloseableIterator<Object> iterator;
        // Script output and error text are captured per call; output is logged with the graph
        // name, and error text becomes the exception message.
        Writer errorWriter = new CharArrayWriter();
        Writer outWriter = new CharArrayWriter();
        ScriptEngine scriptEngine = borrowScriptEngine(bindings);
        try {
            scriptEngine.getContext().setErrorWriter(errorWriter);
            scriptEngine.getContext().setWriter(outWriter);
            Object result = scriptEngine.eval(query);
            iterator = QueryResultUtil.getIterator(result);

            // A null or zero limit means no limit; otherwise the limit wraps the raw script
            // results, before name resolution, splitting and aggregation.
            iterator = (limit == null || limit == 0) ? iterator : new LimitingIterator(iterator, limit);

            iterator = new NameResolvingIterator(iterator);
            iterator = new SplittingIterator(iterator);
            iterator = AggregatingIterator.newInstance(iterator);
            final String out = outWriter.toString().trim();
            if (out.length() > 0) {
                log.info(graph.getName() + ": " + out);
            }

        } catch (Exception e) {
            Exception failure = e;
            // A guard timeout is turned into a QueryTimeoutException carrying the overtime, and
            // that is what gets checked and wrapped below.
            if (failure instanceof TimeoutGuardException) {
                failure = new QueryTimeoutException("Query timed out while executing script.", ((TimeoutGuardException)failure).getOvertime());
            }

            // If caused by MissingMethodException, script engine bindings might have gotten corrupted
            if (isCausedByMissingMethodException(failure)) {
                log.warn("Encountered " + MissingMethodException.class.getSimpleName() + ". Invalidating script engine in case bindings corrupted: " + ExceptionUtil.getMessage(failure.getCause()) + System.lineSeparator() + query);
                // Invalidation also clears the thread's engine, so the retry borrows and seeds a
                // fresh one.
                invalidateScriptEngine(scriptEngine);
                if (retryOnMissingMethod)
                    return queryGraphWithRetry(query, bindings, limit, false);
            }

            String error = errorWriter.toString().trim();
            // Text written to the script error writer wins over the exception message.
            String message = error.length() > 0
                    ? error
                    : ExceptionUtil.getMessage(failure);

            if (!(failure instanceof TransactionTerminatedException) &&
                    !(failure instanceof TransactionFailureException) &&
                    !(failure instanceof TransientTransactionFailureException)) {
                log.warn("ScriptException thrown while executing query (" + message + "):" + System.lineSeparator() + query);
            }

            throw new GraphException("ScriptException thrown while executing query: " + message, failure);
        } catch (Error e) {
            // Errors are treated like a broken engine: it is discarded and the call retried once
            // if allowed, otherwise the Error is wrapped in an unchecked exception.
            log.warn("Encountered " + e.getClass() + " Error. Invalidating script engine. " + ExceptionUtil.getMessage(e) + System.lineSeparator() + query);
            invalidateScriptEngine(scriptEngine);
            if (retryOnMissingMethod)
                return queryGraphWithRetry(query, bindings, limit, false);
            throw new RuntimeException(e);
        }

        return CollectionUtils.asCloseableIterable(iterator);
    }

    private ScriptEngine borrowScriptEngine(Map<String,Object> newBindings) {
        ScriptEngine scriptEngine = threadLocalScriptEngines.get();
        final Bindings bindings;
        if (scriptEngine == null) {
        	try {
	            scriptEngine = gremlinEnginePool.getScriptEngineObjectPool().borrowObject();
	            ScriptContext context = scriptEngine.getContext();
	            bindings = context.getBindings(ScriptContext.ENGINE_SCOPE);
	            bindings.put("collectionUtils", GremlinEngineFactory.COLLECTION_UTILS);
	            bindings.put("settings", graphEngineSettingsManager);
	            // The key list is copied before its own key is added, so it holds the pool
	            // engine's keys plus collectionUtils and settings, but not StartingBindings or
	            // graph. removeBindings therefore drops those two as well, and they come back when
	            // the engine is next borrowed and seeded.
	            bindings.put(STARTING_BINDINGS, new ArrayList<>(bindings.keySet()));
	        } catch (RuntimeException e) {
	        	invalidateScriptEngine(scriptEngine);
	        	throw e;
	        } catch (Exception e) {
	        	invalidateScriptEngine(scriptEngine);
	        	throw new RuntimeException(e);
	        }
	        threadLocalScriptEngines.set(scriptEngine);
        } else {
            ScriptContext context = scriptEngine.getContext();
            bindings = context.getBindings(ScriptContext.ENGINE_SCOPE);
        }
        bindings.put("graph", readOnlyGraph);
        // Caller bindings go in last, so a caller key named graph or settings overrides the seeded
        // value for this call.
        bindings.putAll(newBindings);
        scriptEngine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
        return scriptEngine;
    }
    
    private void invalidateScriptEngine(ScriptEngine scriptEngine) {
    	// The thread-local entry is cleared in finally, even when the pool rejects the engine, and
    	// checked pool exceptions are wrapped as unchecked.
    	if( scriptEngine != null ) {
    		try {
    			gremlinEnginePool.getScriptEngineObjectPool().invalidateObject(scriptEngine);
    		} catch (RuntimeException e) {
    			throw e;
    		} catch (Exception e) {
    			throw new RuntimeException(e);
    		} finally {
    			threadLocalScriptEngines.remove();
    		}
    	}
    }
    
    /**
     * Walks the cause chain, stopping at a self-referencing cause or a non-Exception cause.
     * Example: a wrapper whose cause wraps a MissingMethodException returns true.
     */
    private static boolean isCausedByMissingMethodException(Exception e) {
        if (e instanceof MissingMethodException) {
            return true;
        }
        final Throwable cause = e.getCause();
        if (cause == null || cause == e) {
            return false;
        }
        if (cause instanceof Exception) {
            return isCausedByMissingMethodException((Exception)cause);
        }
        return false;
    }

    /**
     * Does nothing when this thread holds no engine; otherwise keeps only the keys recorded at
     * first seeding and returns the engine to the pool. It must run on the thread that queried.
     */
    public void removeBindings() {
        ScriptEngine scriptEngine = threadLocalScriptEngines.get();
        if (scriptEngine != null) {
            ScriptContext context = scriptEngine.getContext();
            Bindings bindings = context.getBindings(ScriptContext.ENGINE_SCOPE);
            Collection<?> startingBindings = (Collection<?>)bindings.get(STARTING_BINDINGS);
            bindings.keySet().retainAll(startingBindings);

            releaseScriptEngine(scriptEngine);
        }
    }

    private void releaseScriptEngine(ScriptEngine scriptEngine) {
    	try {
    		gremlinEnginePool.getScriptEngineObjectPool().returnObject(scriptEngine);
    	} catch (RuntimeException e) {
    		throw e;
    	} catch (Exception e) {
    		throw new RuntimeException(e);
    	} finally {
    		threadLocalScriptEngines.remove();
    	}
    }

    public org.apache.tinkerpop.gremlin.structure.Graph getTinkerGraph() {
        return readOnlyGraph;
    }
    
}
