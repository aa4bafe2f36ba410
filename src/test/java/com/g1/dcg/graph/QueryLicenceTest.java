package com.g1.dcg.graph;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class QueryLicenceTest {

    @Test
    public void licensedQueryIsRefused() {
        GraphManagerImpl graphManager = ModuleContext.bean(GraphManagerImpl.class);
        try {
            graphManager.queryGraph(ModuleContext.newModelName("unlicensed"), "graph.traversal().V()", false);
            fail("query ran without a licence");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Product not licensed for Network Analysis Module"));
        }
    }
}
