/*
 * Exercises the saved-visual-query store through QueryRestService on freshly created graph models.
 * Each test makes a uniquely named model with GraphManagerImpl, stores entities built by the query
 * helper, then reads them back through list and get. Writes answer the literal JSON text
 * {"success": true}, and failures come back as an Error JSON string rather than an exception, so
 * the tests compare response entities directly. The later tests tie saved queries to the model's
 * lifecycle: posting null removes one, deleting and recreating the model empties its store, and
 * cloning with the copy flag carries them over.
 */
package com.g1.dcg.graph.visualquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.g1.dcg.graph.GraphManagerImpl;
import com.g1.dcg.graph.ModuleContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.junit.Test;

/**
 * Saved visual queries through the /visual REST service.
 */
public class VisualQueryStoreTest {

    /**
     * The lifecycle tests rely on this REST service and the graph manager working on the same
     * models, so a graph created or deleted through one is seen by the other.
     */
    private final QueryRestService rest = ModuleContext.bean(QueryRestService.class);
    private final GraphManagerImpl graphManager = ModuleContext.bean(GraphManagerImpl.class);

    @Test
    public void saveListGetAndDelete() {
        // A fresh model name per test keeps queries saved by other tests out of the listing, so
        // the single-element and empty checks hold.
        String model = ModuleContext.newModelName("visualQuery");
        graphManager.createGraph(model);

        // Success is asserted on the exact response text, so any change in spacing of the JSON
        // answer breaks this comparison.
        assertEquals("{\"success\": true}", rest.updateVisualQuery(model, "friends", query("friendsOfFriends")).getEntity());
        // The list entity is only known to be a Collection, so it is copied into an ArrayList to
        // compare with a List by equals.
        assertEquals(Collections.singletonList("friends"), new ArrayList<>((Collection<?>) rest.listVisualQueryNames(model).getEntity()));
        // The get entity is the stored VisualQueryEntity itself, so the nested pattern name proves
        // the round trip.
        VisualQueryEntity stored = (VisualQueryEntity) rest.getVisualQuery(model, "friends").getEntity();
        assertEquals("friendsOfFriends", stored.patternQuery.pattern.name);

        assertEquals("{\"success\": true}", rest.deleteVisualQuery(model, "friends").getEntity());
        assertTrue(((Collection<?>) rest.listVisualQueryNames(model).getEntity()).isEmpty());
    }

    @Test
    public void postingNoQueryDeletesItAndMissingQueryOrModelAnswersAnError() {
        String model = ModuleContext.newModelName("visualQuery");
        graphManager.createGraph(model);
        rest.updateVisualQuery(model, "q", query("p"));

        // A null body on update removes the saved query rather than storing an empty one, as the
        // Error answer on the following get shows.
        rest.updateVisualQuery(model, "q", null);

        assertEquals("{\"Error\": \"Query does not exist q\"}", rest.getVisualQuery(model, "q").getEntity());
        // This second fresh name is never created as a graph, so listing it takes the
        // missing-model branch.
        String missing = ModuleContext.newModelName("visualQuery");
        assertEquals("{\"Error\": \"Model does not exist " + missing + "\"}", rest.listVisualQueryNames(missing).getEntity());
    }

    @Test
    public void deletedModelTakesItsVisualQueries() {
        String model = ModuleContext.newModelName("visualQuery");
        graphManager.createGraph(model);
        rest.updateVisualQuery(model, "vq1", query("p"));

        // Recreating under the same name yields no visual queries, so the store follows the
        // graph's lifecycle and not just its name.
        graphManager.deleteGraph(model);
        graphManager.createGraph(model);

        assertTrue(((Collection<?>) rest.listVisualQueryNames(model).getEntity()).isEmpty());
        assertEquals("{\"Error\": \"Query does not exist vq1\"}", rest.getVisualQuery(model, "vq1").getEntity());
    }

    @Test
    public void cloneWithCopyQueriesCopiesVisualQueries() {
        String model = ModuleContext.newModelName("visualQuery");
        String clone = ModuleContext.newModelName("visualQuery");
        graphManager.createGraph(model);
        rest.updateVisualQuery(model, "vq1", query("p"));

        // The clone name comes before the source name, and the test name says true in the third
        // position is what copies the saved queries.
        graphManager.cloneGraphFrom(clone, model, true, false);

        assertEquals(Collections.singletonList("vq1"), new ArrayList<>((Collection<?>) rest.listVisualQueryNames(clone).getEntity()));
        assertEquals("p", ((VisualQueryEntity) rest.getVisualQuery(clone, "vq1").getEntity()).patternQuery.pattern.name);
    }

    /**
     * Only the pattern's name is set, which is all the tests read back to tell stored queries
     * apart.
     */
    private static VisualQueryEntity query(String patternName) {
        VisualQueryEntity entity = new VisualQueryEntity();
        entity.patternQuery = new PatternQueryModel();
        entity.patternQuery.pattern = new Pattern();
        entity.patternQuery.pattern.name = patternName;
        return entity;
    }
}
