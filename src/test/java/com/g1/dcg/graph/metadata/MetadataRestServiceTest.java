package com.g1.dcg.graph.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.GraphManagerImpl;
import com.g1.dcg.graph.MetadataQueryMonitorWrapper;
import com.g1.dcg.graph.ModuleContext;
import com.g1.dcg.graph.job.GraphJobManager;
import com.g1.dcg.graph.metadata.job.GraphSchemaChangeJobFactory;
import com.g1.dcg.graph.neo4j.util.CountsChangeEvent;
import com.g1.dcg.graph.operations.AddOperation;
import com.g1.dcg.graph.operations.DcgEdgeIdentifier;
import com.g1.dcg.graph.operations.DcgNodeIdentifier;
import com.g1.dcg.graph.operations.GraphOperation;
import com.g1.dcg.graph.operations.NodeIdentifier;
import com.pb.spectrum.api.event.ProductEventManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The schema of a model as users read it through /schema, its counts as entities are written and
 * deleted, and its export and import.
 */
public class MetadataRestServiceTest {

    private static String model;

    private final GraphManagerImpl graphManager = ModuleContext.bean(GraphManagerImpl.class);
    private final GraphEngineFactory engine = ModuleContext.bean(GraphEngineFactory.class);
    private final MetadataRestService schema = ModuleContext.bean(MetadataRestService.class);

    /**
     * Person:Ann {age 30, city Oslo}, Person:Bob {age 40}, Company:Acme {city Rome};
     * Ann-worksAt->Acme {since 2010}, Bob-knows->Ann {since 2000}, Bob-knows->Acme {since 1990};
     * city indexed exactly.
     */
    @BeforeClass
    public static void fillModel() {
        model = ModuleContext.newModelName("schema");
        ModuleContext.bean(GraphManagerImpl.class).createGraph(model);
        // knows links two different type pairs, Person->Person and Person->Company, and so has two
        // node pairs under one label. Every edge carries an int since.
        write(model, Arrays.asList(
                new AddOperation(new DcgNodeIdentifier("Person:Ann", Map.of("age", 30, "city", "Oslo"))),
                new AddOperation(new DcgNodeIdentifier("Person:Bob", Map.of("age", 40))),
                new AddOperation(new DcgNodeIdentifier("Company:Acme", Map.of("city", "Rome"))),
                new AddOperation(edge("Person:Ann", "Company:Acme", "worksAt", 2010)),
                new AddOperation(edge("Person:Bob", "Person:Ann", "knows", 2000)),
                new AddOperation(edge("Person:Bob", "Company:Acme", "knows", 1990))));
        GraphSchemaChangeJobFactory jobFactory = ModuleContext.bean(GraphSchemaChangeJobFactory.class);
        // The index is set per property name, so city reads string:EXACT for both Person and
        // Company.
        ModuleContext.bean(GraphJobManager.class).submitJob(
                jobFactory.createModifyNodePropertyIndexJob(model, "city", PropertyIndexType.EXACT), true);
    }

    @AfterClass
    public static void deleteModel() {
        ModuleContext.bean(GraphManagerImpl.class).deleteGraph(model);
    }

    @Test
    public void schemaWithCounts() {
        MetadataResponse all = (MetadataResponse) result(schema.listAllMetadata(model, true));

        assertEquals(3, all.entityCount);
        assertEquals(3, all.relationshipCount);
        // Counts are Long, so the expected values must be 2L and 1L for the maps to be equal.
        assertEquals(Map.of("Person", 2L, "Company", 1L), typeCounts(all.entityTypes));
        assertEquals(Map.of("worksAt", 1L, "knows", 2L), labelCounts(all.relationshipLabels));
        assertEquals(Map.of("Person", "[age, city]", "Company", "[city]"), typeProperties(all.entityTypes));
        assertEquals(Map.of("worksAt", "[Person->Company]", "knows", "[Person->Company, Person->Person]"),
                labelPairs(all.relationshipLabels));
        // Relationship properties carry no index type; a null reads as "null" here.
        assertEquals(Map.of("age", "int:NONE", "city", "string:EXACT"), propertyTypes(all.entityProperties));
        assertEquals(Map.of("since", "int:null"), propertyTypes(all.relationshipProperties));
        assertEquals(Map.of("city", "string:EXACT"), propertyTypes(all.indexedProperties));
    }

    /**
     * Counts follow the entities written and deleted: type and label counts at once, property
     * counts once the counters are refreshed, as the writing stages do after writing.
     */
    @Test
    public void countsFollowWritesAndDeletes() {
        String counted = ModuleContext.newModelName("counts");
        graphManager.createGraph(counted);
        try {
            write(counted, Arrays.asList(
                    new AddOperation(new DcgNodeIdentifier("Robot:R2", Map.of("height", 96))),
                    new AddOperation(new DcgNodeIdentifier("Robot:C3", Map.of("height", 167))),
                    new AddOperation(new DcgNodeIdentifier("Robot:K2", Map.of())),
                    new AddOperation(edge("Robot:R2", "Robot:C3", "knows", 1977))));
            // Type and label counts move with the write. Property counts stay behind until the
            // refresh below.
            assertEquals("Robot=3 knows=1", counts(counted, false));
            refreshCounters(counted);
            // height=2 because K2 has no height.
            assertEquals("Robot=3 height=2 knows=1 since=1", counts(counted, true));

            // Deleting C3 also takes away its one knows edge, so knows and since both fall to 0.
            graphManager.deleteNode(counted, new HashMap<>(), "Robot:C3");
            assertEquals("Robot=2 knows=0", counts(counted, false));
            refreshCounters(counted);
            assertEquals("Robot=2 height=1 knows=0 since=0", counts(counted, true));
        } finally {
            graphManager.deleteGraph(counted);
        }
    }

    /**
     * A relationship property's count, refreshed, sums its counts under every label.
     */
    @Test
    public void relationshipPropertyCountSumsItsLabels() {
        refreshCounters(model);
        MetadataResponse all = (MetadataResponse) result(schema.listAllMetadata(model, true));
        // The only relationship property is since; 1 under worksAt plus 2 under knows gives 3.
        assertEquals(3L, all.relationshipProperties.iterator().next().getCount());
    }

    /**
     * The exported schema, imported into an empty model, gives it the same types, labels and
     * properties, index types included, with no counts.
     */
    @Test
    public void exportThenImport() {
        String copy = ModuleContext.newModelName("imported");
        graphManager.createGraph(copy);
        try {
            MetadataQueryMonitorWrapper exported = graphManager.exportMetadata(model, false, false);
            graphManager.importMetadata(copy, exported);

            MetadataResponse original = (MetadataResponse) result(schema.listAllMetadata(model, true));
            MetadataResponse imported = (MetadataResponse) result(schema.listAllMetadata(copy, true));
            assertEquals(typeProperties(original.entityTypes), typeProperties(imported.entityTypes));
            assertEquals(labelPairs(original.relationshipLabels), labelPairs(imported.relationshipLabels));
            assertEquals(propertyTypes(original.entityProperties), propertyTypes(imported.entityProperties));
            assertEquals(propertyTypes(original.relationshipProperties), propertyTypes(imported.relationshipProperties));
            // Types arrive with their names and properties, but their counts are 0.
            assertEquals(Map.of("Person", 0L, "Company", 0L), typeCounts(imported.entityTypes));
            assertEquals(0, imported.entityCount);
        } finally {
            graphManager.deleteGraph(copy);
        }
    }

    /**
     * An import that names a property it does not describe, or that gives a property the model has
     * another value type, is refused as a whole with an exception and leaves the model as it was,
     * open to writes.
     */
    @Test
    public void refusedImportsChangeNothing() {
        String target = ModuleContext.newModelName("imported");
        graphManager.createGraph(target);
        try {
            // age is a string here, but an int in the exported schema, so importing that schema
            // must clash.
            write(target, Arrays.asList(new AddOperation(new DcgNodeIdentifier("Robot:R2", Map.of("age", "old")))));

            MetadataQueryMonitorWrapper conflicting = graphManager.exportMetadata(model, false, false);
            // After the refusal the target still has only Robot [age] as a string, and no labels.
            assertThrows(RuntimeException.class, () -> graphManager.importMetadata(target, conflicting));
            MetadataResponse afterConflict = (MetadataResponse) result(schema.listAllMetadata(target, true));
            assertEquals(Map.of("Robot", "[age]"), typeProperties(afterConflict.entityTypes));
            assertEquals(Map.of("age", "string:NONE"), propertyTypes(afterConflict.entityProperties));
            assertEquals(Map.of(), labelPairs(afterConflict.relationshipLabels));

            MetadataQueryMonitorWrapper incomplete = graphManager.exportMetadata(model, false, false);
            // Company still has city, so the schema now names a property it does not describe.
            incomplete.getMetadata().getNodeProperties().removeIf(property -> property.getName().equals("city"));
            incomplete.getMetadata().getNodeTypes().removeIf(type -> type.getType().equals("Person"));
            assertThrows(RuntimeException.class, () -> graphManager.importMetadata(target, incomplete));
            MetadataResponse afterIncomplete = (MetadataResponse) result(schema.listAllMetadata(target, true));
            assertEquals(Map.of("Robot", "[age]"), typeProperties(afterIncomplete.entityTypes));

            // the model takes writes as before
            write(target, Arrays.asList(new AddOperation(new DcgNodeIdentifier("Robot:C3", Map.of("weight", 80)))));
            MetadataResponse written = (MetadataResponse) result(schema.listAllMetadata(target, true));
            assertEquals(Map.of("Robot", "[age, weight]"), typeProperties(written.entityTypes));
            // R2 and C3.
            assertEquals(2, written.entityCount);
        } finally {
            graphManager.deleteGraph(target);
        }
    }

    /**
     * The filters of the listings, and the requests they refuse.
     */
    @Test
    public void filtersAndRefusals() {
        assertEquals(Map.of("knows", "[Person->Person]"),
                labelPairs(list(schema.listRelationshipLabels(model, "Person", "Person"))));
        // A null from-type means any; worksAt Ann->Acme and knows Bob->Acme both end at Company.
        assertEquals(Map.of("worksAt", "[Person->Company]", "knows", "[Person->Company]"),
                labelPairs(list(schema.listRelationshipLabels(model, null, "Company"))));
        // an empty filter is no filter
        assertEquals(labelPairs(list(schema.listRelationshipLabels(model, null, null))),
                labelPairs(list(schema.listRelationshipLabels(model, "", ""))));
        // "company" and "WORKSAT" still find Company and worksAt, so these lookups ignore case.
        assertEquals(Map.of("city", "string:EXACT"),
                propertyTypes(list(schema.listEntityProperties(model, "company", false))));
        assertEquals(Map.of("since", "int:null"),
                propertyTypes(list(schema.listRelationshipProperties(model, "WORKSAT"))));

        // Messages are matched by contains, and their wording differs per call, so each expected
        // text must follow its own service message.
        assertError("Model does not exist", schema.listEntityTypes("noSuchModel"));
        assertError("Entity Type does not exist Robot", schema.listRelationshipLabels(model, "Robot", null));
        assertError("Entity Type Robot does not exist", schema.listEntityProperties(model, "Robot", false));
        assertError("Relationship Label owns does not exist", schema.listRelationshipProperties(model, "owns"));
        // "vertices" is not a kind the delete accepts.
        assertError("Unknown type", schema.deleteMetadataType("vertices", model, "Person", null, null, true));
    }

    private static void write(String modelName, List<GraphOperation> operations) {
        GraphEngineFactory engine = ModuleContext.bean(GraphEngineFactory.class);
        // try-with-resources returns the borrowed graph even when the update throws.
        try (AutoReturningGraph graph = engine.borrowGraph(modelName, false, false, GraphEngine.AccessMode.SHARED_WRITE)) {
            graph.updateGraph(operations);
        }
    }

    private static DcgEdgeIdentifier edge(String from, String to, String label, int since) {
        return new DcgEdgeIdentifier(new NodeIdentifier(from), new NodeIdentifier(to), label, Map.of("since", since));
    }

    /**
     * Refreshes the counters of a model as the writing stages do, and waits for the recount to
     * be announced.
     */
    private void refreshCounters(String modelName) {
        // The listener is registered before the refresh starts, so an announcement that comes at
        // once is not missed.
        CountDownLatch recounted = new CountDownLatch(1);
        ModuleContext.bean(ProductEventManager.class).registerListener(CountsChangeEvent.class, event -> {
            // Only this model's event counts down; recounts of other models may be announced
            // meanwhile.
            if (modelName.equals(((CountsChangeEvent) event).getModelName())) {
                recounted.countDown();
            }
        });
        engine.getGraphCounterManager().refreshCounters(modelName,
                engine.getGraphMetadataManager(modelName).getGraphSchema());
        try {
            // If no recount is announced within 10 seconds, await returns false and the test
            // fails.
            assertTrue(recounted.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The counts /schema lists for a model of one type and one label: "Robot=3 knows=1", or with
     * properties "Robot=3 height=2 knows=1 since=1".
     */
    private String counts(String modelName, boolean withProperties) {
        MetadataResponse all = (MetadataResponse) result(schema.listAllMetadata(modelName, true));
        StringBuilder counts = new StringBuilder();
        // All types come first, then all labels, so the string is only stable with one type and
        // one label.
        for (NodeType type : all.entityTypes) {
            counts.append(type.getType()).append('=').append(type.getCount());
            if (withProperties) {
                type.getProperties().forEach(p -> counts.append(' ').append(p.getName()).append('=').append(p.getCount()));
            }
        }
        for (EdgeLabel label : all.relationshipLabels) {
            counts.append(' ').append(label.getLabel()).append('=').append(label.getCount());
            if (withProperties) {
                label.getProperties().forEach(p -> counts.append(' ').append(p.getName()).append('=').append(p.getCount()));
            }
        }
        return counts.toString();
    }

    private static Object result(Response response) {
        Map<?, ?> reply = (Map<?, ?>) response.getEntity();
        // The server's Error is the failure message. success must be exactly Boolean.TRUE.
        assertEquals(String.valueOf(reply.get("Error")), Boolean.TRUE, reply.get("success"));
        return reply.get("result");
    }

    @SuppressWarnings("unchecked")
    private static <T> Collection<T> list(Response response) {
        return (Collection<T>) result(response);
    }

    private static void assertError(String message, Response response) {
        Map<?, ?> reply = (Map<?, ?>) response.getEntity();
        assertEquals(Boolean.FALSE, reply.get("success"));
        assertTrue(String.valueOf(reply.get("Error")), String.valueOf(reply.get("Error")).contains(message));
    }

    /**
     * TreeMap sorts the keys, so a failure message prints them in a fixed order.
     */
    private static Map<String, Long> typeCounts(Collection<NodeType> types) {
        Map<String, Long> counts = new TreeMap<>();
        types.forEach(type -> counts.put(type.getType(), type.getCount()));
        return counts;
    }

    private static Map<String, Long> labelCounts(Collection<EdgeLabel> labels) {
        Map<String, Long> counts = new TreeMap<>();
        labels.forEach(label -> counts.put(label.getLabel(), label.getCount()));
        return counts;
    }

    private static Map<String, String> typeProperties(Collection<NodeType> types) {
        Map<String, String> properties = new TreeMap<>();
        types.forEach(type -> properties.put(type.getType(), names(type.getProperties())));
        return properties;
    }

    private static String names(Collection<GraphProperty> properties) {
        List<String> names = new ArrayList<>();
        properties.forEach(property -> names.add(property.getName()));
        // Sorted names make "[age, city]" independent of the order the service lists them.
        names.sort(null);
        return names.toString();
    }

    private static Map<String, String> labelPairs(Collection<EdgeLabel> labels) {
        Map<String, String> pairs = new TreeMap<>();
        for (EdgeLabel label : labels) {
            List<String> fromTo = new ArrayList<>();
            // One "from->to" entry per node pair, sorted, e.g. "[Person->Company,
            // Person->Person]".
            label.getNodesTypes().forEach(nodes -> fromTo.add(nodes.getFromType() + "->" + nodes.getToType()));
            fromTo.sort(null);
            pairs.put(label.getLabel(), fromTo.toString());
        }
        return pairs;
    }

    private static Map<String, String> propertyTypes(Collection<TypedGraphProperty> properties) {
        Map<String, String> types = new TreeMap<>();
        // A null index type comes out as "null", e.g. "int:null".
        properties.forEach(property -> types.put(property.getName(), property.getType() + ':' + property.getIndexType()));
        return types;
    }
}
