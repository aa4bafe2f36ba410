package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.api.datetime.Date;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class QueryOperationsTest {

    @Test
    public void comparisonsReadTextAsTheOtherValuesKind() {
        assertTrue(QueryOperations.equals(5, "5.0"));
        assertTrue(QueryOperations.equals(5L, new BigDecimal("5")));
        assertTrue(QueryOperations.equals(null, null));
        assertFalse(QueryOperations.equals(null, 5));
        assertTrue(QueryOperations.equalsIgnoreCase("Paris", "PARIS"));
        assertFalse(QueryOperations.equals("Paris", "PARIS"));
        assertTrue(QueryOperations.greaterThan(10, "9"));
        assertFalse(QueryOperations.greaterThan("10", "9"));
        assertTrue(QueryOperations.greaterThanOrEquals(2.5, "2.5"));
        assertTrue(QueryOperations.lessThan("9", 10));
        assertTrue(QueryOperations.lessThanOrEquals(3, 3));
        assertFalse(QueryOperations.lessThan(null, 3));
        assertTrue(QueryOperations.greaterThan(Date.valueOf("2020-01-02"), "2020-01-01"));
        assertTrue(QueryOperations.equals(true, "true"));
    }

    @Test
    public void changesAgainstAThreshold() {
        assertTrue(QueryOperations.exceeded(5, 15, 10));
        assertFalse(QueryOperations.exceeded(12, 15, 10));
        assertTrue(QueryOperations.exceeded(null, 15, 10));
        assertTrue(QueryOperations.droppedBelow(15, 5, 10));
        assertFalse(QueryOperations.droppedBelow(8, 5, 10));
        assertTrue(QueryOperations.increasedBy(10, 15, 5));
        assertFalse(QueryOperations.increasedBy(10, 14, 5));
        assertTrue(QueryOperations.decreasedBy(15, 10, "5"));
        assertFalse(QueryOperations.decreasedBy(10, 15, 5));
        assertTrue(QueryOperations.increasedBy(Date.valueOf("2020-01-01"), Date.valueOf("2020-01-03"), "P1D"));
    }

    @Test
    public void fuzzyByEditDistanceOrSimilarity() {
        assertTrue(QueryOperations.fuzzy("Paris", "Pairs", 1));
        assertFalse(QueryOperations.fuzzy("Paris", "Prais", 0));
        assertTrue(QueryOperations.fuzzy("Paris", "Parks", 0.8f));
        assertFalse(QueryOperations.fuzzy("Paris", "Rome", 0.5f));
        assertTrue(QueryOperations.fuzzy((Object) "Paris", (Object) "Parid", (Object) "0.7"));
        assertTrue(QueryOperations.fuzzyIgnoreCase("PARIS", "paris", 0));
        assertFalse(QueryOperations.fuzzy((Object) null, (Object) "Paris", (Object) 1));
        assertTrue(QueryOperations.fuzzy("Paris", 1).test("Pariss"));
        assertFalse(QueryOperations.fuzzy("Paris", 0.9f).test("Pxris"));
    }

    @Test
    public void cypherRangeClauses() {
        Map<String, Object> params = new HashMap<>();
        AtomicInteger index = new AtomicInteger(3);
        StringBuilder in = QueryOperations.rangeQuery(new StringBuilder(), "Age", 1, 5, true, false, params, index);
        assertEquals("(n.Age >= $Age3 AND n.Age < $Age4)", in.toString());
        StringBuilder out = QueryOperations.notInRageQuery(new StringBuilder(), "Age", 1, 5, true, false, params, index);
        assertEquals("(n.Age < $Age4 OR n.Age >= $Age5)", out.toString());
        assertEquals(1, params.get("Age4"));
        assertEquals(5, params.get("Age5"));
        assertEquals(5, index.get());
    }

    @Test
    public void numbersParsedWholeOrThroughDouble() {
        assertEquals(Integer.valueOf(5), QueryOperations.parseNumber(" 5 ", Integer::valueOf, Double::intValue));
        assertEquals(Long.valueOf(1000), QueryOperations.parseNumber("1e3", Long::valueOf, Double::longValue));
    }
}
