/*
 * Runs degree, eigenvector, closeness and betweenness jobs through GraphManagerImpl on a four-node
 * model built once in createModel. Each job is started, waited for with waitForJob and checked
 * through getJobStatus, then the values it wrote onto nodes are read back from a borrowed
 * read-only graph. Every job here follows edges both ways, so the model is treated as undirected.
 * The failure test also reads job status through JobRestService and checks requests that are
 * refused before any job starts.
 */
package com.g1.dcg.graph.neo4j.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.DcgEdge;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.GraphEngine.AccessMode;
import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.GraphManagerImpl;
import com.g1.dcg.graph.ModuleContext;
import com.g1.dcg.graph.algo.BetweennessOptions;
import com.g1.dcg.graph.algo.ClosenessOptions;
import com.g1.dcg.graph.algo.DegreeOptions;
import com.g1.dcg.graph.algo.EigenvectorOptions;
import com.g1.dcg.graph.job.GraphJobStatus;
import com.g1.dcg.graph.job.GraphJobStatus.Status;
import com.g1.dcg.graph.job.JobRestService;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.NodeIdentifier;

import java.util.Collection;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Centrality jobs on a whole model, started as the SOAP service starts them. The model is a
 * triangle a, b, c with a pendant d on c: relationships a->b, b->c, c->a and c->d, whose "w"
 * property is "2", "3", missing and "heavy".
 */
public class CentralityJobTest {

    /**
     * Tolerance for the results expected to be exact. The eigenvector test uses a looser 0.003.
     */
    private static final double EPSILON = 1e-9;

    private static final GraphManagerImpl graphManager = ModuleContext.bean(GraphManagerImpl.class);
    private static final GraphEngineFactory engine = ModuleContext.bean(GraphEngineFactory.class);
    /**
     * Set once in createModel with a new name, so every run gets a fresh model.
     */
    private static String model;

    @BeforeClass
    public static void createModel() throws Exception {
        model = ModuleContext.newModelName("centrality");
        graphManager.createGraph(model);
        // The node type, edge type and the string property "w" are declared under LOCK_WRITE
        // before any data is written under SHARED_WRITE below. Weights are therefore stored as
        // text, and jobs must parse them.
        try (AutoReturningGraph graph = engine.borrowGraph(model, false, false, AccessMode.LOCK_WRITE)) {
            GraphMetadataManager metadata = engine.getGraphMetadataManager(model);
            metadata.createNodeType(new NodeIdentifier("Person"));
            metadata.createEdgeType(new EdgeIdentifier("knows", new NodeIdentifier("Person"), new NodeIdentifier("Person")));
            metadata.createEdgeTypeProperty("knows", "w", "string");
        }
        try (AutoReturningGraph graph = engine.borrowGraph(model, false, false, AccessMode.SHARED_WRITE)) {
            // The nodes and edges are written between newOperation and the commit below.
            graph.newOperation();
            for (String name : new String[] {"a", "b", "c", "d"}) {
                graph.upsertNode(DcgNode.newNode("Person:" + name));
            }
            graph.addEdge(edge("a", "b", "2"));
            graph.addEdge(edge("b", "c", "3"));
            graph.addEdge(edge("c", "a", null));
            graph.addEdge(edge("c", "d", "heavy"));
            graph.commit();
        }
    }

    private static EdgeInterface edge(String source, String target, String weight) {
        // The endpoints are new node objects named "Person:" plus the name, like the nodes
        // upserted in createModel.
        EdgeInterface edge = DcgEdge.newEdge("knows", DcgNode.newNode("Person:" + source), DcgNode.newNode("Person:" + target));
        if (weight != null) {
            // No weight leaves the edge without "w", which is how c->a lacks it.
            edge.put("w", weight);
        }
        return edge;
    }

    private static GraphJobStatus await(String jobId) throws InterruptedException {
        // Blocks until the job ends, so the status read next is final.
        graphManager.waitForJob(jobId);
        return graphManager.getJobStatus(jobId);
    }

    private static GraphJobStatus completed(String jobId) throws InterruptedException {
        GraphJobStatus status = await(jobId);
        // The whole status is the message, so a failed job shows its reasons.
        assertEquals(status.toString(), Status.COMPLETED, status.status);
        return status;
    }

    /**
     * Asserts the output property of nodes a, b, c and d as stored in the model.
     */
    private static void assertNodeValues(String property, double a, double b, double c, double d, double delta) {
        try (AutoReturningGraph graph = engine.borrowGraph(model, false, false, AccessMode.READ_ONLY)) {
            double[] expected = {a, b, c, d};
            String[] names = {"a", "b", "c", "d"};
            for (int i = 0; i < names.length; i++) {
                // Each value is cast to Double, so a value stored as another type fails here.
                Object value = graph.getNode("Person", names[i]).get(property);
                assertNotNull(property + " of " + names[i], value);
                assertEquals(property + " of " + names[i], expected[i], (Double) value, delta);
            }
        }
    }

    @Test
    public void degreeJobWritesEachNodesDegreeAndDeclaresItInTheSchema() throws Exception {
        DegreeOptions options = new DegreeOptions();
        options.outputProperty = "degree";
        options.followOutEdges = true;
        options.followInEdges = true;
        completed(graphManager.runDegree(model, options));

        // Counting both directions: a has a->b and c->a, b has a->b and b->c, c has b->c, c->a and
        // c->d, and d has c->d.
        assertNodeValues("degree", 2, 2, 3, 1, EPSILON);
        GraphMetadataImpl schema = engine.getGraphMetadataManager(model).getGraphSchema();
        // The job also declares its output property in the schema, typed double.
        assertTrue(schema.getNodeTypes().get("Person").hasProperty("degree"));
        assertEquals("double", schema.getNodeProperties().get("degree").getType());
    }

    @Test
    public void eigenvectorJobWritesTheUnitPrincipalEigenvector() throws Exception {
        EigenvectorOptions options = new EigenvectorOptions();
        options.outputProperty = "eigenvector";
        options.followOutEdges = true;
        options.followInEdges = true;
        GraphJobStatus status = completed(graphManager.runEigenvector(model, options));

        // x_a = x_b = x, x_c = y, x_d = z with lambda^3 - lambda^2 - 3 lambda + 1 = 0, lambda = 2.1701
        assertNodeValues("eigenvector", 0.5227, 0.5227, 0.6116, 0.2818, 0.003);
        // The job reports convergence as 1 and needs more than one iteration.
        assertEquals(1, status.messages.get("Converged"));
        assertTrue(status.toString(), (Integer) status.messages.get("Iterations Performed") > 1);
    }

    @Test
    public void closenessJobWritesTheInverseOfEachNodesDistanceSum() throws Exception {
        ClosenessOptions options = new ClosenessOptions();
        options.outputProperty = "closeness";
        options.followOutEdges = true;
        options.followInEdges = true;
        GraphJobStatus status = completed(graphManager.runCloseness(model, options));

        // a: 1 + 1 + 2, b: 1 + 1 + 2, c: 1 + 1 + 1, d: 1 + 2 + 2
        assertNodeValues("closeness", 1 / 4d, 1 / 4d, 1 / 3d, 1 / 5d, EPSILON);
        // The model being connected is reported as 1.
        assertEquals(1, status.messages.get("Connected"));
    }

    @Test
    public void betweennessJobCountsEachPairOnce() throws Exception {
        BetweennessOptions options = new BetweennessOptions();
        options.outputProperty = "betweenness";
        options.followOutEdges = true;
        options.followInEdges = true;
        completed(graphManager.runBetweenness(model, options));

        // c is on the only shortest paths a-d and b-d
        assertNodeValues("betweenness", 0, 0, 2, 0, EPSILON);
    }

    @Test
    public void weightedDegreeJobSkipsMissingAndMalformedWeightsAndCountsThem() throws Exception {
        DegreeOptions options = new DegreeOptions();
        options.outputProperty = "strength";
        options.weightProperty = "w";
        options.higherWeightsAreCloser = true;
        options.followOutEdges = true;
        options.followInEdges = true;
        GraphJobStatus status = completed(graphManager.runDegree(model, options));

        // Sum of parsed weights per node: a gets 2 (c->a has none), b gets 2 + 3 = 5, c gets 3
        // from b->c, and d gets 0 since "heavy" is skipped.
        assertNodeValues("strength", 2, 5, 3, 0, EPSILON);
        // c->a lacks the weight and c->d has "heavy"; each is seen from both of its ends
        assertEquals(2, status.messages.get("Missing Weight Property"));
        assertEquals(2, status.messages.get("Malformed Double"));
    }

    @Test
    public void failedJobsAndRejectedRequests() throws Exception {
        ClosenessOptions options = new ClosenessOptions();
        options.outputProperty = "weightedCloseness";
        options.weightProperty = "w";
        options.followOutEdges = true;
        options.followInEdges = true;
        // One millisecond before now, with one after now as the end below, so the listing window
        // covers the job's times.
        long before = System.currentTimeMillis() - 1;
        String jobId = graphManager.runCloseness(model, options);
        GraphJobStatus status = await(jobId);
        // Unlike degree, weighted closeness fails on "heavy" instead of skipping it, and the
        // reason names the value.
        assertEquals(Status.FAILED, status.status);
        assertTrue(status.toString(), status.messages.get("Failed Reason").toString().contains("heavy"));
        assertNotNull(status.stopTime);

        // the status as the REST service reports it, and an id no job has
        JobRestService jobs = ModuleContext.bean(JobRestService.class);
        // The REST entity is a map with "success" and "result".
        Map<?, ?> found = (Map<?, ?>) jobs.getJobStatus(jobId).getEntity();
        assertEquals(true, found.get("success"));
        assertEquals(Status.FAILED, ((GraphJobStatus) found.get("result")).status);
        // An unknown id gives success false instead of an exception.
        assertEquals(false, ((Map<?, ?>) jobs.getJobStatus("no-such-job").getEntity()).get("success"));
        Map<?, ?> listed = (Map<?, ?>) jobs.listJobs(String.valueOf(before),
                String.valueOf(System.currentTimeMillis() + 1)).getEntity();
        assertTrue(String.valueOf(listed), ((Collection<?>) listed.get("result")).contains(status));

        // requests the factory rejects start no job
        DegreeOptions noDirection = new DegreeOptions();
        noDirection.outputProperty = "degree";
        try {
            graphManager.runDegree(model, noDirection);
            fail("no direction accepted");
        } catch (IllegalArgumentException expected) {
        }
        BetweennessOptions unknownModel = new BetweennessOptions();
        // A direction is set so only the model's absence is left to reject.
        unknownModel.followOutEdges = true;
        try {
            graphManager.runBetweenness(ModuleContext.newModelName("missing"), unknownModel);
            fail("unknown model accepted");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("does not exist"));
        }
    }
}
