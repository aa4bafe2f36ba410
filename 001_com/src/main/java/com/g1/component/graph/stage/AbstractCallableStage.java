/*
 * Runs a stage's work on a pooled worker thread while the calling thread waits, so that an
 * interrupt of the caller can become a stop request. execute checks the license on the original
 * context, wraps that context in a CallableStageContext, and submits a CallableStageWrapper that
 * calls the subclass's executeUntilStopped. Failures from the worker come back as StageException.
 * Once the worker has ended, closing the wrapped context replays buffered license changes.
 * Subclasses supply the logger and can check that a graph's index provider matches its
 * configuration.
 */
package com.g1.component.graph.stage;

import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.AutoReturningGraphEngine;
import com.g1.dcg.graph.GraphEngineSettingsManager;
import com.g1.dcg.graph.neo4j.util.IndexProvider;
import com.g1.dcg.graph.neo4j.util.RecreateIndexes;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.stage.License;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;

public abstract class AbstractCallableStage implements Stage, CallableStage {
    public final static String MODEL_INDEX_DIFFERS = "Model index differs from neo4j configuration index.";

    /**
     * A cached pool reuses idle threads and creates new ones as needed, so concurrent execute
     * calls on one instance each get a thread.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    protected AutoReturningGraphEngine graphEngine;
    protected GraphEngineSettingsManager graphEngineSettingsManager;

    public final void setGraphEngine(AutoReturningGraphEngine graphEngine) {
        this.graphEngine = graphEngine;
    }

    public final void setGraphEngineSettingsManager(GraphEngineSettingsManager graphEngineSettingsManager) {
        this.graphEngineSettingsManager = graphEngineSettingsManager;
    }

    @Override
    public void execute(StageContext context) throws StageException {

        // The license is checked here, on the caller's own context, because the CallableLicense
        // handed to the worker refuses check calls.
        License licenseServer = (License) context.getInterface(License.class);
        licenseServer.check("NAM");

        CallableStageContext callableStageContext = new CallableStageContext(context);
        CallableStageWrapper callableStageWrapper = new CallableStageWrapper(this, callableStageContext);
        Future<?> future = threadPool.submit(callableStageWrapper);
        // a failure while closing is only reported when the stage itself did not throw
        Exception exceptionFromFinally = null;
        try {
            // Blocks until the worker finishes; an exception thrown by executeUntilStopped arrives
            // wrapped in ExecutionException.
            future.get();
        }
        catch (InterruptedException e) {
            // On interrupt the worker is asked to stop and is then awaited again, so close below
            // does not run while the worker may still be using the context.
            cancelStage(future, callableStageContext);
        }
        catch (ExecutionException e) {
            handleExecutionException(e); // handleExecutionException always throws
        }
        finally {
            try {
                // Runs on every path, so buffered increments and disables reach the real license
                // even when the stage failed.
                callableStageContext.close();
            }
            catch (Exception e) {
                exceptionFromFinally = e;
            }
        }
        if (exceptionFromFinally != null) {
            if (exceptionFromFinally instanceof StageException) {
                throw (StageException) exceptionFromFinally;
            }
            throw (RuntimeException) exceptionFromFinally;
        }
    }

    /**
     * Sets the stop flag, so the worker's next port, sorter or cancellation check throws, then
     * waits for the worker to end. If the worker ends normally after the stop, this returns
     * without error.
     */
    private void cancelStage(Future<?> future, CallableStageContext callableStageContext) throws StageException {

        callableStageContext.requestStop();
        try {
            future.get();
        }
        catch (InterruptedException e2) {
            // Interrupted a second time while waiting for the stop request, so give up
            getLog().warn("Cancelling stage after interrupted (a second time) during request to stop.");
            // Restores the interrupt status that was cleared when InterruptedException was thrown,
            // so callers can still see it.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted", e2);
        }
        catch (ExecutionException e2) {
            handleExecutionException(e2); // handleExecutionException always throws
        }
    }

    /**
     * A StageException from the stage arrives as ExecutionException, then CallableStageException,
     * then StageException; this removes both wrappers so the original StageException becomes the
     * cause. Other throwables, such as the "Cancelled" RuntimeException, become the cause
     * directly.
     */
    private static void handleExecutionException(ExecutionException e) throws StageException {

        Throwable cause = e.getCause();
        if (cause instanceof CallableStageException) {
            cause = cause.getCause();
        }
        throw new StageException(ExceptionUtil.getMessage(cause), cause);
    }

    protected abstract Log getLog();

    /**
     * Builds "name-version" from the provider the graph reports (name x and version 2 give "x-2")
     * and requires dbms.index.default_schema_provider to equal it exactly. A missing property
     * gives null, which never matches, so that case also throws.
     */
    protected void checkIndexProvider(final AutoReturningGraph graph) throws StageException {
        final IndexProvider ip = RecreateIndexes.getIndexProvider(graph.getNeoGraphInterface());
        final String ipModel = ip.getName() + "-" + ip.getVersion();
        final String ipConfig = graph.getConfiguration().getProperties().getProperty("dbms.index.default_schema_provider");

        if (!ipModel.equals(ipConfig)) {
            final String message = MODEL_INDEX_DIFFERS + "\n" + "model index = " + ipModel + " and " +
                    "neo4j configuration index = " + ipConfig;
            getLog().error(message);
            throw new StageException(message);
        }
    }
}
