/*
 * Runs visual pattern queries against the PeopleModel fixture graph and checks that the Gremlin
 * script from VisualQueryObjectReader and the Cypher script from VisualCypherQueryObjectReader
 * return the same entities and relationships. Patterns are assembled with the Shape builder, run
 * through both engines by assertFound, and reduced by found to a sorted string of names and
 * from>to pairs so the two outputs compare as text. Raw Cypher through QueryRestService is checked
 * as a stream that starts with a status byte, and refusal captures the messages for patterns the
 * readers reject. The fixture's people, companies and their knows and worksAt relationships fix
 * every expected string.
 */
package com.g1.dcg.graph.visualquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.AutoReturningGraphEngine;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.GraphEngineSettingsManager;
import com.g1.dcg.graph.ModuleContext;
import com.g1.dcg.graph.PeopleModel;
import com.g1.dcg.graph.query.Query;
import com.g1.dcg.graph.query.QueryUtil;
import com.g1.dcg.graph.util.CollectionUtils;
import com.g1.dcg.stage.DataMapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Visual pattern queries (Gremlin), visual Cypher from a pattern, and raw Cypher through the
 * /visual REST resource.
 */
public class VisualQueryTest {

    /**
     * As a ClassRule the named model is built once before the first test of the class, and every
     * query reaches it through MODEL.name().
     */
    @ClassRule
    public static final PeopleModel MODEL = new PeopleModel("visual");
    /**
     * The GraphEngineFactory bean is used through its AutoReturningGraphEngine type, both to
     * borrow graphs and as the engine the query readers take.
     */
    private static final AutoReturningGraphEngine engine = ModuleContext.bean(GraphEngineFactory.class);

    /** People in Paris and whom they know: ann knows bob, cat knows dan. */
    private static PatternQueryModel parisiansAndFriends() {
        // The Paris filter sits only on p while f is any person, so the match is every knows edge
        // whose source lives in Paris.
        QueryNode parisian = node("person");
        Expression inParis = new Expression();
        inParis.propertyName = "City";
        inParis.operator = "equal";
        inParis.value = "Paris";
        parisian.filters = new Filter();
        parisian.filters.expressions.add(inParis);
        // The edge is tied to its nodes by the map keys p and f, not by displayLabel, so fromNode
        // and toNode must equal the keys used in nodes.put.
        QueryEdge knows = new QueryEdge();
        Label label = new Label();
        label.value = "knows";
        knows.labels.add(label);
        knows.fromNode = "p";
        knows.toNode = "f";
        PatternQueryModel queryModel = new PatternQueryModel();
        queryModel.pattern = new Pattern();
        queryModel.pattern.nodes.put("p", parisian);
        queryModel.pattern.nodes.put("f", node("person"));
        queryModel.pattern.edges.put("k", knows);
        return queryModel;
    }

    private static QueryNode node(String type) {
        QueryNode node = new QueryNode();
        EntityType entityType = new EntityType();
        entityType.value = type;
        node.types.add(entityType);
        node.displayLabel = type;
        return node;
    }

    /**
     * Binds every name the generated scripts use: the DataMap factory, the engine settings, a
     * CollectionUtils over that same factory, and the query's own data map under data.
     */
    private static Map<String, Object> bindings(Query query) {
        DataMapFactory factory = ModuleContext.bean(DataMapFactory.class);
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("factory", factory);
        bindings.put("settings", ModuleContext.bean(GraphEngineSettingsManager.class));
        bindings.put("privateCollectionUtils", new CollectionUtils(factory));
        bindings.put("data", query.getDataMap());
        return bindings;
    }

    /** The _stp_id values of a GraphSON document, vertices and edges alike. */
    private static String ids(String json) {
        // A TreeSet sorts and deduplicates, so the result ignores output order; both knows edges
        // carry the id knows and so it appears once, as in [knows, person:ann, person:bob,
        // person:cat, person:dan].
        TreeSet<String> ids = new TreeSet<>();
        // Only quoted string values match, so an _stp_id written as a number or null would not be
        // collected.
        Matcher matcher = java.util.regex.Pattern.compile("\"_stp_id\":\"([^\"]*)\"").matcher(json);
        while (matcher.find()) {
            ids.add(matcher.group(1));
        }
        return ids.toString();
    }

    @Test
    public void patternQueryAsGraphSON() {
        Query query = VisualQueryObjectReader.getQuery(MODEL.name(), parisiansAndFriends(), engine);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Borrowed read-only inside try-with-resources, so the graph is closed even when the query
        // throws.
        try (AutoReturningGraph graph = engine.borrowGraph(MODEL.name(), false, false, GraphEngine.AccessMode.READ_ONLY)) {
            QueryUtil.queryGraphAsGraphSON(graph, out, query.getScript(), bindings(query), Long.MAX_VALUE, false,
                    0L, 0L, new CachingSecurity(engine.getModelSecurity()));
        }
        String json = out.toString(StandardCharsets.UTF_8);
        // The script and raw JSON form the failure message so a mismatch shows what ran; ann and
        // cat are the Parisians, and they know bob and dan.
        assertEquals(query.getScript() + "\n" + json, "[knows, person:ann, person:bob, person:cat, person:dan]", ids(json));
        // Splitting on the edge marker gives one more piece than there are markers, so subtracting
        // one counts edges: two here, ann to bob and cat to dan.
        assertEquals(json, 2, json.split("\"_type\":\"edge\"").length - 1);
    }

    @Test
    public void visualCypherFromPatternAsGraphSON() {
        // The Cypher path is given the model name and runs through VisualQueryUtil instead of a
        // borrowed graph, yet must produce the same ids as the Gremlin run above.
        Query query = VisualCypherQueryObjectReader.getQuery(MODEL.name(), parisiansAndFriends(), engine, 10);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        VisualQueryUtil.queryGraphAsGraphSON(engine, MODEL.name(), out, false, 0L, 0L, query.getScript(), bindings(query), 10L);
        String json = out.toString(StandardCharsets.UTF_8);
        assertEquals(query.getScript() + "\n" + json, "[knows, person:ann, person:bob, person:cat, person:dan]", ids(json));
        assertEquals(json, 2, json.split("\"_type\":\"edge\"").length - 1);
    }

    @Test
    public void rawCypherThroughTheVisualResource() throws IOException {
        QueryRestService resource = ModuleContext.bean(QueryRestService.class);
        // In the fixture only cat's knows edge to dan has a source aged 50 or more, which is why
        // the expected set holds just those two people.
        Response response = resource.getCypherStream(MODEL.name(), 0,
                "MATCH (p:person)-[k:knows]->(f:person) WHERE p.Age >= 50 RETURN p, k, f");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((StreamingOutput) response.getEntity()).write(out);
        byte[] bytes = out.toByteArray();
        // The stream opens with a single status byte: zero here for success, while the error test
        // below expects -1, which is 255 read as Java's signed byte.
        assertEquals(new String(bytes, StandardCharsets.UTF_8), 0, bytes[0]);
        // The JSON begins after that byte, hence offset 1 and a length one shorter than the
        // buffer.
        String json = new String(bytes, 1, bytes.length - 1, StandardCharsets.UTF_8);
        assertEquals(json, "[knows, person:cat, person:dan]", ids(json));
    }

    /** A pattern built in a few calls; each run gets a fresh copy, since the queries turn edges round. */
    private static final class Shape {
        /**
         * Each builder call appends one step and steps run in call order, so a filter or extra
         * step must come after the node or edge it touches.
         */
        private final List<java.util.function.Consumer<PatternQueryModel>> steps = new ArrayList<>();

        Shape node(String name, String... types) {
            steps.add(m -> {
                QueryNode node = new QueryNode();
                node.displayLabel = name;
                for (String type : types) {
                    EntityType entityType = new EntityType();
                    entityType.value = type;
                    node.types.add(entityType);
                }
                m.pattern.nodes.put(name, node);
            });
            return this;
        }

        Shape filter(String element, String operator, Object... propertyOperatorValue) {
            steps.add(m -> {
                // Nodes are searched before edges, so a name used for both resolves to the node; a
                // name in neither leaves target null and the step throws NullPointerException when
                // build() runs.
                QueryElement target = m.pattern.nodes.containsKey(element)
                        ? m.pattern.nodes.get(element) : m.pattern.edges.get(element);
                // Each filter call replaces any earlier Filter on the element; in the acme ann
                // case the second, OR filter is the one that counts.
                target.filters = new Filter();
                target.filters.operator = operator;
                // The varargs are read in triples of property, operator and value, so their count
                // must be a multiple of three or the step throws ArrayIndexOutOfBoundsException;
                // City, equal, Paris, Age, greater, 35 gives two expressions.
                for (int i = 0; i < propertyOperatorValue.length; i += 3) {
                    Expression expression = new Expression();
                    expression.propertyName = (String) propertyOperatorValue[i];
                    expression.operator = (String) propertyOperatorValue[i + 1];
                    expression.value = propertyOperatorValue[i + 2];
                    target.filters.expressions.add(expression);
                }
            });
            return this;
        }

        /**
         * min and max go straight to minCount and maxCount; the tests below show 0 and 0 as an
         * absent relationship, 0 and -1 as optional, and 1 and -1 as at least one.
         */
        Shape edge(String name, String from, String to, String direction, int min, int max, String... labels) {
            steps.add(m -> {
                QueryEdge edge = new QueryEdge();
                edge.displayLabel = name;
                edge.fromNode = from;
                edge.toNode = to;
                edge.direction = direction;
                edge.minCount = min;
                edge.maxCount = max;
                for (String label : labels) {
                    Label edgeLabel = new Label();
                    edgeLabel.value = label;
                    edge.labels.add(edgeLabel);
                }
                m.pattern.edges.put(name, edge);
            });
            return this;
        }

        Shape input(String name, Object value) {
            steps.add(m -> {
                // Input data is created on the first input call only, so a shape with no inputs
                // builds a model whose inputData stays null.
                if (m.inputData == null) {
                    m.inputData = new InputData();
                    m.inputData.input = new ArrayList<>();
                }
                Input input = new Input();
                input.name = name;
                input.value = value;
                m.inputData.input.add(input);
            });
            return this;
        }

        PatternQueryModel build() {
            PatternQueryModel queryModel = new PatternQueryModel();
            queryModel.pattern = new Pattern();
            // A new model and Pattern per call keeps one run's changes to the model out of the
            // next run.
            steps.forEach(step -> step.accept(queryModel));
            return queryModel;
        }
    }

    /** The names of the entities and the "from>to" of the relationships the query returns. */
    private static String found(String json) {
        // Names and from>to pairs share one sorted set, so the result is an alphabetical,
        // space-separated mix such as bob bob>cat cat.
        TreeSet<String> found = new TreeSet<>();
        // A vertex name is recognised by its label being followed directly by the indegree key,
        // which depends on the field order of the GraphSON writer.
        Matcher vertex = java.util.regex.Pattern.compile("\"_stp_label\":\"([^\"]*)\",\"_stp__indegree\"").matcher(json);
        while (vertex.find()) {
            found.add(vertex.group(1));
        }
        // Edge ends may be written as quoted or bare numbers, hence the optional quotes around
        // each id.
        Matcher edge = java.util.regex.Pattern.compile("\"_outV\":\"?([0-9]+)\"?,\"_inV\":\"?([0-9]+)\"?").matcher(json);
        Map<String, String> names = new HashMap<>();
        // Maps each vertex's numeric _id to its label by matching the whole run of degree fields
        // up to _id, so edge ends can be shown by name.
        Matcher id = java.util.regex.Pattern.compile("\"_stp_label\":\"([^\"]*)\",\"_stp__indegree\":[0-9]+,\"_stp__outdegree\":[0-9]+,\"_stp__degree\":[0-9]+,\"_id\":\"?([0-9]+)\"?").matcher(json);
        while (id.find()) {
            names.put(id.group(2), id.group(1));
        }
        // Edges are resolved only after every vertex is indexed; an end whose vertex is not in the
        // output prints as null, for example null>cat.
        while (edge.find()) {
            found.add(names.get(edge.group(1)) + ">" + names.get(edge.group(2)));
        }
        return String.join(" ", found);
    }

    /** Runs the shape as a visual pattern query and as visual Cypher; both must find the same. */
    private static void assertFound(String expected, Shape shape) {
        // Both runs must yield exactly the same found() string, so any difference between the
        // Gremlin and Cypher translations fails with that script and its JSON in the message.
        Query query = VisualQueryObjectReader.getQuery(MODEL.name(), shape.build(), engine);
        ByteArrayOutputStream gremlin = new ByteArrayOutputStream();
        try (AutoReturningGraph graph = engine.borrowGraph(MODEL.name(), false, false, GraphEngine.AccessMode.READ_ONLY)) {
            QueryUtil.queryGraphAsGraphSON(graph, gremlin, query.getScript(), bindings(query), Long.MAX_VALUE, false,
                    0L, 0L, new CachingSecurity(engine.getModelSecurity()));
        }
        String json = gremlin.toString(StandardCharsets.UTF_8);
        assertEquals(query.getScript() + "\n" + json, expected, found(json));

        query = VisualCypherQueryObjectReader.getQuery(MODEL.name(), shape.build(), engine, 100);
        ByteArrayOutputStream cypher = new ByteArrayOutputStream();
        VisualQueryUtil.queryGraphAsGraphSON(engine, MODEL.name(), cypher, false, 0L, 0L, query.getScript(), bindings(query), 100L);
        json = cypher.toString(StandardCharsets.UTF_8);
        assertEquals(query.getScript() + "\n" + json, expected, found(json));
    }

    @Test
    public void singleEntityFilters() {
        // In the fixture ann and cat live in Paris, bob in Berlin and dan in Rome; ann is under
        // 35, bob is 40, cat and dan are over 40, which gives the expected names.
        assertFound("bob dan", new Shape().node("p", "person").filter("p", "AND", "City", "notEqual", "Paris"));
        assertFound("cat dan", new Shape().node("p", "person").filter("p", "AND", "Age", "greater", 40));
        assertFound("bob cat dan", new Shape().node("p", "person").filter("p", "AND", "Age", "greaterEqual", 40));
        assertFound("ann", new Shape().node("p", "person").filter("p", "AND", "Age", "less", 40));
        assertFound("ann bob", new Shape().node("p", "person").filter("p", "AND", "Age", "lessEqual", 40));
        assertFound("ann cat", new Shape().node("p", "person").filter("p", "AND", "City", "startsWith", "Pa"));
        assertFound("dan", new Shape().node("p", "person").filter("p", "AND", "City", "endsWith", "me"));
        assertFound("bob", new Shape().node("p", "person").filter("p", "AND", "City", "contains", "erl"));
        // ann and bob match Born after 1980-01-01 and bob and cat match on or before 1984-01-15,
        // so dan matches neither date filter.
        assertFound("ann bob", new Shape().node("p", "person").filter("p", "AND", "Born", "greater", "1980-01-01"));
        assertFound("bob cat", new Shape().node("p", "person").filter("p", "AND", "Born", "lessEqual", "1984-01-15"));
        assertFound("cat", new Shape().node("p", "person").filter("p", "AND", "City", "equal", "Paris", "Age", "greater", 35));
        assertFound("ann dan", new Shape().node("p", "person").filter("p", "OR", "City", "equal", "Rome", "Age", "less", 35));
        // A node with two types matches either type, so company acme can join; the replacing OR
        // filter lets Acme match startsWith A and ann match equal ann, where the first filter
        // alone would drop ann.
        assertFound("acme ann", new Shape().node("p", "person", "company").filter("p", "AND", "Name", "startsWith", "A").filter("p", "OR", "Name", "startsWith", "A", "Name", "equal", "ann"));
    }

    @Test
    public void relationshipDirectionsAndFilters() {
        // With DIRECTION_IN the Parisian p is found at the receiving end: bob knows cat, so the
        // pair prints as bob>cat.
        assertFound("bob bob>cat cat", new Shape().node("p", "person").node("f", "person")
                .filter("p", "AND", "City", "equal", "Paris").edge("k", "p", "f", QueryEdge.DIRECTION_IN, 1, -1, "knows"));
        // DIRECTION_BOTH accepts knows edges either way round, so bob finds ann, who knows him,
        // and cat, whom he knows.
        assertFound("ann ann>bob bob bob>cat cat", new Shape().node("p", "person").node("f", "person")
                .filter("p", "AND", "Name", "equal", "bob").edge("k", "p", "f", QueryEdge.DIRECTION_BOTH, 1, -1, "knows"));
        // The filter on k keeps knows edges with Since above 2005, which are bob>cat and cat>dan
        // but not ann>bob.
        assertFound("bob bob>cat cat cat>dan dan", new Shape().node("p", "person").node("f", "person")
                .edge("k", "p", "f", QueryEdge.DIRECTION_OUT, 1, -1, "knows").filter("k", "AND", "Since", "greater", 2005));
        // The two edges share f, making a two-hop path; starting from ann it reaches cat through
        // bob.
        assertFound("ann ann>bob bob bob>cat cat", new Shape().node("p", "person").node("f", "person").node("g", "person")
                .filter("p", "AND", "Name", "equal", "ann")
                .edge("k1", "p", "f", QueryEdge.DIRECTION_OUT, 1, -1, "knows")
                .edge("k2", "f", "g", QueryEdge.DIRECTION_OUT, 1, -1, "knows"));
        // Filtering the far end g traces the same kind of path back: dan is reached from bob
        // through cat.
        assertFound("bob bob>cat cat cat>dan dan", new Shape().node("p", "person").node("f", "person").node("g", "person")
                .filter("g", "AND", "Name", "equal", "dan")
                .edge("k1", "p", "f", QueryEdge.DIRECTION_OUT, 1, -1, "knows")
                .edge("k2", "f", "g", QueryEdge.DIRECTION_OUT, 1, -1, "knows"));
        // For this fixture DIRECTION_ANY finds the same path as DIRECTION_OUT in the case above.
        assertFound("bob bob>cat cat cat>dan dan", new Shape().node("p", "person").node("f", "person").node("g", "person")
                .filter("g", "AND", "Name", "equal", "dan")
                .edge("k1", "p", "f", QueryEdge.DIRECTION_ANY, 1, -1, "knows")
                .edge("k2", "f", "g", QueryEdge.DIRECTION_ANY, 1, -1, "knows"));
        // Both edges leave the same p and must both match, so bob in Berlin comes with his knows
        // and worksAt edges.
        assertFound("acme bob bob>acme bob>cat cat", new Shape().node("p", "person").node("f", "person").node("c", "company")
                .filter("p", "AND", "City", "equal", "Berlin")
                .edge("k", "p", "f", QueryEdge.DIRECTION_OUT, 1, -1, "knows")
                .edge("w", "p", "c", QueryEdge.DIRECTION_OUT, 1, -1, "worksAt"));
        // One edge with two labels toward a node with two types matches either combination, giving
        // the same result as the two separate edges above.
        assertFound("acme bob bob>acme bob>cat cat", new Shape().node("p", "person").node("x", "person", "company")
                .filter("p", "AND", "Name", "equal", "bob")
                .edge("e", "p", "x", QueryEdge.DIRECTION_OUT, 1, -1, "knows", "worksAt"));
    }

    @Test
    public void missingOptionalAndCountedRelationships() {
        // With both counts 0 the worksAt edge must be absent; ann and bob work at acme, so only
        // cat and dan remain and no company is returned.
        assertFound("cat dan", new Shape().node("p", "person").node("c", "company")
                .edge("w", "p", "c", QueryEdge.DIRECTION_OUT, 0, 0, "worksAt"));
        // The absent edge is filtered, so only people with a knows edge of Since 2010 are
        // excluded; that is bob alone.
        assertFound("ann cat dan", new Shape().node("p", "person").node("f", "person")
                .edge("k", "p", "f", QueryEdge.DIRECTION_OUT, 0, 0, "knows").filter("k", "AND", "Since", "equal", 2010));
        // With 0 and -1 the edge is optional: ann comes with her worksAt edge to acme, cat with
        // none.
        assertFound("acme ann ann>acme cat", new Shape().node("p", "person").node("c", "company")
                .filter("p", "AND", "City", "equal", "Paris")
                .edge("w", "p", "c", QueryEdge.DIRECTION_OUT, 0, -1, "worksAt"));
        // Exactly one knows edge either way is required; bob and cat each have two and fail as p,
        // yet still appear as the far end of ann's and dan's single edges.
        assertFound("ann ann>bob bob cat cat>dan dan", new Shape().node("p", "person").node("f", "person")
                .edge("k", "p", "f", QueryEdge.DIRECTION_BOTH, 1, 1, "knows"));
        // At least two incoming worksAt edges are needed, so only acme matches, with ann and bob.
        assertFound("acme ann ann>acme bob bob>acme", new Shape().node("c", "company").node("p", "person")
                .edge("w", "c", "p", QueryEdge.DIRECTION_IN, 2, -1, "worksAt"));
        // An absent worksAt combined with a required knows leaves cat, the one person without a
        // job who knows someone.
        assertFound("cat cat>dan dan", new Shape().node("p", "person").node("c", "company").node("f", "person")
                .edge("a", "p", "c", QueryEdge.DIRECTION_OUT, 0, 0, "worksAt")
                .edge("b", "p", "f", QueryEdge.DIRECTION_OUT, 1, -1, "knows"));
        // The absent edge's far end is filtered, so only people who know a Parisian named cat are
        // excluded, which is bob alone.
        assertFound("ann cat dan", new Shape().node("p", "person").node("f", "person")
                .filter("f", "AND", "City", "equal", "Paris", "Name", "equal", "cat")
                .edge("k", "p", "f", QueryEdge.DIRECTION_OUT, 0, 0, "knows"));
    }

    @Test
    public void valuesFromInputData() {
        // The filter's value is the input name city, not a literal; the added step sets
        // valueSource to field, so the value is taken from input data as Rome, giving dan.
        Shape shape = new Shape().node("p", "person").filter("p", "AND", "City", "equal", "city").input("city", "Rome");
        // This step must follow the filter step, since it reaches into the first expression that
        // filter created.
        shape.steps.add(m -> m.pattern.nodes.get("p").filters.expressions.get(0).valueSource = "field");
        assertFound("dan", shape);

        Shape born = new Shape().node("p", "person").filter("p", "AND", "Born", "less", "before").input("before", "1980-01-01");
        born.steps.add(m -> m.pattern.nodes.get("p").filters.expressions.get(0).valueSource = "field");
        assertFound("cat", born);
    }

    /** The message of the failure building the shape's query as a pattern query or as visual Cypher. */
    private static String refusal(Shape shape, boolean cypher) {
        // Only RuntimeException is caught; reaching the final throw means the reader accepted the
        // pattern.
        try {
            if (cypher) {
                VisualCypherQueryObjectReader.getQuery(MODEL.name(), shape.build(), engine, 100);
            } else {
                VisualQueryObjectReader.getQuery(MODEL.name(), shape.build(), engine);
            }
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        throw new AssertionError("pattern accepted");
    }

    @Test
    public void patternsThatCannotBeQueriedAreRefused() {
        Shape twoLoose = new Shape().node("p", "person").node("c", "company");
        // The Gremlin reader prefixes its message with Invalid or Not Supported Pattern while the
        // Cypher reader gives the bare text.
        assertEquals("Invalid or Not Supported Pattern: Only single node supported without Edges", refusal(twoLoose, false));
        assertEquals("Only single node supported without Edges", refusal(twoLoose, true));

        // c is the target of an absent worksAt from p and is also linked from q, which the Gremlin
        // reader refuses for that target.
        Shape sharedNotTarget = new Shape().node("p", "person").node("c", "company").node("q", "person")
                .edge("w", "p", "c", QueryEdge.DIRECTION_OUT, 0, 0, "worksAt")
                .edge("v", "q", "c", QueryEdge.DIRECTION_OUT, 1, -1, "worksAt");
        assertEquals("The following entity cannot have another edge linked as it is the target entity of a NOT or "
                + "Optional relationship: c", refusal(sharedNotTarget, false));

        // An OR filter is refused on an optional edge here, and on a counted edge with minCount 2
        // in the next case.
        Shape optionalAnyOf = new Shape().node("p", "person").node("f", "person")
                .edge("k", "p", "f", QueryEdge.DIRECTION_OUT, 0, -1, "knows")
                .filter("k", "OR", "Since", "greater", 2005, "Weight", "less", 2.0);
        assertEquals("Invalid or Not Supported Pattern: The Any Conditions option not currently supported for an Optional Relationship: k",
                refusal(optionalAnyOf, false));

        Shape countedAnyOf = new Shape().node("p", "person").node("f", "person")
                .edge("k", "p", "f", QueryEdge.DIRECTION_OUT, 2, -1, "knows")
                .filter("k", "OR", "Since", "greater", 2005, "Weight", "less", 2.0);
        assertEquals("Invalid or Not Supported Pattern: The Any Conditions option is not currently supported for Relationship also filtered by a "
                + "Count Condition: k", refusal(countedAnyOf, false));
    }

    @Test
    public void visualResourceStreamsErrorsAfterTheErrorByte() throws IOException {
        QueryRestService resource = ModuleContext.bean(QueryRestService.class);
        // Each case holds the model, the Cypher text and the expected message prefix: first a
        // syntax error, then a model that does not exist.
        String[][] cases = {
                {MODEL.name(), "MATCH (p:person RETURN p", "Invalid input"},
                {MODEL.name() + "-missing", "MATCH (p) RETURN p", "Model does not exist: " + MODEL.name() + "-missing"},
        };
        for (String[] c : cases) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ((StreamingOutput) resource.getCypherStream(c[0], 0, c[1]).getEntity()).write(out);
            byte[] bytes = out.toByteArray();
            // On failure the status byte is -1 and the error message follows it as UTF-8 text.
            assertEquals(c[1], -1, bytes[0]);
            String message = new String(bytes, 1, bytes.length - 1, StandardCharsets.UTF_8);
            assertTrue(message, message.startsWith(c[2]));
        }
    }
}
