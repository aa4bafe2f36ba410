/*
 * Converts property values between the typed forms callers use and the primitive forms written to
 * Neo4j. On write, Spectrum date types become millisecond numbers and BigDecimal becomes a
 * normalized char array. On read, the graph schema from GraphMetadataManager decides whether a
 * stored Long or char[] is turned back into Date, DateTime, Time or BigDecimal. The node and edge
 * providers choose which schema property map is consulted.
 */
package com.g1.dcg.graph.neo4j.upgrade.v10;

import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;

import java.math.BigDecimal;
import java.util.Map;

public class NeoUtils10 {
    private static final NodeMetadataPropertiesProvider NODE_METADATA_PROPERTIES_PROVIDER = new NodeMetadataPropertiesProvider();
    private static final EdgeMetadataPropertiesProvider EDGE_METADATA_PROPERTIES_PROVIDER = new EdgeMetadataPropertiesProvider();

    /**
     * Null passes through. Storable scalars are returned unchanged, and any type not handled below
     * throws UnsupportedOperationException.
     */
    public static Object convertPropertyValueToPrimitiveType(final Object value) {
        if (value == null) {
            return null;
        }
        final String name = value.getClass().getName();
        // Exact class names cover the common classes cheaply. The default branch repeats the
        // checks with instanceof so that subclasses are handled too.
        switch (name) {
            case "java.lang.String":
            case "java.lang.Integer":
            case "java.lang.Long":
            case "java.lang.Float":
            case "java.lang.Double":
            case "java.lang.Boolean":
                return value;

            case "com.pb.spectrum.api.datetime.Date":
                return ((Date) value).getTimeInMilliSeconds();

            case "com.pb.spectrum.api.datetime.DateTime":
                return ((DateTime) value).getTimeInMilliSeconds();

            case "com.pb.spectrum.api.datetime.Time":
                // Only the milliseconds within the day are kept, which is how
                // getPrimitiveFromValue rebuilds a Time from a Long.
                return ((Time) value).getMillisOfDay();

            case "java.math.BigDecimal":
                // Normalization gives equal values the same characters, so "1.500" and "1.5" both
                // store "1.5".
                return normalizeBigDecimalString(value.toString()).toCharArray();

            // Matching on the class name lets a Groovy GString be stored as a String without
            // referencing the Groovy class.
            case "org.codehaus.groovy.runtime.GStringImpl":
                return value.toString();

            default:
                if (value instanceof Date) {
                    return ((Date) value).getTimeInMilliSeconds();
                } else if (value instanceof DateTime) {
                    return ((DateTime) value).getTimeInMilliSeconds();
                } else if (value instanceof Time) {
                    return ((Time) value).getMillisOfDay();
                } else if (value instanceof BigDecimal) {
                    return normalizeBigDecimalString(value.toString()).toCharArray();
                } else if (value instanceof CharSequence) {
                    // other CharSequence implementations, such as StringBuilder, are stored as a String
                    return value.toString();
                } else {
                    throw new UnsupportedOperationException("Unsupported type: " + name);
                }
        }
    }

    public static Object getFromPrimitiveNodeValue(GraphMetadataManager graphMetadataManager, String propertyName, final Object propertyValue) {
        return getPrimitiveFromValue(NODE_METADATA_PROPERTIES_PROVIDER, graphMetadataManager, propertyName, propertyValue);
    }

    public static Object getFromPrimitiveEdgeValue(GraphMetadataManager graphMetadataManager, String propertyName, final Object propertyValue) {
        return getPrimitiveFromValue(EDGE_METADATA_PROPERTIES_PROVIDER, graphMetadataManager, propertyName, propertyValue);
    }

    /**
     * A Long becomes a date type only when the schema declares the property as date, datetime or
     * time. A char[] becomes a BigDecimal only for bigdecimal. Unknown properties and other values
     * are returned as stored.
     */
    private static Object getPrimitiveFromValue(MetadataPropertiesProvider propertiesProvider, GraphMetadataManager graphMetadataManager, String propertyName, final Object propertyValue) {
        if (propertyValue == null) {
            return null;
        }
        if (propertyValue instanceof Long) {
            // The schema map is fetched again on every conversion.
            final TypedGraphPropertyImpl typedGraphProperty = propertiesProvider.getContainerProperties(graphMetadataManager).get(propertyName);
            if (typedGraphProperty != null) {
                switch (typedGraphProperty.getType()) {
                    case "date":
                        return new Date((Long) propertyValue);
                    case "datetime":
                        return new DateTime((Long) propertyValue);
                    case "time":
                        return new Time((Long) propertyValue);
                }
            }
        } else if (propertyValue instanceof char[]) {
            final TypedGraphPropertyImpl typedGraphProperty = propertiesProvider.getContainerProperties(graphMetadataManager).get(propertyName);
            if (typedGraphProperty != null && typedGraphProperty.getType().equals("bigdecimal")) {
                return new BigDecimal((char[]) propertyValue);
            }
        }
        return propertyValue;
    }

    /**
     * Removes trailing fractional zeros and rewrites an integer's trailing zeros as an exponent:
     * "-1.50" gives "-1.5", "2.0" gives "2", "100" gives "1E+2", and "0.00" or "0E+3" gives "0".
     */
    private static String normalizeBigDecimalString(final String s) {
        final char[] chars = s.toCharArray();
        final StringBuilder sb = new StringBuilder(chars.length);
        // dot is the index of the decimal point. lastWritten is the index of the last input
        // character copied into sb. lastNonZero is the index of the last character that is not a
        // deferred zero.
        int dot = -1, lastWritten = -1, lastNonZero = -1;
        boolean nonZero = false, e = false;
        for (int charsLength = chars.length, i = 0; i < charsLength; i++) {
            char c = chars[i];
            switch (c) {
                case '.':
                    dot = i;
                    break;
                case '0':
                    // Zeros in the integer part or in the exponent are copied at once. Zeros after
                    // the dot are deferred, so trailing ones are dropped.
                    if (e || dot == -1) {
                        sb.append(c);
                        lastWritten = i;
                        break;
                    }
                    break;
                case 'e':
                case 'E':
                    if (nonZero) {
                        e = true;
                        if (lastWritten == -1 && lastNonZero == -1) {
                            sb.append(chars, lastWritten + 1, lastNonZero - lastWritten);
                        }
                        sb.append('E');
                        lastWritten = lastNonZero = i;
                        break;
                    }
                    // An exponent reached before any nonzero digit means the value is zero.
                    return "0";
                default:
                    nonZero = nonZero || (c >= '1' && c <= '9');
                    // Copies everything since the last written character, which brings back a
                    // skipped dot or inner zeros: in "1.05" the '5' appends ".05".
                    sb.append(chars, lastWritten + 1, i - lastWritten);
                    lastWritten = lastNonZero = i;
                    break;
            }
        }
        if (!nonZero) {
            return "0";
        } else if (!e) {
            // The dot index equals the output length only when nothing after the dot was kept, so
            // the value is handled as an integer.
            if (dot == sb.length()) {
                dot = -1;
            }
            // The trailing zeros are cut off and their count becomes the exponent. BigDecimal then
            // gives the canonical text, so "100" becomes "1E2" and prints as "1E+2", while "12"
            // becomes "12E0" and prints as "12".
            if (dot == -1 && sb.length() > 1) {
                final int length = sb.length();
                sb.setLength(lastNonZero + 1);
                sb.append('E');
                sb.append(length - lastNonZero - 1);
                return new BigDecimal(sb.toString()).toString();
            }
        }
        return sb.toString();
    }

    /**
     * Lets one conversion routine read either the node property map or the edge property map of
     * the schema.
     */
    private interface MetadataPropertiesProvider {
        Map<String, TypedGraphPropertyImpl> getContainerProperties(final GraphMetadataManager graphMetadataManager);
    }

    private static class NodeMetadataPropertiesProvider implements MetadataPropertiesProvider {
        @Override
        public Map<String, TypedGraphPropertyImpl> getContainerProperties(GraphMetadataManager graphMetadataManager) {
            return graphMetadataManager.getGraphSchema(Long.MAX_VALUE, 0L)
                    .getNodeProperties();
        }
    }

    private static class EdgeMetadataPropertiesProvider implements MetadataPropertiesProvider {
        @Override
        public Map<String, TypedGraphPropertyImpl> getContainerProperties(GraphMetadataManager graphMetadataManager) {
            return graphMetadataManager.getGraphSchema(Long.MAX_VALUE, 0L)
                    .getEdgeProperties();
        }
    }
}
