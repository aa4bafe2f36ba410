package com.g1.cdq.datasource;

import java.sql.PreparedStatement;

/**
 * Uses {@link JdbcFieldFactory} to invoke the
 * appropriate {@link PreparedStatement} setter
 * for the given value.
 *
 */
class JdbcFieldSetter {

    /**
     * One shared factory serves every call.
     */
    private final static JdbcFieldFactory jdbcFieldFactory = new JdbcFieldFactoryImpl();

    /**
     * Width 0 is passed when the caller gives no field width.
     */
    public static void setField(PreparedStatement preparedStatement, int position, Object value) {
        setField(preparedStatement, position, value, 0);
    }

    private static void setField(PreparedStatement preparedStatement, int position, Object value, int width) {
        JdbcFieldAdapter jdbcField = jdbcFieldFactory.getFieldSetter(value);
        jdbcField.adaptJdbcField(preparedStatement, position, value, width);
    }
}
