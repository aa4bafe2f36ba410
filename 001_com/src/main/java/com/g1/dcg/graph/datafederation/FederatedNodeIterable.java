/*
 * Runs a one-table query against a JDBC data source and hands back each matching row as a
 * FederatedNode, for lookups by property value. init() calls newResultSet(), which turns key and
 * value into one WHERE clause (equality, a LIKE wildcard pattern or IS NOT NULL), opens a
 * connection, picks columns and starts a DataSourceReader. Each getNext() reads one record and
 * convert() builds a node labelled from the stpLabelKey column, copying only permitted columns
 * that are listed in nodePropertySet. The connection and reader live in instance fields from
 * init() until close() releases them.
 */
package com.g1.dcg.graph.datafederation;

import com.g1.cdq.datasource.ParameterizedJdbcDataSourceReaderConfiguration;
import com.g1.dcg.graph.NodeInterface;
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
import com.pb.spectrum.iosdk.datasource.RecordParseException;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wrapper class around {@link DataSourceReader} that implements
 * {@link CloseableIterable}.
 */
class FederatedNodeIterable extends AbstractIterable<NodeInterface> implements CloseableIterable<NodeInterface> {
    private final static Log log = LogFactory.getLog(FederatedNodeIterable.class);
    private final String tableName;
    private final String key;
    private final Object value;
    private final String stpLabelKey;
    private final boolean isQueriable;
    private final String dataSourceName;
    private final String type;
    /**
     * Filters which columns convert() copies onto nodes and is also passed to the column lookup in
     * newResultSet; when null, no column passes the filter in convert().
     */
    private final Set<String> nodePropertySet;
    /**
     * Opened in newResultSet, used there to look up the table's columns, and released only by
     * close().
     */
    private Connection connection=null;
    private final DataSourceFactory dataSourceFactory;
    private final DataSourceReaderFactory dataSourceReaderFactory;
    /**
     * Created and initialized by newResultSet, read one record per getNext() call, and closed and
     * cleared by close().
     */
    private DataSourceReader dataSourceReader = null;
    private final GraphSecurity modelSecurity;
    private final IdGenerator nodeIdGenerator;
    
    /**
     * 
     * Constructs a new {@code FederatedNodeIterable}, with the following input
     * variables
     * 
     * @param dataSourceFactory
     *            DataSourceFactory
     * @param dataSourceReaderFactory
     *            DataSourceReaderFactory
     * @param modelSecurity
     *            GraphSecurity
     * @param nodeIdGenerator
     *            IdGenerator
     * @param type
     *            EntityType Name for Iterable
     * @param entityDataSourceName
     *            Data Source Connection Name
     * @param entityTableName
     *            Table Name
     * @param entityStpLabelProperty
     *            STP label property of Table
     * @param key
     *            Property Name
     * @param value
     *            Value of the Property
     * @param isQueriable
     *            If the property is queriable
     * @param nodePropertySet
     *            A Set of queriable properties of EntityType
     */
    FederatedNodeIterable(DataSourceFactory dataSourceFactory, DataSourceReaderFactory dataSourceReaderFactory,
            GraphSecurity modelSecurity, IdGenerator nodeIdGenerator, String type, String entityDataSourceName,
            String entityTableName, String entityStpLabelProperty, String key, Object value, boolean isQueriable,
            Set<String> nodePropertySet) {
        this.dataSourceFactory = dataSourceFactory;
        this.dataSourceReaderFactory = dataSourceReaderFactory;
        this.modelSecurity = modelSecurity;
        this.nodeIdGenerator = nodeIdGenerator;
        this.type = type;
        this.dataSourceName = entityDataSourceName;
        this.tableName = entityTableName;
        this.key = key;
        this.value = value;
        this.stpLabelKey = entityStpLabelProperty;
        this.isQueriable = isQueriable;
        this.nodePropertySet = nodePropertySet;
    }

    /**
     * Initializes the Iterable
     */
    @Override
    protected boolean init() {
        // Any failure while building the query, including the RuntimeException for an unsupported
        // pattern, is logged and reported as false instead of thrown; newResultSet has already
        // called close() by then.
        try {
            dataSourceReader = newResultSet();
            return true;
        } catch (RuntimeException | MalformedURLException | SQLException | DataSourceException e) {
            LogUtil.logExceptionAsWarning(log, "Exception occurred while executing query", e);
            return false;
        }
    }

    /**
     * Gets the next DataMap in DataSource and converts it into a Federated Node
     * 
     * @return next FederatedNode in iterable
     */
    @Override
    protected NodeInterface getNext() {
        try {
            // A null record and a failed read both produce null here, so a read error ends this
            // call the same way as running out of rows.
            DataMap next = dataSourceReader.read();
            return next == null ? null : convert(next);
        } catch (RecordParseException | DataSourceException e) {
            LogUtil.logExceptionAsWarning(log, "Exception occurred while executing query", e);
            return null;
        }
    }

    /**
     * Converts a DataMap into a Federated Node
     * 
     * @param next
     *            DataMap to be converted
     * @return converted FederatedNode
     */
    private NodeInterface convert(DataMap next) {
        try {
            // The node label is the stpLabelKey column's value as a string. A RuntimeException
            // here or in the loop is logged and rethrown, and it passes out of getNext(), which
            // catches only read exceptions.
            FederatedNode node = new FederatedNode(modelSecurity, nodeIdGenerator, type,
                    AbstractEntityTraversalBehavior.getValue(next, stpLabelKey).toString());
            for (Map.Entry<String, Object> entry : next.entrySet()) {
                String propKey = entry.getKey();
                // Column names may carry the table name as a prefix. With tableName "T", a key
                // "T.NAME" becomes "NAME"; a column such as "T_ID" or "T" is kept whole.
                if (propKey.startsWith(tableName + ".")) {
                    propKey = propKey.substring(tableName.length() + 1);
                }

                // A column becomes a property only if security permits it for this type and its
                // prefix-stripped name is in nodePropertySet. Null column values are skipped, so
                // the node lacks that property instead of holding null.
                if (node.isPermitted(type, propKey) && nodePropertySet != null && nodePropertySet.contains(propKey)) {
                    Object value = entry.getValue();
                    if (value != null) {
                        node.setProperty(propKey, value);
                    }
                }
            }
            return node;
        } catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception occurred while getting entity", e);
            throw e;
        }
    }

    /**
     * Queries for a dataSource with specified parameters
     * 
     * @return DataSourceReader of specified parameters
     * @throws SQLException
     *             SQL Exception
     * @throws DataSourceException
     *             DataSource Exception
     */
    private DataSourceReader newResultSet() throws SQLException, DataSourceException, MalformedURLException {
        try {
            // The value must be non-null. A NullPointerException here is caught below, which
            // closes resources and rethrows.
            String originalValue = this.value.toString();
            String queryProp;
            boolean queriedForStpType=false;

            // The three reserved keys all query the table's label column. Any other key is used as
            // the column name as it stands.
            switch (key) {
            case "_stp_id":
                // remove type for id queries
                queryProp = stpLabelKey;
                // Only the part after the first colon is matched. With value "Person:42" the query
                // compares against "42", with "a:b:c" against "b:c", and a value with no colon is
                // used whole.
                int indexOf = originalValue.indexOf(':');
                if (indexOf > -1) {
                    originalValue = originalValue.substring(indexOf + 1);
                }
                break;
            case "_stp_type":
                queryProp = stpLabelKey;
                // With this flag, and only when the property is not queriable, the WHERE becomes
                // "label column IS NOT NULL" and the value itself is ignored.
                queriedForStpType = true;
                break;
            case "_stp_label":
                queryProp = stpLabelKey;
                break;
            default:
                queryProp = key;
                break;
            }

            ParameterizedJdbcDataSourceReaderConfiguration configuration = new ParameterizedJdbcDataSourceReaderConfiguration();
            configuration.setDataSourceConnectionName(dataSourceName);
          
            String operator;
            Object queryValue=null;
            // The queriable check comes first, so a queriable "_stp_type" lookup also takes the
            // LIKE path and needs a wildcard.
            if (isQueriable) {
                operator = "LIKE";
                // The names describe the match, not the check: a trailing "*" means a starts-with
                // match, and a leading "*" means an ends-with match.
                boolean startsWith = originalValue.endsWith("*");
                boolean endsWith = originalValue.startsWith("*");
                // Every "*" and every backslash is removed, not only the ones at the ends. "*ab*"
                // gives "%ab%", "ab*" gives "ab%", "*ab" gives "%ab", and "a\b*" gives "ab%".
                String cleanedValue = originalValue.replaceAll("\\*", "").replaceAll("\\\\", "");
                if (startsWith && endsWith) {
                    queryValue= '%' + cleanedValue + '%';
                } else if (startsWith) {
                    queryValue= cleanedValue + '%';
                } else if (endsWith) {
                    queryValue='%' + cleanedValue;
                } else {
                 	// A queriable value with no leading or trailing "*" (for example "ab") is
                 	// rejected, so init() returns false.
                 	throw new RuntimeException("Query not supported for key: "+key+" with value: "+this.value);
                }
            }
            else if(queriedForStpType){
                // queryValue stays null for this operator.
                operator = "IS NOT NULL";
            }
            else {
                operator = "=";
                queryValue=originalValue;
            } 
            
            // Exactly one condition is added, so each iterable filters on a single column.
            configuration.addWhere(tableName, queryProp, operator, queryValue);
            DataSource dataSource = dataSourceFactory.createDataSource(dataSourceName, null);
            
            // The connection has to be open before getFields, which uses it to read the table's
            // columns for the field list.
            connection=dataSource.getConnection();
            configuration.addDatabaseEntity(tableName);
            configuration.setFields(AbstractEntityTraversalBehavior.getFields(connection, tableName, new ArrayList<>(), nodePropertySet));

            dataSourceReader = dataSourceReaderFactory.create(configuration, null);
            // The configuration must be complete before the reader is created, because the reader
            // is built from it and initialized at once.
            dataSourceReader.init();
        } catch (RuntimeException | MalformedURLException | SQLException | DataSourceException e) {
            // Whatever was opened before the failure is released before the exception goes back to
            // init().
            close();
            throw e;
        }
        return dataSourceReader;
    }

    /**
     * Closes the connection and Data Source Reader
     */
    @Override
    public void close() {
        // Both fields are set back to null, so a second close() does nothing. The reader is closed
        // in the finally block even when closing the connection fails.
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

}
