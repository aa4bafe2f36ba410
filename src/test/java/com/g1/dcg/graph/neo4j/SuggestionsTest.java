/*
 * Looks up entities whose property starts with typed text, optionally limited to some entity
 * types, and prints each match as "value/type". The query runs through lookupVertices on a
 * borrowed read-only graph, which wraps each node in DcgNodeWrapper with a CachingSecurity.
 * Results are sorted so the checks do not depend on lookup order.
 */
package com.g1.dcg.graph.neo4j;

import static org.junit.Assert.assertEquals;

import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.AutoReturningGraphEngine;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.ModuleContext;
import com.g1.dcg.graph.PeopleModel;
import com.g1.dcg.graph.tinkerpop.DcgNodeWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.step.util.HasContainer;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;
import org.junit.ClassRule;
import org.junit.Test;

import util.QueryOperations;

/**
 * Suggestions: the entities whose property starts with the text typed, looked up as
 * GraphManagerImpl's getSuggestions* methods look them up once their licence check has passed.
 */
public class SuggestionsTest {

    @ClassRule
    public static final PeopleModel MODEL = new PeopleModel("suggestions");
    private static final AutoReturningGraphEngine engine = ModuleContext.bean(GraphEngineFactory.class);

    /** "value/type" of each entity suggested for the property, sorted. */
    private static String suggest(String property, String text, P<String> types) {
        // A starts-with container on the property, plus a container on the "_stp_type" property
        // when types are given.
        List<HasContainer> hasContainers = new ArrayList<>();
        hasContainers.add(new HasContainer(property, QueryOperations.sw(text)));
        if (types != null) {
            hasContainers.add(new HasContainer("_stp_type", types));
        }
        List<String> suggestions = new ArrayList<>();
        try (AutoReturningGraph graph = engine.borrowGraph(MODEL.name(), false, false, GraphEngine.AccessMode.READ_ONLY)) {
            // A new CachingSecurity is made per lookup, built on the engine's model security.
            CachingSecurity security = new CachingSecurity(engine.getModelSecurity());
            try (CloseableIterator<Vertex> vertices = graph.lookupVertices(hasContainers, true, 10,
                    node -> new DcgNodeWrapper(graph, node, security))) {
                vertices.forEachRemaining(vertex -> suggestions.add(
                        vertex.property(property).orElse(null) + "/" + vertex.property("_stp_type").orElse(null)));
            }
        }
        // Sorted in natural order. Duplicates stay, so two people in Paris give two entries.
        suggestions.sort(null);
        return suggestions.toString();
    }

    @Test
    public void suggestionsStartWithTheTextTyped() {
        assertEquals("[Paris/person, Paris/person]", suggest("City", "Pa", P.eq("person")));
        // "a" matches ann but not Acme, since the starts-with match is case-sensitive.
        assertEquals("[ann/person]", suggest("Name", "a", P.within(Arrays.asList("person", "company"))));
        // With no type container, every type is searched.
        assertEquals("[Acme/company]", suggest("Name", "A", null));
    }
}
