/*
 * Reads the column metadata of one table or view named by a path and maps the name of each SQL
 * DATE column to a replacement date-time type name. A column is mapped only when the connected
 * database product has an entry in the static specificFields table. The constructor only stores
 * the connection and path, and getConvertFields does all the work. convertFields is an instance
 * field, so repeated calls add to and return the same map.
 */
package com.g1.cdq.datasource;

import com.g1.dcg.graph.util.ExceptionUtil;
import com.pb.spectrum.api.datetime.DateTimeTypes;
import com.pb.spectrum.iosdk.datasource.DataSourceException;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class JdbcDateTimeFields {
    private static final String ORACLE = "Oracle";
    private static final String PIPE = "|";

    private static final Log log = LogFactory.getLog(JdbcDateTimeFields.class);
    /**
     * Keys are the product name, "|" and a platform type name, and values are the type name to use
     * instead; the single entry maps the Date type under the ORACLE constant to DateTime.
     */
    private static final Map<String, String> specificFields;

    static {
        specificFields = new HashMap<>();
        specificFields.put(ORACLE + PIPE + DateTimeTypes.Date.getName(), DateTimeTypes.DateTime.getName());
    }

    private final Map<String, String> convertFields = new HashMap<>();
    private final Connection connection;
    private final String path;

    public JdbcDateTimeFields(Connection connection, String path) {
        this.connection = connection;
        this.path = path;
    }

    public Map<String, String> getConvertFields() throws DataSourceException {
        ResultSet resultSet = null;
        try {
            DatabaseMetaData databaseMetaData = connection.getMetaData();
            JdbcDataSourceItemUrlParser parser = new JdbcDataSourceItemUrlParser(path, databaseMetaData);
            DbUtils.closeQuietly(resultSet);
            // The "%" pattern matches every column of the entity, and schema and entity come from
            // the parsed path; a null catalog means the catalog is not used to narrow the search.
            resultSet = databaseMetaData.getColumns(null, parser.getSchema(), parser.getEntity(), "%");
            // The reported product name is matched exactly and case-sensitively against the key
            // prefix, so any other spelling yields no conversions.
            String dataBaseProductName = databaseMetaData.getDatabaseProductName();
            while (resultSet.next()) {
                String fieldName = resultSet.getString("COLUMN_NAME");
                int type = resultSet.getInt("DATA_TYPE");
                switch (type) {
                    case Types.DATE: {
                        // Example: product "Oracle" builds the key "Oracle|" plus the Date name
                        // and gets the DateTime name; any other product gets null and the column
                        // is skipped.
                        String s = specificFields.get(dataBaseProductName + PIPE + DateTimeTypes.Date.getName());
                        if (s != null) {
                            convertFields.put(fieldName, s);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (MalformedURLException | SQLException e) {
            // The cause is logged at trace level and also kept inside the DataSourceException.
            log.trace(ExceptionUtil.getMessage(e), e);
            throw new DataSourceException(e);
        } finally {
            // Closes the result set on both the normal and the exception path; the connection
            // belongs to the caller and stays open.
            DbUtils.closeQuietly(resultSet);
        }
        // Returns the live instance map, not a copy.
        return convertFields;
    }
}
