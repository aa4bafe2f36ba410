/*
 * Builds edges outward from one subject node through a join table held in an external JDBC source.
 * The iterable returned by getEdges() reads the subject's entitySourceId property and selects the
 * edge-table rows whose edgeSourceId column equals it. For each row, it converts the edgeTargetId
 * column value and asks the graph for nodes whose entityTargetId property has that value. It keeps
 * only nodes of objectType and emits one edge per match, pointing toward or away from the subject
 * according to isIncoming and carrying that row's columns named by the virtual edge's properties.
 * The iterable holds the connection, the row reader and the current node lookup, and close()
 * releases all three.
 */
package com.g1.dcg.graph.datafederation;

import com.g1.cdq.datasource.ParameterizedJdbcDataSourceReaderConfiguration;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.GraphSource;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.metadata.impl.EdgeLabelImpl;
import com.g1.dcg.graph.neo4j.NeoUtils;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.security.IdGenerator;
import com.g1.dcg.graph.util.AbstractIterable;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.graph.util.LogUtil;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataSourceFactory;
import com.pb.spectrum.iosdk.datasource.DataSourceException;
import com.pb.spectrum.iosdk.datasource.DataSourceReader;
import com.pb.spectrum.iosdk.datasource.DataSourceReaderFactory;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.iosdk.datasource.RecordParseException;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class PhysicalEntityTraversalBehavior extends AbstractEntityTraversalBehavior {
    private static final Log log = LogFactory.getLog(PhysicalEntityTraversalBehavior.class);

    /**
     * Assigned by each iterable that getEdges() returns, so iterables from the same behavior share
     * this one reader field.
     */
    private DataSourceReader dataSourceReader = null;
    private final GraphSource graph;
    private final NodeInterface subject;
    private final EdgeLabelImpl virtualEdge;
    /**
     * Join chain: subject property entitySourceId equals edge column edgeSourceId, and edge column
     * edgeTargetId equals node property entityTargetId on the far side.
     */
    private final String entitySourceId;
    private final String edgeSourceId;
    private final String entityTargetId;
    private final String edgeTargetId;
    private final String edgeDataSourceName;
    private final String edgeTableName;
    private final String objectType;
    private final boolean isIncoming;

    /**
     * Creates an empty Virtual Relationship Graph Traversal Behavior
     * 
     * @param dataSourceFactory
     *            DataSource Factory used for creating Data Source
     * @param dataSourceReaderFactory
     *            DataSource Reader Factory
     * @param graphSource
     *            Data Source Graph
     * @param modelSecurity
     *            Graph Model Security
     * @param nodeIdGenerator
     *            Node Id Generator
     * @param edgeIdGenerator
     *            Edge Id Generator
     * @param subject
     *            Subject Node for Edge Traversal
     * @param virtualEdge
     *            Virtual Edge with appropriate metadata properties to be
     *            travsersed by
     * @param entitySourceId
     *            Entity Node Source Id
     * @param edgeSourceId
     *            Edge Table Source Id
     * @param entityTargetId
     *            Entity Node Target Id
     * @param edgeTargetId
     *            Edge Table Target Id
     * @param edgeDataSourceName
     *            Data Source Name Linked to Entity Node Type on Other side of
     *            Edge
     * @param edgeTableName
     *            Table Name that has Join for Traversal
     * @param objectType
     *            Entity Type of Nodes on Other Side of Traversal
     * @param isIncoming
     *            True if the created edges point from the matched node to the
     *            subject, false if they point from the subject to the matched
     *            node
     */
    PhysicalEntityTraversalBehavior(DataSourceFactory dataSourceFactory, 
            DataSourceReaderFactory dataSourceReaderFactory, GraphSource graphSource, GraphSecurity modelSecurity, IdGenerator nodeIdGenerator,
            IdGenerator edgeIdGenerator, NodeInterface subject, EdgeLabelImpl virtualEdge, String entitySourceId,
            String edgeSourceId, String entityTargetId, String edgeTargetId, String edgeDataSourceName,
            String edgeTableName, String objectType, boolean isIncoming) {
        super(modelSecurity, nodeIdGenerator, edgeIdGenerator, dataSourceFactory, dataSourceReaderFactory);
        this.graph = graphSource;
        this.subject = subject;
        this.virtualEdge = virtualEdge;
        this.entitySourceId = entitySourceId;
        this.edgeSourceId = edgeSourceId;
        this.entityTargetId = entityTargetId;
        this.edgeTargetId = edgeTargetId;
        this.edgeDataSourceName = edgeDataSourceName;
        this.edgeTableName = edgeTableName;
        this.objectType = objectType;
        this.isIncoming = isIncoming;
    }

    
    /**
     * Traverses Edge with traversal parameters
     */
    @Override
    public CloseableIterable<EdgeInterface> getEdges() {
        // Iteration state: nextMap is the current edge-table row, and nodeIterator walks the graph
        // nodes found for that row's target value. nodesIterable is kept so it can be closed when
        // the next row's lookup replaces it.
        return new AbstractIterable<EdgeInterface>() {
            private CloseableIterable<NodeInterface> nodesIterable=null;
            private Connection connection;
            private Iterator<NodeInterface> nodeIterator;
            DataMap nextMap=null;

            
            @Override
            protected boolean init() {
                // Reuse is detected only after a getNext() call has opened a node lookup.
                if(nodesIterable!=null) {
                    throw new IllegalStateException("init() called twice on same instance of PhysicalEntityTraversalBehavior Edges iterable");
                }
                // Without a join value no query is run and init() returns false, logging the
                // subject only when virtual-query logging is on.
                Object joinColumnValue = subject.getProperty(entitySourceId);
                if (joinColumnValue != null) {
                    try {
                        dataSourceReader = newResultSet(joinColumnValue);
                        // The first row is read eagerly, so a null nextMap afterwards means the
                        // query matched no rows and getNext() returns null at once.
                        nextMap = dataSourceReader.read();
                        return true;
                    } catch (RuntimeException | MalformedURLException | DataSourceException | RecordParseException
                            | SQLException e) {
                        LogUtil.logExceptionAsWarning(log,
                                "Exception occurred while executing query", e);
                    }
                } else {
                    if (getLogVirtualQueries()) {
                        log.info("Property (" + entitySourceId + ") is found empty or null in "
                                + subject);
                    }
                }

                return false;
            }

            @Override
            protected EdgeInterface getNext() {
                NodeInterface next = null;
                // Each call returns at most one edge. A row whose lookup finds several nodes of
                // objectType yields one edge per call, all from the same nextMap, before the next
                // row is read.
                if(nextMap!=null) {
                    try {
                        // Only the first row's lookup is opened lazily here. Later rows get their
                        // lookup inside the loop below, after they are read.
                        if(nodeIterator==null) {
                            Object object = AbstractEntityTraversalBehavior.getValue(nextMap,
                                    edgeTargetId);
                            // The raw column value is converted through the graph metadata for
                            // entityTargetId before the lookup, so the lookup uses the type the
                            // graph stores rather than the JDBC type.
                            Object primitiveValue = NeoUtils.getPrimitiveFromQueryArgument(graph.getGraphMetadataManager(), entityTargetId, object);
                            nodeIterator=getNodesByProperty(entityTargetId, primitiveValue).iterator();
                        }
                        next = getMatchedNodeByType(objectType); 
                        
                        
                        // When the current row has no further matching node, rows are read until
                        // one yields a match or the reader returns null. For example, row 1
                        // (target 7) may match only a node of another type, then row 2 (target 9)
                        // matches node N of objectType: N is returned with nextMap holding row 2.
                        if(next==null && ((nextMap = dataSourceReader.read()) != null )) {  
                            do {
                                Object object = AbstractEntityTraversalBehavior.getValue(nextMap,
                                        edgeTargetId);
                                Object primitiveValue = NeoUtils.getPrimitiveFromQueryArgument(graph.getGraphMetadataManager(), entityTargetId, object);
                                nodeIterator=getNodesByProperty(entityTargetId, primitiveValue).iterator();
                                next = getMatchedNodeByType(objectType); 
                            }
                            while(next==null && ((nextMap = dataSourceReader.read()) != null ));
                        } 
                    } catch (RecordParseException | DataSourceException e) {
                        // After a read failure the error is logged and the call returns null, or
                        // the node matched before the failure.
                        LogUtil.logExceptionAsWarning(log,
                                "Exception occurred while executing query", e);
                    }
                }
                // convert() reads edge attributes from nextMap, which is still the row that
                // produced this node.
                return next==null?null:convert(next);
            }

            private EdgeInterface convert(NodeInterface next) {
                FederatedEdge newEdge = null; 
                try {
                // With isIncoming the matched node is the edge's source and the subject its
                // target; otherwise the subject is the source.
                if (isIncoming) {
                    newEdge = FederatedEdge.newEdge(modelSecurity,edgeIdGenerator,next , virtualEdge.getLabel(),
                            subject);
                } else {
                    newEdge = FederatedEdge.newEdge(modelSecurity,edgeIdGenerator, subject, virtualEdge.getLabel(),
                            next);
                }

                // Only properties named on the virtual edge and permitted for its label are
                // copied, taken from the row's columns of the same name. Null column values are
                // skipped.
                Set<String> properties = virtualEdge.getProperties().keySet();
                for (String property : properties) {
                    if(newEdge.isPermitted(virtualEdge.getLabel(), property)) {
                        Object columnValue = AbstractEntityTraversalBehavior.getValue(nextMap,
                                property);
                            if (columnValue != null) {
                                newEdge.attributes().put(property, columnValue);
                            }
                    }
                } 

                } catch (RuntimeException e) {

                    // The RuntimeException is only logged. The caller gets null if edge creation
                    // failed, or an edge with only the attributes copied before the failure.
                    log.error(
                            "Exception occurred while retrieving virtual relationship: " + ExceptionUtil.getMessage(e));
                }
                return newEdge;
            }
             
            // Returns the next node of the given type, skipping others. With nodes of types [Y, X,
            // Y] and objectType X it returns the X node, and the following call returns null after
            // skipping the last Y.
            private NodeInterface getMatchedNodeByType(String objectType) {
                if(nodeIterator==null) {
                    return null;
                }
                NodeInterface node=null;
                if(nodeIterator.hasNext()) {
                    node=nodeIterator.next();
                }
                while(node!=null && !objectType.equals(node.getType())){
                    if(nodeIterator.hasNext()) {
                        node=nodeIterator.next();
                    } else {
                        node = null;
                    }
                }

                return node;
            }
            
            


            private DataSourceReader newResultSet(Object joinColumnValue)
                    throws SQLException, DataSourceException, MalformedURLException {

                try {
                    ParameterizedJdbcDataSourceReaderConfiguration config = new ParameterizedJdbcDataSourceReaderConfiguration();
                    config.setDataSourceConnectionName(edgeDataSourceName);
              
                    // The query selects edge rows whose source column equals the subject's join
                    // value.
                    config.addWhere(edgeTableName, edgeSourceId, "=", joinColumnValue);
                    DataSource dataSource = dataSourceFactory.createDataSource(edgeDataSourceName, null);
                    
                    connection=dataSource.getConnection();
                    config.addDatabaseEntity(edgeTableName);
                               
                     List<Field> fields = new ArrayList<>();
                    // The column list is built up in two passes: first the two join columns, then
                    // the virtual edge's property columns are added to the same list, so the
                    // reader returns both.
                    fields = AbstractEntityTraversalBehavior.getFields(connection, edgeTableName, fields,
                             Arrays.asList(edgeSourceId, edgeTargetId));

                    fields = AbstractEntityTraversalBehavior.getFields(connection, edgeTableName, fields,
                             virtualEdge.getProperties().keySet());
                   
                    config.setFields(fields);
                    // Stored in the behavior's shared field as well as returned. init() assigns it
                    // again from the return value.
                    dataSourceReader = dataSourceReaderFactory.create(config, null);
                    dataSourceReader.init();
                } catch (RuntimeException | MalformedURLException | DataSourceException e) {
                    // Resources opened before the failure are released, and the exception is
                    // logged and rethrown to init(), which logs it again and returns false.
                    close();
                    LogUtil.logExceptionAsWarning(log,
                            "Exception occurred while executing query", e);
                    throw e;
                }

                return dataSourceReader;
            }

            @Override
            public void close() {
                // The node lookup is closed first and regardless of the connection. The reader is
                // reset only inside the connection branch, and both fields are nulled so a repeat
                // close() does nothing more.
                closeNodesIterable();
                if (connection != null) {
                    try {
                        log.debug("Closing connection....");
                        this.connection.close();
                    } catch (SQLException e) {
                        LogUtil.logExceptionAsWarning(log, ExceptionUtil.getMessage(e));
                    } finally {
                        connection = null;
                        if (dataSourceReader != null) {
                            try {
                                dataSourceReader.close();
                            } catch (DataSourceException e) {
                                LogUtil.logExceptionAsWarning(log, ExceptionUtil.getMessage(e));
                            } finally {
                                dataSourceReader = null;
                            }
                        }
                    }
                }
                
            }
        
            private CloseableIterable<NodeInterface> getNodesByProperty(String propertyName, Object primitiveValue) {
                // Closing the previous row's lookup before opening the next keeps at most one
                // graph node iterable open per edge iterable.
                closeNodesIterable();
                nodesIterable=graph.getNodesByProperty(propertyName, primitiveValue);
                return nodesIterable;
            }
          

            private void closeNodesIterable() {
                if(nodesIterable!=null) {
                    nodesIterable.close();
                    nodesIterable=null;
                }
            }

        };
    }

   

}
