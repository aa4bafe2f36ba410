/*
 * Checks that entity profile report settings are stored per model and entity type, through the
 * /streams REST service and through the graph manager. Each test creates a model with a fresh
 * generated name, so reports left by other tests never reach its listings. Reports are saved as
 * JSON text, listed as entity type names, read back by type and deleted. The last test shows that
 * saving again replaces a report and that deleting a model takes its reports with it.
 */
package com.g1.dcg.graph.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.g1.dcg.graph.GraphManagerImpl;
import com.g1.dcg.graph.ModuleContext;
import com.g1.dcg.graph.stream.GraphRestService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/**
 * Entity profile report settings through the /streams REST service, which names each report after
 * its entity type.
 */
public class EntityProfileReportTest {

    private final GraphRestService rest = ModuleContext.bean(GraphRestService.class);
    private final GraphManagerImpl graphManager = ModuleContext.bean(GraphManagerImpl.class);

    @Test
    public void saveListGetAndDelete() {
        String model = ModuleContext.newModelName("report");
        graphManager.createGraph(model);

        // The settings JSON is stored as given, and getSettings returns the identical text.
        rest.updateEntityProfileReport(model, "Person", "{\"columns\":[\"name\"]}");
        assertEquals(Collections.singletonList("Person"), new ArrayList<>((Collection<?>) rest.getEntityProfileReports(model).getEntity()));
        PersistentEntityProfileReportSettings report =
                (PersistentEntityProfileReportSettings) rest.getEntityProfileReportsByType(model, "Person").getEntity();
        assertEquals("{\"columns\":[\"name\"]}", report.getSettings());
        assertEquals("Person", report.getEntityType());
        assertEquals(model, report.getGraphName());

        // Delete answers with a map whose success entry is Boolean TRUE. After it the listing is
        // empty, and a get by type gives a null entity rather than an error.
        assertEquals(Boolean.TRUE, ((Map<?, ?>) rest.deleteEntityProfileReport(model, "Person").getEntity()).get("success"));
        assertTrue(((Collection<?>) rest.getEntityProfileReports(model).getEntity()).isEmpty());
        assertNull(rest.getEntityProfileReportsByType(model, "Person").getEntity());
    }

    @Test
    public void postedReportsAreNamedAfterTheirEntityTypes() {
        String model = ModuleContext.newModelName("report");
        graphManager.createGraph(model);

        // Each save is keyed by its entity type, so the two reports are listed under Customer and
        // Product.
        rest.saveEntityProfileReport(model, "Customer", "{\"top\":1}");
        rest.saveEntityProfileReport(model, "Product", "{\"top\":2}");

        assertEquals(Arrays.asList("Customer", "Product"), new ArrayList<>((Collection<?>) rest.getEntityProfileReports(model).getEntity()));
        assertEquals("{\"top\":1}", ((PersistentEntityProfileReportSettings) rest.getEntityProfileReportsByType(model, "Customer").getEntity()).getSettings());
        // Deleting one type leaves the other model-scoped report in place.
        rest.deleteEntityProfileReport(model, "Product");
        assertEquals(Collections.singletonList("Customer"), new ArrayList<>((Collection<?>) rest.getEntityProfileReports(model).getEntity()));
    }

    @Test
    public void savingAgainReplacesAndDeletingModelDeletesItsReports() {
        String model = ModuleContext.newModelName("report");
        String other = ModuleContext.newModelName("report");
        graphManager.createGraph(model);
        // Saving Person twice on the same model keeps only the later settings, so it reads back
        // with top 5.
        graphManager.updateEntityProfileReport("Person", model, "Person", "{}");
        graphManager.updateEntityProfileReport("Person", model, "Person", "{\"top\":5}");
        graphManager.updateEntityProfileReport("Place", model, "Place", "{}");
        // The same type on a second model is expected to be untouched by deleting the first model.
        graphManager.updateEntityProfileReport("Person", other, "Person", "{\"kept\":true}");

        assertEquals("{\"top\":5}", graphManager.getEntityProfileReport(model, "Person").getSettings());
        // Deleting the model removes all of its reports, while the other model's Person report
        // survives.
        graphManager.deleteGraph(model);

        assertTrue(graphManager.getEntityProfileReports(model).isEmpty());
        assertEquals("{\"kept\":true}", graphManager.getEntityProfileReport(other, "Person").getSettings());
    }
}
