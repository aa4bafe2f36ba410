/*
 * Posts small graphs to GraphRestService's degree, eigenvector, closeness and betweenness
 * endpoints and checks the score each returned node carries. Given turns a node list and edge
 * specs into identifiers. A per-algorithm helper wraps them, with options from the matching
 * options builder, into a params object and calls the endpoint, and values() or error() unpacks
 * the reply map. Scores are read back in the order the nodes were posted, so every expected array
 * follows the node string of its Given. Tests share no state beyond the service bean each test
 * instance looks up.
 */
package com.g1.dcg.graph.neo4j.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.g1.dcg.graph.ModuleContext;
import com.g1.dcg.graph.algo.BetweennessOptions;
import com.g1.dcg.graph.algo.ClosenessOptions;
import com.g1.dcg.graph.algo.DegreeOptions;
import com.g1.dcg.graph.algo.EigenvectorOptions;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.NodeIdentifier;
import com.g1.dcg.graph.stream.BetweennessParams;
import com.g1.dcg.graph.stream.ClosenessParams;
import com.g1.dcg.graph.stream.DegreeParams;
import com.g1.dcg.graph.stream.EigenvectorParams;
import com.g1.dcg.graph.stream.GraphRestService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.Test;

/**
 * Centrality of given nodes and edges, posted to the REST service as the client posts them.
 */
public class CentralityRunTest {

    /**
     * Tolerance for results that are exact ratios; eigenvector checks pass their own wider delta
     * (0.003 or 0.01) instead, since several of their expected values are written to four places.
     */
    private static final double EPSILON = 1e-9;

    /**
     * Looked up from ModuleContext each time JUnit creates a test instance, which JUnit 4 does for
     * every test method.
     */
    private final GraphRestService rest = ModuleContext.bean(GraphRestService.class);

    /**
     * Given nodes and the edges between them, built from "a-b" (unweighted) or "a-b=2" (weight w).
     */
    private static final class Given {
        /**
         * Insertion order is kept, so nodes() lists nodes as they appear in the id string; a
         * repeated id keeps its first position and maps to the last identifier made for it.
         */
        final Map<String, NodeIdentifier> nodes = new LinkedHashMap<>();
        final List<EdgeIdentifier> edges = new ArrayList<>();

        /**
         * Splits nodeIds on commas and each spec on '-' or '=': "c-a=2" gives ends c and a plus
         * weight 2.0 stored as property "w", while "c-a" gives only the two ends and no property.
         * Every edge is labelled "knows" and runs from the first id to the second. An id absent
         * from nodeIds yields a null end, and ids must not contain '-' or '='.
         */
        Given(String nodeIds, String... edgeSpecs) {
            for (String id : nodeIds.split(",")) {
                nodes.put(id, new NodeIdentifier(id));
            }
            for (String spec : edgeSpecs) {
                String[] ends = spec.split("[-=]");
                EdgeIdentifier edge = new EdgeIdentifier("knows", nodes.get(ends[0]), nodes.get(ends[1]));
                if (ends.length > 2) {
                    edge.properties.put("w", Double.valueOf(ends[2]));
                }
                edges.add(edge);
            }
        }

        /**
         * Returns a new list on each call, so a params object never holds the map's live values
         * view.
         */
        Collection<NodeIdentifier> nodes() {
            return new ArrayList<>(nodes.values());
        }
    }

    /**
     * The values of property in the returned nodes, in the order given; fails on an error reply.
     */
    private static double[] values(Response response, String property) {
        // The reply entity is a map; the assertion message is its "Error" text, so a failed run
        // shows why, and "success" must equal Boolean true.
        Map<?, ?> reply = (Map<?, ?>) response.getEntity();
        assertEquals(String.valueOf(reply.get("Error")), true, reply.get("success"));
        List<Double> values = new ArrayList<>();
        // Each element of "result" is cast to NodeIdentifier and must hold the property as a
        // Double; a missing or non-Double value fails with the node's whole property map. Values
        // stay in reply order.
        for (Object node : (Collection<?>) reply.get("result")) {
            Map<String, Object> properties = ((NodeIdentifier) node).properties;
            assertTrue(property + " missing in " + properties, properties.get(property) instanceof Double);
            values.add((Double) properties.get(property));
        }
        return values.stream().mapToDouble(Double::doubleValue).toArray();
    }

    /**
     * Counterpart of values() for refused runs: asserts "success" is false and returns the "Error"
     * text, which becomes the string "null" if the reply has none.
     */
    private static String error(Response response) {
        Map<?, ?> reply = (Map<?, ?>) response.getEntity();
        assertEquals(false, reply.get("success"));
        return String.valueOf(reply.get("Error"));
    }

    /**
     * Lengths are compared first, so a short reply fails with a clear message instead of an index
     * error; each message prints the whole actual array.
     */
    private static void assertValues(double[] actual, double delta, double... expected) {
        assertEquals(Arrays.toString(actual), expected.length, actual.length);
        for (int i = 0; i < expected.length; i++) {
            assertEquals(Arrays.toString(actual), expected[i], actual[i], delta);
        }
    }

    /**
     * The four request helpers differ only in params type and endpoint: nodes are a fresh copy
     * from Given, while the edge list itself is passed, so a Given reused across calls posts the
     * same EdgeIdentifier objects each time.
     */
    private Response degree(Given given, DegreeOptions options) {
        DegreeParams params = new DegreeParams();
        params.nodes = given.nodes();
        params.edges = given.edges;
        params.options = options;
        return rest.getDegree(params);
    }

    private Response eigenvector(Given given, EigenvectorOptions options) {
        EigenvectorParams params = new EigenvectorParams();
        params.nodes = given.nodes();
        params.edges = given.edges;
        params.options = options;
        return rest.getEigenvector(params);
    }

    private Response closeness(Given given, ClosenessOptions options) {
        ClosenessParams params = new ClosenessParams();
        params.nodes = given.nodes();
        params.edges = given.edges;
        params.options = options;
        return rest.getCloseness(params);
    }

    private Response betweenness(Given given, BetweennessOptions options) {
        BetweennessParams params = new BetweennessParams();
        params.nodes = given.nodes();
        params.edges = given.edges;
        params.options = options;
        return rest.getBetweenness(params);
    }

    /**
     * Each options builder sets only the two direction flags; tests then set weight, scaling or
     * closeness variants on the returned object. Passing false for both is the case every endpoint
     * refuses in directionOptions.
     */
    private static DegreeOptions degreeOptions(boolean out, boolean in) {
        DegreeOptions options = new DegreeOptions();
        options.followOutEdges = out;
        options.followInEdges = in;
        return options;
    }

    private static EigenvectorOptions eigenvectorOptions(boolean out, boolean in) {
        EigenvectorOptions options = new EigenvectorOptions();
        options.followOutEdges = out;
        options.followInEdges = in;
        return options;
    }

    private static ClosenessOptions closenessOptions(boolean out, boolean in) {
        ClosenessOptions options = new ClosenessOptions();
        options.followOutEdges = out;
        options.followInEdges = in;
        return options;
    }

    private static BetweennessOptions betweennessOptions(boolean out, boolean in) {
        BetweennessOptions options = new BetweennessOptions();
        options.followOutEdges = out;
        options.followInEdges = in;
        return options;
    }

    // Star: c in the middle of a, b and d.
    private static final String[] STAR = {"c-a", "c-b", "c-d"};

    @Test
    public void degreeOfGivenNodes() {
        DegreeOptions options = degreeOptions(true, true);
        options.scaledOutputProperty = "scaled";
        Response response = degree(new Given("a,b,c,d", STAR), options);

        // Star degrees are 3 for c and 1 for each leaf. The "scaled" values match min-max scaling:
        // (3-1)/(3-1) = 1 for c and (1-1)/(3-1) = 0 for a leaf.
        assertValues(values(response, "_stp_degree"), EPSILON, 1, 1, 3, 1);
        assertValues(values(response, "scaled"), EPSILON, 0, 0, 1, 0);
    }

    @Test
    public void eigenvectorOfGivenNodes() {
        EigenvectorOptions options = eigenvectorOptions(true, true);
        options.scaledOutputProperty = "scaled";
        // triangle a, b, c with d hanging on c; lambda^3 - lambda^2 - 3 lambda + 1 = 0
        Response response = eigenvector(new Given("a,b,c,d", "a-b", "b-c", "c-a", "c-d"), options);

        // The expected vector has unit length: 2(0.5227)² + 0.6116² + 0.2818² ≈ 1. Scaled, a gets
        // (0.5227 - 0.2818)/(0.6116 - 0.2818) ≈ 0.7305, and the rounded inputs call for the wider
        // 0.01 delta.
        assertValues(values(response, "_stp_eigenvector"), 0.003, 0.5227, 0.5227, 0.6116, 0.2818);
        assertValues(values(response, "scaled"), 0.01, 0.7305, 0.7305, 1, 0);
    }

    @Test
    public void closenessOfGivenNodes() {
        ClosenessOptions options = closenessOptions(true, true);
        options.scaledOutputProperty = "scaled";
        Response response = closeness(new Given("a,b,c,d", STAR), options);

        // Closeness here is 1 over the sum of distances: c is 1 step from each of three leaves,
        // giving 1/3; a leaf is 1 from c and 2 from each other leaf, giving 1/5.
        assertValues(values(response, "_stp_closeness"), EPSILON, 1 / 5d, 1 / 5d, 1 / 3d, 1 / 5d);
        assertValues(values(response, "scaled"), EPSILON, 0, 0, 1, 0);
    }

    @Test
    public void betweennessOfGivenNodes() {
        BetweennessOptions options = betweennessOptions(true, true);
        options.scaledOutputProperty = "scaled";
        // path a-b-c-d: b is between a and c, a and d; c between b and d, a and d
        Response response = betweenness(new Given("a,b,c,d", "a-b", "b-c", "c-d"), options);

        // Each unordered pair counts once even though both directions are followed; counting
        // ordered pairs would give b and c 4.
        assertValues(values(response, "_stp_betweenness"), EPSILON, 0, 2, 2, 0);
        assertValues(values(response, "scaled"), EPSILON, 0, 1, 1, 0);
    }

    @Test
    public void directionOptions() {
        // a->b<-c
        Given inward = new Given("a,b,c", "a-b", "c-b");
        // With out-edges only, a and c have one each and b none; with in-edges only, b has two.
        assertValues(values(degree(inward, degreeOptions(true, false)), "_stp_degree"), EPSILON, 1, 0, 1);
        assertValues(values(degree(inward, degreeOptions(false, true)), "_stp_degree"), EPSILON, 0, 2, 0);
        // With out-edges only, no path passes through b, which has no out-edges; with both
        // directions, the a-b-c path gives b 1.
        assertValues(values(betweenness(inward, betweennessOptions(true, false)), "_stp_betweenness"), EPSILON, 0, 0, 0);
        assertValues(values(betweenness(inward, betweennessOptions(true, true)), "_stp_betweenness"), EPSILON, 0, 1, 0);
        // Expected values fit a sum of 1/distance over reachable nodes. Directed, a and c reach
        // only b at distance 1, and b reaches nothing. Undirected, a scores 1 + 1/2 = 1.5 and b
        // scores 1 + 1 = 2.
        ClosenessOptions directed = closenessOptions(true, false);
        directed.useOpsahl = true;
        ClosenessOptions undirected = closenessOptions(true, true);
        undirected.useOpsahl = true;
        assertValues(values(closeness(inward, directed), "_stp_closeness"), EPSILON, 1, 0, 1);
        assertValues(values(closeness(inward, undirected), "_stp_closeness"), EPSILON, 1.5, 2, 1.5);

        // a, b and c linked both ways, and d->a: d follows a, nothing follows d
        Given followsA = new Given("a,b,c,d", "a-b", "b-a", "b-c", "c-b", "c-a", "a-c", "d-a");
        // With out-edges followed, a node scores from the nodes it points to. The complete
        // directed triangle a, b, c has eigenvalue 2, so d, pointing only at a, gets x/2; unit
        // length, 3x² + x²/4 = 1, gives x = sqrt(4/13).
        double x = Math.sqrt(4 / 13d);
        assertValues(values(eigenvector(followsA, eigenvectorOptions(true, false)), "_stp_eigenvector"), 0.003, x, x, x, x / 2);
        // With in-edges followed, nobody points at d, so d scores 0 and the other three share unit
        // length at sqrt(1/3) each.
        double y = Math.sqrt(1 / 3d);
        assertValues(values(eigenvector(followsA, eigenvectorOptions(false, true)), "_stp_eigenvector"), 0.003, y, y, y, 0);

        // at least one direction must be followed
        assertTrue(error(degree(inward, degreeOptions(false, false))).contains("At least one"));
        assertTrue(error(eigenvector(inward, eigenvectorOptions(false, false))).contains("At least one"));
        assertTrue(error(closeness(inward, closenessOptions(false, false))).contains("At least one"));
        assertTrue(error(betweenness(inward, betweennessOptions(false, false))).contains("At least one"));
    }

    @Test
    public void disconnectedGraphs() {
        // a-b, and c alone
        Given split = new Given("a,b,c", "a-b");
        // Standard closeness gives 0 to every node once some node is unreachable, so a and b score
        // 0 too, and scaling that all-zero range gives 0 throughout.
        ClosenessOptions standard = closenessOptions(true, true);
        standard.scaledOutputProperty = "scaled";
        Response response = closeness(split, standard);
        assertValues(values(response, "_stp_closeness"), EPSILON, 0, 0, 0);
        assertValues(values(response, "scaled"), EPSILON, 0, 0, 0);
        // Opsahl: a and b reach each other at distance 1, giving 1/1 = 1; c reaches nothing.
        ClosenessOptions opsahl = closenessOptions(true, true);
        opsahl.useOpsahl = true;
        assertValues(values(closeness(split, opsahl), "_stp_closeness"), EPSILON, 1, 1, 0);
        // Expected values fit a sum of 2^-distance: 2^-1 = 0.5 for a and for b.
        ClosenessOptions dangalchev = closenessOptions(true, true);
        dangalchev.useDangalchev = true;
        assertValues(values(closeness(split, dangalchev), "_stp_closeness"), EPSILON, 0.5, 0.5, 0);
        // Asking for both closeness variants at once is refused with an error naming
        // useDangalchev.
        ClosenessOptions both = closenessOptions(true, true);
        both.useDangalchev = true;
        both.useOpsahl = true;
        assertTrue(error(closeness(split, both)).contains("useDangalchev"));

        // The a-b pair shares unit length at sqrt(0.5) each, and the isolated c scores 0.
        double half = Math.sqrt(0.5);
        assertValues(values(eigenvector(split, eigenvectorOptions(true, true)), "_stp_eigenvector"), 0.003, half, half, 0);
    }

    @Test
    public void edgeWeights() {
        // star c-a weight 2, c-b weight 4, c-d without weight
        Given weighted = new Given("a,b,c,d", "c-a=2", "c-b=4", "c-d");
        // With higherWeightsAreCloser, each edge adds its weight, so c gets 2 + 4 = 6. The c-d
        // edge has no "w", adds nothing and leaves d at 0 and c at 6, not 7.
        DegreeOptions strength = degreeOptions(true, true);
        strength.weightProperty = "w";
        strength.higherWeightsAreCloser = true;
        assertValues(values(degree(weighted, strength), "_stp_degree"), EPSILON, 2, 4, 6, 0);
        // Without that flag, weights are costs and each edge adds 1/w: a gets 1/2, b 1/4 and c 1/2
        // + 1/4 = 0.75.
        DegreeOptions costs = degreeOptions(true, true);
        costs.weightProperty = "w";
        assertValues(values(degree(new Given("a,b,c", "c-a=2", "c-b=4"), costs), "_stp_degree"), EPSILON, 0.5, 0.25, 0.75);

        // a blank weight property means no weights, as in the jobs
        ClosenessOptions blankCloseness = closenessOptions(true, true);
        blankCloseness.weightProperty = "";
        // With a blank weight property, c-d counts like the others and the plain star closeness of
        // closenessOfGivenNodes comes back.
        assertValues(values(closeness(weighted, blankCloseness), "_stp_closeness"), EPSILON, 1 / 5d, 1 / 5d, 1 / 3d, 1 / 5d);
        EigenvectorOptions blankEigenvector = eigenvectorOptions(true, true);
        blankEigenvector.weightProperty = "";
        // Unweighted star eigenvector: leaves sqrt(1/6) and c sqrt(1/2), since 3(1/6) + 1/2 = 1; d
        // scores like a and b, so the c-d edge is kept.
        double leaf = Math.sqrt(1 / 6d);
        assertValues(values(eigenvector(weighted, blankEigenvector), "_stp_eigenvector"), 0.003, leaf, leaf, Math.sqrt(0.5), leaf);

        // path a-b weight 2, b-c weight 4; higher weights closer gives costs 0.5 and 0.25
        ClosenessOptions closer = closenessOptions(true, true);
        closer.weightProperty = "w";
        closer.higherWeightsAreCloser = true;
        // Worked: a is 0.5 from b and 0.5 + 0.25 = 0.75 from c, sum 1.25; b sums 0.5 + 0.25 =
        // 0.75; c sums 0.25 + 0.75 = 1.0.
        assertValues(values(closeness(new Given("a,b,c", "a-b=2", "b-c=4"), closer), "_stp_closeness"), EPSILON,
                1 / 1.25, 1 / 0.75, 1 / 1.0);

        // triangle whose a-c edge costs more than a-b-c
        BetweennessOptions cost = betweennessOptions(true, true);
        // Weights are costs by default, so the path a-b-c, costing 2, beats the direct a-c at 10,
        // and b lies on the only a-c shortest path.
        cost.weightProperty = "w";
        assertValues(values(betweenness(new Given("a,b,c", "a-b=1", "b-c=1", "a-c=10"), cost), "_stp_betweenness"),
                EPSILON, 0, 1, 0);
    }

    @Test
    public void edgesPostedWithoutProperties() {
        // a-b-c posted with no property map: a weighted run leaves them out, as edges lacking the weight
        Given bare = new Given("a,b,c", "a-b", "b-c");
        // Each edge's property map is set to null after Given built it, so the post carries no map
        // at all.
        bare.edges.forEach(edge -> edge.properties = null);
        EigenvectorOptions eigenvector = eigenvectorOptions(true, true);
        eigenvector.weightProperty = "w";
        // Every score is 0 with no edge counted, so the exact EPSILON applies even to eigenvector.
        assertValues(values(eigenvector(bare, eigenvector), "_stp_eigenvector"), EPSILON, 0, 0, 0);
        ClosenessOptions closeness = closenessOptions(true, true);
        closeness.weightProperty = "w";
        assertValues(values(closeness(bare, closeness), "_stp_closeness"), EPSILON, 0, 0, 0);
    }

    // Triangle a->b->c->a with a tail c->d->e.
    private static final String[] TAIL = {"a-b", "b-c", "c-a", "c-d", "d-e"};

    @Test
    public void inClosenessFollowsInEdges() {
        // Following in-edges, only e reaches every node (d at 1, c at 2, b at 3, a at 4, sum 10),
        // giving 0.1; the others miss some node and score 0.
        Given tail = new Given("a,b,c,d,e", TAIL);
        assertValues(values(closeness(tail, closenessOptions(false, true)), "_stp_closeness"), EPSILON, 0, 0, 0, 0, 0.1);
        ClosenessOptions opsahl = closenessOptions(false, true);
        // Opsahl on in-edges: a is reached from c at 1 and b at 2, 1 + 1/2 = 1.5; d from c, b and
        // a at 1, 2 and 3, giving 11/6; e adds a fourth node at 4, giving 25/12.
        opsahl.useOpsahl = true;
        assertValues(values(closeness(tail, opsahl), "_stp_closeness"), EPSILON, 1.5, 1.5, 1.5, 11 / 6d, 25 / 12d);
    }

    @Test
    public void directedClosenessOfEachNodeIsItsOwn() {
        // listed e..a, so the nodes that reach nothing come first
        Response response = closeness(new Given("e,d,c,b,a", TAIL), closenessOptions(true, false));
        // Out-edges: c reaches a and d at 1 and b and e at 2, sum 6; b sums 1 + 2 + 2 + 3 = 8; a
        // sums 1 + 2 + 3 + 4 = 10. e and d miss some node and score 0, so the values line up only
        // if each stays with its own node despite the reversed order.
        assertValues(values(response, "_stp_closeness"), EPSILON, 0, 0, 1 / 6d, 1 / 8d, 1 / 10d);
    }

    @Test
    public void directedBetweennessCountsEachOrderedPairOnce() {
        Response response = betweenness(new Given("a,b,c,d,e", TAIL), betweennessOptions(true, false));
        // Ordered pairs, each once: c lies on b->a, b->d, b->e, a->d and a->e, giving 5; b on
        // a->c, a->d and a->e; d on c->e, b->e and a->e; a only on c->b.
        assertValues(values(response, "_stp_betweenness"), EPSILON, 1, 3, 5, 3, 0);
    }
}
