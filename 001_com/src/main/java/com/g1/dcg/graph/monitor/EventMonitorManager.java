package com.g1.dcg.graph.monitor;

import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.GraphLifeCycleListener;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.security.GraphSecurityFactory;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.graph.util.FilteringCollection;
import com.pb.spectrum.api.event.ProductEventListener;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manager for GraphEvent monitors.
 */
public class EventMonitorManager implements GraphLifeCycleListener, ProductEventListener {

	private ProductSecurityManager productSecurityManager;

	private ProductEventManager productEventManager;

	private MonitorPersistenceProvider monitorPersistenceProvider;
	
	private GraphSecurity monitorSecurity;

	/**
	 * Map from graph name -> running graph.
	 */
	private final Map<String, Graph> graphMap = new HashMap<>();

	/**
	 * Map from model name -> event listeners for that model.
	 */
	private final Map<String, EventListener> eventListenerMap = new HashMap<>();

	/**
	 * Must run before any permission check, since every public monitor operation dereferences
	 * monitorSecurity.
	 */
	public void start() {
        GraphSecurityFactory graphSecurityFactory = new GraphSecurityFactory(productSecurityManager);
		monitorSecurity = graphSecurityFactory.newMonitorSecurity();
        monitorSecurity.registerSecurityType();
	}

	public void setGraphEngine(GraphEngine graphEngine) {
		graphEngine.addGraphLifeCycleListener(this);
	}

	public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
		this.productSecurityManager = productSecurityManager;
	}

	/**
	 * Registration happens here, so this manager only receives refresh events if the event manager
	 * is injected; a null injection leaves dispatch paths failing later.
	 */
	public void setProductEventManager(ProductEventManager productEventManager) {
		this.productEventManager = productEventManager;

		if (this.productEventManager != null) {
			this.productEventManager.registerListener(RefreshMonitorsEvent.class, this);
		} 
	}

	/**
	 * Inject the MonitorPersistenceProvider. This is typically a RemoteManager.
	 * 
	 * @param monitorPersistenceProvider
	 *            to use to persist monitors.
	 */
	public void setMonitorPersistenceProvider(MonitorPersistenceProvider monitorPersistenceProvider) {
		this.monitorPersistenceProvider = monitorPersistenceProvider;
	}

	/**
	 * Get a monitor for the input graph name, and name.
	 * 
	 * @param graphName
	 *            of the monitor
	 * 
	 * @param monitorName
	 *            of the monitor
	 * 
	 * @return EventMonitor for the graph name and monitor name
	 */
	public synchronized EventMonitor getMonitor(String graphName,String monitorName) {
		monitorSecurity.checkRead(getMonitorSecurityId(graphName, monitorName));
		return getEventListener(graphName).getMonitor(monitorName);
	}

	/**
	 * Save a monitor to the Datastore.
	 * 
	 * @param graphName
	 *            of the monitor
	 * @param eventMonitor
	 *            to save.
	 */
	public synchronized void saveMonitor(String graphName, EventMonitor eventMonitor) {
		// Creation versus update is decided by whether the name is already stored, so a create
		// check applies only to new names and a write check to existing ones.
		String monitorName = eventMonitor.monitorName;
		boolean isCreate = !listMonitorNames(graphName).contains(monitorName); 
		if (isCreate) {
			monitorSecurity.checkCreate(graphName);
		} else {
			monitorSecurity.checkWrite(getMonitorSecurityId(graphName, monitorName));
		}
		// Persist precedes creating the security leaf, so a failed persist leaves no orphaned
		// security entity.
		monitorPersistenceProvider.persist(graphName, monitorName, eventMonitor);
		if (isCreate) {
			createdMonitor(graphName, monitorName);
		}
		// Other nodes and this one rebuild their listeners from the store through the refresh
		// event rather than by editing the cached listener directly.
		dispatchRefreshEvent(graphName);
	}
	
	private void createdMonitor(String graphName,String monitorName) {
		monitorSecurity.createEntityLeaf(getMonitorSecurityId(graphName, monitorName),graphName);
	}

	/**
	 * @param graphName
	 *            of the model
	 * @return all of the monitor names for the input model name from the
	 * Datastore.
	 */
	public synchronized Collection<String> listMonitorNames(String graphName) {
		return monitorPersistenceProvider.listMonitorNames(graphName);
	}

	/**
	 * @param graphName
	 *            of the model
	 * @return all of the event monitors for the input graph that have read permissions
	 * get from the Datastore.
	 */
	public synchronized Collection<EventMonitor> listMonitors(String graphName) {
		// Monitors without read permission are dropped; the copy into a plain list detaches the
		// result from the filtering view.
		Collection<EventMonitor> temp = new FilteringCollection<>(monitorPersistenceProvider.listEventMonitors(graphName),
				m->monitorSecurity.hasRead(getMonitorSecurityId(graphName,m.monitorName)));
		ArrayList<EventMonitor> result = new ArrayList<>();
		for (EventMonitor s:temp) {
			result.add((EventMonitor) s);
		}
		return result;
	}
	
	/**
	 * Security ids join graph and monitor names, for example graph "g" and monitor "m" give
	 * "g[Monitor].m".
	 */
	private String getMonitorSecurityId(String graphName,String monitorName) {
		return graphName+"[Monitor]."+monitorName;
	}

	/**
	 * Delete the monitor for the given graph name, and monitor name. 
	 * @param graphName of the model
	 * 
	 * @param monitorName to delete
	 */
	public synchronized void deleteMonitor(String graphName, String monitorName) {
		// The permission check runs before anything is removed, and the security entity is deleted
		// only after the stored record is gone.
		monitorSecurity.checkDelete(getMonitorSecurityId(graphName, monitorName));
		doDelete(graphName, monitorName);
		monitorSecurity.deleteModelEntity(this.getMonitorSecurityId(graphName, monitorName));
	}

	private void doDelete(String graphName, String monitorName) {
		monitorPersistenceProvider.remove(graphName, monitorName);
		dispatchRefreshEvent(graphName);
	}

	/**
	 * Get the event listener for the given model, creating it and loading its
	 * monitors on first use.
	 * 
	 * @param graphName
	 *            of the model
	 * @return EventListener for local events on the input model name.
	 */
	private EventListener getEventListener(String graphName) {
		EventListener eventListener = eventListenerMap.get(graphName);
		if (eventListener == null) {
			eventListener = new EventListener(graphName);
			for (String monitorName : listMonitorNames(graphName)) {
				eventListener.addMonitor(loadMonitor(graphName, monitorName));
			}

			eventListenerMap.put(graphName, eventListener);
		}
		return eventListener;
	}

	private EventMonitor loadMonitor(String graphName, String monitorName) {
		return monitorPersistenceProvider.getEventMonitor(graphName, monitorName);
	}

	@Override
	public void graphStarted(String graphName, Graph graph) {
		// Locks this, like the synchronized public methods that also touch eventListenerMap.
		synchronized (this) {
			graphMap.put(graphName, graph);
			EventListener eventListener = getEventListener(graphName);
			if (eventListener.hasMonitors()) {
				eventListener.setGraph(graph);
			}
		}
	}

	@Override
	public void graphStopped(String graphName) {
		synchronized (this) {
			EventListener eventListener = eventListenerMap.remove(graphName);
			if (eventListener != null && eventListener.hasMonitors()) {
				eventListener.clear();
			}
			graphMap.remove(graphName);
		}
	}

	@Override
	public void graphDeleted(String graphName) {
		// The names are copied first because doDelete changes the store while iterating.
		Collection<String> monitorNames = new ArrayList<>(listMonitorNames(graphName));
		for (String monitorName : monitorNames) {
			doDelete(graphName, monitorName);
		}
	}

	private Graph getGraph(String graphName) {
		return graphMap.get(graphName);
	}

	private void dispatchRefreshEvent(String graphName) {
		try {
			productEventManager.dispatch(new RefreshMonitorsEvent(graphName));
		} catch (IOException e) {
			throw new GraphException("Failed refreshing event monitors: " + ExceptionUtil.getMessage(e), e);
		}
	}

	@Override
	public synchronized void handleEvent(Serializable event) {
		if (event instanceof RefreshMonitorsEvent) {
			String graphName = ((RefreshMonitorsEvent) event).getGraphName();

			EventListener eventListener = getEventListener(graphName);
			// A listener with no monitors has no graph attached (graphStarted skips it), so the
			// graph is attached before monitors are added.
			if (!eventListener.hasMonitors()) {
				eventListener.setGraph(getGraph(graphName));
			}

			Collection<String> newMonitorNames = listMonitorNames(graphName);
			Set<String> oldMonitorNames = eventListener.getMonitorNames();
			// Iterates over a copy because removeMonitor changes the listener's own name set.
			for (String monitorName : new ArrayList<>(oldMonitorNames)) {
				if (!newMonitorNames.contains(monitorName)) {
					eventListener.removeMonitor(monitorName);
				}
			}

			// Every current monitor is reloaded, so edited monitors replace their cached versions,
			// not only new ones.
			for (String monitorName : new ArrayList<>(newMonitorNames)) {
				eventListener.addMonitor(loadMonitor(graphName, monitorName));
			}
		}
	}

	/**
	 * @param graphName
	 *                of the created model
	 */
	public void createdModel(String graphName) {
		monitorSecurity.createEntity(graphName);
	}

	/**
	 * @param graphName
	 *                of the deleted model
	 */
	public void deletedModel(String graphName) {
		// Goes through deleteMonitor, so each deletion needs delete permission and a denial stops
		// the loop part way.
		for (String monitorName : listMonitorNames(graphName)) {
			deleteMonitor(graphName, monitorName);
		}
		monitorSecurity.deleteModelEntity(graphName);
	}
	
	public MonitorPermissions getMonitorPermissions(String graphName) {
		MonitorPermissions monitorPermissions = new MonitorPermissions();
		if (monitorSecurity.hasCreate(graphName)) {
			// Flags are built by adding masks; this stays a valid bit set only while each mask is
			// added at most once.
			monitorPermissions.flag+=ProductSecurityPermission.CREATE.getMask();
		}
		List<MonitorFlag> monitorFlags = new ArrayList<>();
		for (String monitorName : listMonitorNames(graphName)) {
			Integer flag = 0;
			flag+=monitorSecurity.hasRead(getMonitorSecurityId(graphName, monitorName))?ProductSecurityPermission.READ.getMask():0;
			flag+=monitorSecurity.hasWrite(getMonitorSecurityId(graphName, monitorName))?ProductSecurityPermission.WRITE.getMask():0;
			flag+=monitorSecurity.hasCreate(getMonitorSecurityId(graphName, monitorName))?ProductSecurityPermission.CREATE.getMask():0;
			flag+=monitorSecurity.hasDelete(getMonitorSecurityId(graphName, monitorName))?ProductSecurityPermission.DELETE.getMask():0;
			monitorFlags.add(new MonitorFlag(monitorName,flag));
		}
		monitorPermissions.monitorFlags = monitorFlags;
		return monitorPermissions;
	}
	
	/**
	 * Monitors keep their names under the copy, and saveMonitor applies create or write checks for
	 * the target graph.
	 */
	public void copy(String graphName, String copyName) {
		Collection<EventMonitor> monitors = listMonitors(graphName);
		for (EventMonitor em:monitors) {
			saveMonitor(copyName, em);
		}
	}

	public Map<String,EventMonitor> getNameMonitorMap(String graphName){
		Map<String,EventMonitor> map = new HashMap<>();
		Collection<EventMonitor> monitors = listMonitors(graphName);
		// Duplicate monitor names keep the last one listed.
		monitors.forEach(m->map.put(m.monitorName,m));
		return map;
	}
}
