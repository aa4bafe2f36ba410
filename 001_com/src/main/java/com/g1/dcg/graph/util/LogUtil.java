package com.g1.dcg.graph.util;

import org.apache.commons.logging.Log;

public class LogUtil
{
    /**
     * Utility to log an Exception with a message to a given log<br>
     * The Exception is assumed to be "acceptable" but yet should be logged as a warning
     *
     * @param log The given log
     * @param message Message to log
     * @param e The Exception to log
     */
    public static void logExceptionAsWarning(Log log, String message, Throwable e)
    {
        log.warn(message, e);
    }

    /**
     * Utility to log an Exception with a message to a given log<br>
     * The Exception is assumed to be "acceptable" but yet should be logged as a debug log
     *
     * @param log The given log
     * @param message Message to log
     * @param e The Exception to log
     */
    private static void logExceptionAsDebug(Log log, String message, Throwable e)
    {
        if (log.isDebugEnabled()) {
            log.debug(message, e);
        }
    }

    /**
     * Utility to log a message without an Exception as a warning to a given log<br>
     *
     * @param log The given log
     * @param message Message to log
     */
    public static void logExceptionAsWarning(Log log, String message )
    {
        // Wraps the message in a LogMessage so the warning carries the caller's stack trace.
        logExceptionAsWarning(log, message, new LogMessage(message));
    }

    /**
     * Utility to log an Exception as a debug log to a given log - only performed if debug is enabled<br>
     *
     * @param log The given log
     * @param message Message to log
     */
    public static void logExceptionAsDebug(Log log, String message)
    {
        // Checked before building the LogMessage, so no stack trace is captured when debug is off.
        if (log.isDebugEnabled()) {
            logExceptionAsDebug(log, message, new LogMessage(message));
        }
    }

    /*
     * Log and throw exception if the given exception is not null
     * @param log the log to use
     * @param message description of the operation being performed with the exception
     * @param exception the exception to check and throw
     */
    public static void throwRuntimeException(Log log, String message, Exception exception) {
        // A null exception is a no-op, so callers can pass a possibly-null result unconditionally.
        if (exception != null) {
            LogUtil.logExceptionAsWarning(log, message, exception);
            // The thrown message joins both texts, e.g. "load: timeout", and keeps the original as
            // the cause.
            throw new RuntimeException(message + ": " + exception.getMessage(), exception);
        }
    }


}
