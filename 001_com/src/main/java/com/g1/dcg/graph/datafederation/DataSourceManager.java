/*
 * Answers metadata questions about named data sources: which sources exist, their schemas, the
 * tables and views in a schema, and the columns of a table. Each query method asks the
 * DataSourceFactory for a DataSource by name and opens one connection in a try-with-resources
 * block, so the connection is closed after reading. It then walks a DatabaseMetaData result set
 * and collects strings or TableField values. Table names travel in "schema.table" form:
 * listDataSourceSchemaTables produces it, and parseSchemaTable splits it back for the column
 * queries. The factory must be supplied through the constructor or the setter before any listing
 * method runs.
 */
package com.g1.dcg.graph.datafederation;

import com.g1.cdq.datasource.JdbcTypeMap;
import com.g1.dcg.graph.util.LogUtil;
import com.g1.dcg.stage.DataSourceFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps a Data Federation specific interface to manage the metadata of a datasource
 *
 *
 */
public class DataSourceManager {
    public static final String TYPE_STORED_PROCEDURE = "STORED_PROCEDURE";
    /**
     * Column labels of the JDBC getColumns result set; they are public because the traversal
     * behaviors read the same result set.
     */
    public static final String COLUMN_COLUMN_NAME = "COLUMN_NAME";
    public static final String COLUMN_COLUMN_SIZE = "COLUMN_SIZE";
    public static final String COLUMN_NULLABLE = "NULLABLE";
    public static final String COLUMN_DATA_TYPE = "DATA_TYPE";
    public static final String COLUMN_TYPE_NAME = "TYPE_NAME";
    public static final String TABLE_NAME = "TABLE_NAME";
    /**
     * TABLE_SCHEM is the JDBC label of the schema column in getSchemas results.
     */
    private static final String TABLE_SCHEMA = "TABLE_SCHEM";
    public static final String TYPE_VIEW = "VIEW";
    private static final String TYPE_TABLE = "TABLE";
    /**
     * Table types passed to getTables, so listings include only views and ordinary tables and
     * leave out other types such as system tables.
     */
    private static final String[] USER_TABLE_TYPES = {TYPE_VIEW, TYPE_TABLE};

    private static final Log log = LogFactory.getLog(DataSourceManager.class);
    /**
     * Left null by the no-argument constructor; every listing method dereferences it, so
     * setDataSourceFactory must be called first.
     */
    private DataSourceFactory dataSourceFactory;

    public DataSourceManager() {
    }

    public DataSourceManager(DataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }


    /**
     * Lists the available data source names.
     * @return does not have to be modifiable
     */
    public List<String> listDataSources() {
        // A List from the factory is returned as is and stays shared with the factory; any other
        // collection is copied into a new ArrayList.
        final Collection<String> connectionNames = dataSourceFactory.listConnectionNames();
        if( connectionNames instanceof List )
            return ((List<String>) connectionNames);
        else
            return new ArrayList<>(connectionNames);
    }

    /**
     * List the schemas in a datasource.
     * @param dataSourceName the name
     * @return does not have to be modifiable
     */
    public List<String> listDataSourceSchemas(String dataSourceName) {
        List<String> schemas = new ArrayList<>();
        try {
            final DataSource dataSource = dataSourceFactory.createDataSource(dataSourceName, null);
            // The connection is closed when this block ends, before the collected names are
            // returned.
            try( final Connection connection = dataSource.getConnection() ) {
                final DatabaseMetaData metaData = connection.getMetaData();
                final ResultSet schemaResults = metaData.getSchemas();
                while (schemaResults.next()) {
                    String tableSchema = schemaResults.getString(TABLE_SCHEMA);
                    schemas.add(tableSchema);
                }
            }
        }
        catch( RuntimeException | SQLException e ) {
            // Runtime and SQL failures are passed to LogUtil.throwRuntimeException with a message
            // naming the data source.
            LogUtil.throwRuntimeException(log, "Exception while getting schema metadata for datasource " + dataSourceName, e);
        }
        return schemas;
    }

    /**
     * List the tables in a schema in a datasource.
     * @param dataSourceName the name
     * @param tableSchema may be null to indicate the default schema
     * @return does not have to be modifiable
     */
    public List<String> listDataSourceSchemaTables(String dataSourceName, String tableSchema) {
        List<String> tables = new ArrayList<>();
        try {
            final DataSource dataSource = dataSourceFactory.createDataSource(dataSourceName, null);
            try( final Connection connection = dataSource.getConnection() ) {
                final DatabaseMetaData metaData = connection.getMetaData();
                // A null tableSchema leaves the schema out of the search, and "%" matches every
                // table name.
                final ResultSet userTables = metaData.getTables(null, tableSchema, "%", USER_TABLE_TYPES );
                while (userTables.next()) {
                    String tableName = userTables.getString(TABLE_NAME);
                    // Names get a schema prefix only when the schema is non-empty, e.g. schema
                    // "sales" and table "ORDERS" give "sales.ORDERS", which parseSchemaTable can
                    // split again; with a null or empty schema the bare name is listed.
                    if( tableSchema != null && !"".equals(tableSchema))
                        tableName = tableSchema + '.' + tableName;
                    tables.add(tableName);
                }
            }
        }
        catch( RuntimeException | SQLException e ) {
            LogUtil.throwRuntimeException(log, "Exception while getting table metadata for " + dataSourceName + '/' + tableSchema, e);
        }
        return tables;
    }

    /**
     * List the fields for a table in a schema in a datasource.
     * @param dataSourceName the name
     * @param tableName the name
     * @return does not have to be modifiable
     */
    public List<TableField> listDataSourceTableFields(String dataSourceName, String tableName) {
        List<TableField> tableFields = new ArrayList<>();
        try {
            final DataSource dataSource = dataSourceFactory.createDataSource(dataSourceName, null);
            try( final Connection connection = dataSource.getConnection() ) {
                final DatabaseMetaData metaData = connection.getMetaData();
                // tableName may be "schema.table" or a bare name; a bare name yields a null
                // schema, so the driver searches every schema and same-named tables from several
                // schemas all contribute columns.
                String[] schemaTable = parseSchemaTable(tableName);
                final ResultSet columnResult = metaData.getColumns(null, schemaTable[0], schemaTable[1], null );
                final JdbcTypeMap typeMap = JdbcTypeMap.getInstance();
                while( columnResult.next() ) {
                    final String columnName = columnResult.getString(COLUMN_COLUMN_NAME);
                    final int dataType = columnResult.getInt(COLUMN_DATA_TYPE);
                    // The numeric java.sql.Types code from DATA_TYPE is translated into the type
                    // name that TableField stores.
                    final String columnType = typeMap.getType(dataType);
                    tableFields.add(new TableField(columnName, columnType ));
                }
            }
        }
        catch( RuntimeException | SQLException e ) {
            LogUtil.throwRuntimeException(log, "Exception while getting table fields for " + dataSourceName + '/' + tableName, e);
        }
        return tableFields;
    }

    /**
     * List the field names for a table in a schema in a datasource.
     * @param dataSourceName the name
     * @param tableName the name
     * @return does not have to be modifiable
     */
    public Set<String> listDataSourceFieldNames( final String dataSourceName, final String tableName ) {
        // LinkedHashSet keeps the driver's column order and drops repeated names, which can arise
        // when a bare table name matches tables in several schemas.
        final Set<String> fieldNames = new LinkedHashSet<>();
        try {
            final DataSource dataSource = dataSourceFactory.createDataSource(dataSourceName, null);
            try( final Connection connection = dataSource.getConnection() ) {
                final DatabaseMetaData metaData = connection.getMetaData();
                String[] schemaTable = parseSchemaTable(tableName);
                final ResultSet columnResult = metaData.getColumns(null, schemaTable[0], schemaTable[1], null );
                while( columnResult.next() ) {
                    final String columnName = columnResult.getString(COLUMN_COLUMN_NAME);
                    fieldNames.add( columnName );
                }
            }
        }
        catch( RuntimeException | SQLException e ) {
            LogUtil.throwRuntimeException(log, "Exception while getting table field names for " + dataSourceName + '/' + tableName, e);
        }
        return fieldNames;
    }

    /**
     * Splits at the first period only: "sales.ORDERS" gives {"sales","ORDERS"}, "ORDERS" gives
     * {null,"ORDERS"}, and "a.b.c" gives {"a","b.c"}.
     */
    private static String[] parseSchemaTable( final String tableName ) {
        final int dotIndex = tableName.indexOf('.');
        final String[] schemaTable = new String[]{null,tableName};
        // A trailing period would leave an empty table name, so "sales." and "." are rejected; a
        // leading period, as in ".ORDERS", passes and yields an empty schema.
        if( dotIndex == tableName.length()-1 ) {
            throw new IllegalArgumentException("Illegal tableName format ending in period: " + tableName );
        }
        if( dotIndex != -1 ) {
            schemaTable[0] = tableName.substring(0,dotIndex);
            schemaTable[1] = tableName.substring(dotIndex+1);
        }
        return schemaTable;
    }
}
