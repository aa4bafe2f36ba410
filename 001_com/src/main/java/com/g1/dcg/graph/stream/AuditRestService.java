package com.g1.dcg.graph.stream;

import com.g1.dcg.graph.audit.GraphAuditEventProvider;
import com.g1.dcg.manager.Manager;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Rest web service for getting graph audit history state
 */
@Path("/audit")
@Manager
public class AuditRestService extends AbstractRestService {

  private static final Log log = LogFactory.getLog(AuditRestService.class);

  private GraphAuditEventProvider graphAuditEventProvider;

  public void setGraphAuditEventProvider(GraphAuditEventProvider graphAuditEventProvider) {
    this.graphAuditEventProvider = graphAuditEventProvider;
  }

  /**
   * @return true to indicate that the graph side of auditing is enabled
   * false to indicate that the graph side of auditing is disabled
   */
  @GET
  @Path("/history/enabled")
  @Produces(MediaType.APPLICATION_JSON)
  public Response historyEnabled() {
    try {
      // A RuntimeException is logged here and then rethrown unchanged, so the JAX-RS layer still
      // decides the error response.
      return asResponse(graphAuditEventProvider.historyEnabled());
    } catch (RuntimeException e) {
      log.warn("Exception getting history status", e);
      throw e;
    }
  }
}
