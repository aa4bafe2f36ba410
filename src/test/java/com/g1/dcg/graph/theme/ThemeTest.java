/*
 * Saves, lists, reads and deletes themes through the configuration SOAP service, whose results
 * carry a success flag, a single return value or a list of values. Themes are shared across
 * models, so each test generates names of its own. Listings are filtered to those names before
 * they are checked.
 */
package com.g1.dcg.graph.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.g1.dcg.graph.ModuleContext;
import com.g1.dcg.graph.silverlight.GraphManagerSilverlightConfigService;
import com.g1.dcg.graph.silverlight.GraphManagerSilverlightConfigServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Themes through the configuration SOAP service. Themes are global, so each test uses names of its
 * own.
 */
public class ThemeTest {

    private final GraphManagerSilverlightConfigService service = ModuleContext.bean(GraphManagerSilverlightConfigServiceImpl.class);

    @Test
    public void saveListGetAndDelete() {
        String name = ModuleContext.newModelName("theme");

        assertTrue(service.saveTheme(name, "<theme><color>blue</color></theme>").isSuccess());
        assertTrue(service.listThemes().getReturnValues().contains(name));
        assertEquals("<theme><color>blue</color></theme>", service.getTheme(name).getReturnValue());

        assertTrue(service.deleteTheme(name).isSuccess());
        assertFalse(service.listThemes().getReturnValues().contains(name));
        // After delete, getTheme gives a null return value rather than failing.
        assertNull(service.getTheme(name).getReturnValue());
    }

    @Test
    public void savingAgainReplacesAndThemesListByNameWithTheirPermissions() {
        // b is saved before a, yet the listing below expects a first, so themes are listed by name
        // and not by save time.
        String b = ModuleContext.newModelName("themeB");
        String a = ModuleContext.newModelName("themeA");
        service.saveTheme(b, "<theme>1</theme>");
        // The non-ASCII character checks that the theme text comes back unchanged.
        service.saveTheme(a, "<theme>ä</theme>");
        // Saving b again replaces its first content, as the next assertion shows.
        service.saveTheme(b, "<theme>2</theme>");

        assertEquals("<theme>2</theme>", service.getTheme(b).getReturnValue());
        assertEquals("<theme>ä</theme>", service.getTheme(a).getReturnValue());
        List<String> listed = service.listThemes().getReturnValues().stream()
                .filter(n -> n.equals(a) || n.equals(b)).collect(Collectors.toList());
        assertEquals(Arrays.asList(a, b), new ArrayList<>(listed));
        ThemePermissions permissions = service.getThemePermissions().getReturnValue();
        // The global flag is expected to be 4, and theme a's flags 1+2+4+8, that is 15.
        assertEquals(Integer.valueOf(4), permissions.flag);
        assertEquals(Integer.valueOf(1 + 2 + 4 + 8), permissions.themeFlags.get(a));
    }
}
