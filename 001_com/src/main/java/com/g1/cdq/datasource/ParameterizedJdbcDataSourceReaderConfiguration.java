/*
 * Reader configuration that adds structured criteria and joins to the inherited settings and
 * builds the database entity string by appending entities with fixed separator literals. addWhere
 * is overloaded: with a value it records a Criterion, and with a second table and column it
 * records a Join. Both lists only grow, and their getters return read-only views.
 * JdbcStatementBuilder reads joins and criteria only when no free-text where clause is set.
 */
package com.g1.cdq.datasource;

import com.pb.spectrum.iosdk.datasource.jdbc.JdbcDataSourceReaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * {@link JdbcDataSourceReaderConfiguration} that supports parameterization
 * and database joins.
 *
 */
public class ParameterizedJdbcDataSourceReaderConfiguration extends JdbcDataSourceReaderConfiguration {
    /**
     * Same strings as JdbcStatementBuilder's constants; getCriteria compares the null-test types
     * with equals.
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

    private final List<Criterion> criteria = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();

    public String addDatabaseEntity(String newDatabaseEntity) {
        return addDatabaseEntity(newDatabaseEntity, null);
    }

    public String addDatabaseEntity(String newDatabaseEntity, String alias) {
        // A null or empty alias stores the entity without any alias suffix.
        if (alias != null && !"".equals(alias)) {
            // The alias follows the entity after a fixed separator literal.
            newDatabaseEntity = newDatabaseEntity + "CB4A1891-318C-4C46-8C27-C1101B8B05CE" + alias;
        }
        String databaseEntity = getDatabaseEntity();
        // The first entity is stored as is, and each later one is appended after a second,
        // different separator literal.
        if (databaseEntity == null || "".equals(databaseEntity)) {
            setDatabaseEntity(newDatabaseEntity);
        } else {
            setDatabaseEntity(databaseEntity + "1B402C57-8301-447A-A94C-7B1D3AA6533C" + newDatabaseEntity);
        }
        // Returns the whole accumulated entity string, not only the part just added.
        return getDatabaseEntity();
    }

    /**
     * Adds a where clause.
     *
     * @param tableName1  table name
     * @param columnName1 column name
     * @param matchType   EQUALS, LIKE, GREATER, etc.
     * @param value       the match value
     */
    public void addWhere(String tableName1, String columnName1, String matchType, Object value) {
        // The value's Java type must be one that getCriteria accepts for the column's platform
        // type, or building the query fails.
        criteria.add(new Criterion(tableName1, columnName1, matchType, value));
    }

    /**
     * Adds a join criterion.
     *
     * @param tableName1  table name
     * @param columnName1 column name
     * @param matchType   EQUALS, LIKE, GREATER, etc.
     * @param tableName2  table name
     * @param columnName2 column name
     */
    public void addWhere(String tableName1, String columnName1, String matchType, String tableName2, String columnName2) {
        // Table names here must match the table keys that buildQueryStatement builds, which are
        // the alias or the raw path.
        joins.add(new Join(tableName1, columnName1, matchType, tableName2, columnName2));
    }

    /**
     * Returns all where clauses.
     */
    public List<Criterion> getCriteria() {
        // The view is read-only but shows entries added later.
        return Collections.unmodifiableList(criteria);
    }

    /**
     * Returns all database joins.
     */
    public List<Join> getJoins() {
        return Collections.unmodifiableList(joins);
    }

    /**
     * A non-static inner class, so each instance holds a reference to its enclosing configuration;
     * its public final fields are set once in the constructor.
     */
    public class Criterion {

        public final String tableName;
        public final String columnName;
        public final String matchType;
        public final Object value;

        public Criterion(String tableName, String columnName, String matchType, Object value) {
            this.tableName = tableName;
            this.columnName = columnName;
            this.matchType = matchType;
            this.value = value;
        }

        @Override
        public String toString() {
            // Example output: "a.ID = 5".
            return "" + tableName + '.' + columnName + ' ' + matchType + ' ' + value;
        }
    }

    /**
     * A non-static inner class like Criterion, holding one column comparison between two tables.
     */
    public class Join {

        public final String tableName1;
        public final String columnName1;
        public final String matchType;
        public final String tableName2;
        public final String columnName2;

        public Join(String tableName1, String columnName1, String matchType, String tableName2, String columnName2) {
            this.tableName1 = tableName1;
            this.columnName1 = columnName1;
            this.matchType = matchType;
            this.tableName2 = tableName2;
            this.columnName2 = columnName2;
        }

        @Override
        public String toString() {
            // Example output: "a.ID = b.ID".
            return "" + tableName1 + '.' + columnName1 + ' ' + matchType + ' ' + tableName2 + '.' + columnName2;
        }
    }
}
