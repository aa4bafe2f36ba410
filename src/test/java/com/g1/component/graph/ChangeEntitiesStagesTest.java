/*
 * Runs the delete, merge and split stages against graph models seeded with three people at two
 * companies, then checks the graph through Cypher and the records each stage wrote. Each test
 * takes a model name from the Models rule and builds a ListStageContext from the stage's XML
 * settings and input rows. It then runs the wired stage and compares sorted query results and port
 * contents with assertEquals. The error tests also fix which records fail, the order they arrive
 * in and the exact Reason text, so changing a stage's messages or record order breaks them.
 */
package com.g1.component.graph;

import static com.g1.component.graph.StageSupport.context;
import static com.g1.component.graph.StageSupport.cypher;
import static com.g1.component.graph.StageSupport.engine;
import static com.g1.component.graph.StageSupport.row;
import static com.g1.component.graph.StageSupport.rows;
import static com.g1.component.graph.StageSupport.run;
import static com.g1.component.graph.StageSupport.seed;
import static com.g1.component.graph.StageSupport.settings;
import static com.g1.component.graph.StageSupport.wire;
import static com.g1.component.graph.StageSupport.works;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.g1.dcg.graph.GraphEngineSettingsManager;
import com.g1.dcg.graph.ModuleContext;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.ListStageContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;

/**
 * The stages that change entities already in a model: delete, merge and split.
 */
public class ChangeEntitiesStagesTest {

    /**
     * Each test gets its model name from this rule through name(prefix), with a different prefix
     * per test.
     */
    @Rule
    public final StageSupport.Models models = new StageSupport.Models();

    private String seeded(String prefix) throws Exception {
        String model = models.name(prefix);
        // The assertions below rely on this layout: p1 Ann and p3 Cid work at c1 Acme, and p2 Bob
        // works at c2 Bolt.
        seed(model,
                works("p1", "Ann", "c1", "Acme", "2001"),
                works("p2", "Bob", "c2", "Bolt", "2005"),
                works("p3", "Cid", "c1", "Acme", "2010"));
        return model;
    }

    /**
     * Returns each WORKS_AT pair as the _stp_label of the person and of the company, sorted by
     * person and then company, so results compare exactly as lists.
     */
    private static List<Map<String, Object>> worksAt(String model) {
        return cypher(model, "MATCH (p:Person)-[r:WORKS_AT]->(c:Company) "
                + "RETURN p._stp_label AS person, c._stp_label AS company ORDER BY person, company");
    }

    private static Map<String, Object> pair(String person, String company) {
        // The keys must match the column aliases returned by worksAt, or the map comparisons fail.
        return Map.of("person", person, "company", company);
    }

    /**
     * Source entities Master and Other, both of type Person, the first the master.
     */
    private static final String MASTER_AND_OTHER = "<sourceEntity><entities>"
            + "<entity id='Master' type='Person' typeAsFieldValue='false' isMaster='true'/>"
            + "<entity id='Other' type='Person' typeAsFieldValue='false'/>"
            + "</entities></sourceEntity>";

    /**
     * The context of a merge stage on the model: the settings between the graph and the target
     * type, the input rows, and connected output and error ports.
     */
    private static ListStageContext mergeContext(String model, String source, String targetType, DataMap... input) {
        // The source fragment is placed between the graph and targetEntity elements. Both ports
        // are added as connected, so getWritten can read what the stage sent to each.
        return context(settings(new MergeEntitiesSettings(), "<MergeEntitiesSettings><graph name='" + model + "'/>"
                + source + "<targetEntity type='" + targetType + "'/></MergeEntitiesSettings>"))
                .addInputPort("input", rows(input))
                .addOutputPort("output_port", true)
                .addOutputPort("error_port", true);
    }

    @Test
    public void deletesEntitiesAndRelationships() throws Exception {
        String model = seeded("stageDelete");
        // The node mapping deletes a Person by the id in PersonId, with the type fixed rather than
        // read from a field. The edge mapping deletes the WORKS_AT relationship named in Relation,
        // between the given Person and Company.
        ListStageContext context = context(settings(new DeleteFromGraphSettings(),
                "<DeleteFromGraphSettings><graph name='" + model + "'/>"
                        + "<nodes><node id='PersonId' type='Person' typeAsFieldValue='false'/></nodes>"
                        + "<edges><edge label='Relation' sourceId='Source' targetId='Target' "
                        + "sourceType='Person' sourceTypeAsFieldValue='false' "
                        + "targetType='Company' targetTypeAsFieldValue='false'/></edges>"
                        + "</DeleteFromGraphSettings>"))
                .addInputPort("input", rows(
                        row("PersonId", "p1"),
                        row("Source", "p2", "Target", "c2", "Relation", "WORKS_AT")))
                .addOutputPort("output_port", true)
                .addOutputPort("error_port", true);

        run(wire(new DeleteFromGraphStage()), context);

        // Only p3 still works anywhere: p1 was deleted along with its relationship, and p2 lost
        // its only relationship.
        assertEquals(List.of(pair("p3", "c1")), worksAt(model));
        // p2 loses only the relationship and remains a Person node.
        assertEquals(List.of("p2", "p3"), labels(model, "Person"));
        // Records that succeed reach the output unchanged and in input order.
        assertEquals(List.of(row("PersonId", "p1"), row("Source", "p2", "Target", "c2", "Relation", "WORKS_AT")),
                context.getWritten("output_port"));
        assertEquals(List.of(), context.getWritten("error_port"));
    }

    @Test
    public void mergesEntitiesIntoTheMaster() throws Exception {
        String model = seeded("stageMerge");
        // Master p2 absorbs Other p3; both are Person ids given without a type prefix because the
        // entities declare their type.
        ListStageContext context = mergeContext(model, MASTER_AND_OTHER, "Person", row("Master", "p2", "Other", "p3"));

        run(wire(new MergeEntitiesStage()), context);

        // p3's WORKS_AT to c1 moves to the master, so p2 now works at c1 and c2. The p3 node is
        // gone.
        assertEquals(List.of(pair("p1", "c1"), pair("p2", "c1"), pair("p2", "c2")), worksAt(model));
        assertEquals(List.of("p1", "p2"), labels(model, "Person"));
        List<DataMap> merged = context.getWritten("output_port");
        assertEquals(1, merged.size());
        // The output record is the master, with _stp_id written as type, colon and label, and it
        // keeps the master's name, Bob.
        assertEquals("Person:p2", merged.get(0).get("_stp_id"));
        assertEquals("Bob", merged.get(0).get("name"));
        assertEquals(List.of(), context.getWritten("error_port"));
    }

    @Test
    public void mergeIntoAnotherTypeMakesANewMasterOfThatType() throws Exception {
        String model = seeded("stageMergeType");
        ListStageContext context = mergeContext(model, MASTER_AND_OTHER, "Customer", row("Master", "p2", "Other", "p3"));

        run(wire(new MergeEntitiesStage()), context);

        // Merging into Customer removes both Person nodes p2 and p3, leaving only p1. The new
        // Customer takes p2's label and name and the companies of both.
        assertEquals(List.of("p1"), labels(model, "Person"));
        assertEquals(List.of(Map.of("customer", "p2", "name", "Bob", "companies", List.of("c1", "c2"))),
                cypher(model, "MATCH (n:Customer)-[:WORKS_AT]->(c:Company) WITH n, c ORDER BY c._stp_label "
                        + "RETURN n._stp_label AS customer, n.name AS name, collect(c._stp_label) AS companies"));
        assertEquals("Customer:p2", context.getWritten("output_port").get(0).get("_stp_id"));
        // The model's schema must list name as a property of the new Customer type, not just hold
        // the node.
        assertTrue(engine().getGraphMetadataManager(model).getGraphSchema().getNodeTypes().get("Customer")
                .getProperties().containsKey("name"));
    }

    @Test
    public void splitsAnEntityIntoTargetEntities() throws Exception {
        String model = seeded("stageSplit");
        // Splits the Person named in PersonId into an Employee whose label comes from the Badge
        // field, carrying its outgoing WORKS_AT relationships to Company.
        ListStageContext context = context(settings(new SplitEntitySettings(),
                "<SplitEntitySettings><graph name='" + model + "'/>"
                        + "<sourceEntity id='PersonId' type='Person'/>"
                        + "<targetEntity><entities><entity type='Employee' labelSource='Badge'>"
                        + "<outgoingRelationships><relationships><relationship label='WORKS_AT' target='Company'/>"
                        + "</relationships></outgoingRelationships></entity></entities></targetEntity>"
                        + "</SplitEntitySettings>"))
                .addInputPort("input", rows(row("PersonId", "p1", "Badge", "e1")))
                .addOutputPort("output_port", true)
                .addOutputPort("error_port", true);

        run(wire(new SplitEntityStage()), context);

        // The split removes the source p1, and the Employee e1 keeps Ann's name and her WORKS_AT
        // to c1.
        assertEquals(List.of("p2", "p3"), labels(model, "Person"));
        assertEquals(List.of(Map.of("employee", "e1", "name", "Ann", "company", "c1")),
                cypher(model, "MATCH (e:Employee)-[:WORKS_AT]->(c:Company) "
                        + "RETURN e._stp_label AS employee, e.name AS name, c._stp_label AS company"));
        List<DataMap> split = context.getWritten("output_port");
        assertEquals(1, split.size());
        assertEquals("Employee:e1", split.get(0).get("_stp_id"));
        assertEquals(List.of(), context.getWritten("error_port"));
    }

    @Test
    public void deleteSendsRecordsNotFoundToTheErrorPort() throws Exception {
        String model = seeded("stageDeleteErrors");
        DataMap missingPerson = row("Id", "zz", "EntityType", "Person");
        DataMap missingRelationship = row("Source", "p1", "SourceType", "Person", "Target", "c2",
                "TargetType", "Company", "Relation", "WORKS_AT");
        DataMap person = row("Id", "p2", "EntityType", "Person");
        // Here node and edge types are read from record fields such as EntityType, since
        // typeAsFieldValue is not set to false.
        ListStageContext context = context(settings(new DeleteFromGraphSettings(),
                "<DeleteFromGraphSettings><graph name='" + model + "'/>"
                        + "<nodes><node id='Id' type='EntityType'/></nodes>"
                        + "<edges><edge label='Relation' sourceId='Source' targetId='Target' "
                        + "sourceType='SourceType' targetType='TargetType'/></edges>"
                        + "</DeleteFromGraphSettings>"))
                .addInputPort("input", rows(missingPerson, missingRelationship, person))
                .addOutputPort("output_port", true)
                .addOutputPort("error_port", true);

        run(wire(new DeleteFromGraphStage()), context);

        // Only p2 is deleted. zz does not exist, and p1 works at c1, not c2, so both of those
        // records fail.
        assertEquals(List.of("p1", "p3"), labels(model, "Person"));
        assertEquals(List.of(person), context.getWritten("output_port"));
        List<DataMap> errors = context.getWritten("error_port");
        assertEquals(2, errors.size());
        // Failed records go to the error port with Status F and keep their input fields, such as
        // Id.
        assertEquals("F", errors.get(0).get("Status"));
        assertEquals("Entity with _stp_id Person:zz not found", errors.get(0).get("Reason"));
        assertEquals("zz", errors.get(0).get("Id"));
        assertEquals("F", errors.get(1).get("Status"));
        // The record names no relationship id, so the reason reads "with id null".
        assertEquals("Relationship label WORKS_AT with id null between Source entity _stp_id Person:p1 "
                + "and Target entity _stp_id Company:c2 not found", errors.get(1).get("Reason"));
    }

    @Test
    public void concurrentDeleteCommitsInBatchesAndOutputsEachRecordOnce() throws Exception {
        String model = models.name("stageDeleteConcurrent");
        // With twice the manual transaction limit plus five records, the deletes fill at least two
        // whole batches and leave a partial one, all of which must be committed in concurrent
        // write mode.
        int count = ModuleContext.bean(GraphEngineSettingsManager.class).getManualTxLimit() * 2 + 5;
        DataMap[] people = new DataMap[count];
        List<DataMap> deletes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            people[i] = works("p" + i, "n" + i, "c1", "Acme", "2000");
            deletes.add(row("PersonId", "p" + i));
        }
        seed(model, people);
        ListStageContext context = context(settings(new DeleteFromGraphSettings(),
                "<DeleteFromGraphSettings><graph name='" + model + "'/>"
                        + "<options><option id='concurrentWriteMode'>true</option></options>"
                        + "<nodes><node id='PersonId' type='Person' typeAsFieldValue='false'/></nodes>"
                        + "</DeleteFromGraphSettings>"))
                .addInputPort("input", deletes)
                .addOutputPort("output_port", true)
                .addOutputPort("error_port", true);

        run(wire(new DeleteFromGraphStage()), context);

        // Every person is deleted, but the shared company c1 stays.
        assertEquals(List.of(), labels(model, "Person"));
        assertEquals(List.of("c1"), labels(model, "Company"));
        // Comparing the whole list checks that each delete record is output exactly once and in
        // input order.
        assertEquals(deletes, context.getWritten("output_port"));
        assertEquals(List.of(), context.getWritten("error_port"));
    }

    @Test
    public void mergeByGroupMergesEachGroupAndRejectsTheRest() throws Exception {
        String model = seeded("stageMergeGroups");
        DataMap single = row("Id", "p2", "Key", "B");
        DataMap withoutId = row("Key", "C");
        // Group A holds p3 and then p1, group B holds only p2, and one record has a Key but no Id.
        ListStageContext context = mergeContext(model,
                "<sourceEntity groupBy='Key' id='Id' type='Person' typeAsFieldValue='false'/>", "Person",
                row("Id", "p3", "Key", "A"), withoutId, single, row("Id", "p1", "Key", "A"));

        run(wire(new MergeEntitiesStage()), context);

        // p1 merges into p3, the first record of group A, and only one p3–c1 pair remains. p2 is
        // untouched because group B has a single record.
        assertEquals(List.of(pair("p2", "c2"), pair("p3", "c1")), worksAt(model));
        assertEquals(List.of("p2", "p3"), labels(model, "Person"));
        List<DataMap> merged = context.getWritten("output_port");
        assertEquals(1, merged.size());
        // The output holds only the group A master.
        assertEquals("Person:p3", merged.get(0).get("_stp_id"));
        List<DataMap> errors = context.getWritten("error_port");

        // The group-of-one record p2 is the first error and the missing-id record the second,
        // although the missing-id record comes earlier in the input.
        assertEquals(2, errors.size());
        assertEquals("F", errors.get(0).get("Status"));
        assertEquals("p2", errors.get(0).get("Id"));
        assertEquals("Missing value for id in field Id", errors.get(1).get("Reason"));
        assertEquals("C", errors.get(1).get("Key"));
    }

    @Test
    public void mergeByGroupRejectsARecordWithoutAGroupValue() throws Exception {
        String model = seeded("stageMergeNoKey");
        ListStageContext context = mergeContext(model,
                "<sourceEntity groupBy='Key' id='Id' type='Person' typeAsFieldValue='false'/>", "Person",
                row("Id", "p3", "Key", "A"), row("Id", "p2"), row("Id", "p1", "Key", "A"));

        run(wire(new MergeEntitiesStage()), context);

        // The record without a Key is rejected, but group A still merges p1 into p3, leaving p2
        // and p3.
        assertEquals(List.of("p2", "p3"), labels(model, "Person"));
        List<DataMap> errors = context.getWritten("error_port");
        assertEquals(1, errors.size());
        assertEquals("No value for group-by field: Key", errors.get(0).get("Reason"));
    }

    @Test
    public void mergeSendsRecordsWithInvalidOrUnknownEntitiesToTheErrorPort() throws Exception {
        String model = seeded("stageMergeErrors");
        // These entities declare no type, so ids must be written as type:label. Row one names a
        // missing Other, and row two gives the Master without a type prefix.
        ListStageContext context = mergeContext(model,
                "<options><option id='concurrentWriteMode'>false</option></options>"
                        + "<sourceEntity><entities>"
                        + "<entity id='Master' isMaster='true'/><entity id='Other'/>"
                        + "</entities></sourceEntity>", "Person",
                row("Master", "Person:p1", "Other", "Person:zz"),
                row("Master", "p2", "Other", "Person:p3"));

        run(wire(new MergeEntitiesStage()), context);

        // No merge happens: all three people remain and nothing reaches the output.
        assertEquals(List.of("p1", "p2", "p3"), labels(model, "Person"));
        assertEquals(List.of(), context.getWritten("output_port"));
        // Repeated error records are dropped, and the reason's "for id in field ..." tail is cut,
        // so the check pairs each Master value with the core reason only.
        List<List<Object>> errors = context.getWritten("error_port").stream().distinct()
                .map(r -> List.of(r.get("Master"), r.get("Reason").toString().replaceAll(" for id in field .*", "")))
                .collect(Collectors.toList());
        assertEquals(List.of(List.of("Person:p1", "Entity not found with stp_id: Person:zz"),
                List.of("p2", "Invalid value format")), errors);
    }

    @Test
    public void splitSendsRecordsThatCannotBeSplitToTheErrorPort() throws Exception {
        String model = seeded("stageSplitErrors");
        // Five rows in turn: an unknown Person zz, p1 with no Badge, a record with no PersonId, a
        // Company id given for a Person source, and a valid split of p2 into e2.
        ListStageContext context = context(settings(new SplitEntitySettings(),
                "<SplitEntitySettings><graph name='" + model + "'/>"
                        + "<options><option id='concurrentWriteMode'>false</option></options>"
                        + "<sourceEntity id='PersonId' type='Person'/>"
                        + "<targetEntity><entities><entity type='Employee' labelSource='Badge'>"
                        + "<outgoingRelationships><relationships><relationship label='WORKS_AT' target='Company'/>"
                        + "</relationships></outgoingRelationships></entity></entities></targetEntity>"
                        + "</SplitEntitySettings>"))
                .addInputPort("input", rows(
                        row("PersonId", "zz", "Badge", "e1"),
                        row("PersonId", "p1"),
                        row("Badge", "e3"),
                        row("PersonId", "Company:c1", "Badge", "e4"),
                        row("PersonId", "p2", "Badge", "e2")))
                .addOutputPort("output_port", true)
                .addOutputPort("error_port", true);

        run(wire(new SplitEntityStage()), context);

        // Only p2 is split. p1 remains because its record had no Badge, and c1 remains because its
        // type did not match.
        assertEquals(List.of("p1", "p3"), labels(model, "Person"));
        assertEquals(List.of("e2"), labels(model, "Employee"));
        // Errors arrive in input order, and each keeps the failing record's fields, such as Badge.
        List<DataMap> errors = context.getWritten("error_port");
        assertEquals("Entity not found with _stp_id: Person:zz", errors.get(0).get("Reason"));
        assertEquals("e1", errors.get(0).get("Badge"));
        assertEquals("Could not create entity, value for field Badge was found null for split entity type Employee",
                errors.get(1).get("Reason"));
        assertEquals("Missing value for id in field PersonId", errors.get(2).get("Reason"));
        assertEquals("e3", errors.get(2).get("Badge"));
        assertEquals("e4", errors.get(3).get("Badge"));
        assertEquals("Source entity type Person mismatched with entity Company:c1", errors.get(3).get("Reason"));
        assertEquals(4, errors.size());
        assertEquals(List.of("c1", "c2"), labels(model, "Company"));
        // The single output record comes from the p2 split.
        assertEquals(1, context.getWritten("output_port").size());
    }

    static List<Object> labels(String model, String type) {
        // Returns the sorted _stp_label values of every node of the type. The type is joined into
        // the Cypher text, so it must be a plain label name.
        return cypher(model, "MATCH (n:" + type + ") RETURN n._stp_label AS label ORDER BY label")
                .stream().map(r -> r.get("label")).collect(Collectors.toList());
    }
}
