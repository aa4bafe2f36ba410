package com.g1.dcg.graph.metadata;

import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;

import java.math.BigDecimal;

/**
 * The type names that the model schema records for property values: string, int, long, float,
 * double, boolean, bigdecimal, date, datetime and time.
 */
public class GraphTypes {

    /**
     * These strings are the type names written into the schema, so changing one changes what
     * stored schemas are read as.
     */
    private static final String STRING = "string";
    private static final String INT = "int";
    private static final String LONG = "long";
    private static final String FLOAT = "float";
    private static final String DOUBLE = "double";
    private static final String BOOLEAN = "boolean";
    private static final String BIGDECIMAL = "bigdecimal";
    private static final String DATE = "date";
    private static final String DATETIME = "datetime";
    private static final String TIME = "time";

    /**
     * Only static members; not to be made.
     */
    private GraphTypes() {
    }

    /**
     * The schema type name of a property value. A null value has no type and gives null; any text
     * (a String or another CharSequence such as a Groovy GString) is a string. A value of any other
     * class cannot be stored in a model and is refused.
     */
    public static String getObjectType(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof CharSequence) {
            return STRING;
        } else if (value instanceof Integer) {
            return INT;
        } else if (value instanceof Long) {
            return LONG;
        } else if (value instanceof Float) {
            return FLOAT;
        } else if (value instanceof Double) {
            return DOUBLE;
        } else if (value instanceof Boolean) {
            return BOOLEAN;
        } else if (value instanceof BigDecimal) {
            return BIGDECIMAL;
        } else if (value instanceof Date) {
            return DATE;
        } else if (value instanceof DateTime) {
            return DATETIME;
        } else if (value instanceof Time) {
            return TIME;
        }
        // The value is non-null here, so its class can be named in the message.
        throw new IllegalArgumentException("Unsupported property value type: " + value.getClass().getName());
    }
}
