/*
 * Calls the top-N functions through the FunctionsRestService bean against a people-and-companies
 * model from a class rule, and checks the entities of each response. Node results come back as a
 * DataMap with a success flag and a list of nodes. The rows helper reduces them to label=value
 * strings, and count results are typed lists read directly. Where ties make the order uncertain,
 * the tests sort the strings or check only the first row before comparing.
 */
package com.g1.dcg.graph.neo4j.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.g1.dcg.graph.ModuleContext;
import com.g1.dcg.graph.PeopleModel;
import com.g1.dcg.graph.neo4j.function.rest.FunctionsRestService;
import com.g1.dcg.stage.DataMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Top-N functions through the /functions REST resource (no licence check) and the wired
 * FunctionsManagerImpl.
 */
public class FunctionsTest {

    /**
     * The same timeout is passed to every function call.
     */
    private static final long TIMEOUT = 60000;

    @ClassRule
    public static final PeopleModel MODEL = new PeopleModel("functions");
    /**
     * Taken from the module context once, when the class loads.
     */
    private static final FunctionsRestService functions = ModuleContext.bean(FunctionsRestService.class);

    /** "name=value" for each node row of a DataMap result, in order. */
    private static List<String> rows(Object entity, String valueKey) {
        // Asserts success first, with the whole result as the message, so a failed call shows its
        // error instead of a cast or null error further on.
        DataMap result = (DataMap) entity;
        assertEquals(result.toString(), true, result.get("success"));
        List<String> rows = new ArrayList<>();
        for (Object node : (List<?>) ((DataMap) result.get("result")).get("nodes")) {
            DataMap row = (DataMap) node;
            rows.add(row.get("_stp_label") + "=" + row.get(valueKey));
        }
        return rows;
    }

    @Test
    public void topNValue() {
        // The flag false gives the highest values first: dan 60, then cat 50.
        Object entity = functions.getTopNEntityProperty(MODEL.name(), "person", "Age", 2, false, TIMEOUT).getEntity();
        assertEquals("[dan=60, cat=50]", rows(entity, "_stp__value").toString());
        // With no entity type the values of all types are ranked together. The flag true gives the
        // smallest first, so Acme sorts before ann because uppercase letters order before
        // lowercase.
        Object acrossTypes = functions.getTopNEntityProperty(MODEL.name(), "Name", 2, true, TIMEOUT).getEntity();
        assertEquals("[acme=Acme, ann=ann]", rows(acrossTypes, "_stp__value").toString());
    }

    @Test
    public void topNValueCount() {
        @SuppressWarnings("unchecked")
        List<TopNValueCount<String>> counts = (List<TopNValueCount<String>>) functions
                .getTopNEntityPropertyValues(MODEL.name(), "person", "City", 1, TIMEOUT).getEntity();
        // Each count prints as value:count; Paris is the most frequent City, with 2.
        assertEquals("[Paris:2]", counts.toString());

        @SuppressWarnings("unchecked")
        List<TopNValueCount<String>> acrossTypes = (List<TopNValueCount<String>>) functions
                .getTopNEntityPropertyValues(MODEL.name(), "City", 1, TIMEOUT).getEntity();
        assertEquals("[Paris:2]", acrossTypes.toString());
    }

    @Test
    public void topNConnected() {
        Object entity = functions.getTopNConnected(MODEL.name(), "person", 2, false, "both", TIMEOUT).getEntity();
        // Only the first row is checked, because the rows after bob's 3 may tie.
        assertEquals("[bob=3]", rows(entity, "_stp__count").subList(0, 1).toString());
        Object incoming = functions.getTopNConnected(MODEL.name(), 1, false, "in", TIMEOUT).getEntity();
        assertEquals("[acme=2]", rows(incoming, "_stp__count").toString());
        // With the knows relationship and the flag true, ann and dan tie at 1, so the rows are
        // sorted before comparing.
        Object fewestFriends = functions.getTopNConnected(MODEL.name(), "person", "knows", 2, true, "both", TIMEOUT).getEntity();
        List<String> rows = rows(fewestFriends, "_stp__count");
        rows.sort(null);
        assertEquals("[ann=1, dan=1]", rows.toString());
    }

    @Test
    public void topNRelationshipCount() {
        @SuppressWarnings("unchecked")
        List<TopNCount<?>> counts = (List<TopNCount<?>>) functions
                .getTopNRelationshipCount(MODEL.name(), "person", "worksAt", "company", 10, TIMEOUT).getEntity();
        List<String> rows = new ArrayList<>();
        for (TopNCount<?> count : counts) {
            // TopNCount exposes its item and count as fields; the item's label identifies the
            // entity.
            rows.add(count.item.get("_stp_label") + "=" + count.count);
        }
        rows.sort(null);
        assertEquals("[ann=1, bob=1]", rows.toString());

        @SuppressWarnings("unchecked")
        List<TopNCount<?>> mostFriends = (List<TopNCount<?>>) functions
                .getTopNRelationshipCount(MODEL.name(), "person", "knows", null, 1, TIMEOUT).getEntity();
        assertEquals(1, mostFriends.size());
        assertEquals(2, mostFriends.get(0).count);

        try {
            // A missing model is expected to raise an error naming it rather than to return an
            // empty list.
            functions.getTopNRelationshipCount("noSuchModel", "person", "knows", null, 1, TIMEOUT);
            fail("a missing model answered as an empty list");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Model does not exist: noSuchModel"));
        }
    }

    @Test
    public void topNAverageOfRelationshipProperty() {
        Object entity = functions.getTopNRelatedRelationshipPropertyAverage(MODEL.name(), "person", "knows", "Weight", 2, false,
                TIMEOUT).getEntity();
        // Highest average Weight of each person's knows relationships comes first; the flag true
        // in the next call returns ann's 1.5 as the lowest.
        assertEquals("[dan=3.5, cat=3.0]", rows(entity, "_stp__average").toString());
        Object lowest = functions.getTopNRelatedRelationshipPropertyAverage(MODEL.name(), "person", "knows", "Weight", 1,
                true, TIMEOUT).getEntity();
        assertEquals("[ann=1.5]", rows(lowest, "_stp__average").toString());
    }

    @Test
    public void topNAverageOfRelatedEntityProperty() {
        // Averages the Age of the people linked to each company by worksAt; Acme's average is
        // 35.0.
        Object entity = functions.getTopNRelatedEntityPropertyAverage(MODEL.name(), "company", "worksAt", "person", "Age", 1, true,
                TIMEOUT).getEntity();
        assertEquals("[acme=35.0]", rows(entity, "_stp__average").toString());
    }
}
