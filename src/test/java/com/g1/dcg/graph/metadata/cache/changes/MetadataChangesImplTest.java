package com.g1.dcg.graph.metadata.cache.changes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.g1.dcg.graph.DcgEdge;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.cache.CachedSchema;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.MetadataAlreadyDefinedException;
import com.g1.dcg.graph.metadata.impl.MetadataException;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The rules by which one transaction's metadata changes are tracked on top of the cached schema.
 */
public class MetadataChangesImplTest {

    private final DcgNode ann = DcgNode.newNode("Person:Ann");
    private final DcgNode bob = DcgNode.newNode("Person:Bob");

    /**
     * A schema of type Person {age int, exactly indexed} and label knows Person->Person.
     */
    private MetadataChangesImpl newChanges() {
        // Node names read as Type:Name, so both nodes make the one type Person.
        GraphMetadataImpl metadata = new GraphMetadataImpl("people");
        metadata.addNode(ann);
        metadata.addNode(bob);
        metadata.addEdge(DcgEdge.newEdge("knows", null, bob, ann));
        metadata.setNodeProperty(new TypedGraphPropertyImpl("age", "int", PropertyIndexType.EXACT, 2));
        // The type's own count for age is set on its own, apart from the model-wide property.
        metadata.getNodeTypes().get("Person").setProperty("age", 2);
        return new MetadataChangesImpl(new CachedSchema(metadata));
    }

    /**
     * One transaction may change instance counts or delete schema elements, never both.
     */
    @Test
    public void deletionsAndInstanceChangesDoNotMix() throws MetadataException {
        MetadataChangesImpl written = newChanges();
        // Robot is not in the cached schema, and adding an instance of an unknown type is refused.
        assertRefused(IllegalArgumentException.class, () -> written.addNode(DcgNode.newNode("Robot:R2")));
        written.addNode(DcgNode.newNode("Person:Cid"));
        assertTrue(written.isCountChanged());
        // Once a count has changed, every kind of deletion is refused with MetadataException.
        assertRefused(MetadataException.class, () -> written.deleteNodeType("Person"));
        assertRefused(MetadataException.class, () -> written.deleteEdgeType("knows", "Person", "Person"));
        assertRefused(MetadataException.class, () -> written.deleteNodeTypeProperty("Person", "age"));

        MetadataChangesImpl deleting = newChanges();
        deleting.deleteEdgeType("knows", "Person", "Person");
        assertFalse(deleting.isCountChanged());
        // Once something is deleted, instance changes are refused, with IllegalStateException
        // rather than MetadataException.
        assertRefused(IllegalStateException.class, () -> deleting.addNode(DcgNode.newNode("Person:Cid")));
        assertRefused(IllegalStateException.class, () -> deleting.addNodeProperty(ann, "age", 31));
    }

    /**
     * A cached name with changes in this transaction is listed once; a cached property deleted in
     * it is gone.
     */
    @Test
    public void changedTypesAreListedOnceAndDeletedPropertiesAreGone() throws MetadataException {
        MetadataChangesImpl written = newChanges();
        written.addNode(DcgNode.newNode("Person:Cid"));
        // Person is both cached and changed here, yet it is listed once.
        assertEquals(List.of("Person"), names(written.getNodeTypes()));
        written.addNodeProperty(ann, "age", 31);
        assertEquals(List.of("age"), names(written.getNodeTypeProperties("Person")));

        MetadataChangesImpl deleting = newChanges();
        deleting.deleteNodeTypeProperty("Person", "age");
        assertFalse(deleting.hasNodeTypeProperty("Person", "age"));
    }

    /**
     * A type or a node pair of a label is created once; after its deletion in the same
     * transaction it may be created again. Deleting what is not there is refused.
     */
    @Test
    public void typesAndLabelPairsAreCreatedOnce() throws MetadataException {
        MetadataChangesImpl changes = newChanges();
        assertRefused(MetadataAlreadyDefinedException.class, () -> changes.createNodeType("Person", null, null));
        assertRefused(MetadataAlreadyDefinedException.class,
                () -> changes.createEdgeType("knows", "Person", "Person", null, null));
        assertRefused(MetadataException.class, () -> changes.deleteNodeType("Robot"));
        // knows exists only as Person->Person, so the Person->Robot pair is not there to delete.
        assertRefused(MetadataException.class, () -> changes.deleteEdgeType("knows", "Person", "Robot"));

        changes.createNodeType("Robot", null, null);
        changes.createEdgeType("knows", "Robot", "Person", null, null);
        assertTrue(changes.hasEdgeType("knows", "Robot", "Person"));
        assertTrue(names(changes.getNodeTypes()).contains("Robot"));

        changes.deleteEdgeType("knows", "Person", "Person");
        assertFalse(changes.hasEdgeType("knows", "Person", "Person"));
        // A pair deleted in this transaction may be created again in it.
        changes.createEdgeType("knows", "Person", "Person", null, null);
        assertTrue(changes.hasEdgeType("knows", "Person", "Person"));

        changes.deleteNodeType("Person");
        assertFalse(names(changes.getNodeTypes()).contains("Person"));
        // A type already deleted in this transaction counts as absent.
        assertRefused(MetadataException.class, () -> changes.deleteNodeType("Person"));
        changes.createNodeType("Person", null, null);
        assertTrue(names(changes.getNodeTypes()).contains("Person"));
        assertTrue(changes.isSchemaChanged());
    }

    /**
     * A property has one value type and one index type in the whole model: a new property takes
     * the type it is given (index NONE unless given), an existing one refuses another.
     */
    @Test
    public void propertyTypesHoldModelWide() throws MetadataException {
        MetadataChangesImpl changes = newChanges();
        changes.createNodeType("Robot", null, null);

        // age is an int in the cache, so a string value type is refused for any type.
        assertRefused(IllegalArgumentException.class,
                () -> changes.createNodeTypeProperty("Robot", "age", "string", null));
        // age is indexed EXACT model-wide, so another index type is refused as well.
        assertRefused(IllegalArgumentException.class,
                () -> changes.createNodeTypeProperty("Robot", "age", "int", PropertyIndexType.CASEINSENSITIVE));
        // With no index type given, the property keeps its model-wide EXACT.
        changes.createNodeTypeProperty("Robot", "age", "int", null);
        assertTrue(changes.hasNodeTypeProperty("Robot", "age"));
        assertEquals(PropertyIndexType.EXACT, changes.getNodePropertyIndexType("age"));

        changes.createNodeTypeProperty("Robot", "height", "double", null);
        assertEquals("double", changes.getNodePropertyType("height"));
        assertEquals(PropertyIndexType.NONE, changes.getNodePropertyIndexType("height"));
        // Alien is not a type, so it cannot get properties.
        assertRefused(MetadataException.class,
                () -> changes.createNodeTypeProperty("Alien", "height", "double", null));

        changes.addNodeProperty(ann, "age", 31);
        assertRefused(IllegalArgumentException.class, () -> changes.addNodeProperty(bob, "age", "forty"));
        // weight is not defined for Person, so an instance cannot add it.
        assertRefused(IllegalArgumentException.class, () -> changes.addNodeProperty(bob, "weight", 80));
    }

    private static List<String> names(Iterable<String> names) {
        List<String> list = new ArrayList<>();
        names.forEach(list::add);
        return list;
    }

    /**
     * Unlike Runnable, this lets a change throw checked exceptions.
     */
    private interface Change {
        void run() throws Exception;
    }

    private static void assertRefused(Class<? extends Exception> refusal, Change change) {
        try {
            change.run();
            fail("not refused, expected " + refusal.getSimpleName());
        } catch (Exception e) {
            // The class must match exactly; a subclass of the expected exception fails.
            assertEquals(e.toString(), refusal, e.getClass());
        }
    }
}
