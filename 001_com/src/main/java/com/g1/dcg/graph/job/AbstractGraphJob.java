/*
 * Provides the shared lifecycle of a graph job run on an executor: call() borrows the named graph
 * with a write lock, marks the shared status RUNNING, runs the subclass's runJob() and marks it
 * COMPLETED. Whatever happens, the finally block returns the graph, turns any status short of
 * COMPLETED into FAILED with the logged message as reason, stamps the stop time and notifies the
 * listener. Subclasses work on the protected graph and add results through setMessage, and the
 * status object is the same instance that monitors and callers read.
 */
package com.g1.dcg.graph.job;

import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.job.GraphJobStatus.JobName;
import com.g1.dcg.graph.job.GraphJobStatus.Status;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.pb.spectrum.api.security.SecuredRunnable;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SecuredRunnable
public abstract class AbstractGraphJob implements GraphJob {

    private static final Log log = LogFactory.getLog(AbstractGraphJob.class);

    protected final static String MISSING_WEIGHT = "Missing Weight Property";
    protected final static String MALFORMED_DOUBLE = "Malformed Double";

    private final JobEventListener jobEventListener;
    protected final GraphEngine graphEngine;
    /**
     * Null until call() borrows it, and the finally block returns it only when set, so a failed
     * borrow returns nothing.
     */
    protected Graph graph = null;

    /**
     * Created with the job and handed out by getStatus, so readers see its fields change while the
     * job runs.
     */
    protected final GraphJobStatus status = new GraphJobStatus();
    private final String graphName;

    protected abstract void runJob();

    /**
     * The id is a random UUID fixed at construction, so the job can be registered and its id
     * returned before it runs.
     */
    protected AbstractGraphJob(GraphEngine graphEngine, JobEventListener jobEventListener, String graphName, JobName jobName) {
        this.graphEngine = graphEngine;
        this.jobEventListener = jobEventListener;
        this.graphName = graphName;
        status.jobId = newJobId();
        status.jobName = jobName;
        status.graphName = graphName;
    }

    @Override
    public GraphJobStatus call() throws Exception {
        try {
            status.startTime = new Date();
            graph = graphEngine.borrowGraph(graphName, false, false, GraphEngine.AccessMode.LOCK_WRITE);
            status.status = Status.RUNNING;
            runJob();
            status.status = Status.COMPLETED;
            return status;
        } catch (RuntimeException|Error e) {
            logException(e);
            throw e;
        } catch (Exception e) {
            logException(e);
            throw new RuntimeException(e);
        } finally {
            // A failure to return the graph is thrown only after the listener is notified; a job
            // that finished runJob but whose graph cannot be returned still ends FAILED.
            RuntimeException returnFailure = null;
            if (graph != null) {
                try {
                    graphEngine.returnGraph(graph);
                } catch (GraphException e) {
                    logException(e);
                    status.status = Status.FAILED;
                    returnFailure = new RuntimeException(e);
                }
            }
            // Any exit that did not reach COMPLETED is recorded as FAILED, with the last logged
            // message as the reason.
            if (status.status != Status.COMPLETED) {
                status.status = Status.FAILED;
                status.messages.put("Failed Reason", status.exception);
            }
            status.stopTime = new Date();
            jobEventListener.jobCompleted(this);
            if (returnFailure != null) {
                throw returnFailure;
            }
        }
    }

    private void logException(Throwable e) {
        String message = ExceptionUtil.getMessage(e);
        log.warn("Exception running " + getName() + " job on " + graphName + ": " + message, e);
        // Only the message text is kept on the status, and call() reports it as the failure
        // reason.
        status.exception = message;
    }

    public abstract String getName();

    private String newJobId() {
        return UUID.randomUUID().toString();
    }

    public String getGraphName() {
        return graphName;
    }

    @Override
    public GraphJobStatus getStatus() {
        return status;
    }

    @Override
    public String getJobId() {
        return status.jobId;
    }

    protected void setMessage(String key, Serializable value) {
        status.messages.put(key, value);
    }
}
