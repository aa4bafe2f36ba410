/*
 * Runs Gremlin scripts and query models against the "queries" PeopleModel through QueryUtil and
 * QueryResultUtil, and checks results as collections, GraphSON, GraphML, string arrays and DataMap
 * rows. Each test borrows the model read-only in try-with-resources, and exports get a new
 * CachingSecurity. Queries come as raw scripts, from XML through RelationshipAnalysisSettings, or
 * from query objects through QueryObjectReader; the last two run their script with bindings() and
 * their own limit. The last test covers how script and settings errors surface.
 */
package com.g1.dcg.graph.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.AutoReturningGraphEngine;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.GraphEngineSettingsManager;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.ModuleContext;
import com.g1.dcg.graph.PeopleModel;
import com.g1.dcg.graph.query.model.CustomQueryModel;
import com.g1.dcg.graph.query.model.EntityType;
import com.g1.dcg.graph.query.model.Input;
import com.g1.dcg.graph.query.model.InputData;
import com.g1.dcg.graph.query.model.NamedQueryModel;
import com.g1.dcg.graph.query.model.Results;
import com.g1.dcg.graph.query.model.Root;
import com.g1.dcg.graph.query.model.Rule;
import com.g1.dcg.graph.query.model.RuleQueryModel;
import com.g1.dcg.graph.util.CollectionUtils;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.ValidationResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.ClassRule;
import org.junit.Test;

import util.QueryResultUtil;

/**
 * Gremlin scripts, the XML query model and query objects, run on a model as GraphManagerImpl's
 * query methods run them once their licence check has passed.
 */
public class QueryTest {

    /**
     * Class rule shared by every test; queryObjectsOfEveryKindWithTheirInputData also saves a
     * named query into this model.
     */
    @ClassRule
    public static final PeopleModel MODEL = new PeopleModel("queries");
    private static final AutoReturningGraphEngine engine = ModuleContext.bean(GraphEngineFactory.class);

    private static AutoReturningGraph borrow() {
        return engine.borrowGraph(MODEL.name(), false, false, GraphEngine.AccessMode.READ_ONLY);
    }

    private static CachingSecurity security() {
        return new CachingSecurity(engine.getModelSecurity());
    }

    /** The bindings GraphManagerImpl hands a query built from XML or a query object. */
    private static Map<String, Object> bindings(Query query) {
        DataMapFactory factory = ModuleContext.bean(DataMapFactory.class);
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("factory", factory);
        bindings.put("settings", ModuleContext.bean(GraphEngineSettingsManager.class));
        bindings.put("privateCollectionUtils", new CollectionUtils(factory));
        // The query's input map; scripts read it as data['who'] or data['city'].
        bindings.put("data", query.getDataMap());
        return bindings;
    }

    @Test
    public void gremlinScriptResultAsText() {
        try (AutoReturningGraph graph = borrow()) {
            Object result = QueryUtil.queryGraphInTx(graph,
                    "graph.traversal().V().has('Name','ann').out('knows').out('knows').values('Name')");
            // Two knows hops from ann lead to cat alone; the collection result is turned into an
            // array for printing.
            assertEquals("[cat]", Arrays.deepToString(((Collection<?>) result).toArray()));
            // filters on elements next to the match start, or reached from the filtered one, stay theirs
            assertEquals("[bob]", String.valueOf(QueryUtil.queryGraphInTx(graph,
                    "graph.traversal().V().match(__.as('a').out('knows').has('Name','cat').as('b')).select('a').values('Name')")));
            // order() sorts the names, so the expected text does not depend on traversal order.
            assertEquals("[ann, bob]", String.valueOf(QueryUtil.queryGraphInTx(graph,
                    "graph.traversal().V().hasLabel('person').filter(__.out('knows').values('Born')).values('Name').order()")));
        }
    }

    @Test
    public void rowsWithEmptyListsYieldNoRows() {
        DataMapFactory factory = ModuleContext.bean(DataMapFactory.class);
        // dan, who knows nobody, comes last and then first
        for (String order : new String[] {"incr", "decr"}) {
            // A new DataMap for each order; rows land in it under "result".
            DataMap result = factory.create();
            try (AutoReturningGraph graph = borrow()) {
                QueryResultUtil.queryGraphAsDataMap(graph, result, 0, Collections.emptyMap(),
                        "graph.traversal().V().hasLabel('person').order().by('Name', " + order + ")"
                                + ".project('p','friends').by().by(out('knows').fold())", factory);
            }
            List<String> friends = new ArrayList<>();
            for (Object row : (List<?>) result.get("result")) {
                // Projected values appear under keys prefixed with their projection label, such as
                // "p.Name" and "friends.Name"; dan's empty list yields no row in either order, so
                // three rows remain.
                friends.add(((DataMap) row).get("p.Name") + ">" + ((DataMap) row).get("friends.Name"));
            }
            // Sorted so the check does not depend on row order.
            friends.sort(null);
            assertEquals(order, "[ann>bob, bob>cat, cat>dan]", friends.toString());
        }
    }

    @Test
    public void gremlinResultAsGraphSON() {
        try (AutoReturningGraph graph = borrow()) {
            // Paris matches ann and cat; with the fifth argument false, no relationships are
            // filled in and the edge list stays empty.
            String json = QueryUtil.queryGraphAsGraphSON(graph, "graph.traversal().V().has('City','Paris')",
                    Collections.emptyMap(), null, false, 0, 0, security());
            assertTrue(json, json.startsWith("{\"mode\":\"NORMAL\",\"vertices\":["));
            assertTrue(json, json.contains("\"_stp_id\":\"person:ann\"") && json.contains("\"_stp_id\":\"person:cat\""));
            // Splitting on the marker yields one more piece than there are occurrences, so this
            // counts two vertices.
            assertEquals(json, 2, json.split("\"_type\":\"vertex\"").length - 1);
            assertTrue(json, json.endsWith("\"edges\":[]}"));
        }
    }

    @Test
    public void gremlinResultAsGraphML() {
        try (AutoReturningGraph graph = borrow()) {
            // Exporting ann's knows edges also writes both end nodes, declares the edge key Since
            // as int and puts the label on the edge element.
            String xml = QueryUtil.queryGraphAsGraphML(graph, "graph.traversal().V().has('Name','ann').outE('knows')",
                    Collections.emptyMap(), null, false, 0, 0, security());
            assertTrue(xml, xml.contains("<key id=\"Since\" for=\"edge\" attr.name=\"Since\" attr.type=\"int\"/>"));
            assertTrue(xml, xml.contains("<data key=\"_stp_id\">person:ann</data>"));
            assertTrue(xml, xml.contains("<data key=\"_stp_id\">person:bob</data>"));
            assertTrue(xml, xml.contains("label=\"knows\"><data key=\"Since\">2000</data>"));
        }
    }

    @Test
    public void gremlinResultAsStringArray() {
        try (AutoReturningGraph graph = borrow()) {
            String[] result = QueryUtil.queryGraphAsStringArray(graph,
                    "graph.traversal().V().has('Name','dan')", Collections.emptyMap(), null, false, 0, 0, security());
            // result[0] holds the matched ids as text and result[1] their GraphML.
            assertEquals("[person:dan]", result[0]);
            assertTrue(result[1], result[1].contains("<data key=\"Age\">60</data>"));
        }
    }

    @Test
    public void fuzzyLookupsAreFilteredInMemory() {
        try (AutoReturningGraph graph = borrow()) {
            // fuzzy with 1 matches 'bob' for 'bab', one letter apart; with 0.7, 'Pariz' matches
            // Paris for ann and cat, and the TreeSet keeps that check order independent.
            Object byEdits = QueryUtil.queryGraphInTx(graph, "graph.traversal().V().has('Name', fuzzy('bab', 1)).values('Name')");
            assertEquals("[bob]", String.valueOf(byEdits));
            Object bySimilarity = QueryUtil.queryGraphInTx(graph, "graph.traversal().V().has('City', fuzzy('Pariz', 0.7)).values('Name')");
            assertEquals("[ann, cat]", new TreeSet<>((Collection<?>) bySimilarity).toString());
        }
    }

    @Test
    public void fillInRelationshipsAddsTheEdgesBetweenTheResults() {
        try (AutoReturningGraph graph = borrow()) {
            String query = "graph.traversal().V().has('Age', lte(50))";
            String filled = QueryUtil.queryGraphAsGraphSON(graph, query, Collections.emptyMap(), null, true, 0, 0, security());
            // With fill-in on, two knows edges between the matched people come back with them;
            // with it off, the GraphSON holds no edges.
            assertEquals(filled, 2, filled.split("\"_label\":\"knows\"").length - 1);
            String plain = QueryUtil.queryGraphAsGraphSON(graph, query, Collections.emptyMap(), null, false, 0, 0, security());
            assertTrue(plain, plain.endsWith("\"edges\":[]}"));
        }
    }

    @Test
    public void xmlQueryModelRunsItsRule() {
        // The root picks nodes whose City is Paris and names them Start; one outgoing knows step
        // names its ends Friend.
        String xml = "<RelationshipAnalysisSettings><graph name='" + MODEL.name() + "'/><queries><ruleQuery><rule>"
                + "<root source='selectNodes' propertyName='City' propertyValue='Paris'><results name='Start'/></root>"
                + "<step from='Node' to='Node' direction='outgoing'><labels><label value='knows'/></labels>"
                + "<results name='Friend'/></step>"
                + "</rule></ruleQuery></queries></RelationshipAnalysisSettings>";
        RelationshipAnalysisSettings settings = new RelationshipAnalysisSettings();
        // The provider is set before initialize parses the XML, whose outcome comes back as
        // ValidationResults.
        settings.setNamedQueryProvider(ModuleContext.bean(NamedQueryProvider.class));
        ValidationResults validation = settings.initialize(xml);
        assertTrue(validation.toString(), validation.isSuccess());
        Query query = settings.getQuery().query;

        try (AutoReturningGraph graph = borrow()) {
            // Each row is a list of start node, edge and friend; turning it into a sorted set of
            // strings makes the check independent of element order within and across rows: ann to
            // bob, and cat to dan.
            List<?> rows = (List<?>) QueryUtil.queryGraphInTx(graph, query.getScript(), bindings(query), query.getLimit());
            TreeSet<String> found = new TreeSet<>();
            for (Object row : rows) {
                found.add(new TreeSet<>(((List<?>) row).stream().map(String::valueOf).collect(Collectors.toList())).toString());
            }
            assertEquals(query.getScript(), "[[person:ann, person:ann->knows->person:bob, person:bob], "
                    + "[person:cat, person:cat->knows->person:dan, person:dan]]", found.toString());
        }
    }

    @Test
    public void queryObjectResultAsDataMap() {
        // A rule whose root takes all nodes of type company and names its result Company; its
        // single row is Acme, with in-degree 2 given under _stp__indegree.
        Rule rule = new Rule();
        rule.root = new Root();
        rule.root.source = "allNodes";
        EntityType company = new EntityType();
        company.value = "company";
        rule.root.types = Collections.singletonList(company);
        rule.root.results = new Results();
        rule.root.results.name = "Company";
        RuleQueryModel queryModel = new RuleQueryModel();
        queryModel.rule = rule;
        Query query = QueryObjectReader.getQuery(ModuleContext.bean(NamedQueryProvider.class), MODEL.name(), queryModel, false);

        DataMapFactory factory = ModuleContext.bean(DataMapFactory.class);
        DataMap result = factory.create();
        try (AutoReturningGraph graph = borrow()) {
            // This overload takes the query's limit before the script.
            QueryResultUtil.queryGraphAsDataMap(graph, result, 0, bindings(query), query.getLimit(),
                    query.getScript(), factory);
        }
        List<?> rows = (List<?>) result.get("result");
        assertEquals(1, rows.size());
        DataMap row = (DataMap) rows.get(0);
        assertEquals("Acme", row.get("Company.Name"));
        assertEquals(2, row.get("_stp__indegree"));
    }

    @Test
    public void queryObjectsOfEveryKindWithTheirInputData() {
        CustomQueryModel custom = new CustomQueryModel();
        // data['who'] reads the input named who, so the custom query finds cat; it is read with a
        // null provider and still runs.
        custom.gremlin = "graph.traversal().V().has('Name', data['who'])";
        custom.inputData = new InputData();
        Input who = new Input();
        who.name = "who";
        who.value = "cat";
        custom.inputData.input = Collections.singletonList(who);
        assertEquals("[cat]", names(QueryObjectReader.getQuery(null, MODEL.name(), custom, false)));

        NamedQueryProvider namedQueries = ModuleContext.bean(NamedQueryProvider.class);
        NamedQueryEntity saved = new NamedQueryEntity();
        saved.customQuery = new CustomQueryModel();
        // The saved query reads data['city']; the named query supplies Rome and finds dan.
        saved.customQuery.gremlin = "graph.traversal().V().has('City', data['city'])";
        namedQueries.saveQuery(MODEL.name(), "inCity", saved);
        NamedQueryModel named = new NamedQueryModel();
        named.name = "inCity";
        named.inputData = new InputData();
        Input city = new Input();
        city.name = "city";
        city.value = "Rome";
        named.inputData.input = Collections.singletonList(city);
        assertEquals("[dan]", names(QueryObjectReader.getQuery(namedQueries, MODEL.name(), named, false)));
    }

    /** The Name of each row of the query's DataMap result. */
    private static String names(Query query) {
        DataMapFactory factory = ModuleContext.bean(DataMapFactory.class);
        DataMap result = factory.create();
        try (AutoReturningGraph graph = borrow()) {
            QueryResultUtil.queryGraphAsDataMap(graph, result, 0, bindings(query), query.getLimit(), query.getScript(), factory);
        }
        // Sorted text such as [cat] keeps these checks independent of row order.
        return ((List<?>) result.get("result")).stream().map(row -> String.valueOf(((DataMap) row).get("Name")))
                .sorted().collect(Collectors.toList()).toString();
    }

    @Test
    public void relationshipAndNestedResultsAsDataMapRows() {
        DataMapFactory factory = ModuleContext.bean(DataMapFactory.class);
        DataMap result = factory.create();
        try (AutoReturningGraph graph = borrow()) {
            // Both scripts append to the same result map: the first yields one edge row and the
            // second two project rows, three in all.
            QueryResultUtil.queryGraphAsDataMap(graph, result, 0, Collections.emptyMap(),
                    "graph.traversal().V().has('Name','cat').outE('knows')", factory);
            QueryResultUtil.queryGraphAsDataMap(graph, result, 0, Collections.emptyMap(),
                    "graph.traversal().V().has('Name','bob').project('p','friends').by().by(both('knows').fold())", factory);
        }
        List<?> rows = (List<?>) result.get("result");
        // An edge row holds its own properties at the top level and its ends' properties under
        // ".source." and ".target.".
        DataMap edge = (DataMap) rows.get(0);
        assertEquals(2020, edge.get("Since"));
        assertEquals("cat", edge.get(".source.Name"));
        assertEquals("dan", edge.get(".target.Name"));
        assertEquals(3, rows.size());
        List<String> friends = new ArrayList<>();
        // both() gives bob's neighbours in either direction: ann, who knows bob, and cat, whom bob
        // knows.
        for (Object row : rows.subList(1, 3)) {
            friends.add(((DataMap) row).get("p.Name") + ">" + ((DataMap) row).get("friends.Name"));
        }
        friends.sort(null);
        assertEquals("[bob>ann, bob>cat]", friends.toString());
    }

    @Test
    public void theLimitCountsDistinctEntities() {
        try (AutoReturningGraph graph = borrow()) {
            // The limit 2 caps persons at two rows; for pairs, bob and his first neighbour already
            // make two distinct entities, so a second pair, which would add a third, does not come
            // back.
            List<?> limited = (List<?>) QueryUtil.queryGraphInTx(graph, "graph.traversal().V().hasLabel('person')",
                    Collections.emptyMap(), 2L);
            assertEquals(2, limited.size());
            List<?> pairs = (List<?>) QueryUtil.queryGraphInTx(graph,
                    "graph.traversal().V().has('Name','bob').as('a').both('knows').as('b').select('a','b')", Collections.emptyMap(), 2L);
            assertEquals(String.valueOf(pairs), 1, pairs.size());
        }
    }

    @Test
    public void valuesGiveTextWithoutGraphML() {
        try (AutoReturningGraph graph = borrow()) {
            // values() yields plain values, so result[0] is their text and result[1] holds no
            // GraphML.
            String[] result = QueryUtil.queryGraphAsStringArray(graph, "graph.traversal().V().has('Name','ann').values('Age')",
                    Collections.emptyMap(), null, false, 0, 0, security());
            assertEquals("[30]", result[0]);
            assertEquals(null, result[1]);
        }
    }

    @Test
    public void brokenScriptsAndSettingsAreReported() {
        try (AutoReturningGraph graph = borrow()) {
            // An unknown step surfaces as a GraphException whose message starts with the
            // ScriptException prefix and names the step.
            QueryUtil.queryGraphInTx(graph, "graph.traversal().V().noSuchStep()");
            fail("script ran");
        } catch (GraphException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("ScriptException thrown while executing query: "));
            assertTrue(e.getMessage(), e.getMessage().contains("noSuchStep"));
        }
        RelationshipAnalysisSettings settings = new RelationshipAnalysisSettings();
        // A wrong root element gives the missing-settings message; the same settings object is
        // then reused, and one initialize reports both a missing graph name and a rule with no
        // output step.
        assertEquals("[Stage is missing the required configuration settings]",
                settings.initialize("<QueryGraphSettings/>").toString());
        ValidationResults noGraph = settings.initialize("<RelationshipAnalysisSettings><queries><ruleQuery><rule>"
                + "<root source='allNodes'/></rule></ruleQuery></queries></RelationshipAnalysisSettings>");
        assertEquals("[Missing graph name, At least one step in query must be output]", noGraph.toString());
    }
}
