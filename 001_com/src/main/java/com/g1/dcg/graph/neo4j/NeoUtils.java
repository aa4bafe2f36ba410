/*
 * Converts property values between the application's value types (Spectrum dates and times,
 * BigDecimal, Groovy strings) and the primitives kept in Neo4j, and turns TinkerPop HasContainer
 * filters into parameterised Cypher. convertPropertyValueToPrimitiveType reduces values to
 * primitives, and getValueFromPrimitive rebuilds them from the property's declared type in the
 * graph schema as of a timestamp, read through a node or edge provider.
 * getPrimitiveFromQueryArgument parses query arguments by the node property type into the same
 * primitive form. BigDecimals are kept as the char[] of a normalized string, and like
 * case-insensitive strings they get an extra index value under a "_stp_index_" key.
 * hasContainersToCypherQuery fills a caller-supplied parameter map whose names come from one
 * shared counter, and it throws on negated, and/or and fuzzy predicates.
 */
package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.process.traversal.Compare;
import org.apache.tinkerpop.gremlin.process.traversal.Contains;
import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.step.util.HasContainer;
import org.apache.tinkerpop.gremlin.process.traversal.util.AndP;
import org.apache.tinkerpop.gremlin.process.traversal.util.OrP;

import util.DcgCompare;
import util.EditDistanceBiPredicate;
import util.QueryOperations;
import util.SimilarityBiPredicate;

public class NeoUtils {

    /**
     * Stateless strategies that let getValueFromPrimitive share one conversion path while reading
     * types from either the schema's node or its edge property map.
     */
    private static final NodeMetadataPropertiesProvider NODE_METADATA_PROPERTIES_PROVIDER = new NodeMetadataPropertiesProvider();
    private static final EdgeMetadataPropertiesProvider EDGE_METADATA_PROPERTIES_PROVIDER = new EdgeMetadataPropertiesProvider();

    /**
     * Store files that checkValidModelPath requires directly inside a model directory; the first
     * one missing is named in the exception.
     */
    private static final String[] REQUIRED_FILES = new String[]{
            "neostore",
            "neostore.nodestore.db",
            "neostore.propertystore.db",
            "neostore.propertystore.db.arrays",
            "neostore.propertystore.db.index",
            "neostore.propertystore.db.index.keys",
            "neostore.propertystore.db.strings",
            "neostore.relationshipstore.db",
            "neostore.relationshiptypestore.db",
            "neostore.relationshiptypestore.db.names"};
    /**
     * A single empty label used when no labels are given, so hasContainersToCypherQuery emits
     * exactly one unlabeled MATCH (n) rather than no query at all.
     */
    private static final Set<String> EMPTY_LABEL_SET = Collections.singleton("");
    /**
     * Characters escaped with a backslash by convertToWildCardsString so they match literally; '*'
     * and '?' are not here because they are the wildcard tokens.
     */
    private static final String REGEX_CHARS = "[]{}().$^+";

    // Called to store props in neo4j
    static Object convertPropertyValueToPrimitiveType(final String propertyName, final Object value) {
        if (value == null) {
            return null;
        }
        // Dispatch is on the exact runtime class name, so subclasses of the listed types skip
        // these cases and reach the instanceof checks in default; a Groovy GString is matched by
        // its class name and stored as a plain String.
        switch (value.getClass().getName()) {
            case "java.lang.String":
            case "java.lang.Integer":
            case "java.lang.Long":
            case "java.lang.Float":
            case "java.lang.Double":
            case "java.lang.Boolean":
                // Types Neo4j stores natively are returned unchanged.
                return value;
            case "com.pb.spectrum.api.datetime.Date":
                // Date and DateTime are stored as their millisecond value; getValueFromPrimitive
                // turns a Long back into the type the schema declares.
                return ((com.pb.spectrum.api.datetime.Date) value).getTimeInMilliSeconds();
            case "com.pb.spectrum.api.datetime.DateTime":
                return ((com.pb.spectrum.api.datetime.DateTime) value).getTimeInMilliSeconds();
            case "com.pb.spectrum.api.datetime.Time":
                // Time keeps only its milliseconds within the day, so no date part is stored.
                return ((com.pb.spectrum.api.datetime.Time) value).getMillisOfDay();
            case "java.math.BigDecimal": {
                // Stored as the char[] of the normalized string, so values differing only in
                // scale, such as 42.0 and 42.000, give the same array; the char[] type is what
                // getValueFromPrimitive and getNodeIndexValue treat as a BigDecimal.
                final String bdString = NeoUtils.normalizeBigDecimalString(value.toString());
                final char[] bdStringAsCharArray = bdString.toCharArray();
                return bdStringAsCharArray;
            }
            case "org.codehaus.groovy.runtime.GStringImpl":
                return value.toString();
            default:
                // Subclasses of the datetime and BigDecimal types are converted exactly like the
                // exact-class cases above.
                if (value instanceof com.pb.spectrum.api.datetime.Date) {
                    return ((com.pb.spectrum.api.datetime.Date) value).getTimeInMilliSeconds();
                } else if (value instanceof com.pb.spectrum.api.datetime.DateTime) {
                    return ((com.pb.spectrum.api.datetime.DateTime) value).getTimeInMilliSeconds();
                } else if (value instanceof com.pb.spectrum.api.datetime.Time) {
                    return ((com.pb.spectrum.api.datetime.Time) value).getMillisOfDay();
                } else if (value instanceof BigDecimal) {
                    final String bdString = NeoUtils.normalizeBigDecimalString(value.toString());
                    final char[] bdStringAsCharArray = bdString.toCharArray();
                    return bdStringAsCharArray;

                } else if (value instanceof CharSequence) {
                    return value.toString();
                } else {
                    // Every other type, including collections and arrays, fails here with the
                    // property named.
                    throw new UnsupportedOperationException(propertyName + " has unsupported type: " + value.getClass().getSimpleName());
                }
        }
    }

    // retrieved from neo4j
    static Object getFromPrimitiveNodeValue(GraphMetadataManager graphMetadataManager, String propertyName, Object propertyValue, long startTimestamp, long startTimestampNanos) {
        // Resolves the declared type from the schema's node properties.
        return getValueFromPrimitive(NODE_METADATA_PROPERTIES_PROVIDER, graphMetadataManager, propertyName, propertyValue, startTimestamp, startTimestampNanos);
    }

    // retrieved from neo4j
    static Object getFromPrimitiveEdgeValue(GraphMetadataManager graphMetadataManager, String propertyName, Object propertyValue, long startTimestamp, long startTimestampNanos) {
        // Resolves the declared type from the schema's edge properties.
        return getValueFromPrimitive(EDGE_METADATA_PROPERTIES_PROVIDER, graphMetadataManager, propertyName, propertyValue, startTimestamp, startTimestampNanos);
    }

    /**
     * Rebuilds an application value from what Neo4j returned, using the property's declared type
     * in the schema as of startTimestamp and startTimestampNanos. Only Long and char[] values are
     * rewrapped; any other value, and every value when graphMetadataManager is null or the
     * property is not in the schema, is returned as stored. Example: Long 86400000 for a property
     * declared "date" becomes new Date(86400000L).
     */
    static Object getValueFromPrimitive(MetadataPropertiesProvider propertiesProvider, GraphMetadataManager graphMetadataManager, String propertyName, Object propertyValue, long startTimestamp, long startTimestampNanos) {
        if (propertyValue == null) {
            return null;
        }
        if (graphMetadataManager != null) {
            if (propertyValue instanceof Long) {
                // The schema is fetched only for Long and char[] values, so strings, doubles and
                // booleans skip the lookup.
                TypedGraphPropertyImpl typedGraphProperty = propertiesProvider.getContainerProperties(graphMetadataManager, startTimestamp, startTimestampNanos).get(propertyName);

                if (typedGraphProperty != null) {
                    // A Long under any other declared type, for example "long", falls out of the
                    // switch and is returned unchanged.
                    switch (typedGraphProperty.getType()) {

                        case "date":
                            return new com.pb.spectrum.api.datetime.Date((Long) propertyValue);
                        case "datetime":
                            return new com.pb.spectrum.api.datetime.DateTime((Long) propertyValue);
                        case "time":
                            return new com.pb.spectrum.api.datetime.Time((Long) propertyValue);
                    }
                }

            } else if (propertyValue instanceof char[]) {
                TypedGraphPropertyImpl typedGraphProperty = propertiesProvider.getContainerProperties(graphMetadataManager, startTimestamp, startTimestampNanos).get(propertyName);
                // A char[] becomes a BigDecimal only when the schema says "bigdecimal"; otherwise
                // the raw array is returned.
                if (typedGraphProperty != null && typedGraphProperty.getType().equals("bigdecimal")) {
                    return new BigDecimal((char[]) propertyValue);
                }
            }
        }
        return propertyValue;
    }

    /**
     * Turns a query argument into the primitive form convertPropertyValueToPrimitiveType writes,
     * so comparisons in Neo4j line up with stored values. The type always comes from the current
     * schema's node properties, and metadataManager must not be null. Strings are parsed by
     * declared type; non-strings of the declared class are converted directly.
     */
    public static Object getPrimitiveFromQueryArgument(GraphMetadataManager metadataManager, String propertyName, Object queryArgument) {
        if (queryArgument == null) {
            return null;
        }
        TypedGraphPropertyImpl typedGraphProperty = metadataManager.getGraphSchema().getNodeProperties().get(propertyName);
        // A non-string whose exact class differs from the declared type is stringified and
        // reparsed below; e.g. Integer 5 for a "long" property becomes "5" and then a Long via
        // parseNumber. Values of undeclared or unknown-typed properties keep their class.
        if (!(queryArgument instanceof String)) {
            Class classForType = getClassForType(typedGraphProperty);
            if (classForType != null && !classForType.equals(queryArgument.getClass())) {
                queryArgument = queryArgument.toString();
            }
        }

        // A string for a property missing from the schema skips this switch and the else-if chain
        // below, and is returned as given.
        if ((queryArgument instanceof String)) {
            String stringValue = (String) queryArgument;
            if (typedGraphProperty != null) {
                switch (typedGraphProperty.getType()) {
                    case "date":
                        return com.pb.spectrum.api.datetime.Date.valueOf(stringValue).getTimeInMilliSeconds();
                    case "datetime":
                        return com.pb.spectrum.api.datetime.DateTime.valueOf(stringValue).getTimeInMilliSeconds();
                    case "time":
                        return com.pb.spectrum.api.datetime.Time.valueOf(stringValue).getMillisOfDay();
                    case "bigdecimal":
                        // Passing through BigDecimal first lets "42.00" and "4.2E+1" both
                        // normalize to "42", the same char[] the write path stores.
                        final String bdString = NeoUtils.normalizeBigDecimalString(new BigDecimal(stringValue).toString());
                        final char[] bdStringAsCharArray = bdString.toCharArray();
                        return bdStringAsCharArray;
                    case "double":
                        return new Double(stringValue);
                    case "boolean":
                        return Boolean.valueOf(stringValue);
                    case "float":
                        // Float arguments come back as double, both when parsed here and in the
                        // Float branch below.
                        return Float.valueOf(stringValue).doubleValue();
                    case "int":
                        // Integer and long parsing goes to QueryOperations.parseNumber with an
                        // exact constructor and a Double narrowing function.
                        return QueryOperations.parseNumber(stringValue, Integer::new, Double::intValue);
                    case "long":
                        return QueryOperations.parseNumber(stringValue, Long::new, Double::longValue);
                    case "string":
                        return queryArgument;
                    default:
                        return queryArgument;
                }
            }
        } else if (queryArgument instanceof java.math.BigDecimal) {
            final String bdString = NeoUtils.normalizeBigDecimalString(queryArgument.toString());
            final char[] bdStringAsCharArray = bdString.toCharArray();
            return bdStringAsCharArray;
        } else if (queryArgument instanceof com.pb.spectrum.api.datetime.Date) {
            return ((com.pb.spectrum.api.datetime.Date) queryArgument).getTimeInMilliSeconds();
        } else if (queryArgument instanceof com.pb.spectrum.api.datetime.DateTime) {
            return ((com.pb.spectrum.api.datetime.DateTime) queryArgument).getTimeInMilliSeconds();
        } else if (queryArgument instanceof com.pb.spectrum.api.datetime.Time) {
            return ((com.pb.spectrum.api.datetime.Time) queryArgument).getMillisOfDay();
        } else if (queryArgument instanceof Float) {
            return ((Float) queryArgument).doubleValue();
        }
        return queryArgument;
    }

    /**
     * Maps a declared type name to the class an argument must have to avoid reparsing as a string;
     * null for a missing property, a missing type or an unknown type name.
     */
    private static Class getClassForType(TypedGraphPropertyImpl typedGraphProperty) {
        if ((typedGraphProperty == null) || (typedGraphProperty.getType() == null)) {
            return null;
        }
        switch (typedGraphProperty.getType()) {
            case "date":
                return com.pb.spectrum.api.datetime.Date.class;
            case "datetime":
                return com.pb.spectrum.api.datetime.DateTime.class;
            case "time":
                return com.pb.spectrum.api.datetime.Time.class;
            case "bigdecimal":
                return java.math.BigDecimal.class;
            case "double":
                return Double.class;
            case "boolean":
                return Boolean.class;
            case "float":
                return Float.class;
            case "int":
                return Integer.class;
            case "long":
                return Long.class;
            case "string":
                return String.class;
            default:
                return null;
        }
    }

    static String getIndexedKey(GraphMetadataManager graphMetadataManager, String propertyName, String defaultPropertyName) {
        String type = graphMetadataManager.getNodePropertyType(propertyName);
        PropertyIndexType indexType = graphMetadataManager.getNodePropertyIndexType(propertyName);
        return getIndexedKey(type, indexType, propertyName, defaultPropertyName);
    }

    public static String getIndexedKey(String type, PropertyIndexType indexType, String propertyName, String defaultPropertyName) {
        // Only BigDecimal properties and case-insensitive string properties use a separate key,
        // the name prefixed with "_stp_index_"; e.g. a bigdecimal "price" gives
        // "_stp_index_price", while a plain long property returns defaultPropertyName.
        return isIndexedSeparately(type, indexType) ? "_stp_index_" + propertyName : defaultPropertyName;
    }

    static boolean isIndexedSeparately(GraphMetadataManager graphMetadataManager, String propertyName) {
        return isIndexedSeparately(graphMetadataManager.getNodePropertyType(propertyName), graphMetadataManager.getNodePropertyIndexType(propertyName));
    }

    private static boolean isIndexedSeparately(String type, PropertyIndexType indexType) {
        return "bigdecimal".equals(type) || ("string".equals(type) && (indexType == PropertyIndexType.CASEINSENSITIVE));
    }

    /**
     * Computes the value stored under the separate index key; a property with no index type in the
     * schema counts as NONE.
     */
    public static Object newNodeIndexValue(GraphMetadataManager graphMetadataManager, String propertyName, Object primitiveValue) {
        PropertyIndexType indexType = getNodePropertyIndexType(graphMetadataManager, propertyName);
        return getNodeIndexValue(indexType, primitiveValue);
    }

    public static Object getNodeIndexValue(PropertyIndexType indexType, Object primitiveValue) {
        // A char[] is the stored BigDecimal form, so it is indexed as its double value.
        if (primitiveValue instanceof char[]) {
            return new BigDecimal((char[]) primitiveValue).doubleValue();
        } else if (indexType == PropertyIndexType.CASEINSENSITIVE) {
            // Case-insensitive values are lowercased, element by element for collections; anything
            // else gets no separate index value.
            return NeoUtils.toLowerCase(primitiveValue);
        } else {
            return null; // Not indexed separately
        }
    }

    /**
     * Recurses through nested collections; a collection always comes back as a new List, so a Set
     * input returns as a List. Non-string elements are unchanged.
     */
    private static <V> V toLowerCase(V value) {
        if (value instanceof String) {
            V indexValue = (V) ((String) value).toLowerCase();
            return indexValue;
        } else if (value instanceof Collection) {
            return (V) ((Collection) value).stream().map(NeoUtils::toLowerCase).collect(Collectors.toList());
        } else {
            return value;
        }
    }


    /**
     * Maps a missing index type to NONE so callers never see null.
     */
    static PropertyIndexType getNodePropertyIndexType(GraphMetadataManager graphMetadataManager, String propertyName) {
        PropertyIndexType nodePropertyIndexType = graphMetadataManager.getNodePropertyIndexType(propertyName);
        return (nodePropertyIndexType == null) ? PropertyIndexType.NONE : nodePropertyIndexType;
    }

    /**
     * Returns one canonical string per numeric value, so BigDecimals equal in value but differing
     * in scale, like 42, 42.0 and 42.000, all yield "42". Any all-zero input, including 0E-8,
     * yields "0".
     */
    public static String normalizeBigDecimalString(String s) {

        final char[] chars = s.toCharArray();
        final StringBuilder sb = new StringBuilder(chars.length);
        // Ignore trailing zeros after . e.g. 42.000000
        // Can't ignore trailing zeros in 42000000
        // Need to account for E00000
        int dot = -1, lastWritten = -1, lastNonZero = -1;
        // dot is the input index of '.', lastWritten the last input index copied to sb,
        // lastNonZero the last index holding anything but '0'; e marks that the exponent has
        // begun.
        boolean e = false, nonZero = false;
        for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
            char c = chars[i];
            switch (c) {
                case '.':
                    dot = i;
                    break;
                case 'E':
                case 'e':
                    if (!nonZero) {
                        return "0"; // 0E999999
                    }
                    // Fractional zeros just before the exponent are dropped because lastWritten
                    // jumps past them, so 4.20E+5 becomes 4.2E+5.
                    e = true;
                    if (lastWritten == -1 && lastNonZero == -1) {
                        sb.append(chars, lastWritten + 1, lastNonZero - lastWritten);
                    }
                    sb.append('E');
                    lastWritten = lastNonZero = i;
                    break;
                case '0':
                    // Integer-part and exponent zeros are copied at once; fractional zeros are
                    // held back.
                    if (e || dot == -1) { // Zero before the dot or in the exponent
                        sb.append(c);
                        lastWritten = i;
                    } // else Ignore
                    break;
                default:
                    nonZero = nonZero || (c >= '1' && c <= '9');
                    // Copies everything since the last written index, which brings back held-back
                    // zeros once a later digit follows: in 42.05 the '5' copies ".05", while
                    // 42.000 never writes them.
                    sb.append(chars, lastWritten + 1, i - lastWritten);
                    lastWritten = lastNonZero = i;
            }
        }
        if (!nonZero) {
            return "0";
        }
        // When every fractional digit was dropped, sb ends exactly where the dot was, so the value
        // is treated as an integer. Only fractional characters are ever skipped, so sb indexes
        // still equal input indexes and lastNonZero can cut sb.
        if (!e) {
            if (dot == sb.length()) {
                dot = -1;
            }
            // Trailing integer zeros move into an exponent and BigDecimal renders the result: 42
            // becomes 42E0 and then "42", while 42000 becomes 42E3 and then "4.2E+4".
            // Single-character results skip this.
            if (dot == -1 && sb.length() > 1) {
                int length = sb.length();
                sb.setLength(lastNonZero + 1);
                sb.append('E');
                sb.append(length - lastNonZero - 1);
                return new BigDecimal(sb.toString()).toString();
            }
        }
        return sb.toString();
    }

    /**
     * Same probe over nodes of every label.
     */
    public static String indexedPropertyExceedsMaxLengthCypherQuery(String propertyName) {
        return indexedPropertyExceedsMaxLengthCypherQuery(propertyName, null);
    }

    /**
     * Builds a Cypher probe returning at most one node, optionally restricted to label entityType,
     * whose property converted with toString is over 4039 bytes; it relies on the APOC function
     * apoc.text.byteCount. Both names are backtick-quoted.
     */
    public static String indexedPropertyExceedsMaxLengthCypherQuery(String propertyName, String entityType) {
        if (entityType == null) {
            entityType = "";
        } else {
            entityType = ':' + quoteIdentifier(entityType);
        }
        final String quotedProperty = quoteIdentifier(propertyName);
        return "MATCH (n" + entityType + ") WHERE EXISTS(n." + quotedProperty + ") " +
                "AND apoc.text.byteCount(toString(n." + quotedProperty + ")) > " + 4039 + " return n limit 1";
    }

    /**
     * Same probe over nodes of every label.
     */
    public static String isPropertyStringCypherQuery(String propertyName) {
        return isPropertyStringCypherQuery(propertyName, null);
    }

    /**
     * Builds a one-row query telling whether the first matching node with the property holds it as
     * a Cypher STRING; without ORDER BY, which node comes first is not fixed.
     */
    public static String isPropertyStringCypherQuery(String propertyName, String entityType) {
        if (entityType == null) {
            entityType = "";
        } else {
            entityType = ':' + quoteIdentifier(entityType);
        }
        final String quotedProperty = quoteIdentifier(propertyName);
        return "MATCH (n" + entityType + ") WHERE EXISTS(n." + quotedProperty + ") " +
                "return apoc.meta.type(n." + quotedProperty + ") = 'STRING' as value limit 1";
    }

    /**
     * Backtick-quotes a Cypher identifier, doubling any embedded backtick, so a`b becomes `a``b`;
     * name must not be null.
     */
    public static String quoteIdentifier(String name) {
        return '`' + name.replace("`", "``") + '`';
    }

    /**
     * Accepts only keys that start with a letter or underscore followed by letters, digits or
     * underscores, because newQuery writes keys unquoted into both n.key and the $key parameter
     * name; "first_name" passes, "first-name" throws. Character.isLetter also accepts non-ASCII
     * letters.
     */
    private static String requireIdentifier(String key) {
        if (key == null || key.isEmpty() || !(Character.isLetter(key.charAt(0)) || key.charAt(0) == '_')) {
            throw new IllegalArgumentException("Invalid property key: " + key);
        }
        for (int i = 1; i < key.length(); i++) {
            final char c = key.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '_')) {
                throw new IllegalArgumentException("Invalid property key: " + key);
            }
        }
        return key;
    }

    /**
     * Reparses a number held as text, possibly with grouping commas or a plus sign, into the
     * property's query primitive; the property must exist in the current node schema. Example:
     * "+1,250" for a "long" property parses to Long 1250, and "1250" then becomes a Long through
     * getPrimitiveFromQueryArgument.
     */
    static Object deNormalizeNumberAsString(GraphMetadataManager graphMetadataManager, String propertyName, Object propertyValue) {
        final TypedGraphPropertyImpl typedGraphProperty = graphMetadataManager.getGraphSchema().getNodeProperties().get(propertyName);
        // Date, datetime and time values are returned untouched.
        switch (typedGraphProperty.getType()) {
            case "date":
                return propertyValue;

            case "datetime":
                return propertyValue;

            case "time":
                return propertyValue;

            default:
                if (propertyValue instanceof Double) {
                    // NaN and infinite doubles bypass DecimalFormat and go on as their
                    // Double.toString text.
                    if (Double.isNaN((Double) propertyValue) || Double.isInfinite((Double) propertyValue)) {
                        return getPrimitiveFromQueryArgument(graphMetadataManager, propertyName, propertyValue.toString());
                    }
                }
                final DecimalFormat df = new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance(Locale.ROOT));
                // For bigdecimal properties parsing yields a BigDecimal with all digits kept;
                // otherwise DecimalFormat yields a Long when the value is integral and fits, else
                // a Double.
                df.setParseBigDecimal("bigdecimal".equals(typedGraphProperty.getType()));
                // With a ParsePosition, parsing starts at the first character and stops at the
                // first one it cannot use rather than throwing.
                final Number num = df.parse(propertyValue.toString().replace("+", ""), new ParsePosition(0));
                return getPrimitiveFromQueryArgument(graphMetadataManager, propertyName, num.toString());
        }
    }

    /**
     * Checks only that each REQUIRED_FILES entry exists under path, so a missing directory fails
     * on the first file name.
     */
    static void checkValidModelPath(File path) {
        for (String file : REQUIRED_FILES) {
            if (!new File(path, file).exists()) {
                throw new IllegalArgumentException(path.getAbsolutePath() + " is not a valid model path. " +
                        "Missing: " + file);
            }
        }
    }

    /**
     * Builds one MATCH, WHERE, RETURN block per label, joined by UNION, with every container
     * ANDed; values go into params and never into the text. Example: labels A then B with name eq
     * "x" give MATCH (n:`A`) WHERE n.name = $name0 RETURN n UNION MATCH (n:`B`) WHERE n.name =
     * $name1 RETURN n, on separate lines, with name0 and name1 both "x". LIMIT applies to each
     * block separately.
     */
    static String hasContainersToCypherQuery(Set<String> nodeLabels, List<HasContainer> hasContainers, int maxResults, Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        boolean firstLabel = true;
        // Shared across labels and containers so each parameter name is unique in the whole UNION
        // query; it only ever moves forward, leaving gaps after clauses that advance it
        // themselves.
        final AtomicInteger idx = new AtomicInteger(0);

        for (String nodeLabel : nodeLabels.isEmpty() ? EMPTY_LABEL_SET : nodeLabels ) {
            if (!firstLabel) {
                sb.append("UNION\n");
            }
            firstLabel = false;
            if ("".equals(nodeLabel)) {
                sb.append("MATCH (n)\n");
            } else {
                sb.append("MATCH (n:")
                        .append(quoteIdentifier(nodeLabel))
                        .append(")\n");
            }
            if (!hasContainers.isEmpty()) {
                sb.append("WHERE ");
                boolean firstKey = true;
                for (HasContainer hasContainer : hasContainers) {
                    P<Object> predicate = (P) hasContainer.getPredicate();
                    String key = hasContainer.getKey();
                    if (!firstKey) {
                        sb.append(" AND ");
                    }
                    firstKey = false;
                    newQuery(sb, predicate, key, params, idx);
                    // Advanced after the container's clause so the next container starts on a
                    // fresh suffix.
                    idx.incrementAndGet();
                }
                sb.append('\n');
            }
            sb.append("RETURN n\n");
            // Zero or a negative maxResults adds no LIMIT.
            if (maxResults > 0) {
                sb.append("LIMIT ")
                        .append(maxResults)
                        .append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Appends one condition for a container, storing its value under key + index, which the text
     * references as $key + index. Operators are matched by identity against the Compare, Contains
     * and DcgCompare constants; within, containsAny and containsAll advance the counter once per
     * value.
     */
    private static StringBuilder newQuery(StringBuilder sb, P<?> predicate, String key, Map<String, Object> param, AtomicInteger index) {
        key = requireIdentifier(key);
        Object value = predicate.getValue();
        String valueName = "$" + key + index.get();
        final BiPredicate<?, ?> biPredicate = predicate.getBiPredicate();

        if ((biPredicate == Compare.eq) || (biPredicate == DcgCompare.equals)) {
            return newEqualsClause(sb, key, value, param, index);

        } else if (biPredicate == Compare.lt) {
            param.put(key + index.get(), value);
            return sb.append("n.").append(key).append(" < ").append(valueName);

        } else if (biPredicate == Compare.lte) {
            param.put(key + index.get(), value);
            return sb.append("n.").append(key).append(" <= ").append(valueName);

        } else if (biPredicate == Compare.gt) {
            param.put(key + index.get(), value);
            return sb.append("n.").append(key).append(" > ").append(valueName);

        } else if (biPredicate == Compare.gte) {
            param.put(key + index.get(), value);
            return sb.append("n.").append(key).append(" >= ").append(valueName);

        } else if (biPredicate == DcgCompare.inside) {
            // Range operators take an Object[] of two Numbers as bounds; these four and the four
            // negated forms below differ only in the method called and the two boolean flags
            // passed to QueryOperations.
            return QueryOperations.rangeQuery(sb, key, numberAt(value, 0), numberAt(value, 1), false, false, param, index);

        } else if (biPredicate == DcgCompare.not_outside) {
            return QueryOperations.rangeQuery(sb, key, numberAt(value, 0), numberAt(value, 1), true, true, param, index);

        } else if (biPredicate == DcgCompare.between) {
            return QueryOperations.rangeQuery(sb, key, numberAt(value, 0), numberAt(value, 1), true, false, param, index);

        } else if (biPredicate == DcgCompare.gt_lte) {
            return QueryOperations.rangeQuery(sb, key, numberAt(value, 0), numberAt(value, 1), false, true, param, index);

        } else if (biPredicate == DcgCompare.outside) {
            return QueryOperations.notInRageQuery(sb, key, numberAt(value, 0), numberAt(value, 1), true, true, param, index);

        } else if (biPredicate == DcgCompare.not_inside) {
            return QueryOperations.notInRageQuery(sb, key, numberAt(value, 0), numberAt(value, 1), false, false, param, index);

        } else if (biPredicate == DcgCompare.not_between) {
            return QueryOperations.notInRageQuery(sb, key, numberAt(value, 0), numberAt(value, 1), true, false, param, index);

        } else if (biPredicate == DcgCompare.not_gt_lte) {
            return QueryOperations.notInRageQuery(sb, key, numberAt(value, 0), numberAt(value, 1), false, true, param, index);

        } else if (biPredicate == DcgCompare.sw) {
            param.put(key + index.get(), value);
            return sb.append("n.").append(key).append(" STARTS WITH ").append(valueName);

        } else if (biPredicate == DcgCompare.ew) {
            param.put(key + index.get(), value);
            return sb.append("n.").append(key).append(" ENDS WITH ").append(valueName);

        } else if (biPredicate == DcgCompare.contains) {
            param.put(key + index.get(), value);
            return sb.append("n.").append(key).append(" CONTAINS ").append(valueName);

        } else if (biPredicate == DcgCompare.containsAny) {
            return newAnyAllQuery(sb, key, value, false, param, index);

        } else if (biPredicate == DcgCompare.containsAll) {
            return newAnyAllQuery(sb, key, value, true, param, index);

        } else if (biPredicate == DcgCompare.exists) {
            // exists adds no parameter and ignores the predicate value.
            return sb.append("exists(").append("n.").append(key).append(")");

        } else if (biPredicate == DcgCompare.wildcard) {
            // The wildcard pattern becomes a regex bound as a parameter; Cypher =~ must match the
            // whole value, so "ab*" matches "abc" but not "xabc".
            param.put(key + index.get(), convertToWildCardsString(value));
            return sb.append("n.").append(key).append(" =~ ").append(valueName);

        } else if ((biPredicate == Contains.within) || (biPredicate == DcgCompare.within)) {
            // The value must be a List; each element gets its own equality and index, ORed in
            // parentheses so the group binds before the surrounding ANDs.
            final List values = (List) value;
            sb.append('(');
            boolean firstArg = true;
            for (Object o : values) {
                if (!firstArg) {
                    sb.append(" OR ");
                }
                firstArg = false;
                newEqualsClause(sb, key, o, param, index);
                index.incrementAndGet();
            }
            sb.append(')');
            return sb;

        } else if (predicate instanceof OrP) {
            throw new IllegalArgumentException("TODO: Support OR");
        } else if (predicate instanceof AndP) {
            throw new IllegalArgumentException("TODO: Support AND");
        } else if (biPredicate instanceof EditDistanceBiPredicate) {
            throw new UnsupportedOperationException("Fuzzy search not supported");
        } else if (biPredicate instanceof SimilarityBiPredicate) {
            throw new UnsupportedOperationException("Fuzzy search not supported");
        } else if (biPredicate instanceof DcgCompare.NotBiPredicate) {
            throw new IllegalArgumentException("Not predicate unexpected.");
        } else {
            throw new IllegalArgumentException("Unsupported index operation: " + biPredicate);
        }
    }

    /**
     * Every value, whatever its type, is bound as a parameter and compared with =.
     */
    private static StringBuilder newEqualsClause(StringBuilder sb, String key, Object value, Map<String, Object> param, AtomicInteger index) {
        String valueName = "$" + key + index.get();
        if ((value instanceof Number) || (value instanceof Boolean)) {
            param.put(key + index.get(), value);
            return sb.append("n.").append(key).append(" = ").append(valueName);
        } else {
            param.put(key + index.get(), value);
            return sb.append("n.").append(key).append(" = ").append(valueName);
        }
    }

    private static String escapeString(Object value) {
        return ((String) value).replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Converts a wildcard pattern to a regex: '*' becomes '.*', '?' becomes '.', and REGEX_CHARS
     * are escaped; e.g. "a?c*.txt" becomes "a.c.*\.txt".
     */
    private static String convertToWildCardsString(Object value) {
        StringBuilder returnValue = new StringBuilder("");
        for (char c : value.toString().toCharArray()) {
            if (c == '*') {
                returnValue.append(".*");
            } else if (c == '?') {
                returnValue.append(".");
            } else if (REGEX_CHARS.indexOf(c) != -1) {
                // The pattern is passed as a query parameter, so a single backslash escapes the character
                returnValue.append('\\').append(c);
            } else {
                returnValue.append(c);
            }
        }
        return returnValue.toString();
    }

    /**
     * Splits the text into terms on whitespace outside double quotes and requires the property to
     * CONTAIN any of them (ORed, in parentheses) or all (ANDed). Example: red "dark blue" for key
     * color at index 0 gives (n.color CONTAINS $color0 OR n.color CONTAINS $color1) with color0 =
     * red and color1 = dark blue.
     */
    private static StringBuilder newAnyAllQuery(StringBuilder sb, String key, Object value, boolean all, Map<String, Object> param, AtomicInteger index) {
        if (!all) {
            sb.append('(');
        }
        boolean firstArg = true;
        // The lookahead splits only where an even number of quotes follows to the end, i.e.
        // outside a quoted phrase; leading whitespace yields an empty first term, which is
        // skipped.
        for (String s : value.toString().split("\\s+(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            if (!s.isEmpty()) {
                if (!firstArg) {
                    sb.append(all ? " AND " : " OR ");
                }
                firstArg = false;
                // A term wrapped in quotes loses them, so the phrase is matched with its inner
                // spaces.
                if ((s.indexOf("\"") == 0) && s.lastIndexOf("\"") == s.length() - 1) {
                    s = s.substring(1, s.length() - 1);
                }
                param.put(key + index.get(), s);
                sb.append("n.").append(key).append(" CONTAINS ").append("$").append(key).append(index.get());
                index.incrementAndGet();
            }
        }
        if (!all) {
            sb.append(')');
        }
        return sb;
    }

    /**
     * The predicate value must be an Object[] whose element at index is a Number, or a
     * ClassCastException follows.
     */
    private static Number numberAt(Object numberArray, int index) {
        return (Number) ((Object[]) numberArray)[index];
    }

    /**
     * Rewrites neq as negated DcgCompare.equals and without as negated DcgCompare.within, keeping
     * the key and values; any other container is returned as is.
     */
    public static HasContainer replaceWithNotBiPredicate(HasContainer hasContainer) {
        final BiPredicate<?, ?> biPredicate = hasContainer.getBiPredicate();
        if (biPredicate == Compare.neq) {
            hasContainer = newHasContainer(hasContainer, DcgCompare.equals.negate());
        } else if (biPredicate == Contains.without) {
            hasContainer = newHasContainer(hasContainer, DcgCompare.within.negate());
        }
        return hasContainer;
    }

    private static HasContainer newHasContainer(HasContainer hasContainer, BiPredicate<Object, Object> biPredicate) {

        P<Object> predicate = (P) hasContainer.getPredicate();
        Object value = predicate.getValue();
        // The new P is built from the original value and then given the current value, so a value
        // converted since the container was made survives the swap.
        predicate = new P(biPredicate, predicate.getOriginalValue());
        predicate.setValue(value);
        hasContainer = new HasContainer(hasContainer.getKey(), predicate);
        return hasContainer;
    }

    /**
     * Supplies node property types from the schema as of the given timestamp.
     */
    private static class NodeMetadataPropertiesProvider implements MetadataPropertiesProvider {
        @Override
        public Map<String, TypedGraphPropertyImpl> getContainerProperties(GraphMetadataManager graphMetadataManager, long startTimestamp, long startTimestampNanos) {
            return graphMetadataManager.getGraphSchema(startTimestamp, startTimestampNanos).getNodeProperties();
        }
    }

    /**
     * Supplies edge property types from the schema as of the given timestamp.
     */
    private static class EdgeMetadataPropertiesProvider implements MetadataPropertiesProvider {
        @Override
        public Map<String, TypedGraphPropertyImpl> getContainerProperties(GraphMetadataManager graphMetadataManager, long startTimestamp, long startTimestampNanos) {
            return graphMetadataManager.getGraphSchema(startTimestamp, startTimestampNanos).getEdgeProperties();
        }
    }

    /**
     * Chooses which property map of a timestamped schema getValueFromPrimitive reads declared
     * types from.
     */
    interface MetadataPropertiesProvider {
        Map<String, TypedGraphPropertyImpl> getContainerProperties(GraphMetadataManager graphMetadataManager, long startTimestamp, long startTimestampNanos);
    }
}
