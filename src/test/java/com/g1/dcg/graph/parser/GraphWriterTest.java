/*
 * Exports the "writers" PeopleModel through GraphMLWriter and GraphSONWriter with entity and
 * relationship limits, and through exportMetadata for keys only. Each test borrows the model
 * read-only in try-with-resources and passes a new CachingSecurity. found() reduces GraphML to a
 * sorted line of node labels and "from>to" edges, so assertions do not depend on output order.
 * Limits of 0 export all five entities and five relationships.
 */
package com.g1.dcg.graph.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.AutoReturningGraphEngine;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.ModuleContext;
import com.g1.dcg.graph.PeopleModel;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Whole-model exports as GraphManagerImpl's getGraphSON, getGraphML and getGraphMetadata run them
 * once their licence check has passed: the limits on entities and relationships, and the keys.
 */
public class GraphWriterTest {

    /**
     * A class rule, so the model is set up around the whole test class rather than around each
     * test.
     */
    @ClassRule
    public static final PeopleModel MODEL = new PeopleModel("writers");
    private static final AutoReturningGraphEngine engine = ModuleContext.bean(GraphEngineFactory.class);

    private static AutoReturningGraph borrow() {
        return engine.borrowGraph(MODEL.name(), false, false, GraphEngine.AccessMode.READ_ONLY);
    }

    private static CachingSecurity security() {
        return new CachingSecurity(engine.getModelSecurity());
    }

    /** Names of the GraphML nodes and "from>to" of its edges. */
    private static String found(String xml) {
        // Node ids map to labels; the lazy match takes the first _stp_label data after each node
        // tag, and since '.' does not match line breaks here, that data must share the node's
        // line. Edge ends are looked up by id, so an edge to an unmatched node reads "null". The
        // TreeSet sorts entries and drops duplicates.
        Map<String, String> names = new HashMap<>();
        TreeSet<String> found = new TreeSet<>();
        Matcher node = Pattern.compile("<node id=\"([0-9]+)\">.*?<data key=\"_stp_label\">([^<]*)</data>").matcher(xml);
        while (node.find()) {
            names.put(node.group(1), node.group(2));
            found.add(node.group(2));
        }
        Matcher edge = Pattern.compile("<edge id=\"[0-9]+\" source=\"([0-9]+)\" target=\"([0-9]+)\"").matcher(xml);
        while (edge.find()) {
            found.add(names.get(edge.group(1)) + ">" + names.get(edge.group(2)));
        }
        return String.join(" ", found);
    }

    @Test
    public void wholeModelWithoutLimits() {
        try (AutoReturningGraph graph = borrow()) {
            assertEquals("acme ann ann>acme ann>bob bob bob>acme bob>cat cat cat>dan dan",
                    found(GraphMLWriter.exportGraphML(graph, 0, 0, security())));
        }
    }

    @Test
    public void entityLimitKeepsOnlyRelationshipsBetweenKeptEntities() {
        try (AutoReturningGraph graph = borrow()) {
            // With an entity limit of 3, acme, ann and bob are kept with the three edges among
            // them; bob>cat is left out because cat is.
            String xml = GraphMLWriter.exportGraphML(graph, 3, 10, security());
            assertEquals(xml, "acme ann ann>acme ann>bob bob bob>acme", found(xml));
            String json = GraphSONWriter.exportGraphSON(graph, 3, 10, security());
            // Splitting on the marker yields one more piece than there are occurrences, hence the
            // minus one.
            assertEquals(json, 3, json.split("\"_type\":\"vertex\"").length - 1);
            assertEquals(json, 3, json.split("\"_type\":\"edge\"").length - 1);
        }
    }

    @Test
    public void relationshipLimitStillFillsTheEntityRoom() {
        try (AutoReturningGraph graph = borrow()) {
            // One relationship, either of ann's, and still all five entities: the entity room is
            // filled apart from the edges.
            String xml = GraphMLWriter.exportGraphML(graph, 10, 1, security());
            assertTrue(xml, found(xml).matches("acme ann ann>(acme|bob) bob cat dan"));
        }
    }

    @Test
    public void metadataHasTheKeysOnly() {
        try (AutoReturningGraph graph = borrow()) {
            // Metadata holds typed key declarations and closes the document, but has no graph
            // element.
            String xml = GraphMLWriter.exportMetadata(graph, security());
            assertTrue(xml, xml.contains("<key id=\"Age\" for=\"node\" attr.name=\"Age\" attr.type=\"int\"/>"));
            assertTrue(xml, xml.contains("<key id=\"Weight\" for=\"edge\" attr.name=\"Weight\" attr.type=\"double\"/>"));
            assertTrue(xml, xml.endsWith("</graphml>"));
            assertFalse(xml, xml.contains("<graph "));
        }
    }
}
