package com.g1.cdq.datasource;

/**
 * {@link Exception} thrown to indicate that a JDBC reader or
 * writer had a non-recoverable error
 *
 */
class JdbcReaderWriterException extends Exception {

    /**
     * Checked exception, so callers must catch or declare it.
     */
    public JdbcReaderWriterException() {
    }

    public JdbcReaderWriterException(String message) {
        super(message);
    }

    public JdbcReaderWriterException(Throwable cause) {
        super(cause);
    }

    public JdbcReaderWriterException(String message, Throwable cause) {
        super(message, cause);
    }
}
