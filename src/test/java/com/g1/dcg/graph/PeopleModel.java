package com.g1.dcg.graph;

import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.operations.AddOperation;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.GraphOperation;
import com.g1.dcg.graph.operations.NodeIdentifier;
import com.g1.dcg.graph.operations.PropertyOperations;
import com.pb.spectrum.api.datetime.Date;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.rules.ExternalResource;

/**
 * A small model filled through the engine, for the query tests:
 * <pre>
 *   ann(30, Paris) -knows-> bob(40, Berlin) -knows-> cat(50, Paris) -knows-> dan(60, Rome)
 *   ann -worksAt-> acme,  bob -worksAt-> acme
 * </pre>
 * Persons have Name, Age (int), City and Born (date: ann 1994-05-01, bob 1984-01-15, cat
 * 1974-12-31, dan none); knows carries Since (int) and Weight (double); the company has Name. Used as a class rule: the model is made before the tests of the class and
 * deleted after them (each running model holds one of the machine's few online backup ports).
 */
public final class PeopleModel extends ExternalResource {

    private final String prefix;
    private String name;

    public PeopleModel(String prefix) {
        this.prefix = prefix;
    }

    /**
     * The model's name.
     */
    public String name() {
        return name;
    }

    @Override
    protected void before() {
        // The name is set only here, so name() returns null until the class rule has run.
        name = create(prefix);
    }

    @Override
    protected void after() {
        // Deleting the model frees the backup port held by the running model.
        ModuleContext.bean(GraphManagerImpl.class).deleteGraph(name);
    }

    private static String create(String prefix) {
        String name = ModuleContext.newModelName(prefix);
        AutoReturningGraphEngine engine = ModuleContext.bean(GraphEngineFactory.class);
        // The second argument creates the model, since its new name cannot exist yet. LOCK_WRITE
        // is held until every node and edge is in.
        try (AutoReturningGraph graph = engine.borrowGraph(name, true, false, GraphEngine.AccessMode.LOCK_WRITE)) {
            NodeIdentifier person = new NodeIdentifier("person");
            NodeIdentifier company = new NodeIdentifier("company");
            EdgeIdentifier knows = new EdgeIdentifier("knows", person, person);
            EdgeIdentifier worksAt = new EdgeIdentifier("worksAt", person, company);
            List<GraphOperation> metadata = new ArrayList<>();
            metadata.add(new AddOperation(person));
            metadata.add(new PropertyOperations(person)
                    .addAddOperation("Name", "string", PropertyIndexType.EXACT)
                    .addAddOperation("Age", "int", PropertyIndexType.EXACT)
                    .addAddOperation("City", "string", PropertyIndexType.EXACT)
                    .addAddOperation("Born", "date", PropertyIndexType.EXACT));
            metadata.add(new AddOperation(company));
            metadata.add(new PropertyOperations(company).addAddOperation("Name", "string", PropertyIndexType.EXACT));
            metadata.add(new AddOperation(knows));
            metadata.add(new PropertyOperations(knows).addAddOperation("Since", "int").addAddOperation("Weight", "double"));
            metadata.add(new AddOperation(worksAt));
            // Types and properties are declared before any node or edge is written.
            engine.getGraphMetadataManager(name).updateMetadata(metadata);

            Map<String, DcgNode> people = new HashMap<>();
            // Each row holds name, age, city and birth date. A null date means dan gets no Born
            // property.
            Object[][] rows = {{"ann", 30, "Paris", "1994-05-01"}, {"bob", 40, "Berlin", "1984-01-15"},
                    {"cat", 50, "Paris", "1974-12-31"}, {"dan", 60, "Rome", null}};
            for (Object[] row : rows) {
                DcgNode node = DcgNode.newNode("person", (String) row[0]);
                node.put("Name", row[0]);
                node.put("Age", row[1]);
                node.put("City", row[2]);
                if (row[3] != null) {
                    node.put("Born", Date.valueOf((String) row[3]));
                }
                graph.addNode(node);
                // The nodes are kept by name so that the edges below can refer to them.
                people.put((String) row[0], node);
            }
            DcgNode acme = DcgNode.newNode("company", "acme");
            acme.put("Name", "Acme");
            graph.addNode(acme);

            // Since and Weight rise along the chain: 2000/1.5, 2010/2.5 and 2020/3.5.
            knows(graph, people.get("ann"), people.get("bob"), 2000, 1.5);
            knows(graph, people.get("bob"), people.get("cat"), 2010, 2.5);
            knows(graph, people.get("cat"), people.get("dan"), 2020, 3.5);
            graph.addEdge(DcgEdge.newEdge("worksAt", people.get("ann"), acme));
            graph.addEdge(DcgEdge.newEdge("worksAt", people.get("bob"), acme));
        }
        return name;
    }

    private static void knows(Graph graph, DcgNode from, DcgNode to, int since, double weight) {
        DcgEdge edge = DcgEdge.newEdge("knows", from, to);
        edge.put("Since", since);
        edge.put("Weight", weight);
        graph.addEdge(edge);
    }
}
