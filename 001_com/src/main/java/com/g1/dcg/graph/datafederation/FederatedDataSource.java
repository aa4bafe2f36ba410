/*
 * Answers graph reads (vertex lookups, node and edge listings, single-node fetches and edge
 * traversals) for the node types and edge labels that the wrapped graph's schema marks as virtual,
 * by building closeable iterables that query external data sources. Vertex lookups turn the first
 * usable has-condition into a key/value query over each matching virtual node type, convert the
 * nodes to vertices and test the remaining conditions in memory; a within condition is first split
 * into one equality lookup per distinct value. Edge traversals read the other end's type from the
 * edge label's to-nodes map and choose a traversal behavior by which end is virtual. Schema, id
 * generators and security all come from the constructor, and callers own and must close every
 * returned iterable or iterator.
 */
package com.g1.dcg.graph.datafederation;

import com.g1.cdq.datasource.JdbcDataSourceItemUrlParser;
import com.g1.dcg.graph.AbstractGraph;
import com.g1.dcg.graph.CachingNode;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.GraphSource;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.metadata.impl.EdgeLabelImpl;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.metadata.impl.GraphPropertyImpl;
import com.g1.dcg.graph.metadata.impl.GraphVirtualPropertyImpl;
import com.g1.dcg.graph.metadata.impl.MetadataException;
import com.g1.dcg.graph.metadata.impl.NodeTypeImpl;
import com.g1.dcg.graph.metadata.impl.ToNodesImpl;
import com.g1.dcg.graph.metadata.impl.VirtualEdgeLabelImpl;
import com.g1.dcg.graph.metadata.impl.VirtualNodeTypeImpl;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.security.IdGenerator;
import com.g1.dcg.graph.tinkerpop.CloseableIteratorImpl;
import com.g1.dcg.graph.util.AbstractIterable;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CloseableIterableAdapter;
import com.g1.dcg.graph.util.CollectionUtils;
import com.g1.dcg.graph.util.CompositeIterable;
import com.g1.dcg.graph.util.FileUtils;
import com.g1.dcg.graph.util.FilteringIterable;
import com.g1.dcg.stage.DataSourceFactory;
import com.pb.spectrum.iosdk.datasource.DataSourceReaderFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tinkerpop.gremlin.process.traversal.Compare;
import org.apache.tinkerpop.gremlin.process.traversal.Contains;
import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.step.util.HasContainer;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;
import org.apache.tinkerpop.gremlin.util.iterator.IteratorUtils;

import util.DcgCompare;

/**
 * Provides access to federated data.
 */
@SuppressWarnings ("ALL")
public class FederatedDataSource implements GraphSource
{
	// Virtual-settings key for a virtual node type's primary key field; its value becomes the
	// entity label given to the traversal behavior and the label property of node queries.
	public static final String ELEMENT_VIRTUAL_PRIMARY_KEY = "_stp_virtual_primarykey";

	// Virtual-settings key naming the data source; it is read both from virtual node types and
	// from virtual edge labels.
	public static final String ELEMENT_VIRTUAL_DATASOURCE = "_stp_virtual_datasource";

	// Virtual-settings key for the table; every value read under it goes through parseTableName,
	// so a "schema.table" value reaches the readers as a data source item URL.
	public static final String ELEMENT_VIRTUAL_TABLE = "_stp_virtual_table";

	// This key and the three below must all be set on a virtual edge label, or getFederatedData
	// throws; for incoming traversals the source pair and the target pair trade places.
	public static final String VIRTUAL_EDGE_ENTITY_SOURCE_ID = "_stp_virtual_entity_source_id";

	public static final String VIRTUAL_EDGE_ENTITY_TARGET_ID = "_stp_virtual_entity_target_id";

	public static final String VIRTUAL_EDGE_EDGE_SOURCE_ID = "_stp_virtual_edge_source_id";

	public static final String VIRTUAL_EDGE_EDGE_TARGET_ID = "_stp_virtual_edge_target_id";

	private static final Log log = LogFactory.getLog(FederatedDataSource.class);

	private final DataSourceFactory dataSourceFactory;

	private final DataSourceReaderFactory dataSourceReaderFactory;

	// Wrapped graph that supplies the schema through its metadata manager and the two id
	// generators; it is also handed to the physical-entity traversal behavior.
	private final GraphSource graphSource;

	// Given to every node and edge iterable built here, and wrapped in a new CachingSecurity
	// whenever a caller supplies none.
	private final GraphSecurity modelSecurity;

	private final IdGenerator nodeIdGenerator;

	private final IdGenerator edgeIdGenerator;

	// Takes an AbstractGraph rather than any GraphSource because the node and edge id generators
	// are read from it here.
	public FederatedDataSource(
		final DataSourceFactory dataSourceFactory, final DataSourceReaderFactory dataSourceReaderFactory,
		final AbstractGraph graphSource, final GraphSecurity modelSecurity)
	{
		this.dataSourceFactory = dataSourceFactory;
		this.dataSourceReaderFactory = dataSourceReaderFactory;
		this.graphSource = graphSource;
		this.modelSecurity = modelSecurity;
		// Both generators are fetched once, so every federated node and edge built later takes its
		// ids from the wrapped graph's generators.
		this.nodeIdGenerator = graphSource.getNodeIdGenerator();
		this.edgeIdGenerator = graphSource.getEdgeIdGenerator();
	}

	// Defers the federated query until iterator() is called. For a CachingNode the unexecuted
	// iterable goes to the node's getEdges together with label, other type and direction, and that
	// result is returned in place of the plain iterable.
	private CloseableIterable<EdgeInterface> getCachedFederatedData(
		final NodeInterface startingNode, final String label, final String otherNodeType, final boolean isIncoming)
	{
		final CloseableIterable<EdgeInterface> federatedIterable = new CloseableIterable<EdgeInterface>()
		{

			// Holds the iterable made by the latest iterator() call; each call runs
			// getFederatedData again and replaces the reference, and close() closes only the one
			// held.
			private CloseableIterable<EdgeInterface> iterable = null;

			@Override
			public Iterator<EdgeInterface> iterator()
			{
				iterable = getFederatedData(startingNode, label, otherNodeType, isIncoming);
				return iterable.iterator();
			}

			@Override
			public void close()
			{
				FileUtils.closeQuietly(iterable);
			}

			/**
			 * Is the iterable empty?
			 */
			@Override
			public boolean isEmpty()
			{
				// Answers false until iterator() has run, because no query exists before that.
				return iterable != null && iterable.isEmpty();
			}
		};

		if (startingNode instanceof CachingNode)
		{
			final CachingNode cachingNode = (CachingNode) startingNode;
			return cachingNode.getEdges(federatedIterable, label, otherNodeType, isIncoming);
		}
		else
		{
			return federatedIterable;
		}
	}

	// Resolves the label against the current schema and builds the behavior that reads the edges.
	// Example: label L going out from physical type P to virtual type V yields a
	// VirtualEntityTraversalBehavior with the source ids first and V's table and key; the same
	// label read incoming at P would swap the pairs.
	private CloseableIterable<EdgeInterface> getFederatedData(
		final NodeInterface startingNode, final String label, final String otherNodeType, final boolean isIncoming)
	{
		final GraphMetadataManager graphMetadataManager = graphSource.getGraphMetadataManager();
		final GraphMetadataImpl graphMetadata = graphMetadataManager.getGraphSchema();
		final EdgeLabelImpl virtualEdge = graphMetadata.getEdgeLabels().get(label);
		if (virtualEdge instanceof VirtualEdgeLabelImpl)
		{
			final VirtualEdgeLabelImpl virtualEdgeLabel = (VirtualEdgeLabelImpl) virtualEdge;
			final Map<String, GraphVirtualPropertyImpl> virtualSettings = virtualEdgeLabel.virtualSettings;
			final String entitySourceId = virtualSettings.get(VIRTUAL_EDGE_ENTITY_SOURCE_ID).value;
			final String entityTargetId = virtualSettings.get(VIRTUAL_EDGE_ENTITY_TARGET_ID).value;
			final String edgeSourceId = virtualSettings.get(VIRTUAL_EDGE_EDGE_SOURCE_ID).value;
			final String edgeTargetId = virtualSettings.get(VIRTUAL_EDGE_EDGE_TARGET_ID).value;
			final String edgeDataSourceName = virtualSettings.get(ELEMENT_VIRTUAL_DATASOURCE).value;
			// The edge table goes through parseTableName like any virtual table.
			final String edgeTableName = parseTableName(virtualSettings.get(ELEMENT_VIRTUAL_TABLE).value);

			// The four id checks run in order, so the message names the first setting that is
			// missing.
			if (entitySourceId == null)
			{
				throw new RuntimeException(
					"Entity Source ID is not defined in the label (" + label + ").");
			}

			if (entityTargetId == null)
			{
				throw new RuntimeException(
					"Entity Target ID is not defined in the label (" + label + ").");
			}

			if (edgeSourceId == null)
			{
				throw new RuntimeException(
					"Relationship Virtual Source ID is not defined in the label (" + label + ").");
			}
			if (edgeTargetId == null)
			{
				throw new RuntimeException(
					"Relationship Virtual Target ID is not defined in the label (" + label + ").");
			}

			// Both end types are looked up in the schema; the other end is tested first, so when
			// both ends are virtual the virtual-entity behavior is chosen.
			final String startingNodeType = startingNode.getType();
			final Map<String, NodeTypeImpl> nodeTypes = graphMetadata.getNodeTypes();
			final NodeTypeImpl otherNodeTypeImpl = nodeTypes.get(otherNodeType);
			final NodeTypeImpl startingNodeTypeImpl = nodeTypes.get(startingNodeType);

			// Filled only in the virtual-entity branch, with the other node type's declared
			// property names, and passed to that behavior.
			final Set<String> nodeProperties = new HashSet<>();
			final TraversalBehavior behavior;
			if (otherNodeTypeImpl instanceof VirtualNodeTypeImpl)
			{
				// othernode is VE
				final String entityLabel =
					((GraphVirtualPropertyImpl) ((VirtualNodeTypeImpl) otherNodeTypeImpl).getVirtualSettings().get(ELEMENT_VIRTUAL_PRIMARY_KEY)).value;
				// Primary key, table and data source all come from the other node type's virtual
				// settings and are checked for null below.
				final String virtualTable =
					((GraphVirtualPropertyImpl) ((VirtualNodeTypeImpl) otherNodeTypeImpl).getVirtualSettings().get(ELEMENT_VIRTUAL_TABLE)).value;
				final String entityTableName = parseTableName(virtualTable);
				final String entityDataSourceName =
					((GraphVirtualPropertyImpl) ((VirtualNodeTypeImpl) otherNodeTypeImpl).getVirtualSettings().get(ELEMENT_VIRTUAL_DATASOURCE)).value;
				nodeProperties.addAll(otherNodeTypeImpl.getProperties().keySet());
				if (entityLabel == null)
				{
					throw new RuntimeException(
						"Primary key field not defined for Virtual Entity (" + otherNodeType + ").");
				}
				if (entityTableName == null)
				{
					throw new RuntimeException(
						"No table defined for Virtual Entity (" + otherNodeType + ").");
				}
				if (entityDataSourceName == null)
				{
					throw new RuntimeException(
						"No DataSource defined for Virtual Entity (" + otherNodeType + ").");
				}
				// Incoming means the starting node sits on the target side, so the target pair is
				// passed in the slots the outgoing case fills with the source pair; either way the
				// starting node's side comes first.
				if (isIncoming)
				{
					//swap sourceid and target id
					behavior = new VirtualEntityTraversalBehavior(
						dataSourceFactory, dataSourceReaderFactory, modelSecurity, nodeIdGenerator,
						edgeIdGenerator,
						startingNode, virtualEdge,
						entityTargetId, edgeTargetId, entitySourceId, edgeSourceId,
						edgeDataSourceName, entityDataSourceName, edgeTableName, entityTableName,
						otherNodeType, nodeProperties, entityLabel, isIncoming);
				}
				else
				{
					//keep them as is
					behavior = new VirtualEntityTraversalBehavior(
						dataSourceFactory, dataSourceReaderFactory, modelSecurity, nodeIdGenerator,
						edgeIdGenerator,
						startingNode, virtualEdge,
						entitySourceId, edgeSourceId, entityTargetId, edgeTargetId,
						edgeDataSourceName, entityDataSourceName, edgeTableName, entityTableName,
						otherNodeType, nodeProperties, entityLabel, isIncoming);
				}

			}
			else if (startingNodeTypeImpl instanceof VirtualNodeTypeImpl)
			{
				// startingNode is VE and othernode is pe
				if (isIncoming)
				{
					//swap sourceid and target id
					behavior = new PhysicalEntityTraversalBehavior(
						dataSourceFactory, dataSourceReaderFactory, graphSource, modelSecurity,
						nodeIdGenerator, edgeIdGenerator,
						startingNode, virtualEdge,
						entityTargetId, edgeTargetId, entitySourceId, edgeSourceId,
						edgeDataSourceName, edgeTableName, otherNodeType, isIncoming);
				}
				else
				{
					//keep them as is
					behavior = new PhysicalEntityTraversalBehavior(
						dataSourceFactory, dataSourceReaderFactory, graphSource, modelSecurity,
						nodeIdGenerator, edgeIdGenerator,
						startingNode, virtualEdge,
						entitySourceId, edgeSourceId, entityTargetId, edgeTargetId,
						edgeDataSourceName, edgeTableName, otherNodeType, isIncoming);
				}
			}
			else
			{
				// Neither end is virtual; the message orders the two types by direction so the
				// edge's source type is always named as subject.
				throw new RuntimeException(
					"Found virtual relationship between 2 physical entity, " +
					"subject: " + (isIncoming ? otherNodeType : startingNodeType) +
					" and object: " + (isIncoming ? startingNodeType : otherNodeType));
			}

			// Each iterable of this kind reads its edges through the behavior chosen above.
			return new FederatedEdgeIterable(behavior);
		}
		else
		{
			// Raised both when the label is absent from the schema and when it is a plain edge
			// label.
			throw new RuntimeException("Specified relationship label (" + label + ") is not virtual relationship.");
		}
	}

	@Override
	public CloseableIterator<Vertex> lookupVertices(
		final List<HasContainer> hasContainers, final Function<NodeInterface, Vertex> nodeToBlueprintsConverter)
	{
		// Delegates with no speed trade-off and a maxResults of 0.
		return lookupVertices(hasContainers, false, 0, nodeToBlueprintsConverter);
	}

	@Override
	public CloseableIterator<Vertex> lookupVertices(
		final List<HasContainer> hasContainers, final boolean tradeCorrectnessForSpeed, final int maxResults,
		final Function<NodeInterface, Vertex> nodeToBlueprintsConverter)
	{
		// No conditions: every node of every virtual node type from listNodes, converted without
		// any filter.
		if (hasContainers == null || hasContainers.isEmpty())
		{
			final CloseableIterable<NodeInterface> nodeInterfaces = listNodes();
			return asFilteringIterator(nodeToBlueprintsConverter, nodeInterfaces, Collections.emptyList());
		}

		// A within condition is split into several equality lookups; otherwise a single lookup is
		// filtered directly.
		int withinIndex = getWithinIndex(hasContainers);
		if (withinIndex == -1)
		{
			return getFilteredVertices(hasContainers, nodeToBlueprintsConverter);
		}
		else
		{
			return getFilteredVerticesSplittingWithin(hasContainers, nodeToBlueprintsConverter);
		}
	}

	private int getWithinIndex(final List<HasContainer> hasContainers)
	{
		// Index of the first 'within' predicate in 'hasContainers', or -1 if there is none.
		for (int i = 0; i < hasContainers.size(); i++)
		{
			final HasContainer hasContainer = hasContainers.get(i);
			// Both the project's and TinkerPop's within predicates qualify; they are matched by
			// identity.
			if (hasContainer.getBiPredicate() == DcgCompare.within
				|| hasContainer.getBiPredicate() == Contains.within)
			{
				return i;
			}
		}
		return -1;
	}

	// Splits recursively: the first within container is replaced by an eq container per distinct
	// value and the method calls itself on each copy, so a later within is split too; once none
	// remain getFilteredVertices runs. Example: name within {a,b} and city within {x,y} give four
	// lookups, (a,x), (a,y), (b,x) and (b,y), concatenated into one iterator.
	private CloseableIterator<Vertex> getFilteredVerticesSplittingWithin(
		List<HasContainer> hasContainers,
		final Function<NodeInterface, Vertex> nodeToBlueprintsConverter)
	{
		final int withinIndex = getWithinIndex(hasContainers);
		if (withinIndex == -1)
		{
			return getFilteredVertices(hasContainers, nodeToBlueprintsConverter);
		}

		final HasContainer withinContainer = hasContainers.get(withinIndex);
		// Precondition: the within value must be a Collection. The HashSet drops duplicates, so
		// {a,a} is looked up once.
		final Set<Object> withinValues = new HashSet<>((Collection<?>) withinContainer.getPredicate().getValue());
		final List<CloseableIterable<Vertex>> closeableIterables = new ArrayList<>(withinValues.size());
		try
		{
			for (final Object withinValue : withinValues)
			{
				final ArrayList<HasContainer> splitContainers = new ArrayList<>(hasContainers);
				splitContainers.set(withinIndex, new HasContainer(withinContainer.getKey(), P.eq(withinValue)));
				final CloseableIterator<Vertex> closeableIterator =
					getFilteredVerticesSplittingWithin(splitContainers, nodeToBlueprintsConverter);
				closeableIterables.add(CollectionUtils.asCloseableIterable(closeableIterator));
			}
			// Results are concatenated in the set's iteration order, which need not match the
			// order of the original values.
			return new CloseableIteratorImpl<>(CompositeIterable.newCompositeIterable(closeableIterables));
		}
		catch (final RuntimeException e)
		{
			// On a failure, sub-results already opened are closed before the exception propagates.
			closeableIterables.forEach(CloseableIterable::close);
			throw e;
		}
	}

	private CloseableIterator<Vertex> getFilteredVertices(
		List<HasContainer> hasContainers,
		final Function<NodeInterface, Vertex> nodeToBlueprintsConverter)
	{
		// A copy, because getNodeInterfaces removes the container it turns into a query; whatever
		// stays in the copy is then tested in memory.
		final List<HasContainer> remainingContainers = new ArrayList<>(hasContainers);
		final CloseableIterable<NodeInterface> nodeInterfaces = getNodeInterfaces(remainingContainers);
		if (nodeInterfaces != null)
		{
			return asFilteringIterator(nodeToBlueprintsConverter, nodeInterfaces, remainingContainers);
		}
		else
		{
			// Reached when no container has an eq, sw, ew or contains predicate, and then no
			// vertex is returned.
			return CloseableIteratorImpl.emptyIterator();
		}
	}

	// Only the first container with eq, sw, ew or contains becomes the query; the others are
	// skipped and stay in the list. Starts-with, ends-with and contains become '*' patterns
	// queried with isQueriable true, for example sw "Jo" gives "Jo*" and contains "an" gives
	// "*an*", while eq keeps its raw value with isQueriable false. The used container is removed
	// through the iterator so it is not tested again.
	private CloseableIterable<NodeInterface> getNodeInterfaces(List<HasContainer> remainingContainers)
	{
		CloseableIterable<NodeInterface> nodeInterfaces = null;
		Iterator<HasContainer> iterator = remainingContainers.iterator();

		while (iterator.hasNext())
		{
			HasContainer hasContainer = iterator.next();
			boolean isQueriable = true;
			final Object value;
			final BiPredicate<?, ?> biPredicate = hasContainer.getBiPredicate();
			if (biPredicate == Compare.eq)
			{
				value = hasContainer.getValue();
				isQueriable = false;
			}
			else if (biPredicate == DcgCompare.sw)
			{
				value = hasContainer.getValue().toString() + "*";
			}
			else if (biPredicate == DcgCompare.ew)
			{
				value = "*" + hasContainer.getValue().toString();
			}
			else if (biPredicate == DcgCompare.contains)
			{
				value = "*" + hasContainer.getValue().toString() + "*";
			}
			else
			{
				continue;
			}

			nodeInterfaces = get(hasContainer.getKey(), value, isQueriable);
			iterator.remove();
			break;
		}
		return nodeInterfaces;
	}

	private CloseableIterator<Vertex> asFilteringIterator(
		Function<NodeInterface, Vertex> nodeToBlueprintsConverter, CloseableIterable<NodeInterface> nodeInterfaces,
		List<HasContainer> remainingContainers)
	{
		// Converts each NodeInterface to a Vertex through the supplied converter.
		final CloseableIterable<Vertex> closeableIterable = new CloseableIterableAdapter<>(nodeInterfaces, nodeToBlueprintsConverter);
		if (remainingContainers.isEmpty())
		{
			// No need to create a filtering decorator.
			return new CloseableIteratorImpl<>(closeableIterable);
		}
		else
		{
			final Iterator<Vertex> iterator = closeableIterable.iterator();
			// testAll needs every remaining container to hold, so a vertex failing any one is
			// dropped; the iterable is kept alongside the filter so that closing the iterator
			// closes the source.
			final Predicate<Vertex> vertexPredicate = vertex -> HasContainer.testAll(vertex, remainingContainers);
			// Filter iterator decorator, to filter results on the fly with all the remaining containers
			return new CloseableIteratorImpl<>(closeableIterable, IteratorUtils.filter(iterator, vertexPredicate));
		}
	}

	@Override
	public CloseableIterable<EdgeInterface> getOutEdges(
		final NodeInterface subject, final String relationship, final String key)
	{
		// Each out and in variant below reduces to getEdgesInTx, with isIncoming false for
		// out-edges and true for in-edges.
		return getOutEdgesInTx(subject, relationship, key);
	}

	@Override
	public CloseableIterable<EdgeInterface> getOutEdges(
		final NodeInterface subject, final String relationship, final String key,
		final CachingSecurity cachingSecurity)
	{
		return getOutEdgesInTx(subject, relationship, key, cachingSecurity);
	}

	@Override
	public CloseableIterable<EdgeInterface> getOutEdgesInTx(
		NodeInterface node, String relationship, String key)
	{

		return getEdgesInTx(node, relationship, key, false);
	}

	@Override
	public CloseableIterable<EdgeInterface> getOutEdgesInTx(
		NodeInterface node, String relationship, String key,
		final CachingSecurity cachingSecurity)
	{
		return getEdgesInTx(node, relationship, key, false, cachingSecurity);
	}

	@Override
	public CloseableIterable<EdgeInterface> getInEdgesInTx(
		NodeInterface node, String relationship, String key)
	{

		return getEdgesInTx(node, relationship, key, true);
	}

	@Override
	public CloseableIterable<EdgeInterface> getInEdgesInTx(
		NodeInterface node, String relationship, String key,
		final CachingSecurity cachingSecurity)
	{
		return getEdgesInTx(node, relationship, key, true, cachingSecurity);
	}

	@Override
	public CloseableIterable<EdgeInterface> getEdgesInTx(
		NodeInterface startingNode, String relationshipName, String key,
		boolean isIncoming) throws MetadataException
	{
		// Without a caller-supplied CachingSecurity, a fresh one over the model security is built
		// on each call.
		return getEdgesInTx(startingNode, relationshipName, key, isIncoming, new CachingSecurity(modelSecurity));
	}

	@Override
	public CloseableIterable<EdgeInterface> getEdgesInTx(
		NodeInterface startingNode, String relationshipName, String key,
		boolean isIncoming, final CachingSecurity cachingSecurity) throws MetadataException
	{
		// A null or empty name walks every virtual edge label in turn and concatenates the
		// results.
		if (relationshipName == null || "".equals(relationshipName))
		{
			final List<Iterable<EdgeInterface>> iterables = new ArrayList<Iterable<EdgeInterface>>();
			for (final EdgeLabelImpl relationship : getVirtualRelationshipNames())
			{
				final Iterable<EdgeInterface> iterable = getEdgesInTx(
					startingNode, relationship.getLabel(), key, isIncoming,
					cachingSecurity);
				iterables.add(iterable);
			}
			return CompositeIterable.newCompositeIterable(iterables);
		}
		else
		{
			// A null type means the starting node's type takes no part in this label in the given
			// direction, so the result is empty; an unknown label throws MetadataException from
			// getOtherNodeType instead.
			final String otherNodeType = getOtherNodeType(startingNode, relationshipName, isIncoming);
			if (otherNodeType != null)
			{
				return getCachedFederatedData(startingNode, relationshipName, otherNodeType, isIncoming);
			}
			else
			{
				return CloseableIterable.emptyIterable();
			}
		}

	}

	private Iterable<EdgeLabelImpl> getVirtualRelationshipNames()
	{
		final GraphMetadataManager graphMetadataManager = graphSource.getGraphMetadataManager();
		// Only VirtualEdgeLabelImpl labels pass the filter, so plain edge labels are never
		// traversed here.
		final GraphMetadataImpl graphMetadata =
			(GraphMetadataImpl) graphMetadataManager.getGraphSchema(Long.MAX_VALUE, 0L);
		final Iterable<EdgeLabelImpl> edgeLabels = graphMetadata.getEdgeLabels().values();
		return FilteringIterable.newFilteringIterable(
			edgeLabels, (edgeLabel) -> edgeLabel instanceof VirtualEdgeLabelImpl);
	}

	@Override
	public CloseableIterable<NodeInterface> listNodes()
	{
		// The value is empty, so get() skips its single-type branch and offers every node type;
		// since _stp_type is a reserved key, each fully configured virtual node type is queried.
		return get("_stp_type", "", false);
	}

	@Override
	public CloseableIterable<EdgeInterface> listEdges()
	{
		// Walks every virtual node and yields its out-edges over all virtual labels, keeping only
		// one node's edge iterable open at a time.
		return new AbstractIterable<EdgeInterface>()
		{
			private CloseableIterable<NodeInterface> nodes = null;
			private Iterator<NodeInterface> nodesIterator = null;
			private CloseableIterable<EdgeInterface> edgeIterable = CloseableIterable.emptyIterable();
			private Iterator<EdgeInterface> edgeIterator = null;

			@Override
			protected boolean init()
			{
				nodes = listNodes();
				try
				{
					nodesIterator = nodes.iterator();
					if (nodesIterator.hasNext())
					{
						advanceNodes();
					}
					else
					{
						edgeIterator = Collections.emptyIterator();
					}
					// True when the first node yielded an edge or more nodes remain.
					return edgeIterator.hasNext() || nodesIterator.hasNext();
				}
				catch (final RuntimeException e)
				{
					// A failure during setup closes the node listing before rethrowing.
					nodes.close();
					throw e;
				}
			}

			@Override
			protected EdgeInterface getNext()
			{
				// Skips nodes whose out-edges are empty until one has edges or nodes run out; then
				// null ends the iteration.
				while (!edgeIterator.hasNext() && nodesIterator.hasNext())
				{
					if (!edgeIterator.hasNext())
					{
						advanceNodes();
					}
				}
				return edgeIterator.hasNext() ? edgeIterator.next() : null;
			}

			private void advanceNodes()
			{
				// Close the previous.
				edgeIterable.close();
				// Reset before the next lookup, so if getOutEdges throws, close() does not close
				// the old iterable a second time.
				edgeIterable = CloseableIterable.emptyIterable();

				final NodeInterface node = nodesIterator.next();
				// A null relationship makes getEdgesInTx cover every virtual label.
				edgeIterable = getOutEdges(node, null, null);

				try
				{
					edgeIterator = edgeIterable.iterator();
				}
				catch (final RuntimeException e)
				{
					edgeIterable.close();
					throw e;
				}
			}

			@Override
			public void close()
			{
				// Closes the current node's edge iterable first, then the node listing.
				edgeIterable.close();
				nodes.close();
			}
		};
	}

	@Override
	public NodeInterface getNode(final String stpId)
	{
		// get() queries only the virtual node type named before the first ':' of the id, so an id
		// without that prefix finds nothing.
		try (final CloseableIterable<NodeInterface> iterable = get("_stp_id", stpId, false))
		{
			// The iterable is closed by try-with-resources after the first match is taken. No
			// match gives null, as for a missing stored node.
			final Iterator<NodeInterface> iterator = iterable.iterator();
			return iterator.hasNext() ? iterator.next() : null;
		}
	}

	@Override
	public GraphMetadataManager getGraphMetadataManager()
	{
		// Metadata always comes from the wrapped graph.
		return graphSource.getGraphMetadataManager();
	}

	/**
	 * @param startingNode
	 *            - Node to find relationship to
	 * @param relationship
	 *            - Relationship to use
	 * @param isIncoming
	 *            - get forward (start nodes) or backward relationship (end nodes)
	 * @return Type of the other node
	 * @throws MetadataException
	 */
	private String getOtherNodeType(
		final NodeInterface startingNode, final String relationship, final boolean isIncoming)
		throws MetadataException
	{
		// Outgoing: the to-nodes map is keyed by source type and the first key of that entry's
		// count map is the other type. Incoming: the first entry whose count map contains the
		// starting type wins, and its key, the source type, is returned. Example: to-nodes {A: {B:
		// 3}} gives B going out from A and A coming in at B. With several candidates, map
		// iteration order decides.
		final String startingNodeType = startingNode.getType();
		final GraphMetadataManager graphMetadataManager = graphSource.getGraphMetadataManager();
		final GraphMetadataImpl graphMetadata = graphMetadataManager.getGraphSchema();
		final EdgeLabelImpl edgeLabel = graphMetadata.getEdgeLabels().get(relationship);
		if (edgeLabel != null)
		{
			final Map<String, ToNodesImpl> toNodesMap = edgeLabel.getToNodesMap();

			if (isIncoming)
			{
				final Set<Map.Entry<String, ToNodesImpl>> entrySet = toNodesMap.entrySet();
				for (final Map.Entry<String, ToNodesImpl> entry : entrySet)
				{
					if (entry.getValue().getCountMap().containsKey(startingNodeType))
					{
						return entry.getKey();
					}
				}
				// Can't find.
				return null;
			}
			else
			{
				final ToNodesImpl toNodesImpl = toNodesMap.get(startingNodeType);
				if (toNodesImpl == null)
				{
					// Can't find.
					return null;
				}
				final Set<Map.Entry<String, Long>> entrySet = toNodesImpl.getCountMap().entrySet();
				return entrySet.iterator().next().getKey();
			}
		}
		else
		{
			// An unknown label is logged at info level and reported as a checked
			// MetadataException.
			final String errorMsg = "Relationship label (" + relationship + ") not found: ";
			log.info(errorMsg);
			throw new MetadataException(errorMsg);
		}
	}

	/**
	 * Execute query to federated data, should be used for virtual entities only.
	 *
	 * @param type
	 * @param dataSourceName
	 * @param tableName
	 * @param stpLabelProperty
	 * @param key
	 * @param value
	 * @param isQueriable
	 * @param nodePropertySet
	 * @return
	 */
	private FederatedNodeIterable executeQuery(
		String type, String dataSourceName, String tableName, String stpLabelProperty,
		String key, Object value, boolean isQueriable, Set<String> nodePropertySet)
	{

		// One of these is built per virtual node type chosen in get().
		return new FederatedNodeIterable(
			dataSourceFactory, dataSourceReaderFactory, modelSecurity, nodeIdGenerator, type,
			dataSourceName, tableName,
			stpLabelProperty, key, value, isQueriable, nodePropertySet);
	}

	// Chooses which virtual node types to query. For _stp_id the text before the first ':' names
	// the type, so "Customer:42" queries Customer only, and only if it is virtual; with no ':'
	// nothing is queried. A non-empty _stp_type names one type. Any other key offers every node
	// type to extractDataSourceInfo, which keeps virtual types that declare the key or where the
	// key is a reserved one.
	@Override
	public CloseableIterable<NodeInterface> get(final String key, final Object value, final boolean isQueriable)
	{
		// Map of virtual node type to its data source name, table name and label property
		final Map<NodeTypeImpl, VirtualNodeDataSourceDetails> virtualTables = new HashMap<>();

		// Reserved keys that every virtual node type accepts whether or not it declares them.
		final Set<String> stpPropertySet = new HashSet<>();
		stpPropertySet.add("_stp_id");
		stpPropertySet.add("_stp_type");
		stpPropertySet.add("_stp_label");

		final GraphMetadataImpl metadata = graphSource.getGraphMetadataManager().getGraphSchema();
		final Map<String, NodeTypeImpl> nodeTypes = metadata.getNodeTypes();
		if ("_stp_id".equals(key))
		{
			final String valueString = value.toString();
			final int indexOf = valueString.indexOf(':');
			if (indexOf > -1)
			{
				final String virtualNodeType = valueString.substring(0, indexOf);
				final NodeTypeImpl nodeTypeImpl = metadata.getNodeTypes().get(virtualNodeType);
				if (nodeTypeImpl instanceof VirtualNodeTypeImpl)
				{
					extractDataSourceInfo(key, virtualTables, stpPropertySet, nodeTypeImpl);
				}
			}
		}
		else if ("_stp_type".equals(key) && !value.toString().isEmpty())
		{
			final String valueString = value.toString();
			final NodeTypeImpl nodeTypeImpl = metadata.getNodeTypes().get(valueString);
			if (nodeTypeImpl instanceof VirtualNodeTypeImpl)
			{
				extractDataSourceInfo(key, virtualTables, stpPropertySet, nodeTypeImpl);
			}
		}
		else
		{
			for (final NodeTypeImpl nodeType : nodeTypes.values())
			{
				extractDataSourceInfo(key, virtualTables, stpPropertySet, nodeType);
			}
		}

		// Keyed by node type, so each type is queried at most once; result order follows the
		// HashMap's iteration.
		final Set<Map.Entry<NodeTypeImpl, VirtualNodeDataSourceDetails>> entrySet = virtualTables.entrySet();
		List<Iterable<NodeInterface>> iterables = new ArrayList<>(entrySet.size());
		for (final Map.Entry<NodeTypeImpl, VirtualNodeDataSourceDetails> entry : entrySet)
		{
			final VirtualNodeDataSourceDetails vndsd = entry.getValue();
			final NodeTypeImpl nodeType = entry.getKey();
			// The node type's declared property names go to the query alongside the key and value.
			final Set<String> nodePropertySet = nodeType.getProperties().keySet();
			iterables.add(executeQuery(
				nodeType.getType(),
				vndsd.dataSourceName, vndsd.tableName,
				vndsd.stpLabelProperty, key, value, isQueriable, nodePropertySet));
		}
		return CompositeIterable.newCompositeIterable(iterables);
	}

	// Registers a node type only if it is virtual and either declares a property named key or key
	// is reserved; the first matching property triggers one pass over the virtual settings for
	// table, primary key and data source, then the break ends the search, as the settings do not
	// depend on which property matched. A virtual type with no declared properties is never
	// registered, and one with any of the three settings null is skipped.
	private void extractDataSourceInfo(
		String key, Map<NodeTypeImpl, VirtualNodeDataSourceDetails> virtualTables,
		Set<String> stpPropertySet, NodeTypeImpl noteType)
	{
		String stpLabelForVirtualEntity = null;
		String tableName = null;
		String dataSourceName = null;
		if (noteType instanceof VirtualNodeTypeImpl)
		{
			final VirtualNodeTypeImpl vnt = (VirtualNodeTypeImpl) noteType;
			final Collection<GraphPropertyImpl> graphProperties = vnt.getProperties().values();
			for (final GraphPropertyImpl property : graphProperties)
			{
				if (property.getName().equals(key) || stpPropertySet.contains(key))
				{
					final Collection<GraphVirtualPropertyImpl> virtualProperties
						= vnt.getVirtualSettings().values();
					for (final GraphVirtualPropertyImpl virtualProperty : virtualProperties)
					{
						final String virtualPropertyName = virtualProperty.getName();
						final String virtualPropertyValue = virtualProperty.value;

						if (ELEMENT_VIRTUAL_TABLE.equals(virtualPropertyName))
						{
							tableName = parseTableName(virtualPropertyValue);
						}
						else if (ELEMENT_VIRTUAL_PRIMARY_KEY.equals(virtualPropertyName))
						{
							stpLabelForVirtualEntity = virtualPropertyValue;
						}
						else if (ELEMENT_VIRTUAL_DATASOURCE.equals(virtualPropertyName))
						{
							dataSourceName = virtualPropertyValue;
						}
					}
					break;
				}
			}
			if (tableName != null && stpLabelForVirtualEntity != null && dataSourceName != null)
			{
				virtualTables.put(noteType,
					new VirtualNodeDataSourceDetails(dataSourceName, tableName, stpLabelForVirtualEntity));
			}
		}
	}

	private static String parseTableName(String virtualTable)
	{
		// Splits at the first '.': "sales.orders" becomes buildUrl("sales", "TABLE", "orders"),
		// "a.b.c" gives schema "a" and table "b.c", and a name without '.' is returned unchanged.
		int idx = virtualTable.indexOf('.');
		if (idx != -1)
		{
			// convert schema.table into a data source item url
			String schema = virtualTable.substring(0, idx);
			String table = virtualTable.substring(idx + 1);
			return JdbcDataSourceItemUrlParser.buildUrl(schema, "TABLE", table);
		}
		else
		{
			return virtualTable;
		}
	}

	// Value holder for one virtual node type's data source name, table and primary key field, as
	// collected by extractDataSourceInfo.
	private class VirtualNodeDataSourceDetails
	{

		private final String tableName;

		private final String stpLabelProperty;

		private final String dataSourceName;

		VirtualNodeDataSourceDetails(String dataSourceName, String tableName, String stpLabelForVirtualEntity)
		{
			this.dataSourceName = dataSourceName;
			this.tableName = tableName;
			this.stpLabelProperty = stpLabelForVirtualEntity;
		}

		@Override
		public boolean equals(Object obj)
		{
			// Two holders are equal when data source, table and label property all match.
			if (obj instanceof VirtualNodeDataSourceDetails)
			{
				final VirtualNodeDataSourceDetails vndsd = (VirtualNodeDataSourceDetails) obj;
				return dataSourceName.equals(vndsd.dataSourceName)
					&& tableName.equals(vndsd.tableName)
					&& stpLabelProperty.equals(vndsd.stpLabelProperty);
			}
			// For any object that is not a holder this is identity comparison, which gives false.
			return super.equals(obj);
		}
	}
}
