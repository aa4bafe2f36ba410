package util;

import com.g1.dcg.graph.tinkerpop.expression.argument.Argument;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.apache.tinkerpop.gremlin.process.traversal.P;

/**
 * Operations that queries and monitor conditions use, in three groups:
 * <ul>
 * <li>value tests that the generated Groovy expressions call (equals, greaterThan, fuzzy, exceeded,
 * ...). They compare a property value with another value, often a quoted literal: text is read as
 * a number, boolean, date, datetime or time when the other value is one, and dates and times
 * compare by their millisecond values;</li>
 * <li>predicates for has() steps (sw, ew, contains, wildcard, containsAny, containsAll, fuzzy),
 * which the Gremlin engine imports so that query scripts can call them by name;</li>
 * <li>helpers that write those expressions and Cypher range clauses.</li>
 * </ul>
 */
public class QueryOperations {

    /**
     * Generated expressions call the methods by this fully qualified name, so it must stay the
     * package and name of this class.
     */
    private static final String CLASS_NAME = "util.QueryOperations";

    private QueryOperations() {
    }

    // -- Writing expressions

    /**
     * Appends a call comparing the source value after the update with the target:
     * util.QueryOperations.method(source, target). The call is a single term, so it can be negated.
     */
    public static StringBuilder appendOperation(StringBuilder buffer, Argument source, Argument target, String methodName) {
        buffer.append(CLASS_NAME).append('.').append(methodName).append('(');
        // The true flag asks for the value after the update; appendChangeOperation passes false
        // for the value before it.
        source.appendArgument(buffer, true);
        buffer.append(", ");
        target.appendArgument(buffer, true);
        return buffer.append(')');
    }

    /**
     * As {@link #appendOperation(StringBuilder, Argument, Argument, String)}, with the similarity
     * written as a third argument.
     */
    public static StringBuilder appendOperation(StringBuilder buffer, Argument source, Argument target, String similarity,
                                                String methodName) {
        buffer.append(CLASS_NAME).append('.').append(methodName).append('(');
        source.appendArgument(buffer, true);
        buffer.append(", ");
        target.appendArgument(buffer, true);
        // The similarity is written as given, with no quoting, so it must already be a literal the
        // expression language reads.
        buffer.append(", ").append(similarity);
        return buffer.append(')');
    }

    /**
     * Appends a call testing how the source value changed against the target:
     * util.QueryOperations.method(sourceBefore, sourceAfter, target).
     */
    public static StringBuilder appendChangeOperation(StringBuilder buffer, Argument source, Argument target, String methodName) {
        buffer.append(CLASS_NAME).append('.').append(methodName).append('(');
        // The same source is written twice, first as its value before the update, then after it,
        // matching the before, after, target order of the change tests.
        source.appendArgument(buffer, false);
        buffer.append(", ");
        source.appendArgument(buffer, true);
        buffer.append(", ");
        target.appendArgument(buffer, true);
        return buffer.append(')');
    }

    /**
     * Appends a Cypher clause for key within the range from lower to upper, each bound included or
     * not as given. The bounds become the parameters key+index and key+(index+1); the index is
     * advanced past the first of them.
     */
    public static StringBuilder rangeQuery(StringBuilder sb, String key, Number lower, Number upper, boolean includeLower,
                                           boolean includeUpper, Map<String, Object> param, AtomicInteger index) {
        // With key "age" and index 3, lower goes to parameter age3 and upper to age4, and the
        // index is left at 4; a caller must advance it again before the next clause, or that
        // clause reuses age4 and overwrites its value in param.
        String lowerName = putParameter(key, lower, param, index);
        index.incrementAndGet();
        String upperName = putParameter(key, upper, param, index);
        return sb.append("(n.").append(key).append(includeLower ? " >= " : " > ").append(lowerName)
                .append(" AND n.").append(key).append(includeUpper ? " <= " : " < ").append(upperName).append(')');
    }

    /**
     * Appends a Cypher clause for key outside the range from lower to upper, where the flags tell
     * whether the range includes each bound: a value equal to an included bound is not outside.
     * Parameters are named as for {@link #rangeQuery}.
     */
    public static StringBuilder notInRageQuery(StringBuilder sb, String key, Number lower, Number upper, boolean includeLower,
                                               boolean includeUpper, Map<String, Object> param, AtomicInteger index) {
        String lowerName = putParameter(key, lower, param, index);
        index.incrementAndGet();
        String upperName = putParameter(key, upper, param, index);
        // The operators are the negation of rangeQuery's: for an inclusive range 10 to 20 this
        // writes (n.k < $k0 OR n.k > $k1), so 10 and 20 themselves are not outside.
        return sb.append("(n.").append(key).append(includeLower ? " < " : " <= ").append(lowerName)
                .append(" OR n.").append(key).append(includeUpper ? " > " : " >= ").append(upperName).append(')');
    }

    private static String putParameter(String key, Object value, Map<String, Object> param, AtomicInteger index) {
        // A parameter already under this name is replaced.
        param.put(key + index.get(), value);
        return "$" + key + index.get();
    }

    /**
     * Parses a whole number; text that is not one, such as "5.0" or "1e3", is parsed as a double
     * and converted.
     */
    public static <T extends Number> T parseNumber(String text, Function<String, T> parser, Function<Double, T> fromDouble) {
        // Example: "5.0" fails Integer::valueOf, reads as the double 5.0 and then goes through
        // fromDouble. Text that is not a double either throws NumberFormatException, and null text
        // throws NullPointerException from trim.
        try {
            return parser.apply(text.trim());
        } catch (NumberFormatException e) {
            return fromDouble.apply(Double.valueOf(text.trim()));
        }
    }

    // -- Predicates for has() steps

    /**
     * starts with
     */
    public static P<Object> sw(Object value) {
        return new P<>(DcgCompare.sw, value);
    }

    /**
     * ends with
     */
    public static P<Object> ew(Object value) {
        return new P<>(DcgCompare.ew, value);
    }

    public static P<Object> contains(Object value) {
        return new P<>(DcgCompare.contains, value);
    }

    public static P<Object> containsAny(Object value) {
        return new P<>(DcgCompare.containsAny, value);
    }

    public static P<Object> containsAll(Object value) {
        return new P<>(DcgCompare.containsAll, value);
    }

    /**
     * Simple wildcards: * for any run of characters, ? for one character.
     */
    public static P<Object> wildcard(Object value) {
        return new P<>(DcgCompare.wildcard, value);
    }

    /**
     * Fuzzy match: a whole number is the largest edit distance allowed, any other number the
     * least similarity (0 to 1) required.
     */
    public static P<Object> fuzzy(Object value, Number metric) {
        // Only integer types and a BigDecimal with no fraction digits count as whole, so the
        // Double 2.0 is taken as a similarity, not as two edits.
        if (isWholeNumber(metric)) {
            return new P<>(new EditDistanceBiPredicate<>(metric.intValue()), value);
        }
        return new P<>(new SimilarityBiPredicate<>(metric.floatValue()), value);
    }

    /**
     * Fuzzy match by least similarity, with the limits of the search.
     */
    public static P<Object> fuzzy(Object value, Number similarity, int maxExpansions, int maxDocs, int maxComparisons) {
        return new P<>(new SimilarityBiPredicate<>(similarity.floatValue(), maxExpansions, maxDocs, maxComparisons), value);
    }

    // -- Value tests

    /**
     * True when the strings are at most editDistance edits apart; inserting, deleting or changing
     * a character and swapping two adjacent characters each count as one edit.
     */
    public static boolean fuzzy(String first, String second, int editDistance) {
        return editDistance(first, second) <= editDistance;
    }

    /**
     * True when the strings are at least the given similarity, where similarity is
     * 1 - edits / (the shorter length of the two), edits counted as for
     * {@link #fuzzy(String, String, int)}.
     */
    public static boolean fuzzy(String first, String second, float similarity) {
        return similarity(first, second) >= similarity;
    }

    /**
     * Fuzzy test of two values by their text forms, for expressions: a whole-number metric is an
     * edit distance, any other a similarity. Null values never match.
     */
    public static boolean fuzzy(Object first, Object second, Object metric) {
        // Checked before String.valueOf, which would turn null into the text "null" and let it
        // match.
        if (first == null || second == null) {
            return false;
        }
        return fuzzyText(String.valueOf(first), String.valueOf(second), metric);
    }

    /**
     * As {@link #fuzzy(Object, Object, Object)}, ignoring case.
     */
    public static boolean fuzzyIgnoreCase(Object first, Object second, Object metric) {
        if (first == null || second == null) {
            return false;
        }
        // Lower-cases with the default locale.
        return fuzzyText(String.valueOf(first).toLowerCase(), String.valueOf(second).toLowerCase(), metric);
    }

    private static boolean fuzzyText(String first, String second, Object metric) {
        // Text metrics are read through BigDecimal so their scale survives: "2" is two edits,
        // "0.8" and "2.0" are similarities. Text that is no number throws NumberFormatException.
        Number number = metric instanceof Number ? (Number) metric : new BigDecimal(String.valueOf(metric).trim());
        if (isWholeNumber(number)) {
            return fuzzy(first, second, number.intValue());
        }
        return fuzzy(first, second, number.floatValue());
    }

    /**
     * Equal values; two nulls are equal, null and a value are not.
     */
    public static boolean equals(Object first, Object second) {
        if (first == null || second == null) {
            return first == second;
        }
        return compare(first, second) == 0;
    }

    /**
     * As {@link #equals(Object, Object)}, with text compared ignoring case.
     */
    public static boolean equalsIgnoreCase(Object first, Object second) {
        if (first == null || second == null) {
            return first == second;
        }
        // The typed comparison comes first, so "1.0" equals 1 as numbers before the case-free text
        // test is tried.
        return equals(first, second) || String.valueOf(first).equalsIgnoreCase(String.valueOf(second));
    }

    public static boolean greaterThan(Object first, Object second) {
        // A missing value on either side makes every ordering test false, so a null is neither
        // above nor below anything.
        return first != null && second != null && compare(first, second) > 0;
    }

    public static boolean greaterThanOrEquals(Object first, Object second) {
        return first != null && second != null && compare(first, second) >= 0;
    }

    public static boolean lessThan(Object first, Object second) {
        return first != null && second != null && compare(first, second) < 0;
    }

    public static boolean lessThanOrEquals(Object first, Object second) {
        return first != null && second != null && compare(first, second) <= 0;
    }

    /**
     * The value rose above the threshold: it is above it now and was not before (or had no value).
     */
    public static boolean exceeded(Object before, Object after, Object threshold) {
        // Threshold 100: 90 to 110 has exceeded it, 105 to 110 has not, being above already; null
        // to 110 has.
        return greaterThan(after, threshold) && (before == null || !greaterThan(before, threshold));
    }

    /**
     * The value fell below the threshold: it is below it now and was not before (or had no value).
     */
    public static boolean droppedBelow(Object before, Object after, Object threshold) {
        return lessThan(after, threshold) && (before == null || !lessThan(before, threshold));
    }

    /**
     * The value rose by at least the amount. For dates and times the amount is a time span: a
     * number of milliseconds or an ISO-8601 duration such as PT2H or P1D.
     */
    public static boolean increasedBy(Object before, Object after, Object amount) {
        BigDecimal change = change(before, after);
        // The amount is read in the light of the new value, so a time span is accepted only when
        // after is a date, datetime or time. Example: 10 to 15 with amount 5 is true, as the test
        // is at least. With a null value, or a value that is neither number nor date or time,
        // there is no change and the answer is false; an unreadable amount throws
        // IllegalArgumentException.
        return change != null && amount != null && change.compareTo(toAmount(amount, after)) >= 0;
    }

    /**
     * The value fell by at least the amount, with the amount read as for
     * {@link #increasedBy(Object, Object, Object)}.
     */
    public static boolean decreasedBy(Object before, Object after, Object amount) {
        BigDecimal change = change(before, after);
        // Negated so a fall counts as positive: 15 to 10 is a change of -5, which meets an amount
        // of 5.
        return change != null && amount != null && change.negate().compareTo(toAmount(amount, after)) >= 0;
    }

    private static BigDecimal change(Object before, Object after) {
        if (before == null || after == null) {
            return null;
        }
        // Each value takes the other as the hint, so the text "10" against the number 12 becomes
        // 10 and gives a change of 2.
        Object from = toComparable(before, after);
        Object to = toComparable(after, before);
        // BigDecimal cannot hold NaN or infinities, so those give no change rather than an
        // exception.
        if (!(from instanceof Number) || !(to instanceof Number) || isNonFinite((Number) from) || isNonFinite((Number) to)) {
            return null;
        }
        return toBigDecimal((Number) to).subtract(toBigDecimal((Number) from));
    }

    private static BigDecimal toAmount(Object amount, Object value) {
        if (amount instanceof Number) {
            return toBigDecimal((Number) amount);
        }
        String text = String.valueOf(amount).trim();
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            if (value instanceof Date || value instanceof DateTime || value instanceof Time) {
                try {
                    // Example: PT2H is 7200000 milliseconds and P1D is 86400000, the unit dates
                    // and times compare in.
                    return BigDecimal.valueOf(Duration.parse(text).toMillis());
                } catch (DateTimeParseException ignore) {
                    // Reported below as a value that is neither a number nor a time span.
                }
            }
            throw new IllegalArgumentException("Not a number or time span: " + text);
        }
    }

    // -- Comparison

    /**
     * Orders two non-null values. Each is first brought to the other's kind where it can be
     * (see {@link #toComparable}); numbers then compare by value, booleans and other values of the
     * same comparable class by their natural order, and anything else by text.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object first, Object second) {
        // Converted both ways, each with the other as the hint, so it doesn't matter which side
        // holds the text.
        Object a = toComparable(first, second);
        Object b = toComparable(second, first);
        if (a instanceof Number && b instanceof Number) {
            return compareNumbers((Number) a, (Number) b);
        }
        // Two strings compare by text here, so "10" sorts before "9"; values of different classes
        // that are not both numbers fall through to text order.
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /**
     * Dates, datetimes and times become their millisecond values; text becomes a number, boolean,
     * date, datetime or time when the other value is one and the text can be read as it.
     */
    private static Object toComparable(Object value, Object other) {
        // Date and DateTime use their millisecond values, Time its milliseconds within the day.
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTimeInMilliSeconds());
        } else if (value instanceof DateTime) {
            return BigDecimal.valueOf(((DateTime) value).getTimeInMilliSeconds());
        } else if (value instanceof Time) {
            return BigDecimal.valueOf(((Time) value).getMillisOfDay());
        } else if (value instanceof Number) {
            return value;
        } else if (value instanceof CharSequence) {
            String text = value.toString();
            try {
                // Only numbers and booleans are read from trimmed text; the date and time parsers
                // get the text as it is.
                if (other instanceof Number) {
                    return new BigDecimal(text.trim());
                } else if (other instanceof Boolean) {
                    // Boolean.valueOf never fails: any text but "true", in any case, reads as
                    // false.
                    return Boolean.valueOf(text.trim());
                } else if (other instanceof Date) {
                    return BigDecimal.valueOf(Date.valueOf(text).getTimeInMilliSeconds());
                } else if (other instanceof DateTime) {
                    return BigDecimal.valueOf(DateTime.valueOf(text).getTimeInMilliSeconds());
                } else if (other instanceof Time) {
                    return BigDecimal.valueOf(Time.valueOf(text).getMillisOfDay());
                }
            } catch (RuntimeException e) {
                // Text that cannot be read as the other value's kind compares as text.
                return text;
            }
            // Text beside a value of any other kind stays text.
            return text;
        }
        // Other values, booleans included, pass through unchanged.
        return value;
    }

    private static int compareNumbers(Number a, Number b) {
        if (isNonFinite(a) || isNonFinite(b)) {
            // BigDecimal cannot hold NaN or infinities, so these go by Double.compare, under which
            // NaN equals NaN and is above every other value, +Infinity included.
            return Double.compare(a.doubleValue(), b.doubleValue());
        }
        return toBigDecimal(a).compareTo(toBigDecimal(b));
    }

    private static boolean isNonFinite(Number number) {
        // Only float and double can hold NaN or infinities; every other Number type counts as
        // finite.
        return (number instanceof Double || number instanceof Float) && !Double.isFinite(number.doubleValue());
    }

    private static BigDecimal toBigDecimal(Number number) {
        if (number instanceof BigDecimal) {
            return (BigDecimal) number;
        } else if (number instanceof Integer || number instanceof Long || number instanceof Short || number instanceof Byte) {
            // Through long, so integer types convert exactly.
            return BigDecimal.valueOf(number.longValue());
        } else if (number instanceof java.math.BigInteger) {
            return new BigDecimal((java.math.BigInteger) number);
        }
        // Float and double, through their decimal text, so 0.1f is 0.1.
        return new BigDecimal(number.toString());
    }

    private static boolean isWholeNumber(Number number) {
        if (number instanceof Integer || number instanceof Long || number instanceof Short || number instanceof Byte
                || number instanceof java.math.BigInteger) {
            return true;
        }
        // A BigDecimal is whole when it has no fraction digits: "2" (scale 0) and "2E+1" (scale
        // -1) are, "2.0" (scale 1) is not.
        return number instanceof BigDecimal && ((BigDecimal) number).scale() <= 0;
    }

    // -- Edit distance

    /**
     * 1 - edits / (the shorter length of the two); two empty strings are alike (1), an empty and a
     * non-empty string not at all (0).
     */
    private static float similarity(String first, String second) {
        // Example: "kitten" and "sitting" are 3 edits apart and the shorter has 6 characters, so
        // similarity is 1 - 3/6 = 0.5. It drops below zero when edits exceed the shorter length:
        // "a" and "xyz" give 1 - 3/1 = -2.
        int shorter = Math.min(first.length(), second.length());
        // Guards the division; with an empty side, only two empty strings count as alike.
        if (shorter == 0) {
            return first.equals(second) ? 1f : 0f;
        }
        return 1f - (float) editDistance(first, second) / shorter;
    }

    /**
     * Edits between the strings, an adjacent transposition counting as one edit.
     */
    private static int editDistance(String first, String second) {
        // Restricted form: a transposed pair is not edited again, so "ca" to "abc" is 3, not 2,
        // while "ab" to "ba" is 1. Memory is three rows of m + 1 ints.
        int n = first.length();
        int m = second.length();
        int[] beforePrevious = new int[m + 1];
        int[] previous = new int[m + 1];
        int[] current = new int[m + 1];
        // Row 0: turning an empty prefix into j characters of second takes j inserts.
        for (int j = 0; j <= m; j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= n; i++) {
            current[0] = i;
            for (int j = 1; j <= m; j++) {
                int cost = first.charAt(i - 1) == second.charAt(j - 1) ? 0 : 1;
                int distance = Math.min(Math.min(previous[j] + 1, current[j - 1] + 1), previous[j - 1] + cost);
                // The transposition looks two rows back; beforePrevious holds row i - 2 whenever i
                // > 1, row 0 when i is 2.
                if (i > 1 && j > 1 && first.charAt(i - 1) == second.charAt(j - 2)
                        && first.charAt(i - 2) == second.charAt(j - 1)) {
                    distance = Math.min(distance, beforePrevious[j - 2] + 1);
                }
                current[j] = distance;
            }
            // Rotates rows without allocating: the oldest row becomes the next current, and every
            // entry of it is rewritten before it is read.
            int[] recycled = beforePrevious;
            beforePrevious = previous;
            previous = current;
            current = recycled;
        }
        // After the last rotation the final row is in previous; with an empty first string the
        // loop never runs and the result is m.
        return previous[m];
    }
}
