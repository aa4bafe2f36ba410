package com.g1.dcg.graph.util;

/**
 * Used to convey a log message within an Exception that includes a stack trace
 */
public class LogMessage extends RuntimeException
{
    public LogMessage(String message)
    {
        super(message);
    }
}
