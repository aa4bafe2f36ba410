package com.g1.component.graph;

import static org.junit.Assert.assertTrue;

import com.g1.component.graph.stage.AbstractCallableStage;
import com.g1.component.graph.stage.CallableStageContext;
import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.GraphEngineSettingsManager;
import com.g1.dcg.graph.ModuleContext;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.ListStageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.ValidationResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.rules.ExternalResource;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;

/**
 * Runs a stage as the platform's dataflow runner does, from the point behind the licence check:
 * the stage gets the module's wired services, its settings come from settings XML, and its
 * ports are lists.
 */
final class StageSupport {

    /**
     * Static helpers only.
     */
    private StageSupport() {
    }

    /**
     * The models a test creates, deleted again after it: each running model holds one of the few
     * online backup ports of the machine.
     */
    static final class Models extends ExternalResource {

        /**
         * Every name handed out, whether or not the test created a model under it.
         */
        private final List<String> names = new ArrayList<>();

        /**
         * A model name no other test uses.
         */
        String name(String prefix) {
            String name = ModuleContext.newModelName(prefix);
            names.add(name);
            return name;
        }

        @Override
        protected void after() {
            // Only names whose model exists are deleted, so a test that never wrote its model, or
            // deleted it itself, does not fail here.
            for (String name : names) {
                if (engine().graphExists(name)) {
                    engine().deleteGraph(name);
                }
            }
        }
    }

    /**
     * People who work at companies: Person nodes (id field PersonId, property name from
     * PersonName), Company nodes (id CompanyId, property name from CompanyName) and a WORKS_AT
     * relationship with property since from Since.
     */
    static String peopleSettings(String model, String options, String update) {
        // The relationship label is the fixed string WORKS_AT and the condition script is empty.
        return peopleSettings(model, options, update, "labelType='String' label='WORKS_AT'", "");
    }

    /**
     * The same with the relationship's label attributes and condition script given.
     */
    static String peopleSettings(String model, String options, String update, String label, String script) {
        // The model name and the label fragment go into the XML unescaped, so they must not hold
        // quotes or markup. The update option applies to both node types and to the relationship.
        return "<WriteToGraphSettings><graph name='" + model + "'/>"
                + "<options>" + options + "</options>"
                + "<nodes>"
                + node("PersonId", "Person", "PersonName", update)
                + node("CompanyId", "Company", "CompanyName", update)
                + "</nodes>"
                + "<edges><edge " + label + " source='PersonId' target='CompanyId'>"
                + "<properties><property id='Since' name='since'/></properties>"
                + "<options><option id='updateExistingItem'>" + update + "</option></options>"
                + "<conditions><script>" + script + "</script><condition dataSource='input' id='Since'/></conditions>"
                + "</edge></edges>"
                + "<fields>" + field("PersonId") + field("PersonName") + field("CompanyId")
                + field("CompanyName") + field("Since") + "</fields>"
                + "</WriteToGraphSettings>";
    }

    static String node(String id, String name, String property, String update) {
        return "<node id='" + id + "' name='" + name + "'>"
                + "<properties><property id='" + property + "' name='name'/></properties>"
                + "<options><option id='updateExistingItem'>" + update + "</option></options>"
                + "</node>";
    }

    static String field(String name) {
        return "<field><name>" + name + "</name><simpleFieldType><name>string</name></simpleFieldType></field>";
    }

    /**
     * Writes the rows (fields of peopleSettings) into the model through the write stage.
     */
    static void seed(String model, DataMap... rows) throws StageException {
        // clearGraph false makes seeding add to an existing model instead of replacing it.
        ListStageContext context = context(settings(new WriteToGraphSettings(),
                peopleSettings(model, "<option id='clearGraph'>false</option>", "ALWAYS")))
                .addInputPort("input", rows(rows))
                .addOutputPort("error_port", true);
        run(wire(new WriteToGraphStage()), context);
        // A row rejected by the stage fails the seeding instead of leaving the model short.
        assertTrue(context.getWritten("error_port").isEmpty());
    }

    static DataMap works(String person, String name, String company, String companyName, String since) {
        return row("PersonId", person, "PersonName", name, "CompanyId", company, "CompanyName", companyName,
                "Since", since);
    }

    static GraphEngineFactory engine() {
        return ModuleContext.bean(GraphEngineFactory.class);
    }

    /**
     * Hands the stage the module's services, as the platform does when it creates a stage.
     */
    static <T extends AbstractCallableStage> T wire(T stage) {
        // Both services are set before the stage runs, as the platform sets them when it creates a
        // stage.
        stage.setGraphEngine(engine());
        stage.setGraphEngineSettingsManager(ModuleContext.bean(GraphEngineSettingsManager.class));
        return stage;
    }

    /**
     * Reads the settings XML and checks that it is valid.
     */
    static <S extends AbstractGraphSettings> S settings(S settings, String xml) {
        ValidationResults results = settings.initialize(xml);
        assertTrue(results.toString(), results.isSuccess());
        return settings;
    }

    static ListStageContext context(AbstractGraphSettings settings) {
        return new ListStageContext(settings)
                .setInterface(DataMapFactory.class, ModuleContext.bean(DataMapFactory.class))
                .setValue("StageLabel", "stage");
    }

    /**
     * Runs the stage body the way CallableStageWrapper does, on a CallableStageContext over the
     * host's context.
     */
    static void run(AbstractCallableStage stage, ListStageContext context) throws StageException {
        // Calling executeUntilStopped skips the licence check that execute makes;
        // executeIsRefusedByTheLicence shows execute refusing.
        stage.executeUntilStopped(new CallableStageContext(context));
    }

    static DataMap row(Object... fieldsAndValues) {
        DataMap row = new DataMap();
        // Arguments alternate field name and value. An odd count throws
        // ArrayIndexOutOfBoundsException, and a name that is not a String throws
        // ClassCastException.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.put((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return row;
    }

    static List<DataMap> rows(DataMap... rows) {
        // List.of rejects a null row; the copy is an ArrayList, so the list can still be changed.
        return new ArrayList<>(List.of(rows));
    }

    /**
     * Runs a Cypher query on the model and returns its rows.
     */
    static List<Map<String, Object>> cypher(String model, String query) {
        // The graph is borrowed read-only and handed back to the engine when the try block ends.
        try (AutoReturningGraph graph = engine().borrowGraph(model, false, false, GraphEngine.AccessMode.READ_ONLY)) {
            GraphDatabaseService db = (GraphDatabaseService) graph.getNativeGraph();
            List<Map<String, Object>> result = new ArrayList<>();
            // The rows are copied out before the transaction closes, because a Result cannot be
            // read after that.
            try (Transaction tx = db.beginTx(); Result rows = db.execute(query)) {
                rows.forEachRemaining(result::add);
                tx.success();
            }
            return result;
        }
    }
}
