package com.g1.dcg.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.g1.dcg.graph.metadata.GraphCounts;

import org.junit.Test;

public class ModelLifecycleTest {

    private final GraphManagerImpl graphManager = ModuleContext.bean(GraphManagerImpl.class);

    @Test
    public void createListAndDelete() {
        String name = ModuleContext.newModelName("lifecycle");
        graphManager.createGraph(name);

        assertTrue(graphManager.listGraphs().contains(name));
        GraphCounts counts = graphManager.listGraphsWithCounts().stream()
                .filter(c -> c.getGraphName().equals(name)).findFirst().get();
        assertEquals(0, counts.getNodeCount());

        graphManager.deleteGraph(name);
        assertFalse(graphManager.listGraphs().contains(name));
    }
}
