/*
 * Stores, lists, reads and deletes named queries through the configuration SOAP service, and
 * checks the stored state through GraphManagerImpl. Each test takes a new model name from
 * ModuleContext, so queries saved by one test never show up in another. query() wraps Gremlin text
 * in NamedQuery XML without escaping it.
 */
package com.g1.dcg.graph.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.g1.dcg.graph.GraphManagerImpl;
import com.g1.dcg.graph.ModuleContext;
import com.g1.dcg.graph.silverlight.GraphManagerSilverlightConfigService;
import com.g1.dcg.graph.silverlight.GraphManagerSilverlightConfigServiceImpl;

import java.util.ArrayList;
import java.util.Collections;

import javax.xml.bind.DataBindingException;

import org.junit.Test;

/**
 * Named queries through the configuration SOAP service.
 */
public class NamedQueryTest {

    /**
     * Looked up by its implementation class and used through the service interface.
     */
    private final GraphManagerSilverlightConfigService service = ModuleContext.bean(GraphManagerSilverlightConfigServiceImpl.class);
    private final GraphManagerImpl graphManager = ModuleContext.bean(GraphManagerImpl.class);

    @Test
    public void saveListGetAndDelete() {
        String model = ModuleContext.newModelName("namedQuery");

        assertTrue(service.saveNamedQuery(model, "people", query("g.V().hasLabel('Person')")).isSuccess());
        assertEquals(Collections.singletonList("people"), new ArrayList<>(service.listNamedQueryNames(model).getReturnValues()));
        String xml = service.getNamedQuery(model, "people").getReturnValue();
        assertTrue(xml, xml.contains("<gremlin>g.V().hasLabel('Person')</gremlin>"));

        assertTrue(service.deleteNamedQuery(model, "people").isSuccess());
        assertTrue(service.listNamedQueryNames(model).getReturnValues().isEmpty());
        // After deletion, reading the name yields an empty string.
        assertEquals("", service.getNamedQuery(model, "people").getReturnValue());
    }

    @Test
    public void savingUnderAnExistingNameReplacesTheQueryOfThatModelOnly() {
        String model = ModuleContext.newModelName("namedQuery");
        String other = ModuleContext.newModelName("namedQuery");
        // Both models hold a query named "q"; resaving in model must change only that model's
        // entry and leave a single name in its list.
        service.saveNamedQuery(model, "q", query("g.V()"));
        service.saveNamedQuery(other, "q", query("g.E()"));

        service.saveNamedQuery(model, "q", query("g.V().limit(1)"));

        assertEquals("g.V().limit(1)", graphManager.getNamedQueryObject(model, "q").customQuery.gremlin);
        assertEquals("g.E()", graphManager.getNamedQueryObject(other, "q").customQuery.gremlin);
        assertEquals(Collections.singletonList("q"), new ArrayList<>(graphManager.listNamedQueryNames(model)));
    }

    @Test
    public void queryXmlWithDoctypeIsRefused() {
        String model = ModuleContext.newModelName("namedQuery");
        try {
            // XML with a DOCTYPE declaring an external entity must raise DataBindingException, and
            // the empty list in the catch shows nothing was stored for the model.
            service.saveNamedQuery(model, "x", "<!DOCTYPE NamedQuery [<!ENTITY e SYSTEM \"file:///etc/passwd\">]>"
                    + "<NamedQuery><customQuery><gremlin>&e;</gremlin></customQuery></NamedQuery>");
            fail("query with a DOCTYPE saved");
        } catch (DataBindingException expected) {
            assertTrue(graphManager.listNamedQueryNames(model).isEmpty());
        }
    }

    /**
     * Text goes in as is, so a script holding '<' or '&' would make malformed XML.
     */
    private static String query(String gremlin) {
        return "<NamedQuery><customQuery><gremlin>" + gremlin + "</gremlin></customQuery></NamedQuery>";
    }
}
