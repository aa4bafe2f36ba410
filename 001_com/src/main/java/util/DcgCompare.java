/*
 * Defines named two-argument predicates over Object values, each paired with its opposite through
 * negate() and labelled by toString(). String predicates compare the String.valueOf forms of both
 * arguments. Equality, membership and range checks delegate to TinkerPop Compare and Contains, and
 * wildcard matching runs a Lucene automaton. Single-value opposites are NotBiPredicate wrappers,
 * so negating twice returns the original instance. Range predicates take their bounds as a
 * two-element Object array and have hand-written opposites that call back into them.
 */
package util;

import java.util.Collection;
import java.util.function.BiPredicate;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.automaton.Automaton;
import org.apache.lucene.util.automaton.CharacterRunAutomaton;
import org.apache.tinkerpop.gremlin.process.traversal.Compare;
import org.apache.tinkerpop.gremlin.process.traversal.Contains;

public class DcgCompare {

    /**
     * starts with
     */
    public static final BiPredicate<Object, Object> sw = new BiPredicate<Object, Object>() {
        @Override
        public boolean test(final Object first, final Object second) {
            // A null first matches only a null second; a null second otherwise becomes the text
            // "null", so sw.test("abc", null) checks "abc".startsWith("null") and is false.
            return null == first ? null == second : String.valueOf(first).startsWith(String.valueOf(second));
        }

        @Override
        public BiPredicate<Object, Object> negate() {
            // Returns the shared wrapper built below, so repeated negate() calls give the same
            // instance.
            return not_sw;
        }

        @Override
        public String toString() {
            return "sw";
        }
    };

    /**
     * ends with
     */
    public static final BiPredicate<Object, Object> ew = new BiPredicate<Object, Object>() {
        @Override
        public boolean test(final Object first, final Object second) {
            // Same null rule as sw: ew.test("report.csv", ".csv") is true, ew.test(null, "x") is
            // false.
            return null == first ? null == second : String.valueOf(first).endsWith(String.valueOf(second));
        }

        @Override
        public BiPredicate<Object, Object> negate() {
            return not_ew;
        }

        @Override
        public String toString() {
            return "ew";
        }
    };

    /**
     * equals; delegates to {@link org.apache.tinkerpop.gremlin.process.traversal.Compare#eq}
     */
    public static final BiPredicate<Object, Object> equals = new BiPredicate<Object, Object>() {
        @Override
        public boolean test(final Object first, final Object second) {
            // Equality, including how nulls compare, is decided entirely by TinkerPop's
            // Compare.eq; the label reported by toString() is "eq".
            return Compare.eq.test(first, second);
        }

        @Override
        public BiPredicate<Object, Object> negate() {
            return not_equals;
        }

        @Override
        public String toString() {
            return "eq";
        }
    };

    /**
     * checks if string contains string
     */
    public static final BiPredicate<Object, Object> contains = new BiPredicate<Object, Object>() {
        @Override
        public boolean test(final Object first, final Object second) {
            // Plain substring test on the string forms, e.g. "foobar" contains "oba" is true, and
            // any non-null value contains the empty string.
            return null == first ? null == second : String.valueOf(first).contains(String.valueOf(second));
        }

        @Override
        public BiPredicate<Object, Object> negate() {
            return not_contains;
        }

        @Override
        public String toString() {
            return "contains";
        }
    };
    public static final BiPredicate<Object, Object> containsAny = new BiPredicate<Object, Object>() {
        @Override
        public boolean test(final Object first, final Object second) {
            // Uses the same substring test as contains on the string form of second; only the
            // negation and the label set this predicate apart.
            return null == first ? null == second : String.valueOf(first).contains(String.valueOf(second));
        }

        @Override
        public BiPredicate<Object, Object> negate() {
            return not_contains_any;
        }

        @Override
        public String toString() {
            return "containsAny";
        }
    };
    public static final BiPredicate<Object, Object> containsAll = new BiPredicate<Object, Object>() {
        @Override
        public boolean test(final Object first, final Object second) {
            // Also the contains substring test, so containsAll.test("a,b,c", "b,c") is true
            // because "b,c" occurs as written.
            return null == first ? null == second : String.valueOf(first).contains(String.valueOf(second));
        }

        @Override
        public BiPredicate<Object, Object> negate() {
            return not_contains_all;
        }

        @Override
        public String toString() {
            return "containsAll";
        }
    };

    /**
     * checks that the first value is not null
     */
    public static final BiPredicate<Object, Object> exists = new BiPredicate<Object, Object>() {
        @Override
        public boolean test(final Object first, final Object second) {
            // Only the presence of first is checked, so exists.test(null, x) is false whatever x
            // is, and not_exists holds for null.
            return null != first; // ignoring second
        }

        @Override
        public BiPredicate<Object, Object> negate() {
            return not_exists;
        }

        @Override
        public String toString() {
            return "exists";
        }
    };

    /**
     * Match on a simple wildcard string as opposed to a regular expression.  For example, "*bar" will match "foobazbar"
     */
    public static final BiPredicate<Object, Object> wildcard = new BiPredicate<Object, Object>() {
        @Override
        public boolean test(final Object first, final Object second) {
            // A null first matches only a null second, so a null value is never run through the
            // automaton.
            return null == first ? null == second : matchesWildcard(first, second);
        }

        @Override
        public BiPredicate<Object, Object> negate() {
            return not_wildcard;
        }

        @Override
        public String toString() {
            return "wildcard";
        }
    };

    /**
     * checks if an object is within the provided collection of objects
     */
    public static final BiPredicate<Object, Object> within = new BiPredicate<Object, Object>() {
        @Override
        public boolean test(Object first, Object second) {
            // second must be a Collection or the cast throws ClassCastException; membership itself
            // is decided by TinkerPop Contains.within.
            return Contains.within.test(first, (Collection) second);
        }

        @Override
        public BiPredicate<Object, Object> negate() {
            return not_within;
        }

        @Override
        public String toString() {
            return "within";
        }
    };



    private static <V> boolean matchesWildcard(final V s, final V wildcard) {
        // The pattern follows Lucene wildcard syntax: * matches any run of characters, ? exactly
        // one, and a backslash escapes the next character.
        String string = String.valueOf(wildcard);

        // The Term's field name is empty because only its text feeds the automaton, which is
        // rebuilt on every call.
        Automaton automaton = WildcardQuery.toAutomaton(new Term("", string));
        CharacterRunAutomaton characterRunAutomaton = new CharacterRunAutomaton(automaton);
        // run accepts only when the whole value matches, not a substring: "ba?" matches "bar" but
        // not "bars".
        return characterRunAutomaton.run(String.valueOf(s));
    }

    //-- ############# WRAPPER CLASSES




    public static class NotBiPredicate implements BiPredicate<Object, Object> {
        /**
         * The predicate whose result is inverted; negate() hands it back, so negating a negation
         * restores the original instance.
         */
        private final BiPredicate<Object, Object> biPredicate;

        /**
         * Private, so instances can only be made inside DcgCompare; here they are made only for
         * the not_ fields below.
         */
        private NotBiPredicate(BiPredicate<Object, Object> biPredicate) {
            this.biPredicate = biPredicate;
        }

        @Override
        public boolean test(Object first, Object second) {
            return !this.biPredicate.test(first, second);
        }

        /**
         * Lets callers recover the positive form, e.g. sw.negate() yields a NotBiPredicate whose
         * biPredicate() is sw.
         */
        public BiPredicate<Object, Object> biPredicate() {
            return biPredicate;
        }

        @Override
        public BiPredicate<Object, Object> negate() {
            return biPredicate;
        }

        @Override
        public String toString() {
            // Labels the negation by prefixing "!", so sw.negate().toString() is "!sw".
            return "!" + this.biPredicate.toString();
        }

    }


    /**
     * These must stay below the predicates they wrap: static fields initialise in textual order,
     * and moving one above its target would wrap null. The negate() methods above read these
     * fields only when called, after initialisation.
     */
    private static final NotBiPredicate not_sw = new NotBiPredicate(sw);
    private static final NotBiPredicate not_ew = new NotBiPredicate(ew);
    private static final NotBiPredicate not_equals = new NotBiPredicate(equals);
    private static final NotBiPredicate not_contains = new NotBiPredicate(contains);
    private static final NotBiPredicate not_contains_any = new NotBiPredicate(containsAny);
    private static final NotBiPredicate not_contains_all = new NotBiPredicate(containsAll);
    private static final NotBiPredicate not_exists = new NotBiPredicate(exists);
    private static final NotBiPredicate not_wildcard = new NotBiPredicate(wildcard);
    private static final NotBiPredicate not_within = new NotBiPredicate(within);

    // Inside() :  x > a and x < b
    public static BiPredicate<Object,Object> inside = new BiPredicate<Object,Object>() {
        @Override
        public boolean test(Object first, Object second) {
            // second must be an Object array with the lower bound at index 0 and the upper at
            // index 1; anything else throws ClassCastException or ArrayIndexOutOfBoundsException.
            Object[] objects = (Object[]) second;
            // Both bounds are exclusive: with bounds {1, 5}, 5 fails 5 < 5 and 1 fails 1 > 1, so
            // only values strictly between pass.
            return Compare.gt.test(first, objects[0]) &&  Compare.lt.test(first, objects[1]);
        }

        @Override
        public BiPredicate<Object, Object> negate() {
            return not_inside;
        }

        @Override
        public String toString() {
            return "inside";
        }
    };


    /**
     * Unlike the NotBiPredicate wrappers this opposite is written out, so it has no biPredicate()
     * accessor; it reruns inside and inverts the result.
     */
    public static BiPredicate<Object,Object> not_inside = new BiPredicate<Object,Object>() {
        @Override
        public boolean test(Object first, Object second) {
            return !inside.test(first, second);
        }

        @Override
        public BiPredicate<Object, Object> negate() {
            // Returns inside itself, so negating twice gives back the original object.
            return inside;
        }

        @Override
        public String toString() {
            return "!inside";
        }
    };


    // Between() :   x >= a and x < b
    public static BiPredicate<Object,Object> between = new BiPredicate<Object,Object>() {
        @Override
        public boolean test(Object first, Object second) {
            Object[] objects = (Object[]) second;
            // Lower bound inclusive, upper exclusive: with {1, 5}, 1 passes and 5 fails.
            return Compare.gte.test(first, objects[0]) &&  Compare.lt.test(first, objects[1]);
        }

        @Override
        public BiPredicate<Object, Object> negate() {
            return not_between;
        }

        @Override
        public String toString() {
            return "between";
        }
    };


    public static BiPredicate<Object,Object> not_between = new BiPredicate<Object,Object>() {
        @Override
        public boolean test(Object first, Object second) {
            // Inverts between, so with {1, 5} it holds for 0 and 5 but not for 1.
            return !between.test(first, second);
        }

        @Override
        public BiPredicate<Object, Object> negate() {
            return between;
        }

        @Override
        public String toString() {
            return "!between";
        }
    };


    // Outside :  x < a or x > b
    public static BiPredicate<Object,Object> outside = new BiPredicate<Object,Object>() {
        @Override
        public boolean test(Object first, Object second) {
            Object[] objects = (Object[]) second;
            // Both bounds exclusive: with {1, 5}, 0 and 6 pass while 1 and 5 fail; the bounds are
            // not reordered, so with {5, 1} the value 3 passes because 3 < 5.
            return Compare.lt.test(first, objects[0]) ||  Compare.gt.test(first, objects[1]);
        }

        @Override
        public BiPredicate<Object, Object> negate() {
            return not_outside;
        }

        @Override
        public String toString() {
            return "outside";
        }
    };


    public static BiPredicate<Object,Object> not_outside = new BiPredicate<Object,Object>() {
        @Override
        public boolean test(Object first, Object second) {
            // Holds for values inside or on the bounds, e.g. 1, 3 and 5 with {1, 5}.
            return !outside.test(first, second);
        }

        @Override
        public BiPredicate<Object, Object> negate() {
            return outside;
        }

        @Override
        public String toString() {
            return "!outside";
        }
    };



    // GT/LTE Inside() :  x > a and x <= b
    public static BiPredicate<Object,Object> gt_lte = new BiPredicate<Object,Object>() {
        @Override
        public boolean test(Object first, Object second) {
            Object[] objects = (Object[]) second;
            // Lower bound exclusive, upper inclusive, the mirror of between: with {1, 5}, 5 passes
            // and 1 fails.
            return Compare.gt.test(first, objects[0]) &&  Compare.lte.test(first, objects[1]);
        }

        @Override
        public BiPredicate<Object, Object> negate() {
            return not_gt_lte;
        }

        @Override
        public String toString() {
            return "gt_lte";
        }
    };


    public static BiPredicate<Object,Object> not_gt_lte = new BiPredicate<Object,Object>() {
        @Override
        public boolean test(Object first, Object second) {
            // Inverts gt_lte, so with {1, 5} it holds for 1 and 6 but not for 5.
            return !gt_lte.test(first, second);
        }

        @Override
        public BiPredicate<Object, Object> negate() {
            return gt_lte;
        }

        @Override
        public String toString() {
            return "!gt_lte";
        }
    };
}
