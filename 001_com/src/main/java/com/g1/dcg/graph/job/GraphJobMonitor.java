/*
 * Tracks jobs by id in memory for the listener callbacks and for JMX queries. jobCreated stores
 * the job and a latch with a count of one, and jobCompleted counts it down, which releases any
 * thread blocked in waitForJob. Both maps keep each job for the life of the instance, so status
 * stays readable after completion.
 */
package com.g1.dcg.graph.job;

import com.g1.dcg.graph.GraphException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.pb.spectrum.hub:service=HubJobMonitor", description = "Hub Job Monitor")
public class GraphJobMonitor implements JobEventListener {

	/**
	 * One latch per job; once it is counted down, later waits return at once.
	 */
	private final Map<String, CountDownLatch> runningJobs = Collections.synchronizedMap(new HashMap<String, CountDownLatch>());

	private final Map<String, GraphJob> graphJobs = Collections.synchronizedMap(new HashMap<String, GraphJob>());

	@Override
	public void jobCreated(GraphJob job) {
		runningJobs.put(job.getJobId(), new CountDownLatch(1));
		graphJobs.put(job.getJobId(), job);
	}

	@Override
	public void jobCompleted(GraphJob job) {
		// The id must have been registered by jobCreated, since the latch is looked up here, not
		// created.
		runningJobs.get(job.getJobId()).countDown();
	}

	@ManagedOperation(description = "Return when job with given id finishes execution")
	@ManagedOperationParameter(name = "jobId", description = "Job ID")
	public void waitForJob(String jobId) throws InterruptedException {
		// Blocks until the job's call() reaches its finally block; the id must have been
		// registered by jobCreated.
		runningJobs.get(jobId).await();
	}

	@ManagedOperation(description = "Get the status of a job with the given ID")
	@ManagedOperationParameter(name = "jobId", description = "Job ID")
	public GraphJobStatus getJobStatus(String jobId) {
		// Only jobs registered with this instance are found.
		GraphJob graphJob = graphJobs.get(jobId);
		if (graphJob == null) {
			throw new GraphException("GraphJob with JobID " + jobId + " does not exist (persistence doesn't span server runs).");
		}
		return graphJob.getStatus();
	}

	public Collection<GraphJobStatus> listJobStatus(Date startDate, Date endDate) {
		List<GraphJobStatus> jobStatus = new ArrayList<>();
		// A copy, taken under the map's lock, so jobs created meanwhile do not break the loop.
		Collection<GraphJob> jobs = new ArrayList<>(graphJobs.values());
		for (GraphJob job : jobs) {
			GraphJobStatus status = job.getStatus();
			// startTime is null until call() begins: a queued job starts after any past start date.
			if ((status.startTime == null || status.startTime.after(startDate)) && (status.stopTime == null || status.stopTime.before(endDate))) {
				jobStatus.add(status);
			}
		}
		return jobStatus;
	}

}
