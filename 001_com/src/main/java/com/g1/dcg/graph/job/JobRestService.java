/*
 * Exposes job status over REST as JSON: one endpoint lists jobs in a time window, the other
 * returns one job's status. Each wraps the provider's result in a map with a success flag, and on
 * a runtime failure logs a warning and reports the error message instead.
 */
package com.g1.dcg.graph.job;

import com.g1.dcg.graph.GraphProvider;
import com.g1.dcg.graph.stream.AbstractRestService;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.graph.util.LogUtil;
import com.g1.dcg.manager.Manager;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/jobs")
@Manager
public class JobRestService extends AbstractRestService {

    private static final Log log = LogFactory.getLog(JobRestService.class);

	private GraphProvider graphProvider;

	public void setGraphProvider(GraphProvider graphProvider) {
		this.graphProvider = graphProvider;
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("")
	public Response listJobs(@QueryParam("startDate") String startDate,
	                         @QueryParam("endDate") String endDate) {
		Map<String, Object> resultMap = new HashMap<>();
		try {
			// Dates arrive as epoch milliseconds, e.g. startDate=1000 is one second after the
			// epoch; a missing or non-numeric value throws NumberFormatException, which is caught
			// below and reported as success false.
			Date startTime = new Date(Long.parseLong(startDate));
			Date endTime = new Date(Long.parseLong(endDate));
			Collection<GraphJobStatus> results = graphProvider.listJobStatus(startTime, endTime);
			resultMap.put("success", true);
			resultMap.put("result", results);
		} catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception listing jobs", e);
			resultMap.put("success", false);
			resultMap.put("Error", ExceptionUtil.getMessage(e));
		} finally {
			// Returning from finally builds the response from whatever the map holds at that
			// point, so the client gets either the result or the error text.
			return asResponse(resultMap);
		}
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/status/{id}")
	public Response getJobStatus(@PathParam("id") String jobId) {
		Map<String, Object> resultMap = new HashMap<>();
		try {
			// If the provider throws, the client gets success false and the error text in the body
			// rather than an HTTP error status.
			GraphJobStatus jobStatus = graphProvider.getJobStatus(jobId);
			resultMap.put("success", true);
			resultMap.put("result", jobStatus);
		} catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting job status", e);
			resultMap.put("success", false);
			resultMap.put("Error", ExceptionUtil.getMessage(e));
		} finally {
			return asResponse(resultMap);
		}
	}
}
