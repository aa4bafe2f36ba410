/*
 * Checks shortest paths between several entities, found by GraphManagerImpl.getShortestPaths over
 * the people model that the class rule builds. Entity names are first resolved to ids through a
 * borrowed read-only graph. The edge ids of each returned path are then read back as
 * "subject>object" steps, so paths compare as readable text.
 */
package com.g1.dcg.graph.neo4j;

import static org.junit.Assert.assertEquals;

import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.AutoReturningGraphEngine;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.GraphManagerImpl;
import com.g1.dcg.graph.ModuleContext;
import com.g1.dcg.graph.PeopleModel;
import com.g1.dcg.graph.ShortestPathsResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Shortest paths between given entities through GraphManagerImpl (no licence check), which hands
 * them to NeoGraph's path finders.
 */
public class ShortestPathsTest {

    /**
     * The class rule builds the "paths" model once, before any test or helper borrows it.
     */
    @ClassRule
    public static final PeopleModel MODEL = new PeopleModel("paths");
    private static final AutoReturningGraphEngine engine = ModuleContext.bean(GraphEngineFactory.class);
    private static final GraphManagerImpl graphManager = ModuleContext.bean(GraphManagerImpl.class);

    private static List<Object> ids(String... names) {
        List<Object> ids = new ArrayList<>();
        // Try-with-resources returns the borrowed graph even if a name is not found. Ids keep the
        // order of the names.
        try (AutoReturningGraph graph = engine.borrowGraph(MODEL.name(), false, false, GraphEngine.AccessMode.READ_ONLY)) {
            for (String name : names) {
                ids.add(graph.getNode(name).getId());
            }
        }
        return ids;
    }

    /** Each path as "from>to" steps in path order, the paths sorted. */
    private static String describe(ShortestPathsResults results) {
        // The TreeSet sorts the paths so the result does not depend on the order they were found,
        // and it merges identical paths. Steps within a path keep their edge order.
        TreeSet<String> paths = new TreeSet<>();
        try (AutoReturningGraph graph = engine.borrowGraph(MODEL.name(), false, false, GraphEngine.AccessMode.READ_ONLY)) {
            for (List<Object> path : results.edgeIds) {
                List<String> steps = new ArrayList<>();
                for (Object id : path) {
                    EdgeInterface edge = graph.getEdge(id);
                    // Each edge prints in its stored direction, not the direction walked. The
                    // ann-to-bob path below shows bob>acme although it is walked from acme.
                    steps.add(edge.getSubject().getName() + ">" + edge.getObject().getName());
                }
                paths.add(steps.toString());
            }
        }
        return paths.toString();
    }

    @Test
    public void shortestPathBetweenTwoEntities() {
        // No labels means every edge may be walked, and at most 10 paths are returned. The zero
        // after that sets no length limit here, since a 3-edge path is still found.
        ShortestPathsResults results = graphManager.getShortestPaths(MODEL.name(), ids("person:ann", "person:dan"),
                null, 10, 0, 0);
        assertEquals("[[ann>bob, bob>cat, cat>dan]]", describe(results));
        assertEquals(1, results.pathCount);
        // reasonStopped is ALL_PATHS_FOUND plus the path length in edges, here 3.
        assertEquals(PathFinder.ALL_PATHS_FOUND + 3, results.reasonStopped);
    }

    @Test
    public void onlyTheGivenLabelsAreWalked() {
        // Only worksAt edges count, so ann and bob meet through acme even though an ann>bob edge
        // exists.
        ShortestPathsResults results = graphManager.getShortestPaths(MODEL.name(), ids("person:ann", "person:bob"),
                Collections.singletonList("worksAt"), 10, 0, 0);
        assertEquals("[[ann>acme, bob>acme]]", describe(results));
    }

    @Test
    public void pathsLongerThanTheMaximumAreNotFound() {
        ShortestPathsResults results = graphManager.getShortestPaths(MODEL.name(), ids("person:ann", "person:dan"),
                null, 10, 2, 0);
        assertEquals("[]", describe(results));
        // With at most 2 edges allowed, nothing is found, and the reason carries the length
        // searched, 2.
        assertEquals(PathFinder.NO_PATHS_FOUND + 2, results.reasonStopped);
    }

    @Test
    public void shortestPathsAmongThreeEntities() {
        ShortestPathsResults results = graphManager.getShortestPaths(MODEL.name(), ids("person:ann", "person:cat", "company:acme"),
                null, 10, 0, 0);
        // One shortest path is found per pair of entities: ann-acme, ann-cat and acme-cat.
        assertEquals("[[ann>acme], [ann>bob, bob>cat], [bob>acme, bob>cat]]", describe(results));
        assertEquals(3, results.pathCount);
        ShortestPathsResults firstTwo = graphManager.getShortestPaths(MODEL.name(), ids("person:ann", "person:cat", "company:acme"),
                null, 2, 0, 0);
        assertEquals(2, firstTwo.pathCount);
        // Capping the result at 2 paths stops the search with MAX_PATHS_REACHED, and no length is
        // added to it.
        assertEquals(PathFinder.MAX_PATHS_REACHED, firstTwo.reasonStopped);
    }
}
