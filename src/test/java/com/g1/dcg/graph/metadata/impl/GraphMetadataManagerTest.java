/*
 * Tests that schema changes made through a model's metadata manager show up in the detailed
 * metadata read back from the graph manager: node types, edge labels, their properties and their
 * extra data are added, modified and removed. Every change goes through update, which passes a
 * list of operations to exclusively. exclusively borrows the model for locked writing, applies the
 * change, and on any failure marks the borrowed graph's transaction failed before rethrowing. Both
 * tests share one model that is created before them and deleted after, so each test uses type and
 * property names the other does not change.
 */
package com.g1.dcg.graph.metadata.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.GraphManagerImpl;
import com.g1.dcg.graph.ModuleContext;
import com.g1.dcg.graph.metadata.EdgeLabel;
import com.g1.dcg.graph.metadata.GraphMetadata;
import com.g1.dcg.graph.metadata.GraphProperty;
import com.g1.dcg.graph.metadata.NodeType;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.TypedGraphProperty;
import com.g1.dcg.graph.operations.AddOperation;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.GraphOperation;
import com.g1.dcg.graph.operations.ModifyOperation;
import com.g1.dcg.graph.operations.NodeIdentifier;
import com.g1.dcg.graph.operations.PropertyOperations;
import com.g1.dcg.graph.operations.RemoveOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Changes of a model's schema made ahead of its data, as GraphManagerImpl's updateMetadata and
 * update...ExtraData make them behind their licence check: on the metadata manager of the model
 * borrowed for exclusive write, the borrow's transaction failed if the change fails.
 */
public class GraphMetadataManagerTest {

    private static String model;

    /**
     * graphManager serves the metadata read back after each change; engine borrows the graph and
     * gives the metadata manager that changes it.
     */
    private final GraphManagerImpl graphManager = ModuleContext.bean(GraphManagerImpl.class);
    private final GraphEngineFactory engine = ModuleContext.bean(GraphEngineFactory.class);

    @BeforeClass
    public static void createModel() {
        model = ModuleContext.newModelName("schemaupdate");
        ModuleContext.bean(GraphManagerImpl.class).createGraph(model);
    }

    @AfterClass
    public static void deleteModel() {
        ModuleContext.bean(GraphManagerImpl.class).deleteGraph(model);
    }

    @Test
    public void defineModifyAndRemoveSchema() {
        // The type carries extra data color=red; the HashMap copy is mutable, which the Map.of
        // result is not.
        NodeIdentifier robot = new NodeIdentifier("Robot", new HashMap<>(Map.of("color", "red")));
        // The label joins Robot to Robot; its end identifiers name only the type.
        EdgeIdentifier builds = new EdgeIdentifier("builds", new NodeIdentifier("Robot"), new NodeIdentifier("Robot"));
        // One update adds the type, an EXACT-indexed int property on it, the label and a date
        // property on the label with no index given.
        update(new AddOperation(robot),
                new PropertyOperations(robot).addAddOperation("height", "int", PropertyIndexType.EXACT),
                new AddOperation(builds),
                new PropertyOperations(builds).addAddOperation("since", "date"));

        GraphMetadata metadata = graphManager.getDetailedMetadata(model);
        assertEquals("red", type(metadata, "Robot").getExtraData().get("color"));
        assertEquals("[height]", names(type(metadata, "Robot").getProperties()));
        // typeOf joins the value type and index type, so the index given above reads back as "int
        // EXACT".
        assertEquals("int EXACT", typeOf(metadata.getNodeProperties(), "height"));
        assertEquals("[since]", names(label(metadata, "builds").getProperties()));
        // No index was given for since, and concatenating a null index type gives "date null".
        assertEquals("date null", typeOf(metadata.getEdgeProperties(), "since"));
        // The label has one pair of end types, so the first one read from it is the only one.
        assertEquals("Robot->Robot", label(metadata, "builds").getNodesTypes().iterator().next().getFromType()
                + "->" + label(metadata, "builds").getNodesTypes().iterator().next().getToType());

        // Extra data is changed by direct calls rather than operations, and both calls share one
        // exclusive borrow.
        exclusively(manager -> {
            manager.updateNodeExtraData("Robot", "size", "small");
            manager.updateEdgeExtraData("builds", "shift", "night");
        });
        metadata = graphManager.getDetailedMetadata(model);
        // The new entry is added beside color=red, which is kept.
        assertEquals(Map.of("color", "red", "size", "small"), type(metadata, "Robot").getExtraData());
        assertEquals("night", label(metadata, "builds").getExtraData().get("shift"));
        // Changing a label's extra data leaves its properties as they were.
        assertEquals("[since]", names(label(metadata, "builds").getProperties()));

        // The modify operation leaves extra data of exactly color=blue, so size is dropped.
        // Removing the label also removes its since property, as the assertion on since below
        // checks.
        update(new ModifyOperation(new NodeIdentifier("Robot", new HashMap<>(Map.of("color", "blue")))),
                new PropertyOperations(new NodeIdentifier("Robot")).addRemoveOperation("height"),
                new RemoveOperation(builds));

        metadata = graphManager.getDetailedMetadata(model);
        assertEquals(Map.of("color", "blue"), type(metadata, "Robot").getExtraData());
        assertEquals("[]", names(type(metadata, "Robot").getProperties()));
        assertNull(typeOf(metadata.getNodeProperties(), "height"));
        assertNull(label(metadata, "builds"));
        assertNull(typeOf(metadata.getEdgeProperties(), "since"));

        // By now Robot has no properties and no label refers to it.
        update(new RemoveOperation(new NodeIdentifier("Robot")));
        assertNull(type(graphManager.getDetailedMetadata(model), "Robot"));
    }

    /**
     * An update that fails part way is undone as a whole.
     */
    @Test
    public void failedUpdateChangesNothing() {
        NodeIdentifier drone = new NodeIdentifier("Drone");
        // range becomes an int property of the model before the failing update below.
        update(new AddOperation(drone), new PropertyOperations(drone).addAddOperation("range", "int"));

        NodeIdentifier alien = new NodeIdentifier("Alien");
        // The first two operations would succeed; the third gives range a second value type. The
        // assertions at the end check that Alien and planet were also rolled back.
        try {
            update(new AddOperation(alien),
                    new PropertyOperations(alien).addAddOperation("planet", "string"),
                    new PropertyOperations(alien).addAddOperation("range", "string"));
            fail("a second value type accepted for range");
        } catch (IllegalArgumentException expected) {
            // a property has one value type in the whole model
        }
        try {
            // exclusively rethrows a MetadataException as IllegalStateException, which is also a
            // RuntimeException, so this catch passes whichever way the failure comes.
            update(new RemoveOperation(new NodeIdentifier("Ghost")));
            fail("an unknown type removed");
        } catch (RuntimeException expected) {
            // there is no such type
        }

        GraphMetadata metadata = graphManager.getDetailedMetadata(model);
        assertNull(type(metadata, "Alien"));
        assertNull(typeOf(metadata.getNodeProperties(), "planet"));
        // range keeps the int type and the NONE index it had before the refused updates.
        assertEquals("int NONE", typeOf(metadata.getNodeProperties(), "range"));
    }

    /**
     * Lets a lambda throw the checked MetadataException that the manager's methods declare.
     */
    private interface MetadataChange {
        void apply(GraphMetadataManager manager) throws MetadataException;
    }

    private void update(GraphOperation... operations) {
        // The ArrayList copy gives updateMetadata a resizable list instead of the fixed-size view
        // that Arrays.asList returns.
        List<GraphOperation> list = new ArrayList<>(Arrays.asList(operations));
        exclusively(manager -> manager.updateMetadata(list));
    }

    private void exclusively(MetadataChange change) {
        // LOCK_WRITE borrows the model for exclusive writing, and try-with-resources returns the
        // graph when the change ends.
        try (AutoReturningGraph graph = engine.borrowGraph(model, false, false, GraphEngine.AccessMode.LOCK_WRITE)) {
            try {
                change.apply(engine.getGraphMetadataManager(model));
            } catch (MetadataException e) {
                // failTx runs inside the try-with-resources, so the transaction is marked failed
                // before close returns the graph.
                graph.failTx(e);
                // Wraps the checked exception so it can pass through lambdas and test methods.
                throw new IllegalStateException(e);
            } catch (RuntimeException e) {
                graph.failTx(e);
                throw e;
            }
        }
    }

    /**
     * Gives null for a missing type, so assertNull can check that a type was removed.
     */
    private static NodeType type(GraphMetadata metadata, String name) {
        return metadata.getNodeTypes().stream().filter(t -> t.getType().equals(name)).findFirst().orElse(null);
    }

    private static EdgeLabel label(GraphMetadata metadata, String name) {
        return metadata.getEdgeLabels().stream().filter(l -> l.getLabel().equals(name)).findFirst().orElse(null);
    }

    private static String names(Iterable<GraphProperty> properties) {
        List<String> names = new ArrayList<>();
        properties.forEach(property -> names.add(property.getName()));
        // Sorting by natural order makes the string independent of iteration order; no properties
        // gives "[]".
        names.sort(null);
        return names.toString();
    }

    /**
     * "int EXACT": the value type and index type of a property, or null if there is none.
     */
    private static String typeOf(Iterable<TypedGraphProperty> properties, String name) {
        // The first property with the name wins.
        for (TypedGraphProperty property : properties) {
            if (property.getName().equals(name)) {
                return property.getType() + ' ' + property.getIndexType();
            }
        }
        return null;
    }
}
