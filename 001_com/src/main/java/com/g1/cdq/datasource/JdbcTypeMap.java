/*
 * Singleton lookup from java.sql.Types codes to the platform type strings that
 * JdbcStatementBuilder.getCriteria switches on; a code without an entry maps to "unsupported".
 */
package com.g1.cdq.datasource;

import com.pb.spectrum.iosdk.datasource.Field;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps from SQL type to the platform type
 *
 */
public class JdbcTypeMap {

    private static final String TYPE_UNSUPPORTED = "unsupported";
    private static final JdbcTypeMap INSTANCE = new JdbcTypeMap();
    /**
     * Filled only in the private constructor and never changed afterwards, so all users share a
     * fixed table.
     */
    private final Map<Integer, String> sqlToPlatformTypeMap = new HashMap<>();

    private JdbcTypeMap() {
        sqlToPlatformTypeMap.put(java.sql.Types.CHAR, "string");
        sqlToPlatformTypeMap.put(java.sql.Types.VARCHAR, "string");
        sqlToPlatformTypeMap.put(java.sql.Types.LONGVARCHAR, "string");
        sqlToPlatformTypeMap.put(java.sql.Types.NCHAR, "string");
        sqlToPlatformTypeMap.put(java.sql.Types.CLOB, "string");
        sqlToPlatformTypeMap.put(java.sql.Types.NVARCHAR, "string");
        // TINYINT and SMALLINT are both widened to the integer platform type.
        sqlToPlatformTypeMap.put(java.sql.Types.TINYINT, "integer"); // a byte
        sqlToPlatformTypeMap.put(java.sql.Types.SMALLINT, "integer"); // short
        sqlToPlatformTypeMap.put(java.sql.Types.INTEGER, "integer");
        sqlToPlatformTypeMap.put(java.sql.Types.BIGINT, "long");
        sqlToPlatformTypeMap.put(java.sql.Types.REAL, "float");
        // DECIMAL maps to bigdecimal while NUMERIC maps to double.
        sqlToPlatformTypeMap.put(java.sql.Types.DECIMAL, "bigdecimal");
        sqlToPlatformTypeMap.put(java.sql.Types.DOUBLE, "double");
        // SQL FLOAT maps to double, and only REAL maps to float.
        sqlToPlatformTypeMap.put(java.sql.Types.FLOAT, "double");
        sqlToPlatformTypeMap.put(java.sql.Types.NUMERIC, "double");
        sqlToPlatformTypeMap.put(java.sql.Types.BIT, "boolean");
        sqlToPlatformTypeMap.put(java.sql.Types.BOOLEAN, "boolean");
        sqlToPlatformTypeMap.put(java.sql.Types.DATE, Field.TYPE_DATE);
        sqlToPlatformTypeMap.put(java.sql.Types.TIME, Field.TYPE_TIME);
        sqlToPlatformTypeMap.put(java.sql.Types.TIMESTAMP, Field.TYPE_DATETIME);
    }

    /**
     * Example: Types.BIGINT returns "long", while Types.BLOB has no entry and returns
     * "unsupported".
     */
    public String getType(int jdbcType) {
        String value = sqlToPlatformTypeMap.get(jdbcType);
        if (value != null) {
            return value;
        } else {
            return TYPE_UNSUPPORTED;
        }
    }

    public static JdbcTypeMap getInstance() {
        return INSTANCE;
    }
}
