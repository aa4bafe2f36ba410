/*
 * Runs the read and query graph stages against one shared model that is seeded once per class. Two
 * people work at Acme (c1) and one at Bolt (c2). Each test builds the stage settings from XML with
 * a Gremlin query, wires the stage, gives it the named-query provider bean and runs it through
 * StageSupport with a list-based context. It then compares the rows written to the output port.
 * The cases cover reading, querying once per input record, a retried query, the maxRows limit and
 * the message of a failing query.
 */
package com.g1.component.graph;

import static com.g1.component.graph.StageSupport.context;
import static com.g1.component.graph.StageSupport.row;
import static com.g1.component.graph.StageSupport.rows;
import static com.g1.component.graph.StageSupport.run;
import static com.g1.component.graph.StageSupport.seed;
import static com.g1.component.graph.StageSupport.settings;
import static com.g1.component.graph.StageSupport.wire;
import static com.g1.component.graph.StageSupport.works;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.g1.dcg.graph.ModuleContext;
import com.g1.dcg.graph.query.NamedQueryProvider;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.ListStageContext;
import com.g1.dcg.stage.StageException;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public class ReadAndQueryStagesTest {

    /**
     * Supplies the model names through name(prefix); as a class rule it is shared by every test
     * here.
     */
    @ClassRule
    public static final StageSupport.Models models = new StageSupport.Models();

    private static String model;

    @BeforeClass
    public static void seedModel() throws Exception {
        // Seeded once in @BeforeClass; the queries here only traverse the model, so all the tests
        // can share it.
        model = models.name("stageRead");
        seed(model,
                works("p1", "Ann", "c1", "Acme", "2001"),
                works("p2", "Bob", "c2", "Bolt", "2005"),
                works("p3", "Cid", "c1", "Acme", "2010"));
    }

    /**
     * Sets the named-query provider bean on the stage and returns the same stage, so the call can
     * wrap wire(...) inline.
     */
    private static <T extends ReadFromGraphStage> T withQueries(T stage) {
        stage.setNamedQueryProvider(ModuleContext.bean("NA.namedQueryManager", NamedQueryProvider.class));
        return stage;
    }

    /**
     * The Gremlin text is inserted without escaping, so a query containing && must already be
     * written as &amp;&amp;, as the retry test does.
     */
    private static String customQuery(String gremlin) {
        return "<queries><customQuery><gremlin>" + gremlin + "</gremlin></customQuery></queries>";
    }

    @Test
    public void readsTheModelThroughItsQueries() throws Exception {
        // The query orders by name, so the rows are expected in the fixed order Ann, Bob, Cid.
        ListStageContext context = context(settings(new ReadFromGraphSettings(),
                "<ReadFromGraphSettings><graph name='" + model + "'/>"
                        + customQuery("graph.traversal().V().hasLabel('Person').order().by('name')"
                                + ".project('name').by('name')")
                        + "</ReadFromGraphSettings>"))
                .addOutputPort("output", true);

        run(withQueries(wire(new ReadFromGraphStage())), context);

        List<DataMap> read = context.getWritten("output");
        assertEquals(List.of(row("name", "Ann"), row("name", "Bob"), row("name", "Cid")), read);
    }

    @Test
    public void queriesTheModelForEachInputRecord() throws Exception {
        QueryGraphStage stage = wire(new QueryGraphStage());
        stage.setNamedQueryProvider(ModuleContext.bean("NA.namedQueryManager", NamedQueryProvider.class));
        // data.Name reads the Name field of the current input record. Bob matches and gains
        // Company Bolt; Zed matches nothing and is still written once, unchanged.
        ListStageContext context = context(settings(new QueryGraphSettings(),
                "<QueryGraphSettings><graph name='" + model + "'/>"
                        + customQuery("graph.traversal().V().hasLabel('Person').has('name', data.Name)"
                                + ".out('WORKS_AT').project('Company').by('name')")
                        + "</QueryGraphSettings>"))
                .addInputPort("input", rows(row("Name", "Bob"), row("Name", "Zed")))
                .addOutputPort("output", true);

        run(stage, context);

        assertEquals(List.of(row("Name", "Bob", "Company", "Bolt"), row("Name", "Zed")),
                context.getWritten("output"));
    }

    /** Attempts of the query in {@link #aRetriedQueryWritesItsRowsOnce}. */
    public static final AtomicInteger ATTEMPTS = new AtomicInteger();

    @Test
    public void aRetriedQueryWritesItsRowsOnce() throws Exception {
        QueryGraphStage stage = wire(new QueryGraphStage());
        // The script reads ATTEMPTS through the class name, which is why the counter is public and
        // static.
        stage.setNamedQueryProvider(ModuleContext.bean("NA.namedQueryManager", NamedQueryProvider.class));
        // The first attempt fails as a terminated transaction does, after its first rows.
        ListStageContext context = context(settings(new QueryGraphSettings(),
                "<QueryGraphSettings><graph name='" + model + "'/>"
                        + customQuery("def first = " + getClass().getName() + ".ATTEMPTS.incrementAndGet() == 1; "
                                + "def rows = graph.traversal().V().hasLabel('Person').order().by('name')"
                                + ".project('Staff').by('name'); "
                                + "[hasNext: { if (first &amp;&amp; !rows.hasNext()) "
                                + "throw new org.neo4j.graphdb.TransactionFailureException('terminated'); "
                                + "rows.hasNext() }, next: { rows.next() }] as Iterator")
                        + "</QueryGraphSettings>"))
                .addInputPort("input", rows(row("Team", "A")))
                .addOutputPort("output", true);

        run(stage, context);

        // Two attempts: the first runs out of rows and then throws, and the second completes. The
        // expected output holds each person once, so the three rows of the failed attempt must not
        // appear alongside those of the retry.
        assertEquals(2, ATTEMPTS.get());
        assertEquals(List.of(row("Team", "A", "Staff", "Ann"), row("Team", "A", "Staff", "Bob"),
                row("Team", "A", "Staff", "Cid")), context.getWritten("output"));
    }

    @Test
    public void maxRowsLimitsTheRowsReadOverAllQueries() throws Exception {
        ReadFromGraphSettings settings = settings(new ReadFromGraphSettings(),
                "<ReadFromGraphSettings><graph name='" + model + "'/><queries>"
                        + "<customQuery><gremlin>graph.traversal().V().hasLabel('Person').order().by('name')"
                        + ".project('name').by('name')</gremlin></customQuery>"
                        + "<customQuery><gremlin>graph.traversal().V().hasLabel('Company').order().by('name')"
                        + ".project('name').by('name')</gremlin></customQuery>"
                        + "</queries></ReadFromGraphSettings>");
        // The limit counts rows across both queries. The three people fill three of the four rows,
        // so only Acme, the first company by name, is read and Bolt is cut off.
        settings.setMaxRows(4);
        ListStageContext context = context(settings).addOutputPort("output", true);

        run(withQueries(wire(new ReadFromGraphStage())), context);

        assertEquals(List.of(row("name", "Ann"), row("name", "Bob"), row("name", "Cid"), row("name", "Acme")),
                context.getWritten("output"));
    }

    @Test
    public void aFailingQueryNamesTheJobRecordAndQuery() throws Exception {
        QueryGraphStage stage = wire(new QueryGraphStage());
        stage.setNamedQueryProvider(ModuleContext.bean("NA.namedQueryManager", NamedQueryProvider.class));
        // graph.nothing does not exist, so the query fails on the first record.
        ListStageContext context = context(settings(new QueryGraphSettings(),
                "<QueryGraphSettings><graph name='" + model + "'/>" + customQuery("graph.nothing(data.Name)")
                        + "</QueryGraphSettings>"))
                .setValue("DataflowName", "Find people")
                .setValue("JobID", "7")
                .addInputPort("input", rows(row("Name", "Bob")))
                .addOutputPort("output", true);
        try {
            run(stage, context);
            fail();
        } catch (StageException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Stage stage for model " + model + " threw exception \""));
            // The job is named by its dataflow name with the space removed, and the record is
            // counted from 1.
            assertTrue(e.getMessage(), e.getMessage().contains("\" processing record 1 of job Findpeople"));
            assertTrue(e.getMessage(), e.getMessage().endsWith(" (graph.nothing(data.Name))"));
        }
        // The failed record writes nothing to the output port.
        assertEquals(List.of(), context.getWritten("output"));
    }
}
