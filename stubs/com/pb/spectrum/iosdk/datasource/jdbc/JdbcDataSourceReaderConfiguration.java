/*
 * Stand-in for the host platform's data-source SDK: what a JDBC reader reads: the connection by
 * name, the database entity (tables), the fields, and the statement, filter, order, paging and
 * fetch size, which this stand-in leaves at their defaults (built statement, no filter or order,
 * all rows from the first, the driver's fetch size).
 */
package com.pb.spectrum.iosdk.datasource.jdbc;

import com.g1.dcg.stage.sort.SortColumn;
import com.pb.spectrum.iosdk.datasource.DataSourceReaderConfiguration;
import com.pb.spectrum.iosdk.datasource.Field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JdbcDataSourceReaderConfiguration extends DataSourceReaderConfiguration implements JdbcSchema {

    private static final int ALL_ROWS = 0;
    private static final int FIRST_RECORD = 1;
    private static final int DRIVER_FETCH_SIZE = -1;

    private String dataSourceConnectionName;
    private String databaseEntity;
    private List<Field> fields = new ArrayList<>();

    public String getDataSourceConnectionName() {
        return dataSourceConnectionName;
    }

    public void setDataSourceConnectionName(String dataSourceConnectionName) {
        this.dataSourceConnectionName = dataSourceConnectionName;
    }

    public String getDatabaseEntity() {
        return databaseEntity;
    }

    public void setDatabaseEntity(String databaseEntity) {
        this.databaseEntity = databaseEntity;
    }

    @Override
    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    /**
     * A statement of its own; null builds it from the entity and fields.
     */
    public String getSqlStatement() {
        return null;
    }

    public String getWhereClause() {
        return null;
    }

    public List<SortColumn> getSortColumns() {
        return Collections.emptyList();
    }

    /**
     * 0 reads all rows.
     */
    public int getMaxRows() {
        return ALL_ROWS;
    }

    public int getFirstRecord() {
        return FIRST_RECORD;
    }

    /**
     * -1 keeps the driver's fetch size.
     */
    public int getRowFetchSize() {
        return DRIVER_FETCH_SIZE;
    }
}
