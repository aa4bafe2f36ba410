/*
 * Checks the BiPredicate constants of DcgCompare against literal values: range predicates with
 * bounds 1 and 5, text, wildcard, membership, existence and equality checks, and the negate() of
 * each. Range cases go through passing, which turns a predicate into the string of probe values it
 * accepts. Several assertSame checks expect negate() to return shared constants, so negating twice
 * gives back the very same instance.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BiPredicate;

import org.junit.Test;

public class DcgCompareTest {

    /**
     * The range bounds are passed as one Object array holding the low bound, then the high one.
     */
    private static final Object[] ONE_TO_FIVE = {1, 5};

    /** Which of 0, 1, 3, 5 and 6 pass the range predicate with bounds 1 and 5. */
    private static String passing(BiPredicate<Object, Object> predicate) {
        StringBuilder sb = new StringBuilder();
        // The probes lie below, on and above each bound plus one middle value, so the output shows
        // which ends are included; between giving 13 means 1 is included and 5 is not.
        for (int value : new int[]{0, 1, 3, 5, 6}) {
            if (predicate.test(value, ONE_TO_FIVE)) {
                sb.append(value);
            }
        }
        return sb.toString();
    }

    @Test
    public void rangePredicatesAndTheirNegations() {
        assertEquals("3", passing(DcgCompare.inside));
        assertEquals("0156", passing(DcgCompare.not_inside));
        assertEquals("13", passing(DcgCompare.between));
        assertEquals("056", passing(DcgCompare.not_between));
        assertEquals("06", passing(DcgCompare.outside));
        assertEquals("135", passing(DcgCompare.not_outside));
        assertEquals("35", passing(DcgCompare.gt_lte));
        assertEquals("016", passing(DcgCompare.not_gt_lte));
        // assertSame needs negate() to return the existing constant, not an equal new object.
        assertSame(DcgCompare.inside, DcgCompare.inside.negate().negate());
        assertSame(DcgCompare.outside, DcgCompare.not_outside.negate());
    }

    @Test
    public void textPredicatesCompareTextForms() {
        assertTrue(DcgCompare.sw.test("Paris", "Pa"));
        assertFalse(DcgCompare.sw.test("Paris", "ris"));
        assertTrue(DcgCompare.sw.test(123, 12));
        assertTrue(DcgCompare.ew.test("Paris", "ris"));
        assertFalse(DcgCompare.ew.test("Paris", "Pa"));
        // containsAny and containsAll accept a single word as the second argument; dark inside red
        // dark blue passes both.
        assertTrue(DcgCompare.contains.test("Paris", "ari"));
        assertFalse(DcgCompare.contains.test("Paris", "Rome"));
        assertTrue(DcgCompare.containsAny.test("red dark blue", "dark"));
        assertTrue(DcgCompare.containsAll.test("red dark blue", "dark"));
        assertTrue(DcgCompare.sw.test(null, null));
        assertFalse(DcgCompare.sw.test(null, "a"));
        // A null first value fails contains.
        assertFalse(DcgCompare.contains.test(null, "a"));
    }

    @Test
    public void wildcardWithinExistsAndEquals() {
        // A star matches any run of characters and a question mark exactly one, so b?r matches bar
        // but not baar.
        assertTrue(DcgCompare.wildcard.test("foobazbar", "*bar"));
        assertTrue(DcgCompare.wildcard.test("bar", "b?r"));
        assertFalse(DcgCompare.wildcard.test("baar", "b?r"));
        assertTrue(DcgCompare.within.test("b", Arrays.asList("a", "b")));
        assertFalse(DcgCompare.within.test("c", Arrays.asList("a", "b")));
        // exists checks only the first value: x with a null second argument passes, null with x
        // fails.
        assertTrue(DcgCompare.exists.test("x", null));
        assertFalse(DcgCompare.exists.test(null, "x"));
        assertTrue(DcgCompare.equals.test(3, 3));
        assertFalse(DcgCompare.equals.test(3, 4));
    }

    @Test
    public void negatedPredicatesInvertAndNegateBack() {
        assertFalse(DcgCompare.sw.negate().test("Paris", "Pa"));
        assertTrue(DcgCompare.ew.negate().test("Paris", "Pa"));
        assertTrue(DcgCompare.within.negate().test("c", Arrays.asList("a", "b")));
        assertTrue(DcgCompare.exists.negate().test(null, null));
        assertTrue(DcgCompare.equals.negate().test(3, 4));
        // b* matches bar, so the negated wildcard fails.
        assertFalse(DcgCompare.wildcard.negate().test("bar", "b*"));
        assertSame(DcgCompare.contains, DcgCompare.contains.negate().negate());
        assertEquals("!sw", DcgCompare.sw.negate().toString());
    }
}
