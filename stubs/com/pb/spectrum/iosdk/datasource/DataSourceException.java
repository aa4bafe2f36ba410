/*
 * Stand-in for the host platform's data-source SDK: a data source could not be opened, read or
 * closed.
 */
package com.pb.spectrum.iosdk.datasource;

public class DataSourceException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataSourceException(String message) {
        super(message);
    }

    public DataSourceException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataSourceException(Throwable cause) {
        super(cause);
    }
}
