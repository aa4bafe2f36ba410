package com.g1.cdq.datasource;

/**
 * Creates a {@link JdbcFieldAdapter} to be used in adapting
 * multiple an underlying object.
 *
 */
interface JdbcFieldFactory {

    /**
     * Returns an adapter used to set the proper {@link PreparedStatement} method
     * for the field type.
     *
     * @param value field value being substituted in to query
     * @return adapter for setting the field
     */
    JdbcFieldAdapter getFieldSetter(Object value);
}
