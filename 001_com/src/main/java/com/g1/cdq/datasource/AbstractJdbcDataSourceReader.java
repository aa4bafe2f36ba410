/*
 * Reads rows from a JDBC connection and turns each one into a DataMap keyed by the configured
 * field names. init parses the database entity into tables and aliases and picks the SQL: an
 * option first, then the configured statement, then a built query. It then substitutes #{name}
 * runtime parameters, turns ${name} markers into ? placeholders and prepares the statement with a
 * fetch size and a row cap. executeQuery binds the recorded parameters by position and runs the
 * statement, and it must run before read, which asserts a result set. read skips rows before the
 * first record on its first call, then returns one mapped row per call until the cap or the end of
 * the rows; close closes the connection.
 */
package com.g1.cdq.datasource;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.iosdk.datasource.DataSourceException;
import com.pb.spectrum.iosdk.datasource.DataSourceReader;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.iosdk.datasource.RecordParseException;
import com.pb.spectrum.iosdk.datasource.jdbc.JdbcDataSourceReaderConfiguration;
import com.pb.spectrum.iosdk.datasource.jdbc.JdbcField;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A JDBC implementation of the {@link DataSourceReader} interface.
 * The database entity may name several tables, separated by {@link #TABLE_SEPARATOR},
 * each optionally followed by {@link #ALIAS_SEPARATOR} and an alias.
 * Field values are read according to the field type:
 *             <p>
 *             <table summary="Field types">
 *             <tr><td>string</td>
 *             <td>{@link String}</td></tr>
 *             <tr><td>integer</td>
 *             <td>{@link Integer}</td></tr>
 *             <tr><td>long</td>
 *             <td>{@link Long}</td></tr>
 *             <tr><td>float</td>
 *             <td>{@link Float}</td></tr>
 *             <tr><td>double</td>
 *             <td>{@link Double}</td></tr>
 *             <tr><td>bigdecimal</td>
 *             <td>{@link BigDecimal}</td></tr>
 *             <tr><td>boolean</td>
 *             <td>{@link Boolean}</td></tr>
 *             <tr><td>date</td>
 *             <td>{@link com.pb.spectrum.api.datetime.Date}</td></tr>
 *             <tr><td>time</td>
 *             <td>{@link com.pb.spectrum.api.datetime.Time}</td></tr>
 *             <tr><td>datetime</td>
 *             <td>{@link DateTime}</td></tr>
 *             <tr><td>bytearray</td>
 *             <td>byte[]</td></tr>
 *             </table>
 * Legacy type names are read as {@link String}; any other type yields "&lt;Unsupported Type&gt;".
*/
public abstract class AbstractJdbcDataSourceReader implements DataSourceReader {
    /**
     * Separates table entries in the database entity string; split in parseDatabaseEntity uses it
     * as a regular expression, where its letters, digits and hyphens match literally.
     */
    public static final String TABLE_SEPARATOR = "1B402C57-8301-447A-A94C-7B1D3AA6533C";
    public static final String ALIAS_SEPARATOR = "CB4A1891-318C-4C46-8C27-C1101B8B05CE";
    /**
     * Added to the separator's index to find where the alias starts.
     */
    public static final int ALIAS_SEPARATOR_LENGTH = ALIAS_SEPARATOR.length();

    private static final Log log = LogFactory.getLog(AbstractJdbcDataSourceReader.class);
    /**
     * Marks bind parameters: createPreparedStatement replaces each ${name} with ? and captures the
     * name, which runs up to the first closing brace.
     */
    private static final String REGEX_PATTERN_PARAMETER = "\\$\\{([^}]+)\\}";
    private static final Pattern PARAMETER_PATTERN = Pattern.compile(REGEX_PATTERN_PARAMETER);
    /**
     * Marks runtime parameters: each #{name} is replaced textually by a string option value before
     * the statement is prepared.
     */
    private static final Pattern PARAMETER_PATTERN_RUNTIME = Pattern.compile("\\#\\{([^}]+)\\}");

    /**
     * Returned by readValue for a type name it does not recognize, so the field gets this text
     * instead of causing an error.
     */
    private static final String UNSUPPORTED_VALUE = "<Unsupported Type>";
    
    //Old type names for compatibility
    private static final Set<String> LEGACY_TYPES = new HashSet<>();
    private static final String LEGACY_SIMPLE_FIELD_TYPE = "Group1.ESD.SAL.SimpleFieldType";
    private static final String LEGACY_TYPE_STRING = "String";
    private static final String LEGACY_TYPE_INTEGER = "Integer";
    private static final String LEGACY_TYPE_LONG = "Long";
    private static final String LEGACY_TYPE_FLOAT = "Float";
    private static final String LEGACY_TYPE_DOUBLE = "Double";
    private static final String LEGACY_TYPE_BOOLEAN = "Boolean";
    private static final String LEGACY_TYPE_DATE = "Date";
    private static final String LEGACY_TYPE_TIMESTAMP = "Timestamp";
    private static final String LEGACY_TYPE_TIME = "Time";

    private static final String SQL_STATEMENT = "sqlStatement";
    private static final String FETCH_SIZE = "fetchSize";
    /**
     * When the configured row fetch size equals this, the driver's own fetch size is left
     * unchanged.
     */
    private static final int DEFAULT_FETCH_SIZE = -1;

    private final JdbcDataSourceReaderConfiguration configuration;
    private final Connection connection;

    private ResultSet resultSet;
    private PreparedStatement preparedStatement;
    /**
     * Holds parameter names in the order they appear in the query, so entry k binds to placeholder
     * k+1 in executeQuery; a name used twice appears twice and is bound twice.
     */
    private final List<String> parameterFields = new ArrayList<>();
    private final DataMapFactory dataMapFactory;

    /**
     * Maps field names to the type name to read instead of the configured one; init fills it from
     * JdbcDateTimeFields for each table, and a later table overwrites an earlier one's entry for
     * the same name.
     */
    private Map<String, String> convertFields;
    private final Map<String, Serializable> options;

    private final boolean logVirtualQueries;
    private final int maxRows;
    private final int firstRecordNumber;
    /**
     * Counts the rows returned by read; while it is zero, read still has to skip the rows before
     * the first record.
     */
    private int rowsWritten = 0;

    /**
     * Shared by every reader instance, so each logged query gets a distinct, increasing number
     * that buildDataMap repeats when it logs the rows.
     */
    private static AtomicInteger queryNumber = new AtomicInteger();
    private int thisQueryNumber = 0;

    static {
        LEGACY_TYPES.add(LEGACY_SIMPLE_FIELD_TYPE);
        LEGACY_TYPES.add(LEGACY_TYPE_STRING);
        LEGACY_TYPES.add(LEGACY_TYPE_INTEGER);
        LEGACY_TYPES.add(LEGACY_TYPE_LONG);
        LEGACY_TYPES.add(LEGACY_TYPE_FLOAT);
        LEGACY_TYPES.add(LEGACY_TYPE_DOUBLE);
        LEGACY_TYPES.add(LEGACY_TYPE_BOOLEAN);
        LEGACY_TYPES.add(LEGACY_TYPE_DATE);
        LEGACY_TYPES.add(LEGACY_TYPE_TIMESTAMP);
        LEGACY_TYPES.add(LEGACY_TYPE_TIME);
    }
    
    AbstractJdbcDataSourceReader(JdbcDataSourceReaderConfiguration configuration, Connection connection, DataMapFactory dataMapFactory, Map<String, Serializable> options) {
        this.configuration = configuration;
        this.dataMapFactory = dataMapFactory;
        this.connection = connection;
        this.maxRows = configuration.getMaxRows();
        this.firstRecordNumber = configuration.getFirstRecord();
        this.options = options;
        this.logVirtualQueries = options == null ? false : (Boolean)options.get(JdbcDataSourceReaderFactory.LOG_VIRTUAL_QUERIES_OPTION);
    }

    @Override
    public void init() throws DataSourceException {
        try {
            connection.setAutoCommit(true);
            DatabaseMetaData metaData = connection.getMetaData();

            // Parsed before the SQL is chosen because the statement builder needs the table map,
            // and the loop below validates each table.
            LinkedHashMap<String, List<String>> tableAliasMap = parseDatabaseEntity(configuration.getDatabaseEntity());
            String sqlStatement;
            // An SQL statement in the options wins over the configured one; a null or empty
            // configured statement falls through to a generated query.
            if(options != null && options.containsKey(SQL_STATEMENT)) {
                sqlStatement = (String)options.get(SQL_STATEMENT);
            } else if(configuration.getSqlStatement() != null && !configuration.getSqlStatement().equals("")) {
                sqlStatement = configuration.getSqlStatement();
            } else {
                sqlStatement = JdbcStatementBuilder.buildQueryStatement(configuration, tableAliasMap, options, connection);
            }

            // Runtime substitution runs before createPreparedStatement, so a #{x} value containing
            // ${y} still becomes a bind parameter.
            if(options != null && !options.isEmpty()) {
                sqlStatement = replaceRuntimeParameter(sqlStatement, options);
            }

            // Example: with first record 5 and max rows 10, 4 rows are skipped and the statement
            // cap is 14, so the skipped rows do not use up the requested ones. First record 0 or 1
            // skips nothing, and max rows 0 passes 0, which JDBC treats as no limit.
            int skippedRows = Math.max(firstRecordNumber - 1, 0);
            createPreparedStatement(sqlStatement, maxRows == 0 ? 0 : maxRows + skippedRows);

            convertFields = new LinkedHashMap<>();

            for (Map.Entry<String, List<String>> entry : tableAliasMap.entrySet()) {
                String strTable = entry.getKey();

                JdbcDataSourceItemUrlParser parser = new JdbcDataSourceItemUrlParser(strTable, metaData);
                // A schema in the table name is applied as the session schema only when the driver
                // reports no schema support in data manipulation or procedure calls.
                if (!(metaData.supportsSchemasInDataManipulation() || metaData.supportsSchemasInProcedureCalls())) {
                    // the driver cannot qualify names with a schema, so switch the session schema instead
                    if (parser.getSchema() != null) {
                        setSchema(parser.getSchema());
                    }
                }

                // Only tables and views are accepted; both exceptions are wrapped into a
                // DataSourceException by the catch below.
                if (parser.isStoredProcedure()) {
                    throw new DataSourceException("Reading from stored procedures is not supported");
                } else if (!parser.isTable() && !parser.isView()) {
                    throw new IllegalArgumentException("Invalid database entity type [" + parser.getFolder() + "]");
                }

                JdbcDateTimeFields jdbcDateTimeFields = new JdbcDateTimeFields(connection, strTable);
                convertFields.putAll(jdbcDateTimeFields.getConvertFields());
            }
        } catch (Exception e) {
            // Every failure in init, including the entity type checks, reaches the caller as a
            // DataSourceException.
            throw new DataSourceException(e);
        }
    }

    // Maps each table name to the list of its aliases (null when no alias is given)
    private static LinkedHashMap<String, List<String>> parseDatabaseEntity(String databaseEntity) {
        String[] strTables;

        // A separator at index 0 is not split on, so the whole string is treated as one table
        // entry.
        if (databaseEntity.indexOf(TABLE_SEPARATOR) > 0) {
            strTables = databaseEntity.split(TABLE_SEPARATOR);
        } else {
            strTables = new String[] { databaseEntity };
        }

        LinkedHashMap<String, List<String>> tableAliasMap = new LinkedHashMap<>(strTables.length);

        for (String strTable : strTables) {
            int index = strTable.indexOf(ALIAS_SEPARATOR);

            // have alias, get table name and alias
            if (index > -1) {
                // For an entry of table name, alias separator and alias, the text before the
                // separator is the table and the text after it is the alias.
                addTableAlias(tableAliasMap, strTable.substring(0, index), strTable.substring(index + ALIAS_SEPARATOR_LENGTH));
            }
            // no alias add table name and null
            else {
                addTableAlias(tableAliasMap, strTable, null);
            }
        }

        return tableAliasMap;
    }

    private static void addTableAlias(LinkedHashMap<String, List<String>> tableAliasMap, String table, String alias) {
        // The same table can appear several times with different aliases, for example T with alias
        // a and T with alias b gives T mapped to [a, b]; the map keeps the tables in the order
        // they first appear.
        List<String> aliasList = tableAliasMap.get(table);
        if (aliasList == null) {
            tableAliasMap.put(table, aliasList = new ArrayList<>());
        }
        aliasList.add(alias);
    }

    @Override
    public DataMap read() throws DataSourceException, RecordParseException {
        assert(resultSet != null);

        try {
            // A maxRows of 0 means no limit; once rowsWritten reaches maxRows, read returns null
            // without touching the result set.
            if(maxRows == 0 || rowsWritten < maxRows) {
                // skip the records before the first record only once
                if(rowsWritten == 0) {
                    // Example: first record 3 advances past 2 rows. If the data ends during the
                    // skip, the result set is closed and null is returned.
                    for(int i = 0; i < (firstRecordNumber - 1); i++) {
                        if(!resultSet.next()) {
                            closeResultSet();
                            return null;
                        }
                    }
                }
                // Reaching the end of the rows closes the result set, while the statement and
                // connection stay open until close.
                if(resultSet.next()) {
                    rowsWritten++;
                    return buildDataMap();
                } else {
                    closeResultSet();
                    return null;
                }
            } else {
                return null;
            }
        } catch (SQLException | JdbcReaderWriterException e) {
            throw new DataSourceException(e);
        }
    }

    @Override
    public void close() throws DataSourceException {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                throw new DataSourceException(e);
            }
        }
    }

    /**
     * Replaces only names that have a non-null option value; any other #{name} stays in the text,
     * because appendReplacement is skipped for it. quoteReplacement keeps $ and \ in values
     * literal, so an id option of 7 turns "id = #{id}" into "id = 7".
     */
    private String replaceRuntimeParameter(String sqlCommandStatement, Map<String, Serializable> options) {
        Matcher matcher = PARAMETER_PATTERN_RUNTIME.matcher(sqlCommandStatement);
        StringBuffer updatedQuery = new StringBuffer();
        while (matcher.find()) {
            String parameterName = matcher.group(1);
            String parameterValue = (String)options.get(parameterName);
            if(parameterValue != null) {
                matcher.appendReplacement(updatedQuery, Matcher.quoteReplacement(parameterValue));
            }
        }
        matcher.appendTail(updatedQuery);
        return updatedQuery.toString();
    }

    /**
     * With null params nothing is bound, which suits queries without ${} markers. Each name in
     * parameterFields is looked up in params, and a missing name passes null to JdbcFieldSetter.
     */
    void executeQuery(Map<String, Object> params) throws DataSourceException {
        try {
            if (params != null) {
                int i = 1;
                for (String parameter : parameterFields) {
                    JdbcFieldSetter.setField(preparedStatement, i++, params.get(parameter));
                }
            }
            if (logVirtualQueries) {
                // The number is kept in thisQueryNumber so the rows logged by buildDataMap can be
                // matched to this query.
                thisQueryNumber = queryNumber.incrementAndGet();
                log.info("Executing query " + thisQueryNumber + ":" + System.lineSeparator() + preparedStatement.toString());
            }
            resultSet = preparedStatement.executeQuery();
        } catch(SQLException e) {
            throw new DataSourceException("Exception executing query:" + System.lineSeparator() + preparedStatement.toString(), e);
        }
    }

    private void closeResultSet() throws SQLException {
        if (resultSet != null) {
            resultSet.close();
        }
    }

    /**
     * Reads columns by position in the order of configuration.getFields(), so the query's column
     * order must match that field list; i + 1 converts the index to JDBC's 1-based column
     * numbering.
     */
    private DataMap buildDataMap() throws JdbcReaderWriterException {
        assert(resultSet != null);

        DataMap dataMap = dataMapFactory.create();
        Object value; // keep reusing
        List<Field> fields = configuration.getFields();
        int i = 0;
        for(Field field : fields) {
            JdbcField jdbcField = (JdbcField) field;
            try {
                // A conversion type from JdbcDateTimeFields takes precedence over the field's
                // configured type.
                if (convertFields.containsKey(jdbcField.getName())) {
                    value = readValue(resultSet, i + 1, convertFields.get(jdbcField.getName()));
                } else {
                    value = readValue(resultSet, i + 1, jdbcField.getType());
                }
                dataMap.put(jdbcField.getName(), value);
                i++;
            } catch (SQLException e) {
                // The SQLException is wrapped with the failing field's name; read turns this into
                // a DataSourceException.
                throw new JdbcReaderWriterException("Error occurred at field " + field.getName() + "\n" + e.toString());
            }
        }
        if (logVirtualQueries) {
            log.info("Query " + thisQueryNumber + " returned:" + System.lineSeparator() + dataMap.toString());
        }
        return dataMap;
    }

    /**
     * Example: "a = ${x} and b = ${y}" becomes "a = ? and b = ?" with parameterFields [x, y]. The
     * maxRows parameter is the cap already adjusted for skipped rows in init.
     */
    private void createPreparedStatement(String query, int maxRows) throws DataSourceException {
        Matcher matcher = PARAMETER_PATTERN.matcher(query);
        StringBuffer updatedQuery = new StringBuffer();
        String parameterName;
        while (matcher.find()) {
            parameterName = matcher.group(1);
            parameterFields.add(parameterName);
            matcher.appendReplacement(updatedQuery, "?");
        }
        matcher.appendTail(updatedQuery);

        String sql =  updatedQuery.toString();
        try {
            preparedStatement = new PreparedStatementStoreSqlDecorator(connection.prepareStatement(sql), sql);

            int fetchSize = configuration.getRowFetchSize();
            if(options != null && options.containsKey(FETCH_SIZE)) {
                // A fetchSize option is parsed from a String and overrides the configured size; a
                // non-numeric value throws NumberFormatException, which init's catch wraps.
                preparedStatement.setFetchSize(Integer.parseInt((String) options.get(FETCH_SIZE)));
            } else if(fetchSize != DEFAULT_FETCH_SIZE) {
                preparedStatement.setFetchSize(fetchSize);
            }

            preparedStatement.setMaxRows(maxRows);

        } catch (SQLException e) {
            throw new DataSourceException("SQLException while preparing statement for query: " + sql, e);
        }
    }

    /**
     * For primitive types wasNull turns SQL NULL into null instead of 0 or false. The string cases
     * match case-sensitively, while the date, time, datetime and bytearray checks ignore case.
     */
    private Object readValue(ResultSet result, int index, String type) throws SQLException {
        assert result != null : "result cannot be null";

        if (type == null) {
            throw new IllegalArgumentException("Field type name cannot be null");
        }

        switch (type) {
            case "string":
                return result.getString(index);
            case "integer": {
                int value = result.getInt(index);
                return (!result.wasNull() ? value : null);
            }
            case "long": {
                long value = result.getLong(index);
                return (!result.wasNull() ? value : null);
            }
            case "float": {
                float value = result.getFloat(index);
                return (!result.wasNull() ? value : null);
            }
            case "double": {
                double value = result.getDouble(index);
                return (!result.wasNull() ? value : null);
            }
            case "bigdecimal": {
                BigDecimal value = result.getBigDecimal(index);
                return (!result.wasNull() ? value : null);
            }
            case "boolean": {
                boolean value = result.getBoolean(index);
                return (!result.wasNull() ? value : null);
            }
            default:
                if (type.equalsIgnoreCase(Field.TYPE_DATE)) {
                    Date date = result.getDate(index);
                    if(date != null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        // The value is split into fields in the default time zone; Calendar months
                        // start at 0, so January (0) becomes 1.
                        return new com.pb.spectrum.api.datetime.Date(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
                    } else {
                        return null;
                    }
                } else if (type.equalsIgnoreCase(Field.TYPE_TIME)) {
                    Time time = result.getTime(index);
                    if(time != null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(time);
                        // Only hours, minutes and seconds are kept; fractions of a second are
                        // dropped.
                        return new com.pb.spectrum.api.datetime.Time(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
                    } else {
                        return null;
                    }
                } else if (type.equalsIgnoreCase(Field.TYPE_DATETIME)) {
                    Timestamp timestamp = result.getTimestamp(index);
                    if(timestamp != null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(timestamp);
                        // Builds the DateTime from the timestamp's calendar fields, so fractional
                        // seconds are dropped.
                        return new DateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
                    } else {
                        return null;
                    }
                } else if (type.equalsIgnoreCase("bytearray")) {
                    byte[] value = result.getBytes(index);
                    return (!result.wasNull() ? value : null);
                } else if (LEGACY_TYPES.contains(type)) {
                    return result.getString(index);
                } else {
                    return UNSUPPORTED_VALUE;
                }
        }
    }

    // connection cannot be null
    private void setSchema(String schemaName) throws SQLException {
        PreparedStatement ps = null;
        try {
            // Embedded double quotes are doubled, so a"b becomes "a""b"; quoting keeps the schema
            // name's case as given.
            ps = connection.prepareStatement("set schema \"" + schemaName.replace("\"", "\"\"") + "\"");
            ps.executeUpdate();
        } finally {
            if(ps != null) {
                ps.close();
            }
        }
    }
}
