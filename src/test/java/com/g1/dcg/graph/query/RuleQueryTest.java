/*
 * Checks which rows a query-model Rule returns against a shared people model, and which rules the
 * query builder refuses. Each test builds Root, Step, Filter, Expression and Options objects with
 * the small static builders below and hands the rule to run. run gets a script from
 * QueryBuilderFactory, binds the input data and helper beans, and runs the script on a read-only
 * graph borrowed from the engine. It flattens rows into sorted strings, so expected values do not
 * depend on traversal order. The refusal helper covers rules that fail while the query is built,
 * before any graph is touched.
 */
package com.g1.dcg.graph.query;

import static org.junit.Assert.assertEquals;

import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.AutoReturningGraphEngine;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.GraphEngineSettingsManager;
import com.g1.dcg.graph.ModuleContext;
import com.g1.dcg.graph.PeopleModel;
import com.g1.dcg.graph.query.model.EntityType;
import com.g1.dcg.graph.query.model.Expression;
import com.g1.dcg.graph.query.model.Filter;
import com.g1.dcg.graph.query.model.Label;
import com.g1.dcg.graph.query.model.Option;
import com.g1.dcg.graph.query.model.Options;
import com.g1.dcg.graph.query.model.Results;
import com.g1.dcg.graph.query.model.Root;
import com.g1.dcg.graph.query.model.Rule;
import com.g1.dcg.graph.query.model.Step;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CollectionUtils;
import com.g1.dcg.stage.DataMapFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The rules of the query model: root selections, steps, filters with their operators, options
 * and result names, run on a model through the Gremlin engine.
 */
public class RuleQueryTest {

    /**
     * A class rule is applied once around the whole class, so every test reads the same model
     * named "rules". Each expected row below relies on that model's shared people, company and
     * edges.
     */
    @ClassRule
    public static final PeopleModel MODEL = new PeopleModel("rules");
    /**
     * Static, so it is fetched from the module context once per class and shared by every call to
     * run.
     */
    private static final AutoReturningGraphEngine engine = ModuleContext.bean(GraphEngineFactory.class);

    /** Runs the rule; each result row as "name=id" pairs sorted by name, the rows sorted. */
    private static String run(Rule rule, boolean expandRelationships, Object... data) {
        // expandRelationships goes straight to the builder. With true, a named node step also
        // yields the edge it crossed under name_Edge, as
        // stepsThroughEdgesAndSplitByRelationshipAnalysis shows.
        Query query = QueryBuilderFactory.getQuery(rule, expandRelationships);
        // data holds alternating keys and values, so an odd length throws
        // ArrayIndexOutOfBoundsException on the last key. Expressions and roots with valueSource
        // field read their value from this map.
        for (int i = 0; i < data.length; i += 2) {
            query.getDataMap().put((String) data[i], data[i + 1]);
        }
        DataMapFactory factory = ModuleContext.bean(DataMapFactory.class);
        // These are the names the generated script can refer to; data is the same map filled just
        // above.
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("factory", factory);
        bindings.put("settings", ModuleContext.bean(GraphEngineSettingsManager.class));
        bindings.put("privateCollectionUtils", new CollectionUtils(factory));
        bindings.put("data", query.getDataMap());
        List<String> rows = new ArrayList<>();
        // Both the results and the graph are closed when the block ends, even if a cast inside the
        // loop fails. The builder's limit is passed along with the script.
        try (AutoReturningGraph graph = engine.borrowGraph(MODEL.name(), false, false, GraphEngine.AccessMode.READ_ONLY);
             CloseableIterable<?> results = graph.queryGraph(query.getScript(), bindings, query.getLimit())) {
            for (Object result : results) {
                // A TreeMap orders each row by result name, so a row always reads {F=bob, P=ann},
                // with F before P.
                Map<String, String> row = new TreeMap<>();
                // Each result is cast to a map from result name to element; any other result type
                // throws ClassCastException.
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) result).entrySet()) {
                    row.put(String.valueOf(entry.getKey()), describe(entry.getValue()));
                }
                rows.add(row.toString());
            }
        }
        // Sorting whole row strings makes {P=ann} precede {P=bob} whatever order the graph
        // returned them in. No rows give an empty string.
        Collections.sort(rows);
        return String.join(" ", rows);
    }

    /**
     * A vertex shows its _stp_label property, and an edge shows out-label>in-label, such as
     * bob>cat. Anything else, such as a list or a string, falls through to String.valueOf. A
     * missing label prints as null.
     */
    private static String describe(Object element) {
        if (element instanceof Vertex) {
            return String.valueOf(((Vertex) element).property("_stp_label").orElse(null));
        } else if (element instanceof Edge) {
            Edge edge = (Edge) element;
            return edge.outVertex().property("_stp_label").orElse(null) + ">" + edge.inVertex().property("_stp_label").orElse(null);
        }
        return String.valueOf(element);
    }

    /**
     * A null type leaves types unset, so the company is selected along with the people. The
     * results are always named P; some tests later overwrite or null that.
     */
    private static Root root(String source, String type) {
        Root root = new Root();
        root.source = source;
        if (type != null) {
            EntityType entityType = new EntityType();
            entityType.value = type;
            root.types = Collections.singletonList(entityType);
        }
        root.results = results("P");
        return root;
    }

    private static Results results(String name) {
        Results results = new Results();
        results.name = name;
        return results;
    }

    /**
     * With no steps the list is null rather than empty.
     */
    private static Rule rule(Root root, Step... steps) {
        Rule rule = new Rule();
        rule.root = root;
        rule.step = steps.length == 0 ? null : Arrays.asList(steps);
        return rule;
    }

    private static Filter filter(Expression... expressions) {
        Filter filter = new Filter();
        filter.expressions = Arrays.asList(expressions);
        return filter;
    }

    /**
     * logical stays null for the first expression in a filter, because the builder refuses a
     * leading operator.
     */
    private static Expression expression(String logical, String property, String operator, String value) {
        Expression expression = new Expression();
        expression.logicalOperator = logical;
        expression.propertyName = property;
        expression.operator = operator;
        expression.value = value;
        return expression;
    }

    /**
     * Mutates and returns the same expression, so it can wrap a builder call inline.
     */
    private static Expression ignoringCase(Expression expression) {
        expression.ignoreCase = true;
        return expression;
    }

    /** The names of the people the filter keeps. */
    private static String people(Expression... expressions) {
        // Limiting the root to person keeps the company out. The regex then strips each {P=...}
        // wrapper, so "{P=ann} {P=cat}" becomes "ann cat".
        Root root = root("allNodes", "person");
        root.filters = filter(expressions);
        return run(rule(root), false).replaceAll("\\{P=([^}]*)\\}", "$1");
    }

    /**
     * Both ends default to Node, and some tests switch one of them to Edge. A null label leaves
     * labels unset, and stepDirections shows such a step follows a worksAt edge as well as knows.
     * A null result name leaves step.results unset.
     */
    private static Step step(String direction, String label, String resultName) {
        Step step = new Step();
        step.from = "Node";
        step.to = "Node";
        step.direction = direction;
        if (label != null) {
            Label stepLabel = new Label();
            stepLabel.value = label;
            step.labels = Collections.singletonList(stepLabel);
        }
        if (resultName != null) {
            step.results = results(resultName);
        }
        return step;
    }

    @Test
    public void textOperators() {
        // From these cases, ann and cat live in Paris, bob in Berlin and dan in Rome, so "ar" is
        // found only in Paris.
        assertEquals("ann cat", people(expression(null, "City", "Contains", "ar")));
        assertEquals("bob dan", people(expression(null, "City", "DoesNotContain", "ar")));
        // ignoreCase lets the lowercase r match the capital R of Rome.
        assertEquals("dan", people(ignoringCase(expression(null, "City", "StartsWith", "r"))));
        assertEquals("bob dan", people(expression(null, "City", "DoesNotStartWith", "P")));
        // Under ignoreCase, IN matches only the end of Berlin.
        assertEquals("bob", people(ignoringCase(expression(null, "City", "EndsWith", "IN"))));
        // Only Rome ends in e, so dan alone is dropped.
        assertEquals("ann bob cat", people(expression(null, "City", "DoesNotEndWith", "e")));
        // With ignoreCase, p.*S matches Paris but neither Berlin nor Rome.
        assertEquals("ann cat", people(ignoringCase(expression(null, "City", "MatchesRegularExpression", "p.*S"))));
    }

    @Test
    public void comparisonOperators() {
        // These cases place ann at 30 and bob at exactly 40, with cat and dan above 40. So
        // GreaterThan 40 drops bob, while GreaterThanOrEquals keeps him.
        assertEquals("ann", people(expression(null, "Age", "Equals", "30")));
        assertEquals("bob dan", people(ignoringCase(expression(null, "City", "DoesNotEqual", "paris"))));
        assertEquals("cat dan", people(expression(null, "Age", "GreaterThan", "40")));
        assertEquals("bob cat dan", people(expression(null, "Age", "GreaterThanOrEquals", "40")));
        assertEquals("ann", people(expression(null, "Age", "LessThan", "40")));
        assertEquals("ann bob", people(expression(null, "Age", "LessThanOrEquals", "40")));
        // The value is a date string; only ann and bob were born after the start of 1980.
        assertEquals("ann bob", people(expression(null, "Born", "GreaterThan", "1980-01-01")));
    }

    @Test
    public void presenceOperators() {
        // With no type, the company acme is a candidate too. It is the only entity without a City,
        // and IsBlank picks it just as DoesNotExist does.
        Root root = root("allNodes", null);
        root.filters = filter(expression(null, "City", "DoesNotExist", null));
        assertEquals("{P=acme}", run(rule(root), false));
        root.filters = filter(expression(null, "City", "IsBlank", null));
        assertEquals("{P=acme}", run(rule(root), false));
        assertEquals("ann bob cat dan", people(expression(null, "City", "Exists", null)));
        assertEquals("ann bob cat dan", people(expression(null, "City", "IsNotBlank", null)));
    }

    @Test
    public void similarityOperators() {
        // Pariz is not very similar to Paris by the engine's measure, but plain similarity accepts
        // it. Roma counts only as roughly similar to Rome.
        assertEquals("", people(expression(null, "City", "VerySimilarTo", "Pariz")));
        assertEquals("ann cat", people(ignoringCase(expression(null, "City", "SimilarTo", "PARIZ"))));
        assertEquals("dan", people(expression(null, "City", "RoughlySimilarTo", "Roma")));
    }

    @Test
    public void expressionsJoinedByTheirLogicalOperators() {
        // The second expression's logicalOperator joins it to the first. Rome OR age under 35
        // gives dan and ann, while Paris AND age over 35 leaves only cat.
        assertEquals("ann dan", people(expression(null, "City", "Equals", "Rome"), expression("OR", "Age", "LessThan", "35")));
        assertEquals("cat", people(expression(null, "City", "Equals", "Paris"), expression("AND", "Age", "GreaterThan", "35")));
    }

    @Test
    public void valuesFromInputDataAndFromEarlierSteps() {
        // With valueSource field, "city" is a key into the input data, bound to Berlin below, not
        // a literal to compare.
        Expression fromData = expression(null, "City", "Equals", "city");
        fromData.valueSource = "field";
        Root root = root("allNodes", "person");
        root.filters = filter(fromData);
        assertEquals("{P=bob}", run(rule(root), false, "city", "Berlin"));

        // With valueSource Root, the value names a property of the root entity. Each friend's Age
        // is compared with the root person's Age, so ann at 30 keeps bob at 40.
        Expression olderThanRoot = expression(null, "Age", "GreaterThan", "Age");
        olderThanRoot.valueSource = "Root";
        Step friend = step("both", "knows", "F");
        friend.filters = filter(olderThanRoot);
        // dan has no older friend yet still appears alone, because partial traversals are kept
        // unless the option turns them off.
        assertEquals("{F=bob, P=ann} {F=cat, P=bob} {F=dan, P=cat} {P=dan}", run(rule(root("allNodes", "person"), friend), false));
    }

    @Test
    public void rootSelections() {
        // With no searchType, the root matches Name exactly.
        Root exact = root("selectNodes", null);
        exact.propertyName = "Name";
        exact.propertyValue = "bob";
        assertEquals("{P=bob}", run(rule(exact), false));

        Root range = root("selectNodes", null);
        // The range runs from propertyValue to propertyValue2. Since bob is exactly 40 and is
        // selected, the lower end is inclusive.
        range.searchType = "NUMERICRANGE";
        range.propertyName = "Age";
        range.propertyValue = "40";
        range.propertyValue2 = "55";
        assertEquals("{P=bob} {P=cat}", run(rule(range), false));
        // The same root is reused; DATERANGE takes two date strings on Born.
        range.searchType = "DATERANGE";
        range.propertyName = "Born";
        range.propertyValue = "1980-01-01";
        range.propertyValue2 = "1994-05-01";
        assertEquals("{P=ann} {P=bob}", run(rule(range), false));

        Root fromData = root("selectNodes", null);
        fromData.propertyName = "Name";
        fromData.propertyValue = "who";
        // Here propertyValue is a key into the input data. A null value under that key selects no
        // rows rather than failing.
        fromData.valueSource = "field";
        assertEquals("{P=dan}", run(rule(fromData), false, "who", "dan"));
        assertEquals("", run(rule(fromData), false, "who", null));

        // allEdges puts each of the model's five edges under P, printed as from>to.
        Root edges = root("allEdges", null);
        assertEquals("{P=ann>acme} {P=ann>bob} {P=bob>acme} {P=bob>cat} {P=cat>dan}", run(rule(edges), false));
    }

    @Test
    public void rootSearchTypes() {
        // Each row holds searchType, property, value and the expected rows. ANY keeps names
        // matching either term, while ALL keeps only names matching both.
        String[][] cases = {
                {"STARTSWITH", "City", "Pa", "{P=ann} {P=cat}"},
                {"ENDSWITH", "City", "me", "{P=dan}"},
                {"CONTAINS", "City", "erl", "{P=bob}"},
                {"WILDCARD", "City", "R?m*", "{P=dan}"},
                {"ANY", "Name", "an bo", "{P=ann} {P=bob} {P=dan}"},
                {"ALL", "Name", "a n", "{P=ann} {P=dan}"},
                {"FUZZY", "Name", "bab", "{P=bob}"},
        };
        for (String[] c : cases) {
            Root root = root("selectNodes", "person");
            root.searchType = c[0];
            root.propertyName = c[1];
            root.propertyValue = c[2];
            root.searchMetric = "1";
            // The search type is the assertion message, so a failure names the case.
            assertEquals(c[0], c[3], run(rule(root), false));
        }
    }

    @Test
    public void stepDirections() {
        // bob knows cat outgoing and is known by ann incoming. An unlabeled both-way step also
        // reaches acme.
        Root bob = root("selectNodes", null);
        bob.propertyName = "Name";
        bob.propertyValue = "bob";
        assertEquals("{F=cat, P=bob}", run(rule(bob, step("outgoing", "knows", "F")), false));
        assertEquals("{F=ann, P=bob}", run(rule(bob, step("incoming", "knows", "F")), false));
        assertEquals("{F=acme, P=bob} {F=ann, P=bob} {F=cat, P=bob}", run(rule(bob, step("both", null, "F")), false));
    }

    @Test
    public void stepsThroughEdgesAndSplitByRelationshipAnalysis() {
        Root bob = root("selectNodes", null);
        bob.propertyName = "Name";
        bob.propertyValue = "bob";
        // The first step ends on the knows edge itself, named E, and the second starts from that
        // edge to reach the node beyond it.
        Step toEdge = step("outgoing", "knows", "E");
        toEdge.to = "Edge";
        Step toNode = step("outgoing", null, "F");
        toNode.from = "Edge";
        assertEquals("{E=bob>cat, F=cat, P=bob}", run(rule(bob, toEdge, toNode), false));
        // With expandRelationships true, a single node step returns the crossed edge as F_Edge
        // beside the node F.
        assertEquals("{F=cat, F_Edge=bob>cat, P=bob}", run(rule(bob, step("outgoing", "knows", "F")), true));
    }

    @Test
    public void options() {
        // resultLimit caps the four people to two rows. Only the count is checked, because which
        // two come back is not fixed.
        Rule limited = rule(root("allNodes", "person"));
        limited.options = options("resultLimit", "2");
        assertEquals(2, run(limited, false).split(" ").length);

        Root ann = root("selectNodes", null);
        ann.propertyName = "Name";
        ann.propertyValue = "ann";
        // ann knows bob and bob knows cat, but cat has no worksAt edge, so the last step finds
        // nothing. By default the row reached so far is still returned, without C.
        Rule partial = rule(ann, step("outgoing", "knows", "F"), step("outgoing", "knows", "G"),
                step("outgoing", "worksAt", "C"));
        assertEquals("{F=bob, G=cat, P=ann}", run(partial, false));
        // With partial traversal off, a row must complete every step, so nothing is returned.
        partial.options = options("includePartialTraversal", "false");
        assertEquals("", run(partial, false));

        // Going from ann to acme and back over worksAt reaches ann herself or bob. Turning
        // circular traversal off drops the row that returns to ann.
        Rule circular = rule(ann, step("both", "worksAt", "C"), step("both", "worksAt", "B"));
        assertEquals("{B=ann, C=acme, P=ann} {B=bob, C=acme, P=ann}", run(circular, false));
        circular.options = options("includeCircularTraversal", "false");
        assertEquals("{B=bob, C=acme, P=ann}", run(circular, false));
    }

    /**
     * Builds a list holding a single option; assigning it replaces any options the rule held
     * before.
     */
    private static Options options(String name, String value) {
        Option option = new Option();
        option.name = name;
        option.value = value;
        Options options = new Options();
        options.option = Collections.singletonList(option);
        return options;
    }

    @Test
    public void resultNamesFromPathsListsAndTypes() {
        // nameAsType with no name keys each row by the entity's type, person or company, instead
        // of a fixed name.
        Root root = root("allNodes", null);
        root.results.nameAsType = true;
        root.results.name = null;
        String byType = run(rule(root), false);
        assertEquals("{company=acme} {person=ann} {person=bob} {person=cat} {person=dan}", byType);

        Root bob = root("selectNodes", null);
        bob.propertyName = "Name";
        bob.propertyValue = "bob";
        // Giving the root and the list step the same path nests the rows under "out". The friends
        // gather under Friend as a list of maps, and values arrive as type:label strings that
        // describe passes through unchanged.
        bob.results.path = "/out";
        Step friends = step("both", "knows", "Friend");
        friends.results.isList = true;
        friends.results.path = "/out";
        assertEquals("{out=[{P=person:bob, Friend=[{Friend=person:ann}, {Friend=person:cat}]}]}", run(rule(bob, friends), false));
    }

    /** The message of the failure building the rule's query. */
    private static String refusal(Rule rule) {
        // Only the query is built; no graph is borrowed. The RuntimeException's message is
        // returned, and acceptance ends in an AssertionError.
        try {
            QueryBuilderFactory.getQuery(rule, false);
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        throw new AssertionError("rule accepted");
    }

    @Test
    public void rulesThatCannotBeBuiltAreRefused() {
        // A root without results and with no steps leaves nothing to output.
        Root silent = root("allNodes", null);
        silent.results = null;
        assertEquals("At least one step in query must be output", refusal(rule(silent)));

        Step edgeToEdge = step("outgoing", null, "E");
        edgeToEdge.from = "Edge";
        edgeToEdge.to = "Edge";
        assertEquals("Step attribute for from and to cannot both be Edge: from Edge direction outgoing to Edge xnull",
                refusal(rule(root("allNodes", null), edgeToEdge)));

        Step repeated = step("outgoing", null, "F");
        // Setting iterations, here to 2, is refused even on an otherwise valid step.
        repeated.iterations = "2";
        assertEquals("Iterations not supported.", refusal(rule(root("allNodes", null), repeated)));

        assertEquals("Step direction type is unsupported: sideways",
                refusal(rule(root("allNodes", null), step("sideways", null, "F"))));

        Root leadingOperator = root("allNodes", null);
        // A logical operator on the first expression is refused, naming the property.
        leadingOperator.filters = filter(expression("AND", "City", "Equals", "Paris"));
        assertEquals("Expected blank LogicalOperator attribute for first Expression in a list for property: City",
                refusal(rule(leadingOperator)));

        Root unknownOperator = root("allNodes", null);
        unknownOperator.filters = filter(expression(null, "City", "Resembles", "Paris"));
        assertEquals("Unsupported operation type: Resembles", refusal(rule(unknownOperator)));

        // isList together with nameAsType is refused.
        Root listByType = root("allNodes", null);
        listByType.results.isList = true;
        listByType.results.nameAsType = true;
        assertEquals("isList not supported with nameAsType", refusal(rule(listByType)));

        Root unknownSearch = root("selectNodes", null);
        unknownSearch.propertyName = "City";
        unknownSearch.propertyValue = "Paris";
        unknownSearch.searchType = "SOUNDEX";
        assertEquals("Unsupported search type: SOUNDEX", refusal(rule(unknownSearch)));

        // A null rule is refused with its own message.
        assertEquals("No rule defined", refusal(null));
    }
}
