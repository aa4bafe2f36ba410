/*
 * Decorates a Neo engine so that every borrowed graph implementing NeoGraphInterface is wrapped
 * first in a CompositeGraph, which holds the data-source factories and model security, and then in
 * a TimeoutGraph using a shared Gremlin engine pool. runningModels records started graph names so
 * that its listeners hear graphStarted once per model until graphStopped clears the name.
 * runningModels also serves as the lock for listener and visitor iteration. The setters and start
 * must run before borrowGraph, because getGraph passes on the stored factories, security, settings
 * and pool.
 */
package com.g1.dcg.graph;

import com.g1.dcg.graph.neo4j.AbstractNeoEngine;
import com.g1.dcg.graph.neo4j.NeoGraphInterface;
import com.g1.dcg.graph.query.timeout.TimeoutGraph;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.security.GraphSecurityFactory;
import com.g1.dcg.graph.tinkerpop.BindingsClearingVisitor;
import com.g1.dcg.graph.tinkerpop.GremlinEnginePool;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.stage.DataSourceFactory;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.setting.SettingManager;
import com.pb.spectrum.iosdk.datasource.DataSourceReaderFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class CompositeEngine
extends AbstractGraphEngineDecorator
implements GraphLifeCycleListener {

	private DataSourceFactory dataSourceFactory;
	private DataSourceReaderFactory dataSourceReaderFactory;
	private GraphSecurity modelSecurity;
	private GraphEngineSettingsManager graphEngineSettingsManager;
	private final Set<GraphLifeCycleListener> graphLifeCycleListeners = new HashSet<GraphLifeCycleListener>();
	private final List<GraphEngineVisitor> graphEngineVisitors = new ArrayList<GraphEngineVisitor>();
	private final Set<String> runningModels = new HashSet<String>();
	private GremlinEnginePool gremlinEnginePool;

	CompositeEngine(
			AbstractNeoEngine neoEngine) {
		super(neoEngine);
		// Goes through super on purpose: this class's own addGraphLifeCycleListener only adds to
		// the local set. If this object were in that set, graphStopped would call itself without
		// end.
		super.addGraphLifeCycleListener(this);
		// Visitors run on every returnGraph, so bindings are cleared each time a graph goes back.
		addGraphEngineVisitor(new BindingsClearingVisitor());
	}

	public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
		this.dataSourceFactory = dataSourceFactory;
		super.setDataSourceFactory(dataSourceFactory);
	}

	public void setDataSourceReaderFactory(DataSourceReaderFactory dataSourceReaderFactory) {
		this.dataSourceReaderFactory = dataSourceReaderFactory;
		super.setDataSourceReaderFactory(dataSourceReaderFactory);
	}

	public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
		// Both security types are registered before they are passed to the superclass.
		GraphSecurityFactory graphSecurityFactory = new GraphSecurityFactory(productSecurityManager);
		modelSecurity = graphSecurityFactory.newModelSecurity();
		modelSecurity.registerSecurityType();
		GraphSecurity modelMetadataSecurity = graphSecurityFactory.newModelMetadataSecurity();
		modelMetadataSecurity.registerSecurityType();
		super.setProductSecurityManager(productSecurityManager);
		super.setModelSecurity(modelSecurity);
		super.setModelMetadataSecurity(modelMetadataSecurity);
	}

	public void setGraphEngineSettingsManager(GraphEngineSettingsManager graphEngineSettingsManager) {
		this.graphEngineSettingsManager = graphEngineSettingsManager;
		super.setGraphEngineSettingsManager(graphEngineSettingsManager);
	}

	@Override
	public void setPlatformSettingManager(SettingManager settingManager) {
		super.setPlatformSettingManager(settingManager);
	}

	@Override
	public void start() {
		super.start();
		// The pool only exists after start, so a borrow before start would give TimeoutGraph a
		// null pool.
		gremlinEnginePool = new GremlinEnginePool(graphEngineSettingsManager);
	}

	@Override
	public BatchTxGraph borrowGraph(
			String modelName,
			boolean createIfMissing,
			boolean clearIfExists,
			GraphEngine.AccessMode accessMode) {
		// Each borrow builds new wrappers around the graph the superclass returns, even for a
		// model that is already running.
		return getGraph(super.borrowGraph(modelName, createIfMissing, clearIfExists, accessMode));
	}

	private BatchTxGraph getGraph(BatchTxGraph baseGraph) {
		synchronized (runningModels) {
			BatchTxGraph graph;
			if (baseGraph instanceof NeoGraphInterface) {
				CompositeGraph compositeGraph = new CompositeGraph(
						(AbstractGraph) baseGraph,
						dataSourceFactory,
						dataSourceReaderFactory,
						modelSecurity);
				graph = new TimeoutGraph(
						graphEngineSettingsManager,
						gremlinEnginePool,
						compositeGraph,
						graphEngine);
			}
			else {
				// Graphs of other types are returned unwrapped but still trigger the start
				// notification below.
				graph = baseGraph;
			}
			String graphName = graph.getName();
			// Example: borrowing model "m" twice fires graphStarted once; after graphStopped("m")
			// the next borrow fires it again.
			if (!runningModels.contains(graphName)) {
				for (GraphLifeCycleListener listener : graphLifeCycleListeners)
					listener.graphStarted(graphName, graph);
				runningModels.add(graphName);
			}
			return graph;
		}
	}

	@Override
	public void returnGraph(Graph graph) {
		// Each of the three stages runs even if an earlier one threw. Failures are merged by
		// ExceptionUtil and thrown together at the end.
		GraphException exception = null;
		try {
			super.returnGraph(graph);
		}
		catch (RuntimeException e) {
			exception = ExceptionUtil.addGraphException(null, e);
		}

		try {
			releaseGuard(graph);
		}
		catch (RuntimeException e) {
			exception = ExceptionUtil.addGraphException(exception, e);
		}

		synchronized (runningModels) {
			for (GraphEngineVisitor visitor : graphEngineVisitors)
				try {
					visitor.visitReturnGraph(graph);
				}
				catch (RuntimeException e) {
					exception = ExceptionUtil.addGraphException(exception, e);
				}
		}

		ExceptionUtil.throwNonNull(exception);
	}

	private void releaseGuard(Graph graph) {
		// Follows getBaseGraph down the decorator chain to the first TimeoutGraph; if the chain
		// ends without one, nothing is released.
		if (graph instanceof TimeoutGraph)
			((TimeoutGraph) graph).releaseGuard();
		else if (graph instanceof AbstractGraphDecorator)
			releaseGuard(((AbstractGraphDecorator) graph).getBaseGraph());
	}

	private void addGraphEngineVisitor(GraphEngineVisitor visitor) {
		graphEngineVisitors.add(visitor);
	}

	public void addGraphLifeCycleListener(GraphLifeCycleListener listener) {
		graphLifeCycleListeners.add(listener);
	}

	public void removeGraphLifeCycleListener(GraphLifeCycleListener listener) {
		graphLifeCycleListeners.remove(listener);
	}

	/**
	 * Empty because getGraph notifies listeners itself, under the runningModels lock.
	 */
	public void graphStarted(String graphName, Graph baseGraph) {
		// Already handled in getGraph
	}

	public void graphStopped(String graphName) {
		synchronized (runningModels) {
			for (GraphLifeCycleListener visitor : graphLifeCycleListeners)
				visitor.graphStopped(graphName);
			// Removing the name makes the next borrow of this model notify listeners again.
			runningModels.remove(graphName);
		}
	}

	/**
	 * Only forwards the event; unlike graphStopped it does not remove the name from runningModels.
	 */
	public void graphDeleted(String graphName) {
		synchronized (runningModels) {
			for (GraphLifeCycleListener visitor : graphLifeCycleListeners)
				visitor.graphDeleted(graphName);
		}
	}

}
