package com.g1.cdq.datasource;

import java.sql.PreparedStatement;

/**
 * Adaptor interface for adapting different JDBC types to the proper field setter methods
 * on a JDBC {@link PreparedStatement}.
 *
 */
public interface JdbcFieldAdapter {

    /**
     * Calls the proper {@link PreparedStatement} method to set the value to be used in the
     * query at the indicated position.
     *
     * @param preparedStatement {@link PreparedStatement} to be provided the field
     * @param position          query parameter position
     * @param value             value to set on the {@link PreparedStatement}
     * @param width             field width
     */
    void adaptJdbcField(PreparedStatement preparedStatement, int position, Object value, int width);
}
