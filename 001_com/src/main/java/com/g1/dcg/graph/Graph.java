package com.g1.dcg.graph;

import com.g1.dcg.graph.event.GraphEventManager;
import com.g1.dcg.graph.history.ChangeEvent;
import com.g1.dcg.graph.history.EdgeChange;
import com.g1.dcg.graph.history.NodeChange;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.impl.MetadataStore;
import com.g1.dcg.graph.neo4j.NeoGraphInterface;
import com.g1.dcg.graph.neo4j.PathFinder;
import com.g1.dcg.graph.neo4j.config.NeoConfiguration;
import com.g1.dcg.graph.operations.GraphOperation;
import com.g1.dcg.graph.operations.PropertyOperations;
import com.g1.dcg.graph.util.ObjectSet;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Header for Data Connected Graph. Unless noted otherwise, the default implementations throw
 * {@link UnsupportedOperationException}.
 *
 */
public interface Graph extends GraphSource {

   /**
    * This returns the configuration information and attributes of this graph
    * 
    * @return the configuration for this graph.
    */
   public default NeoConfiguration getConfiguration(){
      // Like every default here, this throws until an implementation overrides it; callers must
      // not assume the default works.
      throw new UnsupportedOperationException();
   }

   /**
    * This returns the name used for this graph.
    * 
    * @return the name of this graph
    */
   public default String getName(){
      throw new UnsupportedOperationException();
   }

   /**
    * Returns the Tinkerpop Graph for this wrapper. This may be used to submit Gremlin queries to this graph.
    * 
    * @return a Tinkerpop {@link org.apache.tinkerpop.gremlin.structure.Graph Graph} implementation
    */
   public default org.apache.tinkerpop.gremlin.structure.Graph getTinkerGraph(){
      throw new UnsupportedOperationException();
   }

   /**
    * Returns a {@link BatchTxGraph} for this graph.
    * 
    * @param accessMode the access mode for the returned graph
    * @return a {@link BatchTxGraph}.
    */
   public default BatchTxGraph asBatchTxGraph(final GraphEngine.AccessMode accessMode){
      throw new UnsupportedOperationException();
   }

   /**
    * Adds the node. If a property should be indexed, but the index is not ready, the graph is automatically unloaded and then reloaded.
    * This can result in an IndexNotAvailableException thrown by the graph.
    * 
    * @param node an instance of a {@link NodeInterface} implementation
    * @return the id of the added node
    */
   public default Object addNode(final NodeInterface node){
      // Unlike addNodeUnsafe, this checks for an existing node before adding.
      throw new UnsupportedOperationException();
   }

   /**
    * This method does *not* check for an existing node, and may result in duplicate nodes with the same id.
    * If the id in the NodeInterface is null (empty text), an id will be generated.
    * This method should never be used except when the identifier is known to have never been used for another entity (and some
    * measures are taken to push the resulting graph state from Neo4j instance to Neo4j internals.) Otherwise,
    * duplicate ids can occur, which may cause inconsistent results or deadlocks in Neo4j.
    * Also, inappropriate use of this method may cause the counter in the model's QualitySummary to be incorrect (the value
    * returned from getNodeCount() in the QualitySummary).
    * 
    * @param node an instance of a {@link NodeInterface} implementation (with or without an id).
    * @return the id of the added node
    */
   public default Object addNodeUnsafe(final NodeInterface node){
      // Skipping the existence check means a reused id yields two nodes sharing one id.
      throw new UnsupportedOperationException();
   }

   /**
    * Adds the node using a CachingSecurity instance. This is computationally less expensive if additional entities (nodes and/or
    * edges)
    * are added using the same instance. If a property should be indexed, but the index is not ready, the graph is
    * automatically unloaded
    * and then reloaded. This can result in an IndexNotAvailableException thrown by the graph.
    * 
    * @param node an instance of a {@link NodeInterface} implementation
    * @param cachingSecurity a CachingSecurity instance
    * @return the id of the added node
    */
   public default Object addNode(final NodeInterface node, final CachingSecurity cachingSecurity){
      throw new UnsupportedOperationException();
   }

   /**
    * This method does *not* check for an existing node, and may result in duplicate nodes with the same id.
    * This method should never be used except when the identifier is known to have never been used for another entity (and some
    * measures are taken to push the resulting graph state from Neo4j instance to Neo4j internals.) Otherwise,
    * duplicate ids can occur, which may cause inconsistent results or deadlocks in Neo4j.
    * Also, inappropriate use of this method may cause the counter in the model's QualitySummary to be incorrect (the value
    * returned from getNodeCount() in the QualitySummary).
    * If the id in the NodeInterface is null (empty text), an id will be generated.
    * It is assumed that the CachingSecurity contains sufficient information so as to be able to add any of the entities (nodes
    * and
    * edges) being added through the same CachingSecurity instance.
    * 
    * @param node an instance of a {@link NodeInterface} implementation (with or without an id).
    * @param cachingSecurity a CachingSecurity instance
    * @return the id of the added node
    */
   public default Object addNodeUnsafe(final NodeInterface node,
      final CachingSecurity cachingSecurity){
      throw new UnsupportedOperationException();
   }

   /**
    * Merges the provided node with the current one (if it exists); the provided node will be updated
    * using the property set/add mechanism.
    * If the node already exists in the graph and the type of the node does not match, it may not be
    * updated.
    * 
    * @param node an instance of a {@link NodeInterface} implementation
    * @return the id of the updated node, or a new id if the node was added
    */
   public default Object upsertNode(final NodeInterface node){
      throw new UnsupportedOperationException();
   }

   /**
    * Merges the provided new node with the properties of the old node (if the old node exists).
    * If the old node does not exist, this method is the same as addNode().
    * Use this method to avoid partial removal of latitude and longitude when the properties of the
    * node to be upserted are set using GeographicCoordinates.
    * If the node already exists in the graph and the type of the node does not match, it may not be
    * updated.
    * 
    * @param newNode an instance of a {@link NodeInterface} implementation
    * @param oldNode an instance of a {@link NodeInterface} implementation for the node to be looked
    *        up
    * @return the id of the updated node, or a new id if the node was added
    */
   public default Object upsertNode(final NodeInterface newNode, final NodeInterface oldNode){
      throw new UnsupportedOperationException();
   }

   /**
    * Merges the provided node with the current one (if it exists); the provided node will be updated
    * using the property set/add mechanism.
    * If the node already exists in the graph and the type of the node does not match, it may not be
    * updated.
    * It is assumed that the CachingSecurity contains sufficient information so as to be able to add or
    * upsert (update or insert) any of the entities (nodes and
    * edges) being affected through this call through the same CachingSecurity instance.
    * 
    * @param node an instance of a {@link NodeInterface} implementation
    * @param cachingSecurity a CachingSecurity instance
    * @return the id of the updated node, or a new id if the node was added
    */
   public default Object upsertNode(final NodeInterface node, final CachingSecurity cachingSecurity){
      throw new UnsupportedOperationException();
   }

   /**
    * Merges the provided new node with the properties of the old node (if the old node exists).
    * Use this method to avoid partial removal of latitude and longitude when the properties of the
    * node to be upserted are set using GeographicCoordinates.
    * If the node already exists in the graph and the type of the node does not match, it may not be
    * updated.
    * It is assumed that the CachingSecurity contains sufficient information so as to be able to add or
    * upsert (update or insert) any of the entities (nodes and
    * edges) being affected through this call through the same CachingSecurity instance.
    * 
    * @param newNode an instance of a {@link NodeInterface} implementation
    * @param oldNode an instance of a {@link NodeInterface} implementation for the node to be looked
    *        up
    * @param cachingSecurity a CachingSecurity instance
    * @return the id of the updated node, or a new id if the node was added
    */
   public default Object upsertNode(final NodeInterface newNode, final NodeInterface oldNode,
      final CachingSecurity cachingSecurity){
      throw new UnsupportedOperationException();
   }

   /**
    * Adds the edge. Any one of the subject or object node need not exist
    * (if they do not exist, then those nodes will be added). If an edge already exists,
    * then the graph may contain duplicates.
    * 
    * @param edge the edge to add
    */
   public default void addEdge(final EdgeInterface edge){
      throw new UnsupportedOperationException();
   }

   /**
    * Upserts the provided edge (update edge if this edge exists in the graph and
    * its type (relationship or action) is correct; else, add the edge). Any one of the subject or object
    * node need not exist (if they do not exist, then those nodes will be added). If an edge already exists,
    * then the existing edge is updated with properties from the provided edge.
    * 
    * @param edge the edge to upsert
    */
   public default void upsertEdge(final EdgeInterface edge){
      throw new UnsupportedOperationException();
   }

   /**
    * Upserts the provided edge (update edge if this edge exists in the graph and
    * its type (relationship or action) is correct; else, add the edge). Any one of the subject or object
    * node need not exist (if they do not exist, then those nodes will be added). If an edge already exists,
    * then the existing edge is updated with properties from the provided edge, but the properties from the
    * existing edge can be preserved by using the dcgEdge to denote the neoEdge that should be looked
    * up in the graph.
    * Use this method to avoid partial removal of latitude and longitude from the existing edge when
    * the properties of the edge to be upserted are set using GeographicCoordinates.
    * 
    * @param dcgEdge a DCG Edge
    * @param neoEdge a Neo4j edge that will be looked up and updated
    */
   public default void upsertEdge(final EdgeInterface dcgEdge, final EdgeInterface neoEdge){
      throw new UnsupportedOperationException();
   }

   /**
    * Adds the edge. Any one of the subject or object node need not exist
    * (if they do not exist, then those nodes will be added). If an edge already exists,
    * then the graph may contain duplicates. It is assumed that the CachingSecurity contains
    * sufficient information so as to be able to add any of the entities (nodes and
    * edges) being added through the same CachingSecurity instance.
    * 
    * @param edge the edge to add
    * @param cachingSecurity a CachingSecurity instance
    */
   public default void addEdge(final EdgeInterface edge, final CachingSecurity cachingSecurity){
      throw new UnsupportedOperationException();
   }

   /**
    * Upserts the provided edge (update edge if this edge exists in the graph and its type (relationship or action) is correct;
    * else, add the edge). Any one of the subject or object
    * node need not exist (if they do not exist, then those nodes will be added). If an edge already exists,
    * then the existing edge is updated with properties from the provided edge.
    * It is assumed that the CachingSecurity contains sufficient information so as to be able to add any of the
    * entities (nodes and
    * edges) being added through the same CachingSecurity instance.
    * 
    * @param edge the edge to upsert
    * @param cachingSecurity a CachingSecurity instance
    */
   public default void upsertEdge(final EdgeInterface edge, final CachingSecurity cachingSecurity){
      throw new UnsupportedOperationException();
   }

   /**
    * Upserts the provided edge (update edge if this edge exists in the graph and its type (relationship or action) is
    * correct; else, add the edge). Any one of the subject or object
    * node need not exist (if they do not exist, then those nodes will be added). If an edge already exists,
    * then the existing edge is updated with properties from the provided edge, but the properties from the
    * existing edge can be preserved by using the dcgEdge to denote the neoEdge that should be looked
    * up in the graph.
    * Use this method to avoid partial removal of latitude and longitude from the existing edge when
    * the properties of the edge to be upserted are set using GeographicCoordinates.
    * It is assumed that the CachingSecurity contains sufficient information so as to be able to add any of the
    * entities (nodes and
    * edges) being added through the same CachingSecurity instance.
    * 
    * @param dcgEdge a DCG Edge
    * @param neoEdge a Neo4j edge that will be looked up and updated
    * @param cachingSecurity a CachingSecurity instance
    */
   public default void upsertEdge(final EdgeInterface dcgEdge, final EdgeInterface neoEdge,
      final CachingSecurity cachingSecurity){
      throw new UnsupportedOperationException();
   }

   /**
    * Merges the supplied nodes with the master node. The master node is returned with all entity
    * values from the supplied nodes merged with the master node. Edges from the supplied nodes are
    * merged with the edges of the master node.
    * 
    * @param masterNode the node which will be displayed on the UI; can already exist in the graph.
    * @param nodesToBeMerged the nodes to merge into the master node
    * @return the returnText which is displayed to the user
    */
   public default Object mergeNode(final NodeInterface masterNode,
      final List<NodeInterface> nodesToBeMerged){
      throw new UnsupportedOperationException();
   }

   /**
    * Splits the provided master node into the provided list of nodes.
    * An exception is raised if the id of the provided master node does not match the id of a node in the graph.
    * An exception is also raised if any nodes besides the master node exist that have the type and id of any of the
    * provided entitiesToSplit.
    * If removeOrphanNodes is true, any nodes (besides the master node) that become disconnected from the graph will
    * be removed/deleted. This can be used to "unmerge" duplicate nodes after they have been merged into a single
    * master node.
    * The master node is returned with all entity values from the supplied entitiesToSplit removed. Edges from the supplied
    * entitiesToSplit are removed from the entity values.
    * 
    * @param masterNode the node which will be displayed on the UI; can already exist in the graph.
    * @param entitiesToSplit a List of entities which will be removed from the master node. Each NodeInterface is assumed
    *        to have the full set of properties/entities and relationships/actions desired on the split node.
    * @param removeOrphanNodes is true if nodes which become disconnected from the graph should be deleted
    * @param anyNodesToBeTreatedAsMasterNodes an optional ObjectSet of node and edge ids which are expected to exist somewhere
    *        in the graph with the same ids as those found in the entitiesToSplit param. If an edge could not be deleted due
    *        to a constraint
    *        violation, then the edge is changed so that the properties of the edge match the target to be split (the split
    *        in this case may not be
    *        complete, but some value is set on the split edge; the edge can then be deleted by the application developer).
    * @return the List of split nodes which were removed from the master node and formally represented all of the entities
    *         supplied
    *         in the entities added to anyNodesToBeTreatedAsMasterNodes, will match in size and origin
    */
   public default List<NodeInterface> splitNode(final NodeInterface masterNode,
      final List<SplitTargetMapping> entitiesToSplit, final boolean removeOrphanNodes,
      final ObjectSet anyNodesToBeTreatedAsMasterNodes){
      throw new UnsupportedOperationException();
   }

   /**
    * Halts the Graph. Shuts down the Neo4j database and related resources. Releases any related resources.
    * Leaves the data intact.
    */
   @Deprecated
   public default void stop(){
      throw new UnsupportedOperationException();
   }

   /**
    * Gets the node. If the node is not available, returns null. If the node is logically deleted (but not physically deleted),
    * then it will return the node.
    * 
    * @param id Node's internal Neo4j identifier
    * @return node Neo4j node
    */
   public default NodeInterface getNode(final Object id){
      // This id lookup returns logically deleted nodes, unlike the stpId, type/name and node
      // lookups, which hide them.
      throw new UnsupportedOperationException();
   }

   /**
    * Returns the node by (externally assigned) id. If the node is not available, returns null. If the node is logically deleted,
    * it will not return the node even if physically present.
    * 
    * @param stpId Node's external <code>stpId</code>
    * @param lockForWrite whether the node is to be locked for writing
    * @return node Neo4j node
    */
   public default NodeInterface getNode(final String stpId, final boolean lockForWrite){
      throw new UnsupportedOperationException();
   }

   /**
    * Gets the node. If the node is not available, returns null. If the node is logically deleted,
    * it will not return the node even if physically present.
    * 
    * @param type NodeInterface type
    * @param name NodeInterface name
    * @return node NodeInterface
    */
   public default NodeInterface getNode(final String type, final String name){
      throw new UnsupportedOperationException();
   }

   /**
    * Gets the node. If the node is not available, returns null. If the node is logically deleted,
    * it will not return the node even if physically present.
    * 
    * @param node NodeInterface
    * @return node NodeInterface
    */
   public default NodeInterface getNode(final NodeInterface node){
      throw new UnsupportedOperationException();
   }

   /**
    * Gets the node. If the node is not available, returns null. If the node is logically deleted,
    * this method will return the node nevertheless, if present in the graph.
    * 
    * @param stpId DCG external node id (<code>name</code>)
    * @return node NodeInterface
    */
   public default NodeInterface getNodeOrDeletedNode(final String stpId){
      throw new UnsupportedOperationException();
   }

   /**
    * Gets the node. If the node is not available, returns null. If the node is logically deleted,
    * this method will return the node nevertheless, if present in the graph.
    * 
    * @param stpId DCG external node id (<code>name</code>)
    * @param cachingSecurity a CachingSecurity instance
    * @return node NodeInterface
    */
   public default NodeInterface getNodeOrDeletedNode(final String stpId,
      final CachingSecurity cachingSecurity){
      throw new UnsupportedOperationException();
   }

   /**
    * Gets the node. If the node is not available, returns null. If the node is logically deleted,
    * this method will return the node nevertheless, if present in the graph.
    * 
    * @param nodeInterface DCG node to be got or a node virtual ID for which the DCG node needs to be constructed from Neo4j node
    * @return node NodeInterface
    */
   public default NodeInterface getNodeOrDeletedNode(final NodeInterface nodeInterface){
      throw new UnsupportedOperationException();
   }

   /**
    * Gets the node. If the node is not available, returns null. If the node is logically deleted,
    * this method will return the node nevertheless, if present in the graph.
    * 
    * @param nodeInterface DCG node to be got or a node virtual ID for which the DCG node needs to be constructed from Neo4j node
    * @param cachingSecurity a CachingSecurity instance
    * @return node NodeInterface
    */
   public default NodeInterface getNodeOrDeletedNode(final NodeInterface nodeInterface,
      final CachingSecurity cachingSecurity){
      throw new UnsupportedOperationException();
   }

   /**
    * Gets the node. If the node is not available, returns null. If the node is logically deleted,
    * this method will return the node nevertheless, if present in the graph.
    * 
    * @param id Neo4j node Id
    * @return node NodeInterface
    */
   public default NodeInterface getNodeOrDeletedNode(final Object id){
      throw new UnsupportedOperationException();
   }

   /**
    * Gets the node. If the node is not available, returns null. If the node is logically deleted,
    * this method will return the node nevertheless, if present in the graph.
    * 
    * @param id Neo4j node Id
    * @param cachingSecurity a CachingSecurity instance
    * @return node NodeInterface
    */
   public default NodeInterface getNodeOrDeletedNode(final Object id,
      final CachingSecurity cachingSecurity){
      throw new UnsupportedOperationException();
   }

   /**
    * Deletes the node. If the node is not available or already deleted nothing happens. By default auto deletion of edges is
    * not allowed. All the edges to this node will have to be deleted manually. If the graph uses the Soft transaction mode
    * for deletes, nodes with lesser level of security than the current user security context will be physically hidden from
    * queries and return results; however, such nodes could be detected through other means (detection in this case is the
    * same concept as detecting a blank space on a sheet of paper, but where you see an indentation on the paper, but cannot
    * read what is written on the paper).
    * 
    * @param id Node's internal Neo4j identifier
    * @param allowAutoDeleteEdges set to true if you want edges to be deleted automatically. Else set to false.
    */
   public default void deleteNode(final Object id, final boolean allowAutoDeleteEdges){
      // With allowAutoDeleteEdges false the node's edges must be deleted first.
      throw new UnsupportedOperationException();
   }

   /**
    * Deletes the node. If the node is not available or already deleted nothing happens. Auto deletion of edges is
    * not allowed. All the edges to this node will have to be deleted manually. If the graph uses the Soft transaction mode
    * for deletes, nodes with lesser level of security than the current user security context will be physically hidden from
    * queries and return results; however, such nodes could be detected through other means (detection in this case is the same
    * concept as detecting a blank space on a sheet of paper, but where you see an indentation on the paper, but cannot read
    * what is written on the paper).
    * 
    * @param node Node to be deleted
    */
   public default void deleteNode(final NodeInterface node){
      // This overload never auto-deletes edges; use the id overload with true for that.
      throw new UnsupportedOperationException();
   }

   /**
    * Deletes the edge. If the edge is not available or already deleted nothing happens. If the graph uses the Soft transaction
    * mode
    * for deletes, edges with lesser level of security or in/out nodes with lesser level of security than the current user
    * security context
    * will be physically hidden from queries and return results; however, such edges could be detected through other means
    * (detection in this case is the same concept as detecting a blank space on a sheet of paper,
    * but where you see an indentation on the paper, but cannot read what is written on the paper).
    * 
    * @param edge Edge to be deleted
    */
   public default void deleteEdge(final EdgeInterface edge){
      throw new UnsupportedOperationException();
   }

   /**
    * Deletes the node. If the node is not available or already deleted nothing happens. By default auto deletion of edges is
    * not allowed. All the edges to this node will have to be deleted manually. If the graph uses the Soft transaction mode
    * for deletes, nodes with lesser level of security than the current user security context will be physically hidden from
    * queries and return results; however, such nodes could be detected through other means (detection in this case is the
    * same concept as detecting a blank space on a sheet of paper, but where you see an indentation on the paper, but cannot
    * read what is written on the paper).
    * 
    * @param id Node's internal Neo4j identifier
    * @param allowAutoDeleteEdges set to true if you want edges to be deleted automatically. Else set to false.
    * @param cachingSecurity a CachingSecurity instance
    */
   public default void deleteNode(final Object id, final boolean allowAutoDeleteEdges,
      final CachingSecurity cachingSecurity){
      throw new UnsupportedOperationException();
   }

   /**
    * Deletes the node using CachingSecurity. If the node is not available or already deleted nothing happens.
    * Auto deletion of edges is not allowed. All the edges to this node will have to be deleted manually.
    * If the graph uses the Soft transaction mode
    * for deletes, nodes with lesser level of security than the current user security context will be physically hidden from
    * queries and return results; however, such nodes could be detected through other means (detection in this case is the same
    * concept as detecting a blank space on a sheet of paper, but where you see an indentation on the paper, but cannot read
    * what is written on the paper).
    * 
    * @param node Node to be deleted
    * @param cachingSecurity a CachingSecurity instance
    */
   public default void deleteNode(final NodeInterface node, final CachingSecurity cachingSecurity){
      throw new UnsupportedOperationException();
   }

   /**
    * Deletes the edge using CachingSecurity. If the edge is not available or already deleted nothing happens.
    * If the graph uses the Soft transaction mode
    * for deletes, edges with lesser level of security or in/out nodes with lesser level of security than the current user
    * security context
    * will be physically hidden from queries and return results; however, such edges could be detected through other means
    * (detection in this case is the same concept as detecting a blank space on a sheet of paper,
    * but where you see an indentation on the paper, but cannot read what is written on the paper).
    * 
    * @param edge Edge to be deleted
    * @param cachingSecurity a CachingSecurity instance
    */
   public default void deleteEdge(final EdgeInterface edge, final CachingSecurity cachingSecurity){
      throw new UnsupportedOperationException();
   }

   /**
    * Getter of the edge. If the edge is not available, returns null.
    * 
    * @param edgeId Edge's internal Neo4j identifier
    * @return out edge Neo4j relationship
    */
   public default EdgeInterface getEdge(final Object edgeId){
      // Returns null when absent, but unlike getEdgeOrNull it does not state that deleted edges
      // are hidden.
      throw new UnsupportedOperationException();
   }

   /**
    * Getter of the edge. If the edge is not available, returns null.
    * 
    * @param edge out edge
    * @return edge Neo4j relationship
    */
   public default EdgeInterface getEdge(final EdgeInterface edge){
      throw new UnsupportedOperationException();
   }

   /**
    * Getter of the edge (the action or relationship). If the edge is not available, returns null.
    * If the edge is logically deleted, then null will be returned instead of the edge.
    * 
    * @param edge out edge
    * @return edge Neo4j relationship
    */
   public default EdgeInterface getEdgeOrNull(final EdgeInterface edge){
      throw new UnsupportedOperationException();
   }

   /**
    * Getter of the edge (the action or relationship) using CachingSecurity. If the edge is not available, returns null.
    * If the edge is logically deleted, then null will be returned instead of the edge.
    * 
    * @param edge out edge
    * @param cachingSecurity a CachingSecurity instance
    * @return edge Neo4j relationship
    */
   public default EdgeInterface getEdgeOrNull(final EdgeInterface edge,
      final CachingSecurity cachingSecurity){
      throw new UnsupportedOperationException();
   }

   /**
    * Finds the edge (relationship) between the two nodes. If the edge is not available, returns null.
    * 
    * @param subject Start node
    * @param object End node
    * @param edgeId Relationship label
    * @return relationship Neo4j relationship
    */
   public default EdgeInterface getEdge(final NodeInterface subject, final NodeInterface object,
      final String edgeId){
      throw new UnsupportedOperationException();
   }

   /**
    * Finds the edge (relationship) between the two nodes. If the edge is not available, returns null.
    * 
    * @param subject Start node
    * @param object End node
    * @param edgeId Relationship label
    * @param edgeName Relationship index
    * @return edge Relationship
    */
   public default EdgeInterface getEdge(final NodeInterface subject, final NodeInterface object,
      final String edgeId, final String edgeName){
      throw new UnsupportedOperationException();
   }

   /**
    * Finds the edge (relationship) between the two nodes. If the edge is not available, returns null.
    * 
    * @param subject Start node
    * @param object End node
    * @param edgeId Relationship label
    * @param cachingSecurity a CachingSecurity instance
    * @return relationship Neo4j relationship
    */
   public default EdgeInterface getEdge(final NodeInterface subject, final NodeInterface object,
      final String edgeId, final CachingSecurity cachingSecurity){
      throw new UnsupportedOperationException();
   }

   /**
    * Finds the edge (relationship) between the two nodes. If the edge is not available, returns null.
    * 
    * @param subject Start node
    * @param object End node
    * @param edgeId Relationship label
    * @param edgeName Relationship index
    * @param cachingSecurity a CachingSecurity instance
    * @return edge Relationship
    */
   public default EdgeInterface getEdge(final NodeInterface subject, final NodeInterface object,
      final String edgeId, final String edgeName, final CachingSecurity cachingSecurity){
      throw new UnsupportedOperationException();
   }

   /**
    * Getter of the edge. If the edge is not available, returns null. if the edge is logically deleted, then the edge will be
    * returned nevertheless, if it is present in the graph.
    * 
    * @param edgeInterface out edge
    * @return edge Neo4j relationship
    */
   public default EdgeInterface getEdgeOrDeletedEdge(final EdgeInterface edgeInterface){
      throw new UnsupportedOperationException();
   }

   /**
    * Getter of the edge. If the edge is not available, returns null. If the edge is logically deleted, then the edge will be
    * returned nevertheless, if it is present in the graph.
    * 
    * @param edgeId Edge's internal Neo4j identifier
    * @return edge Neo4j relationship
    */
   public default EdgeInterface getEdgeOrDeletedEdge(final Object edgeId){
      throw new UnsupportedOperationException();
   }

   /**
    * Getter of the edge. If the edge is not available, returns null. if the edge is logically deleted, then the edge will
    * be
    * returned nevertheless, if it is present in the graph.
    * 
    * @param edgeInterface out edge
    * @param cachingSecurity a CachingSecurity instance
    * @return edge Neo4j relationship
    */
   public default EdgeInterface getEdgeOrDeletedEdge(final EdgeInterface edgeInterface,
      final CachingSecurity cachingSecurity){
      throw new UnsupportedOperationException();
   }

   /**
    * Getter of the edge. If the edge is not available, returns null. If the edge is logically deleted, then the edge will be
    * returned nevertheless, if it is present in the graph.
    * 
    * @param edgeId Edge's internal Neo4j identifier
    * @param cachingSecurity a CachingSecurity instance
    * @return edge Neo4j relationship
    */
   public default EdgeInterface getEdgeOrDeletedEdge(final Object edgeId,
      final CachingSecurity cachingSecurity){
      throw new UnsupportedOperationException();
   }

   /**
    * Returns the Event Manager for this graph
    * 
    * @return the {@link GraphEventManager} for this graph
    */
   public default GraphEventManager getGraphEventManager(){
      throw new UnsupportedOperationException();
   }

   /**
    * Updates the properties of the nodes and edges in the graph.
    * 
    * @param propertyOperationsList list of PropertyOperations, i.e, the properties to add, set or delete for a node/edge
    */
   public default void updateProperties(final Collection<PropertyOperations> propertyOperationsList){
      throw new UnsupportedOperationException();
   }

   /**
    * Updates the properties of the nodes and edges in the graph applying the CachingSecurity.
    * 
    * @param propertyOperationsList list of PropertyOperations, i.e, the properties to add, set or delete for a node/edge
    * @param cachingSecurity a CachingSecurity instance
    */
   public default void updateProperties(final Collection<PropertyOperations> propertyOperationsList,
      final CachingSecurity cachingSecurity){
      throw new UnsupportedOperationException();
   }

   /**
    * Updates the graph.
    * 
    * @param graphOperationList GraphOperations(Add, Delete, Merge) for nodes and edges
    */
   public default void updateGraph(final Collection<GraphOperation> graphOperationList){
      throw new UnsupportedOperationException();
   }

   /**
    * Updates the graph applying the CachingSecurity.
    * 
    * @param graphOperationList GraphOperations(Add, Delete, Merge) for nodes and edges
    * @param cachingSecurity a CachingSecurity instance
    */
   public default void updateGraph(final Collection<GraphOperation> graphOperationList,
      final CachingSecurity cachingSecurity){
      throw new UnsupportedOperationException();
   }

   /**
    * Checks whether a lock for data updates exists.
    * 
    * @return <code>true</code> if a lock is present, <code>false</code> otherwise.
    */
   public default boolean isLockedForRead(){
      // Despite the name, reports whether a lock for data updates is held.
      throw new UnsupportedOperationException();
   }

   /**
    * Acquires the lock. If the lock is not available, it blocks until the lock is acquired.
    */
   public default void lockForExclusiveWrite(){
      // Blocks until acquired; each call must be matched by unlockForExclusiveWrite.
      throw new UnsupportedOperationException();
   }

   /**
    * Releases the acquired lock.
    */
   public default void unlockForExclusiveWrite(){
      throw new UnsupportedOperationException();
   }

   /**
    * Acquires the lock. If the lock is not available, it blocks until the lock is acquired. If the graph engine
    * is not configured to allow shared/concurrent data writes, then this call simply returns ... permitting
    * the user to write as if a lock has been acquired, though the semantics are not the same.
    */
   public default void lockForSharedWrite(){
      // May return at once without locking if shared writes are not enabled, so callers cannot
      // rely on real exclusion.
      throw new UnsupportedOperationException();
   }

   /**
    * Releases the acquired lock.
    */
   public default void unlockForSharedWrite(){
      throw new UnsupportedOperationException();
   }

   /**
    * Returns the MetadataStore associated with the graph.
    */
   public default MetadataStore getMetadataStore(){
      throw new UnsupportedOperationException();
   }

   /**
    * Returns the MetadataStore associated with the graph.
    */
   public default MetadataStore getMetadataStore(final long startTimestamp,
      final long startTimestampNanos){
      throw new UnsupportedOperationException();
   }

   /**
    * Undocumented; like the rest of the defaults it throws UnsupportedOperationException unless
    * overridden.
    */
   public default void setNodeIndexTypes(){
      throw new UnsupportedOperationException();
   }

   /**
    * Returns the change history for the node.
    *
    * @param stpId id of the node
    * @return A list of changes. Never null, may be empty
    */
   public default List<NodeChange> getNodeChanges(final String stpId){
      throw new UnsupportedOperationException();
   }

   /**
    * Returns the change history for the edge between source and target with the given key.
    *
    * @param source the source entity of the relationship
    * @param target the target entity of the relationship
    * @param relationshipType the relationship entity type of the relationship
    * @param logicalKey the logical key of the relationship between source and target
    * @return A list of changes. Never null, may be empty
    */
   public default List<EdgeChange> getEdgeChanges(final String source, final String target,
      final String relationshipType, final String logicalKey){
      throw new UnsupportedOperationException();
   }

   /**
    * Deletes the property from the graph for the node type.
    *
    * @param name Name of property to delete
    * @param type Node type
    */
   public default boolean deleteNodeProperty(final String name, final String type){
      throw new UnsupportedOperationException();
   }

   /**
    * Deletes the property from the graph for the relationship type.
    *
    * @param name Name of property to delete
    * @param id relationship type
    */
   public default boolean deleteEdgeProperty(final String name, final String id,
      final String subjectType, final String objectType){
      throw new UnsupportedOperationException();
   }

   /**
    * Deletes the node type.
    *
    * @param label Node label
    */
   public default boolean deleteNodeType(final String label){
      throw new UnsupportedOperationException();
   }

   /**
    * Deletes the relationship type.
    *
    * @param label Relationship type label
    * @param subjectLabel Subject vertex label
    * @param objectLabel Object vertex label
    */
   public default boolean deleteEdgeType(final String label, final String subjectLabel,
      final String objectLabel){
      throw new UnsupportedOperationException();
   }

   /**
    * Renames the property in the graph of the specified node type.
    *
    * @param type Node's entity type
    * @param oldName Existing name of the property
    * @param newName New name of the property
    */
   public default boolean renameNodeProperty(final String type, final String oldName,
      final String newName){
      throw new UnsupportedOperationException();
   }

   /**
    * Renames the property in the graph of the specified relationship.
    *
    * @param label Edges's relationship type
    * @param oldName Existing name of the property
    * @param newName New name of the property
    */
   public default boolean renameEdgeProperty(final String label, final String oldName,
      final String newName, final String subjectType, final String objectType){
      throw new UnsupportedOperationException();
   }

   /**
    * Renames the node entity type.
    *
    * @param oldName Existing type name
    * @param newName New type name
    */
   public default boolean renameEntityType(final String oldName, final String newName){
      throw new UnsupportedOperationException();
   }

   /**
    * Renames the relationship type.
    *
    * @param oldName Existing label name
    * @param newName New label name
    */
   public default boolean renameRelationshipLabel(final String oldName, final String newName,
      final String subjectType, final String objectType){
      throw new UnsupportedOperationException();
   }

   /**
    * Removes the property from all nodes in the graph.
    *
    * @param name Name of property to delete
    * @return result telling the number of total nodes and how many were successful deletions
    */
   public default AlterSchemaResult deletePropertyFromAllNode(final String name){
      throw new UnsupportedOperationException();
   }

   /**
    * Removes the property from all edges in the graph.
    *
    * @param name Name of property to delete
    * @return result telling the number of total edges and how many were successful deletions
    */
   public default AlterSchemaResult deletePropertyFromAllEdge(final String name,
      final String subjectType, final String objectType){
      throw new UnsupportedOperationException();
   }

   /**
    * Modifies the property index on the Neo4j graph.
    *
    * @param propertyIndexName Name of the property to modify the index on
    * @param indexType Type of the index to be set on the property
    * @return result telling the number of total nodes or edges and how many were successfully modified
    */
   public default AlterSchemaResult modifyPropertyIndex(final String propertyIndexName,
      final PropertyIndexType indexType){
      throw new UnsupportedOperationException();
   }

   /**
    * Renames a property for all nodes in the graph.
    *
    * @param oldName the old name of the property to be replaced
    * @param newName the new name of the property to be indexed
    * @return result telling the number of total nodes or edges and how many were successfully modified
    */
   public default AlterSchemaResult renamePropertyForAllNodes(final String oldName,
      final String newName){
      throw new UnsupportedOperationException();
   }

   /**
    * Renames a property for all edges in the graph.
    *
    * @param oldName the old name of the property to be replaced
    * @param newName the new name of the property to be indexed
    * @return result telling the number of total nodes or edges and how many were successfully modified
    */
   public default AlterSchemaResult renamePropertyForAllEdges(final String oldName,
      final String newName, final String startNodeType, final String endNodeType){
      throw new UnsupportedOperationException();
   }

   /**
    * Returns the list of historical node records for the node id.
    */
   public default List<NodeInterface> getNodeHistory(final String stpId){
      throw new UnsupportedOperationException();
   }

   /**
    * Returns the list of historical edge records for a node id.
    */
   public default List<EdgeInterface> getEdgeHistoryForNode(final String stpId){
      throw new UnsupportedOperationException();
   }

   /**
    * Returns the list of historical edge records for the edge (key).
    */
   public default List<EdgeInterface> getEdgeHistory(final String subject, final String object,
      final String edgeTypeName, final String edgeId){
      throw new UnsupportedOperationException();
   }

   /**
    * Returns the NeoGraphInterface of the underlying native Neo4j graph.
    * 
    * @return NeoGraphInterface
    */
   public default NeoGraphInterface getNeoGraphInterface(){
      throw new UnsupportedOperationException();
   }

   /**
    * Returns the underlying native graph instance.
    */
   public default Object getNativeGraph(){
      // Returned as Object; callers must cast to the native graph type.
      throw new UnsupportedOperationException();
   }

   /**
    * Returns new feeds from the graph
    * 
    * @param entityIds entity ids for which news feed is needed. Can be null.
    * @param maxReturnEvents maximum number of events to return
    * @param oldestDate oldest relevant date
    * @param newestDate newest relevant date. If null, the current date is used.
    * @return the collection fo events
    */
   public default Collection<ChangeEvent> getNewsFeed(final Collection<String> entityIds,
      final int maxReturnEvents, final Date oldestDate, final Date newestDate){
      // Null entityIds is allowed; a null newestDate means the current date.
      throw new UnsupportedOperationException();
   }

   /**
    * Returns a path finder for paths between the given nodes.
    */
   public default PathFinder getPathFinder(final List<Object> ids,
      final java.util.Collection<String> relationshipLabels, final int maxPaths,
      final int maxRelationships, final long timeout){
      // Limits the search by maxPaths, maxRelationships and timeout; the timeout unit is not fixed
      // here.
      throw new UnsupportedOperationException();
   }

   /**
    * Abstract, unlike most members here, so every implementation must provide the counter manager.
    */
   public GraphCounterManager getCounterManager();

   /**
    * Close the connection if there is no read happening on the graph
    */
   public void closeGraph(String modelName);

   /**
    * Records that the upgrade to the Lucene native 2.0 index failed; read back through
    * upgradeToLuceneNative20Failed.
    */
   public default void setUpgradeToLuceneNative20Failed(){
      throw new UnsupportedOperationException();
   }

   public default boolean upgradeToLuceneNative20Failed(){
      throw new UnsupportedOperationException();
   }

}
