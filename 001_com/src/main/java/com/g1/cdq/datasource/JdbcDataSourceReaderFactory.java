/*
 * Creates JdbcDataSourceReader instances for JDBC reader configurations. The data map, data source
 * and settings-manager setters must be called before create. create gathers options from the stage
 * context, adds the virtual-query logging flag, builds a DataSource from the configuration's
 * connection name and passes a newly opened connection to the reader. The reader's close method
 * closes that connection.
 */
package com.g1.cdq.datasource;

import com.g1.dcg.graph.GraphEngineSettingsManager;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.DataSourceFactory;
import com.g1.dcg.stage.StageContext;
import com.pb.spectrum.iosdk.datasource.AbstractDataSourceReaderFactory;
import com.pb.spectrum.iosdk.datasource.DataSourceException;
import com.pb.spectrum.iosdk.datasource.DataSourceReader;
import com.pb.spectrum.iosdk.datasource.DataSourceReaderConfiguration;
import com.pb.spectrum.iosdk.datasource.ServerDataSourceReaderFactory;
import com.pb.spectrum.iosdk.datasource.jdbc.JdbcDataSourceReaderConfiguration;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Factory for creating JDBC data source readers.
 */
public class JdbcDataSourceReaderFactory extends AbstractDataSourceReaderFactory implements ServerDataSourceReaderFactory {

    static final String LOG_VIRTUAL_QUERIES_OPTION = "LogVirtualQueries";

    private DataSourceFactory dataSourceFactory;
    private DataMapFactory dataMapFactory;
    private GraphEngineSettingsManager settingsManager;

    public JdbcDataSourceReaderFactory() { }

    public void setDataMapFactory(DataMapFactory dataMapFactory) {
        this.dataMapFactory = dataMapFactory;
    }

    public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    public void setGraphEngineSettingsManager(GraphEngineSettingsManager settingsManager) { this.settingsManager = settingsManager; }

    public boolean accepts(DataSourceReaderConfiguration configuration) {
        if(configuration == null) {
            throw new IllegalArgumentException("configuration cannot be null");
        }
        // Subclasses of JdbcDataSourceReaderConfiguration are also accepted.
        return JdbcDataSourceReaderConfiguration.class.isAssignableFrom(configuration.getClass());
    }

    public DataSourceReader create(DataSourceReaderConfiguration configuration, StageContext stageContext) throws DataSourceException {
        try {
            Map<String, Serializable> options = getDataSourceOptions(stageContext);
            // The reader's constructor unboxes this Boolean, and the same options map also reaches
            // createDataSource.
            options.put(LOG_VIRTUAL_QUERIES_OPTION, getLogVirtualQueries());
            // The cast assumes accepts returned true; any other configuration type throws
            // ClassCastException.
            JdbcDataSourceReaderConfiguration jdbcConfiguration = (JdbcDataSourceReaderConfiguration) configuration;
            DataSource dataSource = dataSourceFactory.createDataSource(jdbcConfiguration.getDataSourceConnectionName(), options);
            // An SQLException from opening the connection is wrapped as a DataSourceException.
            return new JdbcDataSourceReader(jdbcConfiguration, dataSource.getConnection(), dataMapFactory, options);
        } catch(SQLException  e) {
            throw new DataSourceException(e);
        }
    }

    public boolean getLogVirtualQueries() {
        // Requires setGraphEngineSettingsManager to have been called first.
        return settingsManager.getLogVirtualQueries();
    }
}
