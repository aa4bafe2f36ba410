package com.g1.cdq.datasource;

import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.iosdk.datasource.DataSourceException;
import com.pb.spectrum.iosdk.datasource.jdbc.JdbcDataSourceReaderConfiguration;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Map;

/**
 * A JDBC implementation of the {@link com.pb.spectrum.iosdk.datasource.DataSourceReader} interface
 * that executes its query without parameters as part of initialization.
 */
public class JdbcDataSourceReader extends AbstractJdbcDataSourceReader {

    public JdbcDataSourceReader(JdbcDataSourceReaderConfiguration configuration, Connection connection, DataMapFactory dataMapFactory, Map<String, Serializable> options) {
        super(configuration, connection, dataMapFactory, options);
    }

    @Override
    public void init() throws DataSourceException {
        // The base init prepares the statement, so it must run before the query. No values are
        // passed, so ${...} markers are left unbound.
        super.init();
        executeQuery(null);
    }
}
