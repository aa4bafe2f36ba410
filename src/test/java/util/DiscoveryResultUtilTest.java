/*
 * Runs DiscoveryResultUtil's neighbourhood walk on the PeopleModel fixture, borrowing the graph
 * read-only for each call and reading the results back. Results come either as a DataMap whose
 * result entry holds nodes and edges lists, or as GraphML text; the helpers reduce them to sorted
 * strings so order does not matter. The discover helper resolves readable keys such as person:bob
 * and person:bob>person:cat>knows to graph ids before the call, covering label filters, the entity
 * limit, excluded relationships and other entities shown. The last test fetches entities and
 * relationships by id with the ends of each relationship.
 */
package util;

import static org.junit.Assert.assertEquals;

import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.AutoReturningGraphEngine;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.ModuleContext;
import com.g1.dcg.graph.PeopleModel;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Discovery of the neighbourhood of given entities, as GraphManagerImpl's discoverGraph* methods
 * run it once their licence check has passed.
 */
public class DiscoveryResultUtilTest {

    /**
     * As a ClassRule the named model is built once before the first test of the class and read
     * through MODEL.name().
     */
    @ClassRule
    public static final PeopleModel MODEL = new PeopleModel("discovery");
    private static final AutoReturningGraphEngine engine = ModuleContext.bean(GraphEngineFactory.class);

    private static AutoReturningGraph borrow() {
        return engine.borrowGraph(MODEL.name(), false, false, GraphEngine.AccessMode.READ_ONLY);
    }

    @Test
    public void outboundNeighbourhoodAsDataMap() {
        DataMapFactory factory = ModuleContext.bean(DataMapFactory.class);
        DataMap result = factory.create();
        try (AutoReturningGraph graph = borrow()) {
            // The walk starts from internal ids, so the fixture key is resolved through getNode
            // first.
            Object bob = graph.getNode("person", "bob").getId();
            // Going by the discover helper's parameters, 0 is the entity limit and true, false ask
            // for outbound only; the tests show a null label list follows every label.
            DiscoveryResultUtil.discoverGraphAsDataMap(graph, result, Collections.singletonList(bob), 0, true, false,
                    null, Collections.emptyList(), Collections.emptyList(), factory);
        }
        DataMap rows = (DataMap) result.get("result");
        TreeSet<String> nodes = new TreeSet<>();
        for (Object node : (List<?>) rows.get("nodes")) {
            nodes.add(((DataMap) node).get("_stp_id") + "/" + ((DataMap) node).get("Name"));
        }
        TreeSet<String> edges = new TreeSet<>();
        for (Object edge : (List<?>) rows.get("edges")) {
            DataMap map = (DataMap) edge;
            edges.add(map.get("_stp_source_id") + "-" + map.get("_stp_label") + "->" + map.get("_stp_target_id"));
        }
        // The start entity is not listed: bob's outbound edges reach acme and cat only.
        assertEquals("[company:acme/Acme, person:cat/cat]", nodes.toString());
        assertEquals("[person:bob-knows->person:cat, person:bob-worksAt->company:acme]", edges.toString());
    }

    @Test
    public void inboundNeighbourhoodAsGraphML() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (AutoReturningGraph graph = borrow()) {
            Object acme = graph.getNode("company", "acme").getId();
            DiscoveryResultUtil.discoverGraphAsGraphML(graph, out, Collections.singletonList(acme), 0, false, true,
                    null, Collections.emptyList(), Collections.emptyList(), new CachingSecurity(engine.getModelSecurity()));
        }
        String xml = out.toString(StandardCharsets.UTF_8);
        TreeSet<String> nodes = new TreeSet<>();
        // The pattern requires a colon, so only type:key ids such as company:acme are collected,
        // not relationship ids like knows.
        Matcher matcher = Pattern.compile("<data key=\"_stp_id\">([^<:]*:[^<]*)</data>").matcher(xml);
        while (matcher.find()) {
            nodes.add(matcher.group(1));
        }
        // Inbound from acme, the output lists acme itself together with ann and bob.
        assertEquals(xml, "[company:acme, person:ann, person:bob]", nodes.toString());
        // Splitting on the label marker and subtracting one counts worksAt edges: two, from ann
        // and bob.
        assertEquals(xml, 2, xml.split("label=\"worksAt\"").length - 1);
    }

    /** Discovers around the start entity; the names of the entities found, then "from>to" of the relationships. */
    private static String discover(String start, boolean outbound, boolean inbound, List<String> labels, long maxNodes,
                                   List<String> others, List<String> excludedEdges) {
        DataMapFactory factory = ModuleContext.bean(DataMapFactory.class);
        DataMap result = factory.create();
        try (AutoReturningGraph graph = borrow()) {
            List<Object> otherIds = new ArrayList<>();
            // Other entities are given as full keys and passed on as their ids.
            others.forEach(other -> otherIds.add(graph.getNode(other).getId()));
            List<Object> excludedIds = new ArrayList<>();
            for (String excluded : excludedEdges) {
                String[] ends = excluded.split(">");
                // An excluded relationship is written as from>to>label; the null last argument is
                // cast to String so the call picks that getEdge overload.
                excludedIds.add(graph.getEdge(graph.getNode(ends[0]), graph.getNode(ends[1]), ends[2], (String) null).getId());
            }
            DiscoveryResultUtil.discoverGraphAsDataMap(graph, result, Collections.singletonList(graph.getNode(start).getId()),
                    maxNodes, outbound, inbound, labels, otherIds, excludedIds, factory);
        }
        DataMap rows = (DataMap) result.get("result");
        TreeSet<String> nodes = new TreeSet<>();
        for (Object node : (List<?>) rows.get("nodes")) {
            // Only labels are kept, so the result reads like ann cat | ann>bob bob>cat.
            nodes.add(String.valueOf(((DataMap) node).get("_stp_label")));
        }
        TreeSet<String> edges = new TreeSet<>();
        for (Object edge : (List<?>) rows.get("edges")) {
            DataMap map = (DataMap) edge;
            edges.add(map.get("_stp_source_label") + ">" + map.get("_stp_target_label"));
        }
        // Nodes and edges are separated by a bar, which the entity-limit test splits on to count
        // nodes.
        return String.join(" ", nodes) + " | " + String.join(" ", edges);
    }

    @Test
    public void onlyTheGivenRelationshipLabelsAreFollowed() {
        // Following only knows in both directions from bob reaches ann and cat and leaves acme
        // out.
        assertEquals("ann cat | ann>bob bob>cat",
                discover("person:bob", true, true, Collections.singletonList("knows"), 0, Collections.emptyList(), Collections.emptyList()));
    }

    @Test
    public void theEntityLimitStopsTheWalk() {
        // The part before the bar is split on spaces to count names; with a limit of 1 one entity
        // is expected.
        assertEquals(1, discover("person:bob", true, true, null, 1, Collections.emptyList(), Collections.emptyList())
                .split(" \\| ")[0].split(" ").length);
    }

    @Test
    public void excludedRelationshipsAreLeftOut() {
        // Outbound only from bob with bob>cat excluded leaves just the worksAt edge to acme.
        assertEquals("acme | bob>acme", discover("person:bob", true, false, null, 0, Collections.emptyList(),
                Collections.singletonList("person:bob>person:cat>knows")));
    }

    @Test
    public void discoveredEntitiesAreJoinedToTheOtherEntitiesShown() {
        // From ann the walk finds acme and bob; with cat among the entities shown, bob>cat is
        // returned as well to join bob to it, though cat is not listed as found.
        assertEquals("acme bob | ann>acme ann>bob bob>cat", discover("person:ann", true, false, null, 0,
                Collections.singletonList("person:cat"), Collections.emptyList()));
    }

    @Test
    public void entitiesAndRelationshipsByIdWithTheEndsOfEachRelationship() {
        DataMapFactory factory = ModuleContext.bean(DataMapFactory.class);
        DataMap result = factory.create();
        try (AutoReturningGraph graph = borrow()) {
            Object ann = graph.getNode("person:ann").getId();
            // Entity ids and relationship ids are passed as separate lists.
            Object bobKnowsCat = graph.getEdge(graph.getNode("person:bob"), graph.getNode("person:cat"), "knows", (String) null).getId();
            DiscoveryResultUtil.getIdsAsDataMap(graph, result, Collections.singletonList(ann),
                    Collections.singletonList(bobKnowsCat), factory, false);
        }
        DataMap rows = (DataMap) result.get("result");
        TreeSet<String> found = new TreeSet<>();
        for (Object node : (List<?>) rows.get("nodes")) {
            found.add(String.valueOf(((DataMap) node).get("_stp_label")));
        }
        for (Object edge : (List<?>) rows.get("edges")) {
            found.add(((DataMap) edge).get("_stp_source_label") + ">" + ((DataMap) edge).get("_stp_target_label"));
        }
        // The result holds ann, the relationship bob>cat, and bob and cat as its ends, though only
        // ann was asked for among entities.
        assertEquals("[ann, bob, bob>cat, cat]", found.toString());
    }
}
