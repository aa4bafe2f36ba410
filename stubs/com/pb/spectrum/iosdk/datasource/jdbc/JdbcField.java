/*
 * Stand-in for the host platform's data-source SDK: a field of a JDBC source, with the column it
 * is read from.
 */
package com.pb.spectrum.iosdk.datasource.jdbc;

import com.pb.spectrum.iosdk.datasource.Field;

public class JdbcField implements Field {

    private String name;
    private String type;
    private String jdbcName;
    private int width;
    private boolean primaryKey;
    private boolean supported;
    private boolean required;

    public JdbcField() {
    }

    public JdbcField(String name, String type, String jdbcName, int width, boolean primaryKey, boolean supported,
            boolean required) {
        this.name = name;
        this.type = type;
        this.jdbcName = jdbcName;
        this.width = width;
        this.primaryKey = primaryKey;
        this.supported = supported;
        this.required = required;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        return type;
    }

    public String getJdbcName() {
        return jdbcName;
    }
}
