/*
 * Runs WriteToGraphStage against a fresh model for each test and checks what reached the graph
 * through Cypher queries and the error port. The write helpers turn XML settings and DataMap rows
 * into a context with an input port and an error_port, run the wired stage and return the context.
 * The tests cover plain, batch-mode and concurrent writes, the update option for existing values,
 * conditions, the clearGraph and removeOrphanedNodes options, rejected records, licence refusal,
 * cancellation and nested list fields. One test swaps the shared cache filter configuration and
 * restores it in a finally block.
 */
package com.g1.component.graph;

import static com.g1.component.graph.StageSupport.context;
import static com.g1.component.graph.StageSupport.peopleSettings;
import static com.g1.component.graph.StageSupport.cypher;
import static com.g1.component.graph.StageSupport.row;
import static com.g1.component.graph.StageSupport.rows;
import static com.g1.component.graph.StageSupport.run;
import static com.g1.component.graph.StageSupport.settings;
import static com.g1.component.graph.StageSupport.wire;
import static com.g1.component.graph.StageSupport.works;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.g1.dcg.graph.ModuleContext;
import com.g1.dcg.graph.GraphEngineSettingsManager;
import com.g1.dcg.graph.GraphManagerImpl;
import com.g1.dcg.graph.cache.FilterConfiguration;
import com.g1.dcg.graph.cache.impl.CacheProviderImpl;
import com.g1.dcg.graph.metadata.GraphCounts;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.LicenseException;
import com.g1.dcg.stage.ListStageContext;
import com.g1.dcg.stage.StageException;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

public class WriteToGraphStageTest {

    @Rule
    public final StageSupport.Models models = new StageSupport.Models();

    /**
     * Sets clearGraph to false, so a write adds to whatever is already in the model.
     */
    private static final String NO_OPTION = "<option id='clearGraph'>false</option>";

    private static ListStageContext write(String settingsXml, DataMap... rows) throws Exception {
        // The error_port is added as an output so rejected records can be read back from the
        // returned context.
        ListStageContext context = context(settings(new WriteToGraphSettings(), settingsXml))
                .addInputPort("input", rows(rows))
                .addOutputPort("error_port", true);
        run(wire(new WriteToGraphStage()), context);
        return context;
    }

    private static ListStageContext write(String model, String options, String update, DataMap... rows)
            throws Exception {
        // Builds the usual person-works-at-company settings from the options element and the
        // update option given.
        return write(peopleSettings(model, options, update), rows);
    }

    private static Object name(String model, String type, String label) {
        // Looks a node up by its _stp_label. The size check fails the test if the write created a
        // duplicate node for the same id.
        List<Map<String, Object>> found = cypher(model, "MATCH (n:" + type + " {_stp_label: '" + label + "'}) "
                + "RETURN n.name AS name");
        assertEquals(1, found.size());
        return found.get(0).get("name");
    }

    private static List<Map<String, Object>> worksAt(String model) {
        // Ordered by person, then company, so the result can be compared with a fixed list.
        return cypher(model, "MATCH (p:Person)-[r:WORKS_AT]->(c:Company) "
                + "RETURN p._stp_label AS person, r.since AS since, c._stp_label AS company ORDER BY person, company");
    }

    private static Map<String, Object> worksAt(String person, String since, String company) {
        // Map.of rejects null values, so every expected relationship here must have a since value.
        return Map.of("person", person, "since", since, "company", company);
    }

    @Test
    public void writesEntitiesAndRelationshipsToAModel() throws Exception {
        String model = models.name("stageWrite");

        ListStageContext context = write(model, NO_OPTION, "ALWAYS",
                works("p1", "Ann", "c1", "Acme", "2001"), works("p2", "Bob", "c1", "Acme", "2005"));

        // Both people share c1, so Acme is expected as a single company node that both
        // relationships point to.
        assertEquals(List.of(worksAt("p1", "2001", "c1"), worksAt("p2", "2005", "c1")), worksAt(model));
        assertEquals("Ann", name(model, "Person", "p1"));
        assertEquals("Acme", name(model, "Company", "c1"));
        assertEquals(List.of(), context.getWritten("error_port"));
    }

    @Test
    public void initialLoadWritesThroughTheBatchInserter() throws Exception {
        String model = models.name("stageWriteInitialLoad");

        ListStageContext context = write(model, "<option id='batchMode'>true</option>", "ALWAYS",
                works("p1", "Ann", "c1", "Acme", "2001"), works("p2", null, "c1", "Acme", null),
                works("p1", "Anne", "c2", "Bolt", "2007"), works("p2", "Bob", "c1", "Acme Ltd", "2006"));

        // later rows for entities and relationships the load has written fill in missing values only
        assertEquals(List.of(worksAt("p1", "2001", "c1"), worksAt("p1", "2007", "c2"), worksAt("p2", "2006", "c1")),
                worksAt(model));
        // Trace: p1 is first written as Ann and Anne later is ignored. p2 is first written without
        // a name and Bob fills it in. c1 keeps Acme although a later row says Acme Ltd.
        assertEquals("Ann", name(model, "Person", "p1"));
        assertEquals("Bob", name(model, "Person", "p2"));
        assertEquals("Acme", name(model, "Company", "c1"));
        // The counts come from the graph manager's listing. They give 4 nodes (p1, p2, c1, c2) and
        // 3 edges, because the second p2 to c1 row updates the first.
        GraphCounts counts = ModuleContext.bean(GraphManagerImpl.class).listGraphsWithCounts().stream()
                .filter(c -> c.getGraphName().equals(model)).findFirst().get();
        assertEquals(4, counts.getNodeCount());
        assertEquals(3, counts.getEdgeCount());
        assertEquals(List.of(), context.getWritten("error_port"));
    }

    @Test
    public void entitiesTheInitialLoadCannotRuleOutAreWrittenByTheUpdatePass() throws Exception {
        String model = models.name("stageWriteDeferred");
        int count = 100;
        DataMap[] rows = new DataMap[count];
        for (int i = 0; i < count; i++) {
            // Gives 100 people p0 to p99 spread over two companies c0 and c1, all named Co, each
            // with its own name n<i> and since y<i>.
            rows[i] = works("p" + i, "n" + i, "c" + (i % 2), "Co", "y" + i);
        }
        // A Bloom filter this small cannot rule out most of the names it was never given, so those
        // entities, and the relationships that join them, are left to the update after the load.
        CacheProviderImpl<?, ?> cacheProvider = ModuleContext.bean(CacheProviderImpl.class);
        // The filter configuration belongs to a shared bean, so the original is kept here and put
        // back in the finally block for the tests that follow.
        FilterConfiguration configured = cacheProvider.getFilterConfiguration();
        FilterConfiguration small = new FilterConfiguration();
        small.setExpectedSizeOfFilter(1);
        small.setFpp(0.5);
        cacheProvider.setFilterConfiguration(small);
        try {
            write(model, "<option id='batchMode'>true</option>", "ALWAYS", rows);
        } finally {
            cacheProvider.setFilterConfiguration(configured);
        }

        // The query rebuilds n<i> and y<i> from each person's label. All three sums must reach
        // 100, which means no deferred entity or relationship lost its values.
        assertEquals(List.of(Map.of("n", (long) count, "named", (long) count, "since", (long) count)),
                cypher(model, "MATCH (p:Person)-[r:WORKS_AT]->(c:Company {name: 'Co'}) "
                        + "RETURN count(p) AS n, sum(CASE WHEN p.name = 'n' + substring(p._stp_label, 1) THEN 1 ELSE 0 END) AS named, "
                        + "sum(CASE WHEN r.since = 'y' + substring(p._stp_label, 1) THEN 1 ELSE 0 END) AS since"));
        // 100 people plus the two companies.
        assertEquals(count + 2L, cypher(model, "MATCH (n) WHERE n:Person OR n:Company RETURN count(n) AS n").get(0).get("n"));
    }

    @Test
    public void updateOptionDecidesWhichExistingValuesAreReplaced() throws Exception {
        String model = models.name("stageWriteUpdate");
        write(model, NO_OPTION, "ALWAYS", works("p1", "Ann", "c1", "Acme", "2001"));

        // NEVER_OVERWRITE: Anna and Acme Ltd are ignored and the p1 relationship keeps 2001. The
        // new p2 and its relationship are still created, and the null CompanyName on that row
        // leaves Acme alone.
        write(model, NO_OPTION, "NEVER_OVERWRITE", works("p1", "Anna", "c1", "Acme Ltd", "2002"),
                works("p2", "Bob", "c1", null, "2003"));
        assertEquals("Ann", name(model, "Person", "p1"));
        assertEquals("Acme", name(model, "Company", "c1"));
        assertEquals("Bob", name(model, "Person", "p2"));
        assertEquals(List.of(worksAt("p1", "2001", "c1"), worksAt("p2", "2003", "c1")), worksAt(model));

        // NEVER_WITH_EMPTY_DATA: the empty name leaves Ann, while the non-empty Acme Ltd replaces
        // Acme.
        write(model, NO_OPTION, "NEVER_WITH_EMPTY_DATA", works("p1", "", "c1", "Acme Ltd", "2004"));
        assertEquals("Ann", name(model, "Person", "p1"));
        assertEquals("Acme Ltd", name(model, "Company", "c1"));

        // UNLESS_NULL_INPUT: the null name leaves Ann, while Acme Inc replaces Acme Ltd.
        write(model, NO_OPTION, "UNLESS_NULL_INPUT", works("p1", null, "c1", "Acme Inc", "2005"));
        assertEquals("Ann", name(model, "Person", "p1"));
        assertEquals("Acme Inc", name(model, "Company", "c1"));

        // ALWAYS replaces both the name and the relationship's since, which becomes 2006. The p2
        // relationship written earlier is untouched.
        write(model, NO_OPTION, "ALWAYS", works("p1", "Anne", "c1", "Acme", "2006"));
        assertEquals("Anne", name(model, "Person", "p1"));
        assertEquals(List.of(worksAt("p1", "2006", "c1"), worksAt("p2", "2003", "c1")), worksAt(model));
    }

    @Test
    public void badRecordsGoToTheErrorPortWithTheirReason() throws Exception {
        String model = models.name("stageWriteErrors");
        // Used as an over-long id and as an over-long name. The name only fails once the settings
        // below add an EXACT index on it.
        String longId = "x".repeat(4040);
        DataMap badLabel = row("PersonId", "p1", "PersonName", "Ann", "CompanyId", "c1", "CompanyName", "Acme",
                "Since", "2001", "Relation", "WORKS-AT");
        DataMap longPerson = row("PersonId", longId, "PersonName", "Bob", "CompanyId", "c1", "CompanyName", "Acme",
                "Since", "2002", "Relation", "WORKS_AT");
        DataMap longName = row("PersonId", "p4", "PersonName", longId, "CompanyId", "c1", "CompanyName", "Acme",
                "Since", "2004", "Relation", "WORKS_AT");
        DataMap good = row("PersonId", "p3", "PersonName", "Cid", "CompanyId", "c1", "CompanyName", "Acme",
                "Since", "2003", "Relation", "WORKS_AT");

        // The relationship label is read from each record's Relation field, so WORKS-AT with its
        // hyphen is rejected.
        ListStageContext context = write(peopleSettings(model, NO_OPTION, "ALWAYS", "labelType='Field' label='Relation'", "")
                        .replace("<nodes>", "<nodes><indexes><index property='name' type='EXACT'/></indexes>"),
                badLabel, longPerson, longName, good);

        List<DataMap> errors = context.getWritten("error_port");
        // Three of the four records are rejected, in input order. Each error row keeps its input
        // fields and adds a Reason; only p3 reaches the graph.
        assertEquals(3, errors.size());
        assertEquals("Relationship label field contains invalid character WORKS-AT", errors.get(0).get("Reason"));
        assertEquals("p1", errors.get(0).get("PersonId"));
        assertEquals(WriteToGraphStage.CONSTRAINT_SIZE_FAILURE_MESSAGE, errors.get(1).get("Reason"));
        assertEquals(longId, errors.get(1).get("PersonId"));
        assertEquals(WriteToGraphStage.CONSTRAINT_SIZE_FAILURE_MESSAGE, errors.get(2).get("Reason"));
        assertEquals("p4", errors.get(2).get("PersonId"));
        assertEquals(List.of(worksAt("p3", "2003", "c1")), worksAt(model));
    }

    @Test
    public void conditionScriptDecidesWhichRelationshipsAreWritten() throws Exception {
        String model = models.name("stageWriteConditions");
        // The condition compares Since as a string. p1 (1999) fails the date test and p3 fails
        // because its target is Bolt, leaving only p2.
        write(peopleSettings(model, NO_OPTION, "ALWAYS", "labelType='String' label='WORKS_AT'",
                        "input.Since &gt; '2000' &amp;&amp; target.name == 'Acme'"),
                works("p1", "Ann", "c1", "Acme", "1999"),
                works("p2", "Bob", "c1", "Acme", "2002"),
                works("p3", "Cid", "c2", "Bolt", "2003"));

        assertEquals(List.of(worksAt("p2", "2002", "c1")), worksAt(model));

        // in an initial load the entities a condition reads are the loader's own views
        String loaded = models.name("stageWriteLoadConditions");
        // The script checks that the target seen during the batch load has a name key and no
        // nickname key. Both relationships are expected, so the check holds for each row.
        write(peopleSettings(loaded, "<option id='batchMode'>true</option>", "ALWAYS",
                        "labelType='String' label='WORKS_AT'",
                        "def keys = target.keySet(); !keys.contains('nickname') &amp;&amp; keys.contains('name')"),
                works("p1", "Ann", "c1", "Acme", "2001"),
                works("p2", "Bob", "c1", "Acme", "2002"));

        assertEquals(List.of(worksAt("p1", "2001", "c1"), worksAt("p2", "2002", "c1")), worksAt(loaded));
    }

    @Test
    public void clearGraphAndRemoveOrphanedNodesOptions() throws Exception {
        String model = models.name("stageWriteOptions");
        write(model, NO_OPTION, "ALWAYS", works("p1", "Ann", "c1", "Acme", "2001"));

        // clearGraph removes p1 and c1 before writing, so only p2 and c2 remain.
        write(model, "<option id='clearGraph'>true</option>", "ALWAYS", works("p2", "Bob", "c2", "Bolt", "2002"));
        assertEquals(List.of(worksAt("p2", "2002", "c2")), worksAt(model));
        assertEquals(2L, cypher(model, "MATCH (n) WHERE n:Person OR n:Company RETURN count(n) AS n").get(0).get("n"));

        // p3 has no company, so no relationship is written for it. With removeOrphanedNodes the
        // assertion below expects no p3 node to be left.
        write(model, "<option id='removeOrphanedNodes'>true</option>", "ALWAYS",
                works("p3", "Cid", null, null, null), works("p4", "Dan", "c2", "Bolt", "2004"));
        assertEquals(List.of(worksAt("p2", "2002", "c2"), worksAt("p4", "2004", "c2")), worksAt(model));
        assertEquals(0L, cypher(model, "MATCH (n:Person {_stp_label: 'p3'}) RETURN count(n) AS n").get(0).get("n"));
    }

    @Test
    public void concurrentWriteCommitsInBatchesOfTheTransactionLimit() throws Exception {
        String model = models.name("stageWriteConcurrent");
        // Twice the transaction limit plus five, so the rows span two full batches and a partial
        // third one.
        int count = ModuleContext.bean(GraphEngineSettingsManager.class).getManualTxLimit() * 2 + 5;
        DataMap[] rows = new DataMap[count];
        for (int i = 0; i < count; i++) {
            // Only three companies, c0 to c2, so many rows written at the same time share a
            // company node; the company count below must still be 3.
            rows[i] = works("p" + i, "n" + i, "c" + (i % 3), "Co", "2000");
        }

        write(model, "<option id='concurrentWriteMode'>true</option>", "ALWAYS", rows);

        assertEquals((long) count, cypher(model, "MATCH (:Person)-[r:WORKS_AT]->(:Company) RETURN count(r) AS n")
                .get(0).get("n"));
        assertEquals(3L, cypher(model, "MATCH (c:Company) RETURN count(c) AS n").get(0).get("n"));
    }

    @Test
    public void executeIsRefusedByTheLicence() throws Exception {
        String model = models.name("stageWriteLicence");
        ListStageContext context = context(settings(new WriteToGraphSettings(), peopleSettings(model, NO_OPTION, "ALWAYS")))
                .addInputPort("input", rows(works("p1", "Ann", "c1", "Acme", "2001")))
                .addOutputPort("error_port", true);
        try {
            // execute is called directly rather than through run, and is expected to fail with a
            // LicenseException before the model is created.
            wire(new WriteToGraphStage()).execute(context);
            fail();
        } catch (LicenseException e) {
            assertTrue(e.getMessage().startsWith("No licence for feature NAM"));
        }
        assertFalse(StageSupport.engine().graphExists(model));
    }

    @Test
    public void changingTheIndexTypeOfAnExistingPropertyFailsTheWrite() throws Exception {
        String model = models.name("stageWriteIndex");
        write(model, NO_OPTION, "ALWAYS", works("p1", "Ann", "c1", "Acme", "2001"));
        // The first write left name without an index, so asking for EXACT now is expected to fail
        // the whole write.
        String indexed = peopleSettings(model, NO_OPTION, "ALWAYS")
                .replace("<nodes>", "<nodes><indexes><index property='name' type='EXACT'/></indexes>");
        try {
            write(indexed, works("p2", "Bob", "c1", "Acme", "2002"));
            fail();
        } catch (StageException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(
                    "Cannot change entity property (name) from old index type (NONE) to new index type (EXACT)"));
        }
        // The failed write added nothing; p2 is absent.
        assertEquals(List.of(worksAt("p1", "2001", "c1")), worksAt(model));
    }

    @Test
    public void aCancelledJobStopsBeforeWriting() throws Exception {
        String model = models.name("stageWriteCancel");
        ListStageContext context = context(settings(new WriteToGraphSettings(), peopleSettings(model, NO_OPTION, "ALWAYS")))
                .addInputPort("input", rows(works("p1", "Ann", "c1", "Acme", "2001")))
                .addOutputPort("error_port", true);
        // Cancelled before the stage runs, so the run fails with "Cancelled" and no relationship
        // is written.
        context.cancel();
        try {
            run(wire(new WriteToGraphStage()), context);
            fail();
        } catch (StageException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("\"Cancelled\""));
        }
        assertEquals(List.of(), worksAt(model));
    }

    @Test
    public void listsInARecordWriteOneEntityAndRelationshipPerElement() throws Exception {
        String model = models.name("stageWriteNested");
        // Paths such as Staff/PersonId reach into each element of the Staff list. Each element
        // becomes one Person and one WORKS_AT relationship to the record's company.
        String settings = "<WriteToGraphSettings><graph name='" + model + "'/><options>" + NO_OPTION + "</options>"
                + "<nodes>"
                + StageSupport.node("CompanyId", "Company", "CompanyName", "ALWAYS")
                + StageSupport.node("Staff/PersonId", "Person", "Staff/PersonName", "ALWAYS")
                + "</nodes>"
                + "<edges><edge labelType='String' label='WORKS_AT' source='Staff/PersonId' target='CompanyId'>"
                + "<properties><property id='Staff/Since' name='since'/></properties>"
                + "<options><option id='updateExistingItem'>ALWAYS</option></options>"
                + "<conditions><script/><condition dataSource='input' id='Staff/Since'/></conditions>"
                + "</edge></edges>"
                + "<fields>" + StageSupport.field("CompanyId") + StageSupport.field("CompanyName")
                + "<field><name>Staff</name><listFieldType><schemaFieldType><fields>"
                + StageSupport.field("PersonId") + StageSupport.field("PersonName") + StageSupport.field("Since")
                + "</fields></schemaFieldType></listFieldType></field></fields>"
                + "</WriteToGraphSettings>";

        // One record with a two-element Staff list is expected to yield two people, both working
        // at c1.
        write(settings, row("CompanyId", "c1", "CompanyName", "Acme", "Staff", List.of(
                row("PersonId", "p1", "PersonName", "Ann", "Since", "2001"),
                row("PersonId", "p2", "PersonName", "Bob", "Since", "2002"))));

        assertEquals(List.of(worksAt("p1", "2001", "c1"), worksAt("p2", "2002", "c1")), worksAt(model));
        assertEquals("Bob", name(model, "Person", "p2"));
        assertEquals("Acme", name(model, "Company", "c1"));
    }
}
