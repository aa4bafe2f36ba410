/*
 * Tests each schema-change job that the job factory makes. Each job is submitted to the job
 * manager, the test waits for it, and then the model's metadata and its stored nodes and
 * relationships are checked. Before each test, writeSample takes the next sample number and writes
 * the same small graph. x appends that number to every name, so samples in the shared model never
 * touch each other. Failing jobs are checked twice: by the exception the waiting submit throws,
 * and by the status the job monitor keeps for the job id.
 */
package com.g1.dcg.graph.metadata.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.DcgPropertyContainer;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.GraphManagerImpl;
import com.g1.dcg.graph.ModuleContext;
import com.g1.dcg.graph.job.AbstractGraphJob;
import com.g1.dcg.graph.job.GraphJobManager;
import com.g1.dcg.graph.job.GraphJobMonitor;
import com.g1.dcg.graph.job.GraphJobStatus;
import com.g1.dcg.graph.metadata.EdgeLabel;
import com.g1.dcg.graph.metadata.GraphMetadata;
import com.g1.dcg.graph.metadata.GraphProperty;
import com.g1.dcg.graph.metadata.NodeType;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.RelationshipNodesType;
import com.g1.dcg.graph.metadata.TypedGraphProperty;
import com.g1.dcg.graph.operations.AddOperation;
import com.g1.dcg.graph.operations.DcgEdgeIdentifier;
import com.g1.dcg.graph.operations.DcgNodeIdentifier;
import com.g1.dcg.graph.operations.GraphOperation;
import com.g1.dcg.graph.operations.NodeIdentifier;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Transaction;

/**
 * The schema-change jobs as GraphManagerImpl hands them on behind its licence check: made by the
 * wired job factory and run by the wired job manager. The tests share one model; each writes its
 * own small sample with type, label and property names of its own (suffixed by a sample number).
 */
public class SchemaChangeJobsTest {

    /**
     * Static because JUnit makes a new instance for each test, so the counter has to outlive
     * instances.
     */
    private static final AtomicInteger samples = new AtomicInteger();
    private static String model;

    private final GraphManagerImpl graphManager = ModuleContext.bean(GraphManagerImpl.class);
    private final GraphEngineFactory engine = ModuleContext.bean(GraphEngineFactory.class);
    private final GraphSchemaChangeJobFactory jobFactory = ModuleContext.bean(GraphSchemaChangeJobFactory.class);
    private final GraphJobManager jobManager = ModuleContext.bean(GraphJobManager.class);
    private final GraphJobMonitor jobMonitor = ModuleContext.bean(GraphJobMonitor.class);

    /**
     * Set by writeSample before any call to x, which reads it.
     */
    private String sample;

    @BeforeClass
    public static void createModel() {
        model = ModuleContext.newModelName("schemajob");
        ModuleContext.bean(GraphManagerImpl.class).createGraph(model);
    }

    @AfterClass
    public static void deleteModel() {
        ModuleContext.bean(GraphManagerImpl.class).deleteGraph(model);
    }

    /**
     * Person:Ann {age 30, city Oslo, nick name Annie}, Person:Bob {age 40}, Company:Acme {city Rome};
     * Ann-worksAt->Acme {since 2010}, Bob-knows->Ann {since 2000}, Bob-knows->Acme {since 1990}.
     */
    @Before
    public void writeSample() {
        // incrementAndGet makes the first sample 1, then 2, and so on, so no two tests share a
        // suffix.
        sample = String.valueOf(samples.incrementAndGet());
        // The three nodes come before the three edges that join them, all in one batch of
        // operations.
        List<GraphOperation> operations = Arrays.asList(
                new AddOperation(new DcgNodeIdentifier(x("Person:Ann"),
                        Map.of(x("age"), 30, x("city"), "Oslo", x("nick name"), "Annie"))),
                new AddOperation(new DcgNodeIdentifier(x("Person:Bob"), Map.of(x("age"), 40))),
                new AddOperation(new DcgNodeIdentifier(x("Company:Acme"), Map.of(x("city"), "Rome"))),
                new AddOperation(newEdge(x("Person:Ann"), x("Company:Acme"), x("worksAt"), 2010)),
                new AddOperation(newEdge(x("Person:Bob"), x("Person:Ann"), x("knows"), 2000)),
                new AddOperation(newEdge(x("Person:Bob"), x("Company:Acme"), x("knows"), 1990)));
        // SHARED_WRITE is enough for writing data; only the jobs change the schema.
        try (AutoReturningGraph graph = engine.borrowGraph(model, false, false, GraphEngine.AccessMode.SHARED_WRITE)) {
            graph.updateGraph(operations);
        }
    }

    @Test
    public void renameNodeType() {
        // Company has one node, Acme, which is what the count of 1 for Firm checks.
        assertCompleted(jobFactory.createRenameNodeJob(model, x("Company"), x("Firm")));

        GraphMetadata metadata = graphManager.getDetailedMetadata(model);
        assertNull(type(metadata, x("Company")));
        assertEquals(1, type(metadata, x("Firm")).getCount());
        assertEquals(set(x("city")), propertyNames(type(metadata, x("Firm")).getProperties()));
        // Every pair of end types for both labels now names Firm instead of Company.
        assertEquals(set(x("Person->Firm")), pairs(label(metadata, x("worksAt"))));
        assertEquals(set(x("Person->Firm"), x("Person->Person")), pairs(label(metadata, x("knows"))));
        // The node's id follows its type, so Acme is now found as Firm:Acme and no longer as
        // Company:Acme.
        assertEquals("Rome", node(x("Firm:Acme")).get(x("city")));
        assertNull(node(x("Company:Acme")));
        assertNotNull(edge(x("Person:Ann"), x("Firm:Acme"), x("worksAt")));
    }

    @Test
    public void renameNodePropertyOfOneType() {
        // The rename is limited to Person; in this sample only Ann has the property.
        assertCompleted(jobFactory.createRenameNodePropertyJob(model, x("nick name"), x("alias"), x("Person")));

        GraphMetadata metadata = graphManager.getDetailedMetadata(model);
        assertEquals(set(x("age"), x("alias"), x("city")), propertyNames(type(metadata, x("Person")).getProperties()));
        // The renamed property keeps the string value type from "Annie".
        assertEquals("string", nodeProperty(metadata, x("alias")).getType());
        assertNull(nodeProperty(metadata, x("nick name")));
        assertEquals("Annie", node(x("Person:Ann")).get(x("alias")));
        assertFalse(node(x("Person:Ann")).containsKey(x("nick name")));
    }

    @Test
    public void deleteNodePropertyOfAllTypes() {
        // A null type deletes the property from every type, so both Person and Company lose city.
        assertCompleted(jobFactory.createDeleteNodePropertyJob(model, x("city"), null));

        GraphMetadata metadata = graphManager.getDetailedMetadata(model);
        assertEquals(set(x("age"), x("nick name")), propertyNames(type(metadata, x("Person")).getProperties()));
        assertEquals(set(), propertyNames(type(metadata, x("Company")).getProperties()));
        assertNull(nodeProperty(metadata, x("city")));
        assertFalse(node(x("Company:Acme")).containsKey(x("city")));
        assertFalse(node(x("Person:Ann")).containsKey(x("city")));
    }

    @Test
    public void renameEdgeLabelBetweenTwoTypes() {
        // Only knows relationships from Person to Company are renamed, which here is Bob to Acme;
        // Bob to Ann keeps knows.
        assertCompleted(jobFactory.createRenameEdgeJob(model, x("knows"), x("meets"), x("Person"), x("Company")));

        GraphMetadata metadata = graphManager.getDetailedMetadata(model);
        assertEquals(set(x("Person->Company")), pairs(label(metadata, x("meets"))));
        assertEquals(set(x("Person->Person")), pairs(label(metadata, x("knows"))));
        assertEquals(1990, edge(x("Person:Bob"), x("Company:Acme"), x("meets")).get(x("since")));
        assertNull(edge(x("Person:Bob"), x("Company:Acme"), x("knows")));
        assertNotNull(edge(x("Person:Bob"), x("Person:Ann"), x("knows")));
    }

    @Test
    public void renameEdgePropertyOfOneLabel() {
        // The nulls leave the end types open; worksAt has only the Person to Company pair here.
        assertCompleted(jobFactory.createRenameEdgePropertyJob(model, x("since"), x("from"), x("worksAt"), null, null));

        GraphMetadata metadata = graphManager.getDetailedMetadata(model);
        assertEquals(set(x("from")), propertyNames(label(metadata, x("worksAt")).getProperties()));
        assertEquals(set(x("since")), propertyNames(label(metadata, x("knows")).getProperties()));
        Map<String, Object> worksAt = edge(x("Person:Ann"), x("Company:Acme"), x("worksAt"));
        assertEquals(2010, worksAt.get(x("from")));
        assertFalse(worksAt.containsKey(x("since")));
    }

    @Test
    public void deleteEdgeLabel() {
        // Both knows relationships go, and worksAt is left in place.
        assertCompleted(jobFactory.createDeleteEdgeTypeJob(model, x("knows"), null, null));

        GraphMetadata metadata = graphManager.getDetailedMetadata(model);
        assertNull(label(metadata, x("knows")));
        assertNull(edge(x("Person:Bob"), x("Person:Ann"), x("knows")));
        assertNull(edge(x("Person:Bob"), x("Company:Acme"), x("knows")));
        assertNotNull(edge(x("Person:Ann"), x("Company:Acme"), x("worksAt")));
    }

    @Test
    public void deleteEdgePropertyBetweenTwoTypes() {
        // The property is removed from worksAt between the two types only; knows keeps its own
        // since.
        assertCompleted(jobFactory.createDeleteEdgePropertyJob(model, x("since"), x("worksAt"), x("Person"), x("Company")));

        GraphMetadata metadata = graphManager.getDetailedMetadata(model);
        assertEquals(set(), propertyNames(label(metadata, x("worksAt")).getProperties()));
        assertFalse(edge(x("Person:Ann"), x("Company:Acme"), x("worksAt")).containsKey(x("since")));
        assertEquals(2000, edge(x("Person:Bob"), x("Person:Ann"), x("knows")).get(x("since")));
    }

    @Test
    public void deleteNodeType() {
        // Deleting Company removes Acme and its two relationships: Ann worksAt Acme and Bob knows
        // Acme. worksAt is left with no relationships and no metadata, and knows is left with only
        // Bob to Ann, a count of 1.
        assertCompleted(jobFactory.createDeleteNodeTypeJob(model, x("Company")));

        GraphMetadata metadata = graphManager.getDetailedMetadata(model);
        assertNull(type(metadata, x("Company")));
        assertNull(label(metadata, x("worksAt")));
        assertEquals(set(x("Person->Person")), pairs(label(metadata, x("knows"))));
        assertEquals(1, label(metadata, x("knows")).getCount());
        assertNull(node(x("Company:Acme")));
    }

    @Test
    public void setPropertyIndex() {
        // Sets an EXACT index on city for nodes; no type is given, and both Person and Company get
        // it.
        assertCompleted(jobFactory.createModifyNodePropertyIndexJob(model, x("city"), PropertyIndexType.EXACT));

        GraphMetadata metadata = graphManager.getDetailedMetadata(model);
        assertEquals(PropertyIndexType.EXACT, nodeProperty(metadata, x("city")).getIndexType());
        assertEquals(PropertyIndexType.NONE, nodeProperty(metadata, x("age")).getIndexType());
        // The store's indexes for each type hold the "_stp_label" key they already had, plus city.
        assertEquals(set("_stp_label", x("city")), indexedKeys(x("Company")));
        assertEquals(set("_stp_label", x("city")), indexedKeys(x("Person")));
    }

    /**
     * A job on a type, label or property the model lacks fails with its reason and changes
     * nothing.
     */
    @Test
    public void jobsOnMissingElementsFail() {
        // None of Robot, owns, or height on Person exists in the sample.
        assertFailed(jobFactory.createRenameNodeJob(model, x("Robot"), x("Machine")));
        assertFailed(jobFactory.createDeleteNodeTypeJob(model, x("Robot")));
        assertFailed(jobFactory.createDeleteEdgeTypeJob(model, x("owns"), null, null));
        assertFailed(jobFactory.createDeleteNodePropertyJob(model, x("height"), x("Person")));

        // The failed jobs leave no Machine type and leave Person's properties as they were.
        GraphMetadata metadata = graphManager.getDetailedMetadata(model);
        assertNull(type(metadata, x("Machine")));
        assertEquals(set(x("age"), x("city"), x("nick name")), propertyNames(type(metadata, x("Person")).getProperties()));
    }

    /**
     * A rename onto a property of another value type, and an index change to the index a property
     * already has, are refused and leave the model as it was.
     */
    @Test
    public void conflictingChangesAreRefused() {
        // age holds ints and city holds strings, so the rename is refused, with a reason that
        // names the string type.
        GraphJobStatus status = assertFailed(jobFactory.createRenameNodePropertyJob(model, x("age"), x("city"), x("Person")));
        assertTrue(status.exception, status.exception.contains("with type string"));
        assertEquals(30, node(x("Person:Ann")).get(x("age")));
        assertEquals("Oslo", node(x("Person:Ann")).get(x("city")));

        // The first index change succeeds; the same change again is refused because city is
        // already indexed.
        assertCompleted(jobFactory.createModifyNodePropertyIndexJob(model, x("city"), PropertyIndexType.EXACT));
        status = assertFailed(jobFactory.createModifyNodePropertyIndexJob(model, x("city"), PropertyIndexType.EXACT));
        assertTrue(status.exception, status.exception.contains("already indexed"));
        assertEquals(PropertyIndexType.EXACT,
                nodeProperty(graphManager.getDetailedMetadata(model), x("city")).getIndexType());
    }

    /**
     * The sample's own name for a type, label, property or node: in sample 3 "age" is "age3",
     * "Person:Ann" is "Person3:Ann3" and "Person->Firm" is "Person3->Firm3".
     */
    private String x(String name) {
        // Every run of ASCII letters gets the suffix, while spaces, colons and "->" stay as they
        // are: in sample 3, "nick name" becomes "nick3 name3".
        return name.replaceAll("([A-Za-z]+)", "$1" + sample);
    }

    private void assertCompleted(AbstractGraphJob job) {
        // true makes submitJob wait for the job; a job that succeeded gives a result beginning
        // "Status=COMPLETED".
        String result = jobManager.submitJob(job, true);
        assertTrue(result, result.startsWith("Status=COMPLETED"));
    }

    private GraphJobStatus assertFailed(AbstractGraphJob job) {
        try {
            // When it waits, submitJob throws GraphException for a failed job.
            jobManager.submitJob(job, true);
            fail("job ran: " + job.getName());
        } catch (GraphException expected) {
            // the job's failure reaches the caller who waits for it
        }
        // The job's status is kept under its id after the failure, with the same reason under
        // exception and under the "Failed Reason" message.
        GraphJobStatus status = jobMonitor.getJobStatus(job.getJobId());
        assertEquals(GraphJobStatus.Status.FAILED, status.status);
        assertEquals(status.exception, status.messages.get("Failed Reason"));
        return status;
    }

    private DcgEdgeIdentifier newEdge(String from, String to, String label, int since) {
        // Each relationship has one since value under the sample's own key; its ends are found by
        // node id.
        return new DcgEdgeIdentifier(new NodeIdentifier(from), new NodeIdentifier(to), label, Map.of(x("since"), since));
    }

    /**
     * The stored properties of a node, or null if there is no such node.
     */
    private Map<String, Object> node(String stpId) {
        // READ_ONLY borrow; the properties are copied into a map before the graph is returned.
        try (AutoReturningGraph graph = engine.borrowGraph(model, false, false, GraphEngine.AccessMode.READ_ONLY)) {
            return properties(graph.getNode(DcgNode.newNode(stpId)));
        }
    }

    /**
     * The stored properties of the relationship with this label between two nodes, or null if
     * there is none.
     */
    private Map<String, Object> edge(String from, String to, String label) {
        try (AutoReturningGraph graph = engine.borrowGraph(model, false, false, GraphEngine.AccessMode.READ_ONLY)) {
            return properties(graph.getEdge(DcgNode.newNode(from), DcgNode.newNode(to), label));
        }
    }

    /**
     * The property keys the Neo4j store indexes for nodes of a type.
     */
    private Set<String> indexedKeys(String type) {
        try (AutoReturningGraph graph = engine.borrowGraph(model, false, false, GraphEngine.AccessMode.READ_ONLY)) {
            // Reaches the Neo4j database under the model to read its index schema directly.
            GraphDatabaseService database = graph.getNeoGraphInterface().getNativeGraph();
            Set<String> keys = new TreeSet<>();
            // Neo4j needs a transaction to read the schema; success marks it to commit rather than
            // roll back when it closes.
            try (Transaction tx = database.beginTx()) {
                // Collects the keys of every index on the type's label into a sorted set.
                database.schema().getIndexes(Label.label(type)).forEach(index -> index.getPropertyKeys().forEach(keys::add));
                tx.success();
            }
            return keys;
        }
    }

    private static Map<String, Object> properties(DcgPropertyContainer element) {
        // Lets node and edge return null when nothing is found.
        if (element == null) {
            return null;
        }
        Map<String, Object> properties = new HashMap<>();
        for (String key : element.keySet()) {
            properties.put(key, element.get(key));
        }
        return properties;
    }

    /**
     * A TreeSet, so comparing with the result sets ignores order.
     */
    private static Set<String> set(String... values) {
        return new TreeSet<>(Arrays.asList(values));
    }

    private static Set<String> propertyNames(Iterable<GraphProperty> properties) {
        Set<String> names = new TreeSet<>();
        properties.forEach(property -> names.add(property.getName()));
        return names;
    }

    private static NodeType type(GraphMetadata metadata, String name) {
        return metadata.getNodeTypes().stream().filter(t -> t.getType().equals(name)).findFirst().orElse(null);
    }

    private static EdgeLabel label(GraphMetadata metadata, String name) {
        return metadata.getEdgeLabels().stream().filter(l -> l.getLabel().equals(name)).findFirst().orElse(null);
    }

    /**
     * Node properties are listed model-wide, each with its value type and index type.
     */
    private static TypedGraphProperty nodeProperty(GraphMetadata metadata, String name) {
        return metadata.getNodeProperties().stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    private static Set<String> pairs(EdgeLabel label) {
        // Each pair of end types reads "from->to", in the same form that x("Person->Firm") gives.
        Set<String> pairs = new TreeSet<>();
        for (RelationshipNodesType nodesType : label.getNodesTypes()) {
            pairs.add(nodesType.getFromType() + "->" + nodesType.getToType());
        }
        return pairs;
    }
}
