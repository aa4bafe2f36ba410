/*
 * Builds field descriptors for virtual graph traversal from JDBC column metadata, and holds the
 * security, id-generation and data-source collaborators that subclasses share. getFields reads a
 * table's columns from the connection's DatabaseMetaData, keeps only the requested property names
 * and appends them to the caller's list in request order. It fails if any requested name has no
 * matching column. getValue and getLogVirtualQueries are small accessors over a DataMap row and
 * the reader factory.
 */
package com.g1.dcg.graph.datafederation;

import com.g1.cdq.datasource.JdbcDataSourceItemUrlParser;
import com.g1.cdq.datasource.JdbcDataSourceReaderFactory;
import com.g1.cdq.datasource.JdbcTableField;
import com.g1.cdq.datasource.JdbcTypeMap;
import com.g1.dcg.graph.ElementNotFoundException;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.security.IdGenerator;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataSourceFactory;
import com.pb.spectrum.iosdk.datasource.DataSourceReaderFactory;
import com.pb.spectrum.iosdk.datasource.Field;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract base for TraversalBehavior implementations; the five collaborators are fixed at
 * construction and subclasses read them directly through the package-private fields.
 */
abstract class AbstractEntityTraversalBehavior implements TraversalBehavior {

    static final String JOIN_TABLE = "JOIN_TABLE";
    static final String ENTITY_TABLE = "ENTITY_TABLE";

    AbstractEntityTraversalBehavior( final GraphSecurity modelSecurity, final IdGenerator nodeIdGenerator,
            final IdGenerator edgeIdGenerator, final DataSourceFactory dataSourceFactory,
            final DataSourceReaderFactory dataSourceReaderFactory ) {
        this.modelSecurity = modelSecurity;
        this.nodeIdGenerator = nodeIdGenerator;
        this.edgeIdGenerator = edgeIdGenerator;
        this.dataSourceFactory = dataSourceFactory;
        this.dataSourceReaderFactory = dataSourceReaderFactory;
    }

    /**
     * Same as the five-argument form with a null alias, so each field is qualified by tableName
     * itself.
     */
    static List<Field> getFields( final Connection connection, final String tableName, final List<Field> fields,
            final Collection<String> propertyNames ) throws SQLException, MalformedURLException {
        return getFields(connection, tableName, null, fields, propertyNames);
    }

    static List<Field> getFields( final Connection connection, final String tableName, final String aliasName,
            final List<Field> fields, final Collection<String> propertyNames ) throws SQLException, MalformedURLException {
        // A null propertyNames skips the metadata query and returns fields unchanged; an empty
        // collection still runs the query but adds nothing.
        if( propertyNames != null ) {
            final DatabaseMetaData metaData = connection.getMetaData();
            // Schema and entity come from the parser rather than a plain split, and the null
            // catalog and column pattern ask the driver for every column of the matching tables.
            final JdbcDataSourceItemUrlParser parser = new JdbcDataSourceItemUrlParser(tableName, metaData);
            final String catalog = null;
            final String schemaPattern = parser.getSchema();
            final String tablePattern = parser.getEntity();
            final String columnNamePattern = null;
            final Map<String,Field> fieldsMap = new HashMap<>();

            final ResultSet columnResult = metaData.getColumns(catalog, schemaPattern, tablePattern, columnNamePattern );
            final JdbcTypeMap typeMap = JdbcTypeMap.getInstance();
            while( columnResult.next() ) {
                final String columnName = columnResult.getString(DataSourceManager.COLUMN_COLUMN_NAME);
                // Columns that were not requested are ignored; if the driver returns the same
                // column name twice, the later row replaces the earlier one in the map.
                if( propertyNames.contains(columnName) ) {
                    final Integer dataType = columnResult.getInt(DataSourceManager.COLUMN_DATA_TYPE);
                    final String columnType = typeMap.getType(dataType);
                    final Integer columnSize = columnResult.getInt(DataSourceManager.COLUMN_COLUMN_SIZE);
                    // A column is required (the field's last argument) only when the driver reports
                    // columnNoNulls; a column with unknown nullability is not required.
                    final boolean isRequired = columnResult.getInt(DataSourceManager.COLUMN_NULLABLE) == DatabaseMetaData.columnNoNulls;

                    // The field's table qualifier is the alias when one is given, e.g. alias "t"
                    // for table "sales.ORDERS" yields fields qualified by "t"; otherwise it is the
                    // table name as passed.
                    fieldsMap.put( columnName, new JdbcTableField(
                            (aliasName == null) ?  tableName : aliasName,
                            columnName,
                            columnType,
                            columnName,
                            columnSize,
                            false,
                            true,
                            isRequired
                    ));
                }
            }

            // Walking propertyNames rather than the map makes the output follow the caller's
            // order, and a name listed twice is appended twice.
            for( final String propertyName : propertyNames ) {
                final Field field = fieldsMap.get(propertyName);
                // Fields for earlier names are already in the caller's list when this throws, so
                // that list may be left partly filled.
                if( field == null ) {
                    throw new ElementNotFoundException("No field found with name: " + propertyName);
                }
                fields.add(field);
            }
        }
        return fields;
    }

    public static Object getValue( final DataMap dataMap, final String property ) {
        return dataMap.get(property);
    }

    /**
     * Only a JdbcDataSourceReaderFactory carries the virtual-query logging flag; any other reader
     * factory yields false.
     */
    boolean getLogVirtualQueries() {
        return dataSourceReaderFactory instanceof JdbcDataSourceReaderFactory ?
                ((JdbcDataSourceReaderFactory) dataSourceReaderFactory).getLogVirtualQueries() : false;
    }

    /**
     * Collaborators shared with subclasses, set once in the constructor to whatever the caller
     * passed, with no null check.
     */
    final GraphSecurity modelSecurity;
    final IdGenerator nodeIdGenerator;
    final IdGenerator edgeIdGenerator;
    final DataSourceFactory dataSourceFactory;
    final DataSourceReaderFactory dataSourceReaderFactory;
}
