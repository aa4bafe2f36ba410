package com.g1.dcg.graph;

import static org.junit.Assert.fail;

import com.g1.dcg.graph.operations.AddOperation;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.NodeIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.rules.ExternalResource;

/**
 * The models a test creates, with the "person" type and "knows" relationship type, deleted again
 * after the test: each running model holds one of the few online backup ports of the machine.
 */
class CreatedModels extends ExternalResource {

    private final GraphManagerImpl graphManager = ModuleContext.bean(GraphManagerImpl.class);
    private final GraphEngineFactory engine = ModuleContext.bean(GraphEngineFactory.class);
    /**
     * Every name handed out, whether or not a model was created under it.
     */
    private final List<String> names = new ArrayList<>();

    /**
     * A fresh model name, deleted after the test if a model of that name is there.
     */
    String name(String prefix) {
        String name = ModuleContext.newModelName(prefix);
        names.add(name);
        return name;
    }

    /**
     * A new model holding the given "person:..." nodes.
     */
    String withNodes(String prefix, String... ids) {
        String name = name(prefix);
        // The model is created first, then its types are defined, then its nodes are added.
        graphManager.createGraph(name);
        // the types, as updateMetadata defines them behind its licence check
        try (AutoReturningGraph graph = engine.borrowGraph(name, false, false, GraphEngine.AccessMode.LOCK_WRITE)) {
            engine.getGraphMetadataManager(name).updateMetadata(Arrays.asList(
                    new AddOperation(new NodeIdentifier("person")),
                    new AddOperation(new EdgeIdentifier("knows", new NodeIdentifier("person"), new NodeIdentifier("person")))));
        }
        for (String id : ids) {
            graphManager.addNode(name, new HashMap<>(), id, null, null);
        }
        return name;
    }

    @Override
    protected void after() {
        for (String name : names) {
            // A failing delete is swallowed so the remaining models are still deleted and the
            // test's own outcome is not hidden.
            try {
                if (graphManager.graphExists(name)) {
                    graphManager.deleteGraph(name);
                }
            } catch (RuntimeException e) {
                // left for the end of the run
            }
        }
    }

    /**
     * Runs the job and checks that it fails with the given text in the message of the failure or
     * of one of its causes.
     */
    static void expectFailure(Runnable job, String messagePart) {
        try {
            job.run();
        } catch (RuntimeException e) {
            // The whole cause chain is searched. String.valueOf turns a null message into "null"
            // instead of throwing.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (String.valueOf(t.getMessage()).contains(messagePart)) {
                    return;
                }
            }
            // A failure with other text is rethrown with the original as its cause.
            throw new AssertionError("expected \"" + messagePart + "\"", e);
        }
        // Reached only when the job finished without throwing.
        fail("expected a failure with \"" + messagePart + "\"");
    }
}
