/*
 * Checks which columns JdbcDateTimeFields reports for reading as another date-time type, using an
 * in-memory H2 table with a VARCHAR, a DATE and a TIMESTAMP column. The same connection is read
 * twice: once directly, and once through proxies whose metadata names Oracle as the product. The
 * product name is therefore the only difference between the two results.
 */
package com.g1.cdq.datasource;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;

import org.junit.Test;

/**
 * Which columns a JDBC reader reads as another date-time type than their SQL type says.
 */
public class JdbcDateTimeFieldsTest {

    @Test
    public void dateColumnsAreReadAsDateTimesOnlyFromOracle() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:dateTimeFields", "sa", "");
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE EVENT (NAME VARCHAR(10), HELD DATE, BOOKED TIMESTAMP)");

            assertEquals(Collections.emptyMap(),
                    new JdbcDateTimeFields(connection, "/PUBLIC/TABLE/EVENT").getConvertFields());
            // With Oracle as the product, only the DATE column HELD is reported, mapped to
            // datetime; the TIMESTAMP and VARCHAR columns are left out.
            assertEquals(Collections.singletonMap("HELD", "datetime"),
                    new JdbcDateTimeFields(reportingOracle(connection), "/PUBLIC/TABLE/EVENT").getConvertFields());
        }
    }

    /**
     * The connection, with metadata that names Oracle as the database product.
     */
    private static Connection reportingOracle(Connection connection) throws Exception {
        ClassLoader loader = JdbcDateTimeFieldsTest.class.getClassLoader();
        // The metadata proxy changes only the product name, and the Connection proxy returns it
        // from getMetaData, so every other call still reaches H2.
        DatabaseMetaData oracle = (DatabaseMetaData) Proxy.newProxyInstance(loader,
                new Class<?>[]{DatabaseMetaData.class},
                delegate(connection.getMetaData(), "getDatabaseProductName", "Oracle"));
        return (Connection) Proxy.newProxyInstance(loader,
                new Class<?>[]{Connection.class}, delegate(connection, "getMetaData", oracle));
    }

    /**
     * Calls are matched by method name only, so every overload of that name gets the fixed answer.
     * The cause of an InvocationTargetException is rethrown so that callers see the real
     * exception, not the reflection wrapper.
     */
    private static InvocationHandler delegate(Object target, String method, Object answer) {
        return (proxy, called, arguments) -> {
            if (called.getName().equals(method)) {
                return answer;
            }
            try {
                return called.invoke(target, arguments);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        };
    }
}
