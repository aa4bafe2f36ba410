package com.g1.cdq.datasource;

/**
 * {@link Exception} thrown when a JDBC statement cannot be built from the reader's configuration,
 * such as when no fields are mapped or a sort column is not among them.
 */
public class JdbcMetadataException extends Exception {

    /**
     * Keeps the given message, which should name what in the configuration could not be turned
     * into SQL.
     */
    public JdbcMetadataException(String message) {
        super(message);
    }

    /**
     * With no message of its own, getMessage() gives the cause's toString(), as for
     * Exception(Throwable).
     */
    public JdbcMetadataException(Throwable cause) {
        super(cause);
    }
}
