/*
 * Holds the collaborators injected through the setters and tracks which graphs are running and
 * which threads use each one. getRunningGraph registers the calling thread under an access mode,
 * and for any mode that is not read-only it also takes the graph's shared or exclusive write lock.
 * returnGraph undoes that on the same thread, so each registering call must be paired with
 * returnGraph from that thread. addRunningGraph and graphStopped add and remove graphs and notify
 * the lifecycle listeners. setPlatformInfo splits the platform instance identifier into the server
 * IP and the HTTP port.
 */
package com.g1.dcg.graph;

import com.g1.dcg.graph.datafederation.DataSourceManager;
import com.g1.dcg.graph.dispatch.ModelEventDispatcher;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManagerFactory;
import com.g1.dcg.graph.monitor.EventMonitorManager;
import com.g1.dcg.graph.query.NamedQueryProvider;
import com.g1.dcg.graph.report.EntityProfileReportSettingsProvider;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.graph.util.lock.AutoDestroyingLockFactory;
import com.g1.dcg.graph.visualquery.VisualQueryProvider;
import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.api.http.HttpClientFactory;
import com.pb.spectrum.api.platform.PlatformInfo;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.setting.SettingManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractGraphEngine implements GraphEngine
{
   private static final Log log = LogFactory.getLog(AbstractGraphEngine.class);
   protected GraphSecurity modelSecurity;
   protected GraphSecurity modelMetadataSecurity;
   /**
    * Maps each graph name to its running graph. Its monitor is also the lock under which the shown
    * callers read and change graphUsers and graphWriters.
    */
   protected final Map<String, Graph> runningGraphs = new HashMap<String, Graph>();
   protected EventMonitorManager eventMonitorManager;
   protected EntityProfileReportSettingsProvider entityProfileReportSettingsProvider;
   protected NamedQueryProvider namedQueryProvider;
   protected VisualQueryProvider visualQueryProvider;
   protected final ModelEventDispatcher eventDispatcher = new ModelEventDispatcher();
   protected String serverIp;
   protected String spectrumHttpPort;
   protected EntityCacheFactory entityCacheFactory;
   protected AutoDestroyingLockFactory lockFactory;
   protected GraphMetadataManagerFactory graphMetadataManagerFactory;
   protected DataSourceManager dataSourceManager;
   protected GraphEngineSettingsManager graphEngineSettingsManager;
   protected SettingManager settingManager;
   protected HttpClientFactory httpClientFactory;
   /**
    * Once set, addRunningGraph refuses new graphs. It is volatile so that a write from another
    * thread is seen without taking the runningGraphs lock.
    */
   protected volatile boolean stopping = false;

   /**
    * Threads currently using each graph, with the access mode each one holds.
    */
   private final Map<String, Map<Thread, AccessMode>> graphUsers =
      new HashMap<String, Map<Thread, AccessMode>>();
   /**
    * Per graph name, the threads registered with a mode that is not read-only. addUser and
    * removeUser keep it in step with the entries in graphUsers whose mode is not read-only.
    */
   private final Map<String, Set<Thread>> graphWriters = new HashMap<String, Set<Thread>>();

   /**
    * Kept in a HashSet, so adding the same listener twice keeps one copy and the order of
    * notification is not fixed.
    */
   private final Set<GraphLifeCycleListener> graphLifeCycleListeners =
      new HashSet<GraphLifeCycleListener>();
   private String instanceId;

   /**
    * Reads under the runningGraphs lock so the answer reflects the latest put or remove made by
    * other threads.
    */
   protected boolean isRunning(String graphName)
   {
      boolean containsKey;

      synchronized (runningGraphs)
      {
         containsKey = runningGraphs.containsKey(graphName);
      }

      return containsKey;
   }

   @Override
   public void setGraphMetadataManagerFactory(GraphMetadataManagerFactory graphMetadataManagerFactory)
   {
      this.graphMetadataManagerFactory = graphMetadataManagerFactory;
   }

   @Override
   public void setDataSourceManager(DataSourceManager dataSourceManager)
   {
      this.dataSourceManager = dataSourceManager;
   }

   @Override
   public String getPlatformInstanceIdentifier()
   {
      return instanceId;
   }

   @Override
   public String getServerIp()
   {
      return serverIp;
   }

   @Override
   public String getSpectrumHttpPort()
   {
      return spectrumHttpPort;
   }

   @Override
   public boolean isUseLocalLockFactory()
   {
      // Needs setGraphEngineSettingsManager to have been called first; otherwise the call fails on
      // a null field.
      return graphEngineSettingsManager.getUseLocalLockFactory();
   }

   @Override
   public void addGraphLifeCycleListener(GraphLifeCycleListener listener)
   {
      graphLifeCycleListeners.add(listener);
   }

   @Override
   public void removeGraphLifeCycleListener(GraphLifeCycleListener listener)
   {
      graphLifeCycleListeners.remove(listener);
   }

   /**
    * Only tells the listeners; it does not touch runningGraphs or the per-thread registrations.
    */
   @Override
   public void deleteGraph(String graphName)
   {
      for (GraphLifeCycleListener listener : graphLifeCycleListeners)
      {
         listener.graphDeleted(graphName);
      }
   }

   @Override
   public void setEventMonitorManager(EventMonitorManager eventMonitorManager)
   {
      this.eventMonitorManager = eventMonitorManager;
   }

   @Override
   public void setEntityProfileReportSettingsProvider(EntityProfileReportSettingsProvider entityProfileReportSettingsProvider)
   {
      this.entityProfileReportSettingsProvider = entityProfileReportSettingsProvider;
      // Registering the provider as a listener lets it receive the started, stopped and deleted
      // calls for every graph.
      addGraphLifeCycleListener(entityProfileReportSettingsProvider);
   }

   @Override
   public void setProductSecurityManager(ProductSecurityManager productSecurityManager)
   {
      eventDispatcher.setProductSecurityManager(productSecurityManager);
   }

   @Override
   public void setModelSecurity(GraphSecurity modelSecurity)
   {
      this.modelSecurity = modelSecurity;
   }

   @Override
   public GraphSecurity getModelSecurity()
   {
      return modelSecurity;
   }

   @Override
   public void setModelMetadataSecurity(GraphSecurity modelMetadataSecurity)
   {
      this.modelMetadataSecurity = modelMetadataSecurity;
   }

   @Override
   public void setNamedQueryProvider(NamedQueryProvider namedQueryProvider)
   {
      this.namedQueryProvider = namedQueryProvider;
   }

   @Override
   public void setVisualQueryProvider(VisualQueryProvider visualQueryProvider)
   {
      this.visualQueryProvider = visualQueryProvider;
   }

   @Override
   public void setProductEventManager(ProductEventManager productEventManager)
   {
      eventDispatcher.setProductEventManager(productEventManager);
   }

   @Override
   public void setPlatformInfo(PlatformInfo platformInfo)
   {
      // instanceId must be assigned before setServerIpAndHttpPort runs, because that method reads
      // it. The dispatcher then receives the derived IP and port.
      instanceId = platformInfo.getInstanceIdentifier();
      setServerIpAndHttpPort();
      eventDispatcher.setPlatformInfo(instanceId, serverIp, spectrumHttpPort);
   }

   @Override
   public void setEntityCacheFactory(EntityCacheFactory entityCacheFactory)
   {
      this.entityCacheFactory = entityCacheFactory;
   }

   @Override
   public void setGraphEngineSettingsManager(GraphEngineSettingsManager graphEngineSettingsManager)
   {
      this.graphEngineSettingsManager = graphEngineSettingsManager;
   }

   @Override
   public void setPlatformSettingManager(SettingManager settingManager)
   {
      this.settingManager = settingManager;
   }

   @Override
   public void setHttpClientFactory(HttpClientFactory httpClientFactory)
   {
      this.httpClientFactory = httpClientFactory;
      eventDispatcher.setHttpClientFactory(httpClientFactory);
   }

   @Override
   public void setLockFactory(AutoDestroyingLockFactory lockFactory)
   {
      this.lockFactory = lockFactory;
   }

   private void setServerIpAndHttpPort()
   {
      if (instanceId == null)
      {
         if (GraphEngineFactory.SERVER_IP_OVERRIDE == null || GraphEngineFactory.SPECTRUM_HTTP_PORT_OVERRIDE == null)
         {
            log.error("getPlatformInstanceIdentifier() returned null.");
            throw new IllegalArgumentException("getPlatformInstanceIdentifier() returned null.");
         }
      }
      else
      {
         // The instance identifier has the form "host:port".
         int index = instanceId.lastIndexOf(':');
         // index > 0 rejects both a missing colon (-1) and an empty host (0). The second test
         // rejects an empty port.
         if (index > 0 && index != instanceId.length() - 1)
         {
            serverIp = instanceId.substring(0, index);
            spectrumHttpPort = instanceId.substring(index + 1);
         }
         else
         {
            if (GraphEngineFactory.SERVER_IP_OVERRIDE == null || GraphEngineFactory.SPECTRUM_HTTP_PORT_OVERRIDE == null)
            {
               log.error("getPlatformInstanceIdentifier() unsupported format: " + instanceId);
               throw new IllegalArgumentException("getPlatformInstanceIdentifier() unsupported format: " + instanceId);
            }
         }
      }

      // Overrides take precedence over the values from the instance identifier.
      if (GraphEngineFactory.SERVER_IP_OVERRIDE != null)
      {
         serverIp = GraphEngineFactory.SERVER_IP_OVERRIDE;
      }
      // Each override is applied on its own, so the port can be replaced while the IP still comes
      // from the identifier, or the other way round.
      if (GraphEngineFactory.SPECTRUM_HTTP_PORT_OVERRIDE != null)
      {
         spectrumHttpPort = GraphEngineFactory.SPECTRUM_HTTP_PORT_OVERRIDE;
      }
   }

   @Override
   public void start()
   {
      // If this implementation of GraphEngine needs to do something on start, implement it here.
   }

   /**
    * Rejects a name that is already running and any add after stopping is set. If a listener
    * throws, the current thread's registration is dropped first, while the graph is still
    * running; then the graph is taken out of the running map and only the listeners already
    * notified get graphStopped. All failures are merged into one GraphException.
    */
   protected void addRunningGraph(String graphName, Graph graph, AccessMode accessMode)
   {
      // The lock is held for the whole method, including the listener callbacks. Other threads
      // calling getRunningGraph, returnGraph or graphStopped wait until every listener has
      // returned.
      synchronized (runningGraphs)
      {
         GraphException exception = null;

         // A duplicate name is reported before the stopping check, so a duplicate gets
         // GraphException even while the engine is stopping.
         if (runningGraphs.containsKey(graphName))
         {
            throw new GraphException("Model already exists: " + graphName);
         }
         if (stopping)
         {
            throw new IllegalStateException("GraphEngine stopping. Cannot add new models.");
         }

         // The graph goes into the map before addUser so that removeUser can find it during
         // rollback and release any write lock it took.
         runningGraphs.put(graphName, graph);
         // A null or NULL mode registers the graph without any user. Any other mode registers the
         // current thread and may take a write lock.
         addUser(graph, accessMode);
         // Records each listener whose graphStarted has returned. On failure, only these receive
         // graphStopped; the listener that threw and any after it do not.
         Set<GraphLifeCycleListener> notifiedListeners = new HashSet<GraphLifeCycleListener>();

         try
         {
            for (GraphLifeCycleListener listener : graphLifeCycleListeners)
            {
               listener.graphStarted(graphName, graph);
               notifiedListeners.add(listener);
            }
         }
         catch (RuntimeException e)
         {
            // The first failure becomes the base exception. Later cleanup failures are merged into
            // it, so one GraphException carries them all.
            exception = new GraphException(e);

            try
            {
               // Clean up state for current thread while the graph is still in the running list.
               removeUser(graphName);
            }
            catch (RuntimeException e3)
            {
               exception = ExceptionUtil.addGraphException(exception, e3);
            }

            try
            {
               // Don't leave the graph in the running list if any listener fails.
               if (accessMode != null)
               {
                  // Runs only when accessMode is non-null. With a null mode the graph stays in the
                  // running map and no graphStopped is sent.
                  runningGraphs.remove(graphName);
                  // Notify graph stopped for any listener that was already notified.
                  for (GraphLifeCycleListener listener : notifiedListeners)
                  {
                     listener.graphStopped(graphName);
                  }
               }
            }
            catch (RuntimeException e2)
            {
               exception = ExceptionUtil.addGraphException(exception, e2);
            }
         }

         if (exception != null)
         {
            throw exception;
         }
      }
   }

   /**
    * Returns null when the name is not running. With the NULL mode it returns the graph without
    * any checks and without registering the thread, so no returnGraph is needed.
    */
   protected Graph getRunningGraph(String graphName, GraphEngine.AccessMode accessMode)
   {
      synchronized (runningGraphs)
      {
         Graph graph = runningGraphs.get(graphName);

         if (graph != null && accessMode != GraphEngine.AccessMode.NULL)
         {
            // A graph locked for read rejects all access.
            if (graph.isLockedForRead())
            {
               throw new IllegalStateException("Model is locked against read/write access: " + graphName);
            }
            // Do not allow initial load (exclusive use of graph) if it's already in use.
            // Checking inUse() here with the synchronization on runningGraphs and modifying state
            // (adding the current thread as a user) before returning is what makes the
            // use and initial load check atomic.
            if (accessMode == AccessMode.INITIAL_LOAD && inUse(graphName))
            {
               throw new IllegalStateException("Model in use, cannot get exclusive use: " + graphName);
            }
            // An exclusive write lock cannot be taken while any thread is writing.
            if (accessMode == GraphEngine.AccessMode.LOCK_WRITE && inWriteMode(graphName))
            {
               throw new IllegalStateException("Model in use for write, cannot get exclusive lock: " + graphName);
            }
            // For a mode that is not read-only, the write lock is taken here while the
            // runningGraphs monitor is held.
            addUser(graph, accessMode);
         }

         return graph;
      }
   }

   /**
    * Must run on the same thread that got the graph. It throws IllegalStateException when that
    * thread has no registration for the name.
    */
   protected void returnGraph(String graphName)
   {
      removeUser(graphName);
   }

   /**
    * Returns NULL rather than null when the current thread holds no registration. Asking about an
    * unknown name creates an empty user entry for it.
    */
   protected AccessMode getGraphAccessMode(String graphName)
   {
      synchronized (runningGraphs)
      {
         Map<Thread, AccessMode> threads = getUsers(graphName);
         AccessMode accessMode = threads.get(Thread.currentThread());
         return accessMode == null ? AccessMode.NULL : accessMode;
      }
   }

   /**
    * Clears every thread's registration but makes no unlock calls on the graph. A thread that
    * later calls returnGraph for this name gets IllegalStateException because its entry is gone.
    * Listeners are notified while the lock is still held.
    */
   protected void graphStopped(String graphName)
   {
      synchronized (runningGraphs)
      {
         runningGraphs.remove(graphName);
         getUsers(graphName).clear();
         getWriters(graphName).clear();
         for (GraphLifeCycleListener listener : graphLifeCycleListeners)
         {
            listener.graphStopped(graphName);
         }
      }
   }

   protected synchronized boolean inUse(String graphName)
   {
      Map<Thread, AccessMode> threads = getUsers(graphName);
      // getUsers never returns null, so the null test is always true and the result depends only
      // on emptiness.
      return threads != null && !threads.isEmpty();
   }

   private boolean inWriteMode(String graphName)
   {
      Set<Thread> threads = getWriters(graphName);
      return threads != null && !threads.isEmpty();
   }

   /**
    * Does nothing for a null or NULL mode. Otherwise it records the current thread under the mode.
    * For a mode that is not read-only it first takes the shared or exclusive write lock and adds
    * the thread to the writer set.
    */
   private void addUser(Graph graph, AccessMode accessMode)
   {
      if (accessMode == null || accessMode == AccessMode.NULL)
      {
         return;
      }

      String graphName = graph.getName();
      Thread thread = Thread.currentThread();
      Map<Thread, AccessMode> users = getUsers(graphName);

      // The duplicate check comes before any lock is taken, so a repeated registration by the same
      // thread takes no lock.
      if (users.containsKey(thread))
      {
         throw new IllegalStateException("Current thread was already using model: " + graphName);
      }

      if (!accessMode.isReadOnly())
      {
         // Lock the graph for write before consuming a reference on this thread.
         if (accessMode.permitsSharedWrite())
         {
            graph.lockForSharedWrite();
         }
         else
         {
            graph.lockForExclusiveWrite();
         }

         Set<Thread> writers = getWriters(graphName);
         // If the thread is already a writer, the lock just taken is released with the matching
         // unlock kind before throwing, so a failed call holds no lock.
         if (writers.contains(thread))
         {
            if (accessMode.permitsSharedWrite())
            {
               graph.unlockForSharedWrite();
            }
            else
            {
               graph.unlockForExclusiveWrite();
            }
            throw new IllegalStateException("Current thread was already writing to model: " + graphName);
         }
         writers.add(thread);
      }
      // Remember we had a reference only after taking the write lock.
      users.put(thread, accessMode);
   }

   /**
    * Works in the reverse order of addUser. It removes the user entry first, then the writer
    * entry, and unlocks last, using the lock kind given by the stored mode.
    */
   private void removeUser(String graphName)
   {
      synchronized (runningGraphs)
      {
         Thread thread = Thread.currentThread();
         Map<Thread, AccessMode> users = getUsers(graphName);
         AccessMode accessMode = users.remove(thread);
         if (accessMode == null)
         {
            throw new IllegalStateException("Current thread was not using model: " + graphName);
         }

         // Unlock the graph last after consuming this thread's reference.
         if (!accessMode.isReadOnly())
         {
            // The graph must still be in the running map for its lock to be released. This is why
            // addRunningGraph's rollback calls removeUser before removing the graph.
            Graph graph = runningGraphs.get(graphName);
            if (graph == null)
            {
               throw new IllegalStateException("Model was not running, cannot remove current thread: " + graphName);
            }
            Set<Thread> writers = getWriters(graphName);
            boolean removed = writers.remove(thread);
            // The unlock happens even when the thread was missing from the writer set, so the lock
            // count stays matched to the earlier lock call.
            if (accessMode.permitsSharedWrite())
            {
               graph.unlockForSharedWrite();
            }
            else
            {
               graph.unlockForExclusiveWrite();
            }
            // If this thread was not registered as a writer, report it after unlocking the graph.
            if (!removed)
            {
               throw new IllegalStateException("Current thread was not writing model: " + graphName);
            }
         }
      }
   }

   /**
    * Returns the threads using the given graph, creating the entry if needed.
    */
   private Map<Thread, AccessMode> getUsers(String graphName)
   {
      Map<Thread, AccessMode> threads = graphUsers.get(graphName);
      if (threads == null)
      {
         // This map is to be used only for exact match on Thread key objects.
         threads = new IdentityHashMap<Thread, AccessMode>();
         // Entries are created on first lookup and never removed; graphStopped only empties them.
         // Any name that is ever queried keeps an entry.
         graphUsers.put(graphName, threads);
      }
      return threads;
   }

   private Set<Thread> getWriters(String graphName)
   {
      Set<Thread> threads = graphWriters.get(graphName);
      if (threads == null)
      {
         // This map is to be used only for exact match on Thread key objects.
         threads = Collections.newSetFromMap(new IdentityHashMap<Thread, Boolean>());
         // Created on first lookup like the user map. The identity-based set compares Thread
         // objects by reference, as the user map does.
         graphWriters.put(graphName, threads);
      }
      return threads;
   }
}
