/*
 * Turns a JDBC reader configuration into SELECT statement text using a squiggle SelectQuery.
 * buildQueryStatement first maps each table key or alias to a Table and creates an empty
 * field-type map per resolved table name. It then adds one column per configured field and records
 * that field's platform type. Next it adds either a free-text where clause with options
 * substituted, or, for parameterized configurations, the joins and typed criteria. ORDER BY
 * entries come last. getCriteria reads the type maps filled in the column step, so criteria can
 * only name columns in the field list; all names are quoted with the driver's identifier quote
 * string.
 */
package com.g1.cdq.datasource;

import com.g1.dcg.stage.sort.SortColumn;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.iosdk.datasource.jdbc.JdbcDataSourceReaderConfiguration;
import com.pb.spectrum.iosdk.datasource.jdbc.JdbcSchema;
import com.truemesh.squiggle.Column;
import com.truemesh.squiggle.Criteria;
import com.truemesh.squiggle.Order;
import com.truemesh.squiggle.SelectQuery;
import com.truemesh.squiggle.Table;
import com.truemesh.squiggle.criteria.IsNotNullCriteria;
import com.truemesh.squiggle.criteria.IsNullCriteria;
import com.truemesh.squiggle.criteria.MatchCriteria;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates SQL query statements.
 *
 */
class JdbcStatementBuilder {
    /**
     * Options key whose value replaces the parsed table name for every table entry.
     */
    private static final String TABLE_NAME = "tableName";
    private static final String WHERE_CLAUSE = "whereClause";
    /**
     * Literal token in the where clause, replaced by the options value stored under this same key.
     */
    private static final String CURRENT_USER = "$STP.CURRENT_USER$";

    /**
     * Match type strings with the same values as the constants in
     * ParameterizedJdbcDataSourceReaderConfiguration.
     */
    public static final String EQUALS = "=";
    public static final String GREATER = ">";
    public static final String GREATEREQUAL = ">=";
    public static final String LESS = "<";
    public static final String LESSEQUAL = "<=";
    public static final String LIKE = "LIKE";
    public static final String NOTEQUAL = "<>";
    public static final String ISNULL = "IS NULL";
    public static final String ISNOTNULL = "IS NOT NULL";


    /**
     * strTables maps a raw table path to its aliases, where a null alias means the table is
     * referred to by that raw path. Throws JdbcMetadataException when no fields are mapped, when a
     * sort column is not in the field list, or when where-clause substitution throws
     * IllegalArgumentException.
     */
    public static String buildQueryStatement(JdbcDataSourceReaderConfiguration configuration,
                                             LinkedHashMap<String, List<String>> strTables,
                                             Map<String, Serializable> options,
                                             Connection connection) throws SQLException, JdbcMetadataException,
            MalformedURLException {

        assert options != null;

        DatabaseMetaData metaData = connection.getMetaData();
        Map<String, Table> tables = new HashMap<>();
        Map<String, Map<String, String>> fieldTypesByTable = new HashMap<>();
        for (Map.Entry<String, List<String>> tableEntry : strTables.entrySet()) {
            String strTable = tableEntry.getKey();
            for (String alias : tableEntry.getValue()) {
                // The parser resolves the raw path against the metadata, and its toString is the
                // table name written into the SQL.
                String tableName = new JdbcDataSourceItemUrlParser(strTable, metaData).toString();
                String aliasName = (alias == null) ? null : new JdbcDataSourceItemUrlParser(alias, metaData).toString();
                // With the TABLE_NAME option set, every entry gets the same table name and so
                // shares one field-type map.
                if(options != null && options.containsKey(TABLE_NAME)) {
                    tableName = (String)options.get(TABLE_NAME);
                }
                // Keyed by the resolved table name, not the alias, so two aliases of one table
                // share a single field-type map.
                if ( ! fieldTypesByTable.containsKey(tableName)) {
                    fieldTypesByTable.put(tableName, new HashMap<>());
                }
                // The lookup key is the alias when there is one, else the raw path. Example:
                // {"db.T": [null, "a"]} yields keys "db.T" and "a", and each JdbcTableField's
                // table name must be one of these keys.
                tables.put(alias == null ? strTable : alias, new Table(tableName, aliasName));
            }
        }

        SelectQuery select = new SelectQuery();

        List<Field> fields = configuration.getFields();
        if(fields == null || fields.size() == 0) {
            throw new JdbcMetadataException("There are no jdbc fields mapped");
        }
        for(Field field : fields) {
            // Every configured field must really be a JdbcTableField, or this cast throws
            // ClassCastException.
            JdbcTableField jdbcField = (JdbcTableField) (Object) field;
            String aliasName = jdbcField.getTableName();
            // A field whose table name is not a key built above gets null here, and the next line
            // then fails.
            Table table = tables.get(aliasName);
            Map<String, String> fieldTypes = fieldTypesByTable.get(table.getName());
            // Stores the type under the unquoted jdbc name, which is the form getCriteria looks up
            // through criterion.columnName.
            fieldTypes.put(jdbcField.getJdbcName(), field.getType());
            select.addColumn(table, toFormattedColumn(metaData, table, jdbcField.getJdbcName()));
        }

        String whereClause = configuration.getWhereClause();
        // An options value replaces the configured clause, even when it is empty.
        if(options != null && options.containsKey(WHERE_CLAUSE)) {
            whereClause = (String) options.get(WHERE_CLAUSE);
        }

        // A non-empty free-text clause takes precedence, and the joins and criteria of a
        // parameterized configuration are then not added at all.
        if (whereClause != null && !whereClause.equals("")) {
            try {
                if(options != null && !options.isEmpty()) {
                    whereClause = substitute(whereClause, options);
                }
            } catch (IllegalArgumentException e) {
                // Wraps the exception so that callers see only the declared JdbcMetadataException.
                throw new JdbcMetadataException(e);
            }

            // WhereCriteria writes the text verbatim, after removing a leading WHERE keyword.
            select.addCriteria(new WhereCriteria(whereClause));

        } else if (configuration instanceof ParameterizedJdbcDataSourceReaderConfiguration) {
            ParameterizedJdbcDataSourceReaderConfiguration parameterizedConfiguration =
                    (ParameterizedJdbcDataSourceReaderConfiguration) configuration;
            for (ParameterizedJdbcDataSourceReaderConfiguration.Join join : parameterizedConfiguration.getJoins()) {
                Table table1 = tables.get(join.tableName1);
                String column1 = toFormattedColumn(metaData, table1, join.columnName1);
                Table table2 = tables.get(join.tableName2);
                String column2 = toFormattedColumn(metaData, table2, join.columnName2);
                // The EQUALS match type uses the join overload without an operator, and any other
                // match type passes its operator explicitly.
                if (join.matchType == EQUALS) {
                    select.addJoin(table1, column1, table2, column2);
                } else {
                    select.addJoin(table1, column1, join.matchType, table2, column2);
                }
            }

            for (ParameterizedJdbcDataSourceReaderConfiguration.Criterion criterion :
                    parameterizedConfiguration.getCriteria()) {
                // getCriteria throws IllegalArgumentException, for example when a column is not in
                // the field list, and that exception is not wrapped here.
                select.addCriteria(getCriteria(metaData, tables, fieldTypesByTable, criterion));
            }
        }

        List<SortColumn> sortColumns = configuration.getSortColumns();
        if (sortColumns != null && sortColumns.size() > 0) {
            for (SortColumn sortColumn : sortColumns) {
                // Sort columns are matched by the field's platform name, but the ORDER BY uses its
                // jdbc name.
                JdbcTableField jdbcField = getField(configuration, sortColumn);
                if(jdbcField == null) {
                    throw new JdbcMetadataException("Cannot sort result set by column(s) not included in column list: " +
                            sortColumn.getName() + " not included in column list returned in query");
                }
                Column column = new FormattedColumn(tables.get(jdbcField.getTableName()), jdbcField.getJdbcName(), metaData.getIdentifierQuoteString());
                // Only an order value of exactly 1 passes true, and every other value passes
                // false.
                Order order = new Order(column, sortColumn.getOrder() == 1);
                select.addOrder(order);
            }
        }
        return select.toString();
    }




    /**
     * Returns a {@link Criteria} representing the given criterion.
     *
     * @param metaData {@link DatabaseMetaData}
     * @param tables   mapping from table name to {@link Table} object
     * @param fieldTypesByTable mapping from table name to a mapping from column name to type
     * @param criterion {@link ParameterizedJdbcDataSourceReaderConfiguration.Criterion}
     * @return {@link Criteria} for the criterion
     * @throws SQLException on error
     */
    private static Criteria getCriteria(DatabaseMetaData metaData,
                                        Map<String, Table> tables,
                                        Map<String, Map<String, String>> fieldTypesByTable,
                                        ParameterizedJdbcDataSourceReaderConfiguration.Criterion criterion)
            throws SQLException {

        // The criterion's table name must be the same key used in tables, which is the alias or
        // the raw path.
        String tableName = criterion.tableName;
        Table table = tables.get(tableName);
        String columnName = toFormattedColumn(metaData, table, criterion.columnName);

        // Null tests ignore criterion.value and need no type lookup.
        if (ISNOTNULL.equals(criterion.matchType)) {
            return new IsNotNullCriteria(new Column(table, columnName));
        } else if (ISNULL.equals(criterion.matchType)) {
            return new IsNullCriteria(new Column(table, columnName));
        } else {
            Object value = criterion.value;
            // Looks up the map by the resolved name in table.getName(), matching how
            // buildQueryStatement keyed it.
            Map<String, String> fieldTypes = fieldTypesByTable.get(table.getName());
            String fieldType = fieldTypes.get(criterion.columnName);
            // Example: a criterion on column "ID" when no field has jdbc name "ID" throws here.
            if (fieldType == null) {
                throw new IllegalArgumentException("Criteria column " + criterion.columnName +
                        " is not included in column list");
            }
            // Switches on the platform type strings produced by JdbcTypeMap.
            switch (fieldType) {
                case "string":
                    return new MatchCriteria(table, columnName, criterion.matchType, value.toString());
                case "long":
                case "integer":
                    // With "integer", the String "42" becomes Long 42, while an Integer 42 falls
                    // through to the float/double branch and leaves as longValue 42.
                    if (value instanceof String) {
                        return new MatchCriteria(table, columnName, criterion.matchType, Long.valueOf((String) value));
                    }
                    // else Long, Integer, Short, Byte
                case "float":
                case "double":
                    if (value instanceof String) {
                        // A String is parsed as a Double, so "1.5" becomes 1.5 and "abc" throws
                        // NumberFormatException.
                        return new MatchCriteria(table, columnName, criterion.matchType, Double.valueOf((String) value));
                    } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
                        return new MatchCriteria(table, columnName, criterion.matchType, ((Number) value).longValue());
                    } else if (value instanceof Character) {
                        return new MatchCriteria(table, columnName, criterion.matchType, (Character) value);
                    } else if (value instanceof Number) {
                        // Must go last, or Long values wouldn't match correctly.
                        return new MatchCriteria(table, columnName, criterion.matchType, ((Number) value).doubleValue());
                    }
                    // Every break leads to the unsupported-conversion exception below.
                    break;
                case "boolean":
                    if (value instanceof String) {
                        // A String is passed through as text and is not parsed to Boolean.
                        return new MatchCriteria(table, columnName, criterion.matchType, ((String) value));
                    } else if (value instanceof Boolean) {
                        return new MatchCriteria(table, columnName, criterion.matchType, (Boolean) value);
                    }
                    break;
                case "bigdecimal":
                    if (value instanceof String) {
                        return new MatchCriteria(table, columnName, criterion.matchType, ((String) value));
                    } else if (value instanceof Number) {
                        // Numbers are converted to double, so digits beyond double precision are
                        // lost.
                        return new MatchCriteria(table, columnName, criterion.matchType, ((Number) value).doubleValue());
                    }
                    break;
                case "bytearray":
                    if (value instanceof String) {
                        return new MatchCriteria(table, columnName, criterion.matchType, (String) value);
                    }
                    break;
                default:
                    // For date, datetime and time, a String is passed verbatim and a
                    // java.util.Date keeps its own overload.
                    if (fieldType.equals(Field.TYPE_DATE) || fieldType.equals(Field.TYPE_DATETIME) || fieldType.equals(Field.TYPE_TIME)) {
                        if (value instanceof String) {
                            return new MatchCriteria(table, columnName, criterion.matchType, (String) value);
                        } else if (value instanceof Date) {
                            return new MatchCriteria(table, columnName, criterion.matchType, (Date) value);
                        }
                    }
                    break;
            }

            // Reached when the value's class has no branch for the field type, for example a
            // Boolean on an "integer" column.
            throw new IllegalArgumentException("Unsupported match criteria conversion from value type " +
                    value.getClass().getName() + " to field type " + fieldType);
        }
    }

    /**
     * Returns the <var>columnName</var> quoted and formatted
     * as appropriate for substituting in a query.
     *
     * @param metaData   {@link DatabaseMetaData}
     * @param table      {@link Table} the name will be in
     * @param columnName the unformatted name
     * @return formatted name
     */
    private static String toFormattedColumn(DatabaseMetaData metaData, Table table, String columnName) throws SQLException {
        // Quotes the name with the driver's identifier quote string through FormattedColumn.
        return new FormattedColumn(table, columnName, metaData.getIdentifierQuoteString()).getName();
    }

    /**
     * Linear search by field name; returns null when nothing matches, and the caller turns that
     * into JdbcMetadataException.
     */
    private static JdbcTableField getField(JdbcSchema schema, SortColumn sortColumn) {
        List<Field> fields = schema.getFields();
        for(Field field : fields) {
            JdbcTableField jdbcField = (JdbcTableField) (Object) field;
            if(jdbcField.getName().equals(sortColumn.getName()))
                return jdbcField;
        }
        return null;

    }

    /**
     * Substitutes options into the where clause.
     */
    private static String substitute(String text, Map<String, Serializable> params) {

        // Replaces every occurrence of the current-user token first, and the value stored under
        // that key must be a String.
        if (text.contains(CURRENT_USER) && params.containsKey(CURRENT_USER)) {
            text = text.replace(CURRENT_USER, (String) params.get(CURRENT_USER));
        }
        // Replaces ${key} for every options key, including tableName and whereClause. A null value
        // leaves its placeholder in place. Example: {region: "EU"} turns "r = '${region}'" into "r
        // = 'EU'". If a substituted value itself contains a placeholder, whether it is also
        // replaced depends on the iteration order of params.
        for (String key : params.keySet()) {
            String k = "${" + key + "}";
            if (text.contains(k)) {
                Object value = params.get(key);
                if (value != null) {
                    text = text.replace(k, value.toString());
                }
            }
        }
        return text;
    }

}
