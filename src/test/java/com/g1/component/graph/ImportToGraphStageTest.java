/*
 * Tests the import stage end to end. Each test builds settings XML with importSettings, feeds
 * entity rows on the first input port and relationship rows on the second, and runs the stage
 * through StageSupport. It then checks the resulting graph with Cypher queries and checks the rows
 * written to the error port. The Models rule hands out model names and deletes those graphs after
 * each test, so tests share no graph state. worksAt orders its rows by person id, so they can be
 * compared with fixed expected lists.
 */
package com.g1.component.graph;

import static com.g1.component.graph.StageSupport.context;
import static com.g1.component.graph.StageSupport.cypher;
import static com.g1.component.graph.StageSupport.field;
import static com.g1.component.graph.StageSupport.row;
import static com.g1.component.graph.StageSupport.rows;
import static com.g1.component.graph.StageSupport.run;
import static com.g1.component.graph.StageSupport.settings;
import static com.g1.component.graph.StageSupport.wire;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.g1.dcg.graph.ModuleContext;
import com.g1.dcg.graph.neo4j.ImportToGraphStage;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.ListStageContext;
import com.g1.dcg.stage.StageException;
import com.pb.spectrum.api.security.ProductSecurityManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;

public class ImportToGraphStageTest {

    /**
     * A new Models instance is made for each test; its after() deletes every named graph that
     * still exists.
     */
    @Rule
    public final StageSupport.Models models = new StageSupport.Models();

    /**
     * Entities (port 0: Type, Id, Name) and relationships (port 1: Relation, SourceType, Source,
     * TargetType, Target, Since).
     */
    static String importSettings(String model, String options) {
        // The options string is spliced in right after the graph element, so callers pass an
        // Options element or an empty string. Other tests edit this XML with String.replace on the
        // exact substrings "<nodes type='Type' id='Id'>", "sourceType='SourceType' " and
        // "targetType='TargetType' ", so rewording them silently breaks those tests.
        return "<ImportToGraphSettings><graph name='" + model + "'/>" + options
                + "<nodes type='Type' id='Id'><properties><property id='Name' name='name'/></properties></nodes>"
                + "<edges label='Relation' sourceType='SourceType' sourceId='Source' targetType='TargetType' "
                + "targetId='Target'><properties><property id='Since' name='since'/></properties></edges>"
                + "<ports><port id='0'><fields>" + field("Type") + field("Id") + field("Name") + "</fields></port>"
                + "<port id='1'><fields>" + field("Relation") + field("SourceType") + field("Source")
                + field("TargetType") + field("Target") + field("Since") + "</fields></port></ports>"
                + "</ImportToGraphSettings>";
    }

    static ImportToGraphStage importStage() {
        // wire supplies the graph engine and the settings manager; the import stage also needs a
        // ProductSecurityManager, taken from the module context.
        ImportToGraphStage stage = wire(new ImportToGraphStage());
        stage.setProductSecurityManager(ModuleContext.bean(ProductSecurityManager.class));
        return stage;
    }

    @Test
    public void importsEntitiesAndRelationshipsIntoANewModel() throws Exception {
        String model = models.name("stageImport");
        // The model must not exist yet, so the test shows that the stage creates it.
        assertFalse(StageSupport.engine().graphExists(model));
        // Entities arrive out of id order (p2 before p1); the error port is registered so that
        // getWritten can read it afterwards.
        ListStageContext context = context(settings(new ImportToGraphSettings(), importSettings(model, "")))
                .addInputPort("entities", rows(
                        row("Type", "Person", "Id", "p2", "Name", "Bob"),
                        row("Type", "Company", "Id", "c1", "Name", "Acme"),
                        row("Type", "Person", "Id", "p1", "Name", "Ann")))
                .addInputPort("relationships", rows(
                        row("Relation", "WORKS_AT", "SourceType", "Person", "Source", "p2",
                                "TargetType", "Company", "Target", "c1", "Since", "2005"),
                        row("Relation", "WORKS_AT", "SourceType", "Person", "Source", "p1",
                                "TargetType", "Company", "Target", "c1", "Since", "2001")))
                .addOutputPort("error_port", true);

        run(importStage(), context);

        // ORDER BY person yields p1 before p2 whatever the input order. _stp_label holds the row's
        // Id value, and since comes back as the string "2001" because every port field is declared
        // as a string.
        assertEquals(List.of(
                Map.of("person", "p1", "name", "Ann", "since", "2001", "company", "c1", "cname", "Acme"),
                Map.of("person", "p2", "name", "Bob", "since", "2005", "company", "c1", "cname", "Acme")),
                cypher(model, "MATCH (p:Person)-[r:WORKS_AT]->(c:Company) RETURN p._stp_label AS person, "
                        + "p.name AS name, r.since AS since, c._stp_label AS company, c.name AS cname ORDER BY person"));
        assertEquals(List.of(), context.getWritten("error_port"));
    }

    private static DataMap entity(String type, String id, String name) {
        return row("Type", type, "Id", id, "Name", name);
    }

    /**
     * The source type is fixed to Person; only the target type varies.
     */
    private static DataMap relationship(String source, String relation, String targetType, String target,
            String since) {
        return row("Relation", relation, "SourceType", "Person", "Source", source, "TargetType", targetType,
                "Target", target, "Since", since);
    }

    /**
     * The context is returned so that callers can inspect the error port.
     */
    private static ListStageContext importInto(String model, String options, List<DataMap> entities,
            List<DataMap> relationships) throws Exception {
        ListStageContext context = context(settings(new ImportToGraphSettings(), importSettings(model, options)))
                .addInputPort("entities", entities)
                .addInputPort("relationships", relationships)
                .addOutputPort("error_port", true);
        run(importStage(), context);
        return context;
    }

    private static List<Map<String, Object>> worksAt(String model) {
        return cypher(model, "MATCH (p:Person)-[r:WORKS_AT]->(c:Company) RETURN p._stp_label AS person, "
                + "p.name AS name, r.since AS since, c._stp_label AS company ORDER BY person");
    }

    @Test
    public void badRowsGoToTheErrorPortWithTheirReason() throws Exception {
        String model = models.name("stageImportErrors");
        // Trace of the entity rows: the second p1 ("Dup") is a duplicate, the Type-only row has a
        // null Id, and "Per-son" has an invalid character. Trace of the relationship rows: the
        // 2002 row repeats p1->c1, c9 and p9 are undefined, KNOWS p1->p1 is a self-reference, and
        // WORKS-AT has an invalid character. That gives 8 rejections out of 11 rows.
        ListStageContext context = importInto(model, "",
                rows(entity("Person", "p1", "Ann"), entity("Person", "p1", "Dup"), row("Type", "Person"),
                        entity("Per-son", "x1", "X"), entity("Company", "c1", "Acme")),
                rows(relationship("p1", "WORKS_AT", "Company", "c1", "2001"),
                        relationship("p1", "WORKS_AT", "Company", "c1", "2002"),
                        relationship("p1", "WORKS_AT", "Company", "c9", "2003"),
                        relationship("p9", "WORKS_AT", "Company", "c1", "2004"),
                        relationship("p1", "KNOWS", "Person", "p1", "2005"),
                        relationship("p1", "WORKS-AT", "Company", "c1", "2006")));

        // The first occurrence wins: p1 keeps the name Ann and the relationship keeps since 2001.
        assertEquals(List.of(Map.of("person", "p1", "name", "Ann", "since", "2001", "company", "c1")),
                worksAt(model));
        // Only p1 and c1 exist, so rejected entity rows create no nodes.
        assertEquals(2L, cypher(model, "MATCH (n) WHERE n:Person OR n:Company RETURN count(n) AS n").get(0).get("n"));
        // Reasons are sorted because the test does not fix the order the stage writes them in; the
        // texts are compared verbatim, so any change to a stage message must be mirrored here.
        assertEquals(List.of(
                "Entity is duplicated: Person:p1",
                "Entity port id field is null: Id",
                "Entity self-reference: Person:p1",
                "Entity type contains invalid characterPer-son",
                "Relationship is duplicated: Person:p1->WORKS_AT->Company:c1",
                "Relationship label field contains invalid character WORKS-AT",
                "Source entity undefined: Person:p9",
                "Target entity undefined: Company:c9"),
                context.getWritten("error_port").stream().map(r -> r.get("Reason").toString()).sorted()
                        .collect(Collectors.toList()));
    }

    @Test
    public void importIntoAnExistingModelUpdatesAndAddsToIt() throws Exception {
        String model = models.name("stageImportAppend");
        // The first run creates the model with Ann, Acme and one p1->c1 relationship.
        importInto(model, "", rows(entity("Person", "p1", "Ann"), entity("Company", "c1", "Acme")),
                rows(relationship("p1", "WORKS_AT", "Company", "c1", "2001")));

        // ClearModel false keeps the existing graph, and UpdateExistingEntities always overwrites
        // p1's name with Anne. The repeated p1->c1 row (2009) is not applied under the
        // relationship default, as the since 2001 in the assertion below shows.
        ListStageContext context = importInto(model,
                "<Options><ClearModel>false</ClearModel><UpdateExistingEntities>always</UpdateExistingEntities></Options>",
                rows(entity("Person", "p1", "Anne"), entity("Person", "p2", "Bob")),
                rows(relationship("p2", "WORKS_AT", "Company", "c1", "2002"),
                        relationship("p1", "WORKS_AT", "Company", "c1", "2009")));

        assertEquals(List.of(Map.of("person", "p1", "name", "Anne", "since", "2001", "company", "c1"),
                Map.of("person", "p2", "name", "Bob", "since", "2002", "company", "c1")), worksAt(model));
        assertEquals(List.of(), context.getWritten("error_port"));
        // Expected counts: 3 nodes (p1, p2, c1) and 2 edges (p1->c1, p2->c1); the counts object's
        // toString renders them as JSON.
        assertEquals(List.of("{\"graphName\":\"" + model + "\",\"nodeCount\":3,\"edgeCount\":2}"),
                StageSupport.engine().listGraphsWithCounts().stream().filter(c -> c.getGraphName().equals(model))
                        .map(Object::toString).collect(Collectors.toList()));

        // Option values appear here in both lower and upper case. UNLESS_NULL_INPUT with a null
        // name leaves p2 as Bob and reports the row, while UpdateExistingRelationships ALWAYS
        // moves p1->c1 from since 2001 to 2010.
        context = importInto(model, "<Options><ClearModel>false</ClearModel>"
                        + "<UpdateExistingEntities>UNLESS_NULL_INPUT</UpdateExistingEntities>"
                        + "<UpdateExistingRelationships>ALWAYS</UpdateExistingRelationships></Options>",
                rows(entity("Person", "p2", null)), rows(relationship("p1", "WORKS_AT", "Company", "c1", "2010")));

        assertEquals(List.of(Map.of("person", "p1", "name", "Anne", "since", "2010", "company", "c1"),
                Map.of("person", "p2", "name", "Bob", "since", "2002", "company", "c1")), worksAt(model));
        // Reason is collected as is, with no toString, so the list compares equal only if the
        // value is a String.
        assertEquals(List.of("No new properties for existing entity: Person:p2"),
                context.getWritten("error_port").stream().map(r -> r.get("Reason")).collect(Collectors.toList()));
    }

    @Test
    public void anIndexedValueOverTheIndexLimitFailsTheImport() throws Exception {
        String model = models.name("stageImportLong");
        String indexedName = "<Options><ClearModel>true</ClearModel></Options>";
        // The first case puts 4040 characters in the id, and the second puts them in name, which
        // the settings below index. Both values are one character over the 4039 limit named in the
        // expected message.
        for (DataMap entity : List.of(entity("Person", "x".repeat(4040), "Ann"), entity("Person", "p1", "x".repeat(4040)))) {
            try {
                // The replace inserts an EXACT index on the name property into the nodes element.
                ListStageContext context = context(settings(new ImportToGraphSettings(), importSettings(model, indexedName)
                        .replace("<nodes type='Type' id='Id'>",
                                "<nodes type='Type' id='Id'><indexes><index property='name' type='EXACT'/></indexes>")))
                        .addInputPort("entities", rows(entity))
                        .addInputPort("relationships", rows());
                run(importStage(), context);
                // fail() throws an AssertionError, which the StageException catch does not
                // swallow, so a successful run fails the test.
                fail();
            } catch (StageException e) {
                assertTrue(e.getMessage(), e.getMessage().endsWith("INDEX PROPERTY EXCEEDS MAX LENGTH OF 4039"));
            }
            // A failed import must leave no graph behind, which is checked after each case.
            assertFalse(StageSupport.engine().graphExists(model));
        }
    }

    /**
     * With no type fields, ids carry their type as "type:id"; a row whose id has no colon goes to
     * the error port and the rest are imported.
     */
    @Test
    public void idsWithoutTypeGoToTheErrorPort() throws Exception {
        String model = models.name("stageImportTypedIds");
        // With the type attributes removed from nodes and edges, every id must carry its type as
        // "type:id".
        String xml = importSettings(model, "").replace("<nodes type='Type' id='Id'>", "<nodes id='Id'>")
                .replace("sourceType='SourceType' ", "").replace("targetType='TargetType' ", "");
        // p2 has no colon; the second relationship's target and the third's source lack a type as
        // well.
        ListStageContext context = context(settings(new ImportToGraphSettings(), xml))
                .addInputPort("entities", rows(row("Id", "Person:p1", "Name", "Ann"), row("Id", "p2", "Name", "Bob"),
                        row("Id", "Company:c1", "Name", "Acme")))
                .addInputPort("relationships", rows(
                        row("Relation", "WORKS_AT", "Source", "Person:p1", "Target", "Company:c1", "Since", "2001"),
                        row("Relation", "WORKS_AT", "Source", "Person:p1", "Target", "c1", "Since", "2002"),
                        row("Relation", "WORKS_AT", "Source", "p1", "Target", "Company:c1", "Since", "2003")))
                .addOutputPort("error_port", true);

        run(importStage(), context);

        assertEquals(List.of(Map.of("person", "p1", "name", "Ann", "since", "2001", "company", "c1")), worksAt(model));
        // Each reason quotes the raw id value that lacked the delimiter.
        assertEquals(List.of("Entity port id field has no type delimiter: p2",
                "Source port id field has no type delimiter: p1",
                "Target port id field has no type delimiter: c1"),
                context.getWritten("error_port").stream().map(r -> r.get("Reason").toString()).sorted()
                        .collect(Collectors.toList()));
    }
}
