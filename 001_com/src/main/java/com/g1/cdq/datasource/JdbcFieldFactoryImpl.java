package com.g1.cdq.datasource;

/**
 * Utility class to lookup the {@link JdbcFieldAdapter}
 * to handle the particular Java object so
 * the appropriate {@link PreparedStatement} method
 * can be called.
 */
public class JdbcFieldFactoryImpl implements JdbcFieldFactory {

    @Override
    public JdbcFieldAdapter getFieldSetter(Object value) {
       throw new UnsupportedOperationException();
    }
}
