/*
 * Checks the SELECT text that JdbcStatementBuilder.buildQueryStatement returns for one table,
 * using the metadata of an in-memory H2 connection. Each test builds a reader configuration with
 * the same five fields and adds criteria, sort columns or options. It then compares the whole
 * statement, or the part after a keyword, with the expected text. The connection is opened once
 * before all tests, shared by them, and closed after the last one.
 */
package com.g1.cdq.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.g1.dcg.stage.sort.SortColumn;
import com.pb.spectrum.iosdk.datasource.Field;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SELECT statements the JDBC readers run, for a table named as the federated data source
 * names it, over the metadata of an H2 connection.
 */
public class JdbcStatementBuilderTest {

    /**
     * Item path in the three-level form the builder parses. The expected statements render it as
     * "SALES"."CUSTOMER", so the first level is the schema and the last is the table.
     */
    private static final String TABLE = "/SALES/TABLE/CUSTOMER";
    /**
     * Qualifier the expected SQL puts before every column: the quoted schema and table, then a
     * dot.
     */
    private static final String T = "\"SALES\".\"CUSTOMER\".";

    /**
     * Shared by every test through build; no table is created in it, so only its metadata takes
     * part.
     */
    private static Connection connection;

    @BeforeClass
    public static void connect() throws SQLException {
        connection = DriverManager.getConnection("jdbc:h2:mem:statementBuilder", "sa", "");
    }

    @AfterClass
    public static void disconnect() throws SQLException {
        connection.close();
    }

    @Test
    public void criteriaAreWrittenAsConditionsOfTheColumnType() throws Exception {
        // Criteria are expected joined by AND in the order they were added, after the SELECT list
        // in the order the fields were set. Values follow the column type: 'O''Hara' has its quote
        // doubled, while "30", 65 and "1.5" on number columns come out unquoted. The IS NULL and
        // IS NOT NULL criteria take null and are written with no value.
        ParameterizedJdbcDataSourceReaderConfiguration configuration = configuration(Collections.emptyList());
        configuration.addWhere(TABLE, "NAME", "=", "O'Hara");
        configuration.addWhere(TABLE, "AGE", ">", "30");
        configuration.addWhere(TABLE, "AGE", "<", 65);
        configuration.addWhere(TABLE, "RATE", ">=", "1.5");
        configuration.addWhere(TABLE, "CODE", "LIKE", "C%");
        configuration.addWhere(TABLE, "CITY", "IS NULL", null);
        configuration.addWhere(TABLE, "NAME", "IS NOT NULL", null);

        assertEquals("SELECT " + T + "\"CODE\", " + T + "\"NAME\", " + T + "\"AGE\", " + T + "\"RATE\", "
                        + T + "\"CITY\" FROM \"SALES\".\"CUSTOMER\" WHERE " + T + "\"NAME\" = 'O''Hara' AND "
                        + T + "\"AGE\" > 30 AND " + T + "\"AGE\" < 65 AND " + T + "\"RATE\" >= 1.5 AND "
                        + T + "\"CODE\" LIKE 'C%' AND " + T + "\"CITY\" IS NULL AND " + T + "\"NAME\" IS NOT NULL",
                build(configuration, new HashMap<>()));
    }

    @Test
    public void aWhereClauseOptionTakesThePlaceOfTheCriteria() throws Exception {
        ParameterizedJdbcDataSourceReaderConfiguration configuration = configuration(Collections.emptyList());
        configuration.addWhere(TABLE, "NAME", "=", "Ada");
        // When the whereClause option is set, the criterion NAME = 'Ada' is absent from the
        // result. ${city} is filled from the option of that name, giving CITY = 'Paris'.
        Map<String, Serializable> options = new HashMap<>();
        options.put("whereClause", "where CITY = '${city}'");
        options.put("city", "Paris");

        // Runs of whitespace are collapsed first, so the assertion depends only on the words after
        // FROM and not on how the clause is laid out.
        String sql = build(configuration, options).replaceAll("\\s+", " ").trim();
        assertEquals("FROM \"SALES\".\"CUSTOMER\" WHERE CITY = 'Paris'", sql.substring(sql.indexOf("FROM")));
    }

    @Test
    public void sortColumnsOrderTheRowsAscendingOrDescending() throws Exception {
        // Order 1 is expected to sort ascending with no keyword and order 2 to add DESC, so the
        // clause reads NAME, AGE DESC.
        String sql = build(configuration(Arrays.asList(sort("NAME", 1), sort("AGE", 2))), new HashMap<>());
        assertEquals(" ORDER BY " + T + "\"NAME\", " + T + "\"AGE\" DESC", sql.substring(sql.indexOf(" ORDER BY")));

        try {
            build(configuration(Collections.singletonList(sort("SINCE", 1))), new HashMap<>());
            fail("sorted by a column the query does not select");
        } catch (JdbcMetadataException expected) {
            // the column must be one of the selected fields
        }
    }

    @Test
    public void aQueryWithoutFieldsOrWithAValueOfAnotherTypeIsRefused() throws Exception {
        ParameterizedJdbcDataSourceReaderConfiguration configuration = configuration(Collections.emptyList());
        // With no fields there is nothing to select, and the builder is expected to throw
        // JdbcMetadataException.
        configuration.setFields(new ArrayList<>());
        try {
            build(configuration, new HashMap<>());
            fail("built a query without fields");
        } catch (JdbcMetadataException expected) {
            // there is nothing to select
        }

        configuration = configuration(Collections.emptyList());
        // Adds a boolean column so that comparing it with the integer 1 has a column type to be
        // checked against.
        configuration.getFields().add(field("ACTIVE", "boolean"));
        configuration.addWhere(TABLE, "ACTIVE", "=", 1);
        try {
            build(configuration, new HashMap<>());
            fail("compared a boolean column with a number");
        } catch (IllegalArgumentException expected) {
            // a number is no boolean
        }
    }

    @Test
    public void anEmptySchemaLevelLeavesTheTableUnqualified() throws Exception {
        // The schema level between the two leading slashes is empty, so the parser is expected to
        // give only the quoted table name.
        assertEquals("\"CUSTOMER\"", new JdbcDataSourceItemUrlParser("//TABLE/CUSTOMER", connection.getMetaData()).toString());
    }

    private static String build(ParameterizedJdbcDataSourceReaderConfiguration configuration,
            Map<String, Serializable> options) throws Exception {
        // A LinkedHashMap with the single table; its value is a one-element list whose only
        // element is null.
        LinkedHashMap<String, List<String>> tables = new LinkedHashMap<>();
        tables.put(TABLE, Collections.singletonList(null));
        return JdbcStatementBuilder.buildQueryStatement(configuration, tables, options, connection);
    }

    private static ParameterizedJdbcDataSourceReaderConfiguration configuration(List<SortColumn> sortColumns) {
        // The anonymous subclass overrides getSortColumns so that each test can choose its own
        // sort columns without other setters.
        ParameterizedJdbcDataSourceReaderConfiguration configuration =
                new ParameterizedJdbcDataSourceReaderConfiguration() {
                    @Override
                    public List<SortColumn> getSortColumns() {
                        return sortColumns;
                    }
                };
        // Every configuration reads TABLE with CODE, NAME, AGE, RATE and CITY in that order. This
        // is the column order the expected SELECT lists.
        configuration.addDatabaseEntity(TABLE);
        List<Field> fields = new ArrayList<>();
        fields.add(field("CODE", "string"));
        fields.add(field("NAME", "string"));
        fields.add(field("AGE", "integer"));
        fields.add(field("RATE", "double"));
        fields.add(field("CITY", "string"));
        configuration.setFields(fields);
        return configuration;
    }

    private static Field field(String name, String type) {
        // Each field belongs to TABLE and passes its name twice, with size 10 and the three flags
        // fixed for all fields.
        return new JdbcTableField(TABLE, name, type, name, 10, false, true, false);
    }

    /**
     * The order value is passed as given; the tests use 1 and 2.
     */
    private static SortColumn sort(String name, int order) {
        SortColumn column = new SortColumn();
        column.setName(name);
        column.setOrder(order);
        return column;
    }
}
