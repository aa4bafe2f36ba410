/*
 * Runs jobs on a fixed-size thread pool sized from the engine settings. start() must be called
 * before any submission, and stop() interrupts running jobs. A submission returns the job id at
 * once or, when asked to wait, blocks until the job ends and returns its status text.
 */
package com.g1.dcg.graph.job;

import com.g1.dcg.graph.GraphEngineSettingsManager;
import com.g1.dcg.graph.GraphException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.pb.spectrum.hub:service=HubJobManager", description = "Hub Job Manager")
public class GraphJobManager {

	private GraphEngineSettingsManager graphEngineSettingsManager;

	private ExecutorService executorService;

	public void setGraphEngineSettingsManager(GraphEngineSettingsManager graphEngineSettingsManager) {
		this.graphEngineSettingsManager = graphEngineSettingsManager;
	}

	public void start() {
		executorService = Executors.newFixedThreadPool(graphEngineSettingsManager.getJobsPoolSize());
	}

	public void stop() {
		executorService.shutdownNow();
	}

	public String submitJob(AbstractGraphJob job) {
		executorService.submit(job);
		return job.getJobId();
	}

	public String submitJob(AbstractGraphJob job, boolean waitForComplete) {
		if (waitForComplete) {
			try {
				// get() blocks until call() ends and yields GraphJobStatus.toString(), not the job
				// id; an exception thrown by the job arrives as ExecutionException.
				return executorService.submit(job).get().toString();
			} catch (InterruptedException | ExecutionException e) {
				throw new GraphException("Error running job", e);
			}
		} else {
			return submitJob(job);
		}
	}
}
