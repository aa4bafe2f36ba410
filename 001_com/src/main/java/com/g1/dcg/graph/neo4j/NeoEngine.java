/*
 * Neo4j engine that builds each model's configuration and accepts product events. Both
 * configuration methods produce the same result from the model name, graph directory, the model's
 * physical graph path and serverIp, preferring model-level settings, and ignore the server id and
 * cluster flag. Registration waiting and copying of queries or monitors do nothing here.
 */
package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.dispatch.ModelEvent;
import com.g1.dcg.graph.neo4j.config.NeoConfiguration;
import com.g1.dcg.graph.neo4j.registration.ClusterRegistrations;
import com.pb.spectrum.api.event.ProductEventListener;

import java.io.File;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NeoEngine extends AbstractNeoEngine implements ProductEventListener {
  private static final Log log = LogFactory.getLog(NeoEngine.class);

  public NeoEngine() {
    super();
  }

  @SuppressWarnings("unused")
  public NeoEngine(File graphDir) {
    super(graphDir);
  }

  @Override
  protected NeoConfiguration createConfiguration(String modelName, int defaultServerId,
      boolean allowCreateCluster) {
    return NeoConfiguration.createNeoConfiguration(modelName, getGraphDir(),
        getPhysicalGraphPath(modelName).getAbsolutePath(), serverIp,
        NeoConfiguration.NEO4J_CONFIG_SELECTION_POLICY.USE_MODEL_CONFIG_FIRST);
  }

  @Override
  protected NeoConfiguration getConfiguration(String modelName,
      int defaultServerId, boolean allowCreateCluster) {
    return NeoConfiguration.createNeoConfiguration(modelName, getGraphDir(),
        getPhysicalGraphPath(modelName).getAbsolutePath(), serverIp,
        NeoConfiguration.NEO4J_CONFIG_SELECTION_POLICY.USE_MODEL_CONFIG_FIRST);
  }

  @Override
  protected void waitForRegistration(String modelName,
      NeoConfiguration neoConfiguration, ClusterRegistrations clusterRegistrations) {}

  @Override
  public void handleEvent(Serializable event) {
    // Handle the event with this class's loader as the context class loader, restoring the caller's afterwards.
    ClassLoader savedContextClassLoader = Thread.currentThread().getContextClassLoader();
    ClassLoader classLoader = this.getClass().getClassLoader();
    Thread.currentThread().setContextClassLoader(classLoader);
    try {
      if (event instanceof ModelEvent) {
        // The result is discarded; only the handling's effects matter here.
        handleEventAndReturnResult((ModelEvent) event);
      } else {
        // Anything other than a ModelEvent is only logged, never rethrown.
        log.warn("Unrecognized event type received: " + event.getClass().getName());
      }
    } finally {
      // Runs even when handling throws, so the thread never keeps this class's loader.
      Thread.currentThread().setContextClassLoader(savedContextClassLoader);
    }
  }

  @Override
  public void copyQueries(String sourceGraphName, String targetGraphName) {
  }
  
  @Override
  public void copyMonitors(String sourceGraphName, String targetGraphName) {
  }
  
}
