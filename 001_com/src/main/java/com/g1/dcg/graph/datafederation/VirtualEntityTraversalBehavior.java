/*
 * Builds edges from a starting node to entity rows in an external relational data source by
 * joining an edge (join) table to an entity table in one query. `getEdges` returns an iterable
 * with three parts that share state. Its `init` reads the starting node's join value and opens a
 * parameterized JDBC reader. Its `getNext` turns each row into a `FederatedNode` plus a
 * `FederatedEdge` and copies over the permitted columns. Its `close` releases the connection and
 * the reader. The reader lives in the outer `dataSourceReader` field, so `init` must succeed
 * before rows are read, and both tables must share one named data source.
 */
package com.g1.dcg.graph.datafederation;

import com.g1.cdq.datasource.ParameterizedJdbcDataSourceReaderConfiguration;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.metadata.impl.EdgeLabelImpl;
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
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class VirtualEntityTraversalBehavior extends AbstractEntityTraversalBehavior {

    private static final Log log = LogFactory.getLog(VirtualEntityTraversalBehavior.class);

    private final NodeInterface startingNode;

    /**
     * Set by `newResultSet` and cleared by `close`; because it belongs to the behavior rather than
     * the iterable, every iterable returned by `getEdges` on the same instance uses this one
     * reader.
     */
    private DataSourceReader dataSourceReader = null;

    private final String objectType;

    private final EdgeLabelImpl virtualEdge;

    private final String entityStpLabelProperty;

    private final String entityDataSourceName;

    private final String entityTableName;

    /**
     * When true the edge points from the fetched entity to `startingNode`; when false it points
     * from `startingNode` to the entity, and `toString` names `entityTargetId` or `entitySourceId`
     * accordingly.
     */
    private final boolean isIncoming;

    private final Set<String> nodePropertySet;

    /**
     * Property of the starting node whose value filters the join table's `edgeSourceId` column.
     */
    private final String entitySourceId;

    private final String edgeTableName;

    private final String edgeDataSourceName;

    private final String edgeSourceId;

    private final String edgeTargetId;

    private final String entityTargetId;

    VirtualEntityTraversalBehavior(DataSourceFactory dataSourceFactory,
            DataSourceReaderFactory dataSourceReaderFactory,
            GraphSecurity modelSecurity,
            IdGenerator nodeIdGenerator,
            IdGenerator edgeIdGenerator,
            NodeInterface startingNode,
            EdgeLabelImpl virtualEdge,
            String entitySourceId,
            String edgeSourceId,
            String entityTargetId,
            String edgeTargetId,
            String edgeDataSourceName,
            String entityDataSourceName,
            String edgeTableName,
            String entityTableName,
            String objectType,
            Set<String> nodePropertySet,
            String entityStpLabelProperty,
            boolean isIncoming) {

        super(modelSecurity, nodeIdGenerator, edgeIdGenerator, dataSourceFactory, dataSourceReaderFactory);

        this.startingNode = startingNode;
        this.virtualEdge = virtualEdge;
        this.entitySourceId = entitySourceId;
        this.edgeSourceId = edgeSourceId;
        this.entityTargetId = entityTargetId;
        this.edgeTargetId = edgeTargetId;
        this.edgeDataSourceName = edgeDataSourceName;
        this.entityDataSourceName = entityDataSourceName;
        this.edgeTableName = edgeTableName;
        this.entityTableName = entityTableName;
        this.objectType = objectType;
        this.nodePropertySet = nodePropertySet;
        this.entityStpLabelProperty = entityStpLabelProperty;
        this.isIncoming = isIncoming;
    }

    @Override
    public CloseableIterable<EdgeInterface> getEdges() {

        return new AbstractIterable<EdgeInterface>() {

            // Opened in `newResultSet` so `getFields` can inspect table columns, and kept so
            // `close` can release it.
            private Connection connection;

            @Override
            protected boolean init() {

                // Executing virtual initialization

                Object joinColumnValue = startingNode.getProperty(entitySourceId);
                // A null join value means nothing can match, so no query runs and `init` returns
                // false; this is logged only when virtual query logging is on.
                if (joinColumnValue != null) {
                    try {
                        // Fetch data from external data source
                        dataSourceReader = newResultSet(joinColumnValue);
                        return true;
                    } catch (RuntimeException | MalformedURLException | SQLException | DataSourceException e) {
                        LogUtil.logExceptionAsWarning(log, "Exception occurred while executing query", e);
                    }
                } else {

                    if (getLogVirtualQueries()) {

                        log.info("Property (" + entitySourceId + ") is found empty or null in " + startingNode);
                    }
                }
                return false;
            }

            @Override
            protected FederatedEdge getNext() {

                try {
                    return getNextEdge();
                } catch (RecordParseException | DataSourceException e) {
                    LogUtil.logExceptionAsWarning(log, "Exception occurred while executing query", e);
                }
                // A parse or data source error on a row ends iteration exactly like running out of
                // rows.
                return null;
            }

            private DataSourceReader newResultSet(Object joinColumnValue) throws SQLException,
                    DataSourceException,
                    MalformedURLException {

                // The join is expressed as a single query, so both tables must come from the same
                // data source; otherwise the `RuntimeException` below is caught by `init`, which
                // returns false.
                if (edgeDataSourceName.equals(entityDataSourceName)) {

                    try {
                        ParameterizedJdbcDataSourceReaderConfiguration configuration = new ParameterizedJdbcDataSourceReaderConfiguration();
                        configuration.setDataSourceConnectionName(edgeDataSourceName);
                        // Together with the next clause this selects join rows whose
                        // `edgeSourceId` equals the node's value and pairs each with entity rows
                        // where `JOIN_TABLE.edgeTargetId = ENTITY_TABLE.entityTargetId`; e.g.
                        // value 42 yields one row per entity linked to 42.
                        configuration.addWhere("JOIN_TABLE", edgeSourceId, "=", joinColumnValue);
                        configuration.addWhere("JOIN_TABLE", edgeTargetId, "=", "ENTITY_TABLE",
                                entityTargetId);

                        DataSource dataSource = dataSourceFactory.createDataSource(edgeDataSourceName, null);

                        connection = dataSource.getConnection();

                        configuration.addDatabaseEntity(entityTableName, "ENTITY_TABLE");
                        configuration.addDatabaseEntity(edgeTableName, "JOIN_TABLE");

                        List<Field> fields = new ArrayList<>();
                        // Copied into a new list because a map's key set cannot be added to; the
                        // join table supplies the edge label's property columns plus both join key
                        // columns, and the entity table supplies `nodePropertySet`.
                        List<String> propertyNames = new ArrayList<>(virtualEdge.getProperties().keySet());
                        propertyNames.add(edgeSourceId);
                        propertyNames.add(edgeTargetId);

                        fields = getFields(connection, edgeTableName, "JOIN_TABLE", fields, propertyNames);

                        fields = getFields(connection, entityTableName, "ENTITY_TABLE", fields, nodePropertySet);

                        configuration.setFields(fields);

                        // Assigns the shared outer field as well as returning it, so `getNextEdge`
                        // and `close` can find the reader.
                        dataSourceReader = dataSourceReaderFactory.create(configuration, null);
                        dataSourceReader.init();
                    } catch (RuntimeException | DataSourceException | MalformedURLException e) {
                        close();
                        LogUtil.logExceptionAsWarning(log, "Exception occurred while executing query", e);
                        throw e;
                    }
                } else {
                    throw new RuntimeException(
                            "Cannot execute query in to two different data sources, same data source needs to be configured in the entity and relationship.");
                }

                return dataSourceReader;
            }

            private FederatedEdge getNextEdge() throws DataSourceException, RecordParseException {

                // Loops so that rows producing a self reference, or throwing a `RuntimeException`
                // while being built, are skipped rather than ending iteration.
                while (true) {

                    DataMap dataMap = dataSourceReader.read();
                    // A null map from the reader marks the end of the result set, and null then
                    // ends the iterable.
                    if (dataMap == null) {
                        return null;
                    }

                    try {

                        // The entity node's id comes from the `entityStpLabelProperty` column,
                        // converted with `toString`.
                        FederatedNode node = new FederatedNode(modelSecurity,
                                nodeIdGenerator,
                                objectType,
                                getValue(dataMap, entityStpLabelProperty).toString());

                        // Compares STP ids, so a row whose entity is the starting node itself
                        // yields no edge.
                        if (!node.getStpId().equals(startingNode.getStpId())) {

                            // Do not create self reference edge
                            FederatedEdge newEdge;

                            if (isIncoming) {

                                // Build edge now
                                newEdge = FederatedEdge.newEdge(modelSecurity, edgeIdGenerator, node,
                                        virtualEdge.getLabel(), startingNode);

                            } else {

                                // Build edge now
                                newEdge = FederatedEdge.newEdge(modelSecurity, edgeIdGenerator, startingNode,
                                        virtualEdge.getLabel(), node);
                            }

                            Set<String> properties = virtualEdge.getProperties().keySet();

                            for (String property : properties) {
                                // Only properties permitted for the edge label are copied, and
                                // null column values are left out rather than stored as null.
                                if (newEdge.isPermitted(virtualEdge.getLabel(), property)) {
                                    Object columnValue = getValue(dataMap, property);
                                    if (columnValue != null) {
                                        newEdge.attributes().put(property, columnValue);
                                    }
                                }
                            }

                            // A null property set means the entity node carries only its label id
                            // and no extra properties.
                            if (nodePropertySet != null) {
                                for (String property : nodePropertySet) {
                                    if (node.isPermitted(objectType, property)) {
                                        Object columnValue = getValue(dataMap, property);
                                        if (columnValue != null) {
                                            node.setProperty(property, columnValue);
                                        }
                                    }
                                }

                            }

                            return newEdge;
                        }
                    } catch (RuntimeException e) {
                        LogUtil.logExceptionAsWarning(log, "Exception occurred while retrieving virtual entity", e);
                    }
                }

            }

            @Override
            public void close() {

                // The reader is closed only inside this branch, i.e. when a connection was opened.
                // Nulling both fields in `finally` makes a repeated `close` a no-op, and the
                // reader is closed even if closing the connection throws.
                if (connection != null) {

                    try {
                        if (getLogVirtualQueries()) {
                            log.info("Closing connection....");
                        }
                        connection.close();
                    } catch (SQLException e1) {
                        LogUtil.logExceptionAsWarning(log, ExceptionUtil.getMessage(e1));
                    } finally {
                        connection = null;

                        if (dataSourceReader != null) {
                            try {
                                dataSourceReader.close();
                            } catch (DataSourceException e1) {
                                LogUtil.logExceptionAsWarning(log, ExceptionUtil.getMessage(e1));
                            } finally {
                                dataSourceReader = null;
                            }
                        }
                    }
                }
            }

            @Override
            public String toString() {

                // For example, an incoming traversal prints as starting node, `.`, the entity
                // target id column, `<-`, the edge label, `<-`, then the object type.
                return isIncoming
                        ? "" + startingNode + "." + entityTargetId + "<-" + virtualEdge.getLabel() + "<-" + objectType
                        : "" + startingNode + "." + entitySourceId + "->" + virtualEdge.getLabel() + "->" + objectType;
            }
        };
    }
}
