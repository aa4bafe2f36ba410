/*
 * Holds the listener and engine that concrete job factories receive by setter, and createJob
 * registers each new job with the listener before handing it back, so its id is tracked before
 * submission.
 */
package com.g1.dcg.graph.job;

import com.g1.dcg.graph.GraphEngine;

public class AbstractGraphJobFactory {

	protected JobEventListener graphJobMonitor;
    protected GraphEngine graphEngine;

    public void setGraphJobMonitor(JobEventListener graphJobMonitor) {
        this.graphJobMonitor = graphJobMonitor;
    }

    public void setGraphEngine(GraphEngine graphEngine) {
        this.graphEngine = graphEngine;
    }

    protected AbstractGraphJob createJob(AbstractGraphJob job) {
        graphJobMonitor.jobCreated(job);
        return job;
    }
}
