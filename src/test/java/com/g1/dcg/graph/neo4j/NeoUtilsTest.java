/*
 * Checks how NeoUtils.hasContainersToCypherQuery turns TinkerPop has-containers into a Cypher
 * MATCH/WHERE/RETURN query and fills a parameter map with the compared values. The helper where
 * builds a query for one container with no labels and limit 0, then cuts out only the WHERE body
 * so each test compares a single clause. The helper range does the same for two-bound predicates
 * and also checks where each bound landed. Each parameter is named after its property key plus a
 * counter that runs across the whole query.
 */
package com.g1.dcg.graph.neo4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.step.util.HasContainer;
import org.junit.Test;

import util.DcgCompare;
import util.QueryOperations;

/**
 * The Cypher that NeoGraph's vertex lookups are built from has-containers with.
 */
public class NeoUtilsTest {

    /**
     * Works only while a label-less query starts with exactly "MATCH (n)\nWHERE " and the clause
     * ends at the first "\nRETURN". Whatever lies between is returned, and params is filled as a
     * side effect.
     */
    private static String where(HasContainer hasContainer, Map<String, Object> params) {
        String cypher = NeoUtils.hasContainersToCypherQuery(Collections.emptySet(),
                Collections.singletonList(hasContainer), 0, params);
        return cypher.substring("MATCH (n)\nWHERE ".length(), cypher.indexOf("\nRETURN"));
    }

    private static String range(BiPredicate<Object, Object> predicate) {
        Map<String, Object> params = new HashMap<>();
        // The two bounds go in one Object[] so the predicate sees both. The first becomes Age0 and
        // the second Age1.
        String clause = where(new HasContainer("Age", new P<>(predicate, new Object[]{1, 5})), params);
        // The generated clause is the assertion message, so a wrong parameter shows the text it
        // belongs to.
        assertEquals(clause, 1, params.get("Age0"));
        assertEquals(clause, 5, params.get("Age1"));
        return clause;
    }

    @Test
    public void rangeBoundsInsideOutsideAndBetween() {
        // "inside" excludes both bounds, "between" includes only the lower one (1 <= Age < 5) and
        // gt_lte includes only the upper one. Each negated form ORs the complementary comparisons,
        // so not_between is Age < 1 OR Age >= 5.
        assertEquals("(n.Age > $Age0 AND n.Age < $Age1)", range(DcgCompare.inside));
        assertEquals("(n.Age >= $Age0 AND n.Age <= $Age1)", range(DcgCompare.not_outside));
        assertEquals("(n.Age >= $Age0 AND n.Age < $Age1)", range(DcgCompare.between));
        assertEquals("(n.Age > $Age0 AND n.Age <= $Age1)", range(DcgCompare.gt_lte));
        assertEquals("(n.Age < $Age0 OR n.Age > $Age1)", range(DcgCompare.outside));
        assertEquals("(n.Age <= $Age0 OR n.Age >= $Age1)", range(DcgCompare.not_inside));
        assertEquals("(n.Age < $Age0 OR n.Age >= $Age1)", range(DcgCompare.not_between));
        assertEquals("(n.Age <= $Age0 OR n.Age > $Age1)", range(DcgCompare.not_gt_lte));
    }

    @Test
    public void comparisonAndTextClauses() {
        // One map is shared by every call. Numbering restarts at 0 on each call, so every clause
        // uses $Age0 or $City0 and later values overwrite earlier ones.
        Map<String, Object> params = new HashMap<>();
        assertEquals("n.Age = $Age0", where(new HasContainer("Age", P.eq(30)), params));
        assertEquals("n.Age < $Age0", where(new HasContainer("Age", P.lt(30)), params));
        assertEquals("n.Age <= $Age0", where(new HasContainer("Age", P.lte(30)), params));
        assertEquals("n.Age > $Age0", where(new HasContainer("Age", P.gt(30)), params));
        assertEquals("n.Age >= $Age0", where(new HasContainer("Age", P.gte(30)), params));
        assertEquals("n.City STARTS WITH $City0", where(new HasContainer("City", QueryOperations.sw("Pa")), params));
        assertEquals("n.City ENDS WITH $City0", where(new HasContainer("City", QueryOperations.ew("is")), params));
        assertEquals("n.City CONTAINS $City0", where(new HasContainer("City", QueryOperations.contains("ar")), params));
        // exists takes no value and adds no value for City0, so City0 still holds "ar" from the
        // contains call above.
        assertEquals("exists(n.City)", where(new HasContainer("City", new P<>(DcgCompare.exists, null)), params));
        assertEquals("ar", params.get("City0"));
    }

    @Test
    public void wildcardsBecomeARegularExpression() {
        Map<String, Object> params = new HashMap<>();
        // Wildcards become a regular expression matched with =~. "*" becomes ".*", "?" becomes
        // ".", and the literal ".", "(" and ")" are escaped, so "P*s.(?)" becomes P.*s\.\(.\).
        assertEquals("n.City =~ $City0", where(new HasContainer("City", QueryOperations.wildcard("P*s.(?)")), params));
        assertEquals("P.*s\\.\\(.\\)", params.get("City0"));
    }

    @Test
    public void anyAllAndWithinExpandIntoSeveralParameters() {
        Map<String, Object> params = new HashMap<>();
        // The text is split on spaces but a double-quoted phrase stays whole, so City1 is "dark
        // blue". The any-form ORs its parts inside parentheses, while the all-form below joins
        // them with a bare AND.
        assertEquals("(n.City CONTAINS $City0 OR n.City CONTAINS $City1)",
                where(new HasContainer("City", QueryOperations.containsAny("red \"dark blue\"")), params));
        assertEquals("dark blue", params.get("City1"));
        // Cleared so a City1 left by the previous expansion cannot satisfy a later check.
        params.clear();
        assertEquals("n.City CONTAINS $City0 AND n.City CONTAINS $City1",
                where(new HasContainer("City", QueryOperations.containsAll("red blue")), params));
        params.clear();
        // within becomes ORed equalities, one parameter per list element.
        assertEquals("(n.City = $City0 OR n.City = $City1)",
                where(new HasContainer("City", P.within(Arrays.asList("Paris", "Rome"))), params));
        assertEquals("Rome", params.get("City1"));
    }

    @Test
    public void severalLabelsAndKeysShareOneParameterCount() {
        Map<String, Object> params = new HashMap<>();
        List<HasContainer> hasContainers = Arrays.asList(new HasContainer("City", P.eq("Paris")),
                new HasContainer("Age", P.gt(30)));
        // LinkedHashSet keeps the label order, so the person block comes before the company block.
        String cypher = NeoUtils.hasContainersToCypherQuery(new LinkedHashSet<>(Arrays.asList("person", "company")),
                hasContainers, 5, params);
        // Each label gets its own MATCH block, joined by UNION and each with its own LIMIT. The
        // counter carries on across labels and containers, giving City0, Age1, City2 and Age3,
        // which makes four distinct parameters.
        assertEquals("MATCH (n:`person`)\nWHERE n.City = $City0 AND n.Age > $Age1\nRETURN n\nLIMIT 5\n"
                + "UNION\nMATCH (n:`company`)\nWHERE n.City = $City2 AND n.Age > $Age3\nRETURN n\nLIMIT 5\n", cypher);
        assertEquals(4, params.size());
    }

    @Test
    public void predicatesWithoutCypherAreRefused() {
        // Three predicates with no Cypher form: a fuzzy match, an or of two equalities, and a
        // negated starts-with.
        for (P<?> predicate : Arrays.asList(QueryOperations.fuzzy("Paris", 1), P.eq("a").or(P.eq("b")),
                new P<>(DcgCompare.sw.negate(), "P"))) {
            try {
                where(new HasContainer("City", predicate), new HashMap<>());
                // fail throws an AssertionError, which the catch below does not take, so a
                // predicate that is accepted fails the test.
                fail("no error for " + predicate);
            } catch (IllegalArgumentException | UnsupportedOperationException expected) {
                // refused
            }
        }
    }
}
