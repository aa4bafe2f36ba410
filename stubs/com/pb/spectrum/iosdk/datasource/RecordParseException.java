/*
 * Stand-in for the host platform's data-source SDK: a record read from a data source could not be
 * parsed.
 */
package com.pb.spectrum.iosdk.datasource;

public class RecordParseException extends Exception {

    private static final long serialVersionUID = 1L;
}
