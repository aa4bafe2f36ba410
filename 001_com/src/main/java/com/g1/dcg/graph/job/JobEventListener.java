/*
 * Callbacks a job tracker receives when a job is built and when its run finishes.
 */
package com.g1.dcg.graph.job;

public interface JobEventListener {

	void jobCreated(GraphJob graphJob);

	void jobCompleted(GraphJob graphJob);
}
