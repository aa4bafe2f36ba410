/*
 * Checks how the settings classes' initialize reads malformed XML. The errors helper requires
 * validation to fail and returns the ValidationResults text, which the tests compare in full or by
 * prefix. The last test checks the path arithmetic of getRelativeXPath.
 */
package com.g1.component.graph;

import static com.g1.component.graph.StageSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.g1.dcg.stage.ValidationResults;

import java.util.List;

import org.junit.Test;

/**
 * How the stages' settings XML is read and validated.
 */
public class StageSettingsTest {

    /**
     * The XML is the assertion message, so a wrongly passing case shows its input.
     */
    private static String errors(AbstractGraphSettings settings, String xml) {
        ValidationResults results = settings.initialize(xml);
        assertFalse(xml, results.isSuccess());
        return results.toString();
    }

    @Test
    public void settingsOfAnotherStageOrNoXmlAreRejected() {
        // Seven settings classes each get a root element named after none of them and must report
        // missing configuration.
        for (AbstractGraphSettings settings : List.of(new WriteToGraphSettings(), new ImportToGraphSettings(),
                new ReadFromGraphSettings(), new QueryGraphSettings(), new DeleteFromGraphSettings(),
                new MergeEntitiesSettings(), new SplitEntitySettings())) {
            assertTrue(settings.getClass().getSimpleName(), errors(settings, "<OtherSettings><graph name='m'/></OtherSettings>")
                    .startsWith("[Stage is missing the required configuration settings"));
        }
        // The unclosed root makes parsing fail, and the parser's exception name appears in the
        // results text.
        assertTrue(errors(new DeleteFromGraphSettings(), "<DeleteFromGraphSettings>").contains("DocumentException"));
    }

    @Test
    public void aMissingModelNameIsReported() {
        // The first case has a graph element without a name, and its error cites the element's
        // path; in the second, a missing graph element yields two errors.
        assertEquals("[Settings is missing name attribute at /DeleteFromGraphSettings/graph]",
                errors(new DeleteFromGraphSettings(), "<DeleteFromGraphSettings><graph/></DeleteFromGraphSettings>"));
        assertEquals("[Settings is missing graph element at /ReadFromGraphSettings, Missing graph name]",
                errors(new ReadFromGraphSettings(), "<ReadFromGraphSettings/>"));
        assertEquals("[Missing graph name]", errors(new QueryGraphSettings(), "<QueryGraphSettings/>"));
    }

    @Test
    public void writeSettingsReportAnInvalidLabelTypeAndConditionsWithoutScript() {
        // Literal is not an accepted labelType, and dropping the empty script element leaves
        // conditions without one; both errors are reported in that order.
        String xml = StageSupport.peopleSettings("m", "<option id='clearGraph'>false</option>", "ALWAYS",
                "labelType='Literal' label='WORKS_AT'", "").replace("<script></script>", "");
        String errors = errors(new WriteToGraphSettings(), xml);
        assertTrue(errors, errors.startsWith("[Invalid labelType setting: Literal, Settings is missing script element at "
                + "/WriteToGraphSettings/edges/edge/conditions"));
    }

    @Test
    public void importSettingsNeedTwoPortsInOrder() {
        String fields = "<fields>" + field("Id") + "</fields>";
        String base = ImportToGraphStageTest.importSettings("m", "");
        // The 8 added to the index is the length of "</ports>", so the slice spans the whole ports
        // block.
        String ports = base.substring(base.indexOf("<ports>"), base.indexOf("</ports>") + 8);
        assertEquals("[Settings has incorrect port count: 1]", errors(new ImportToGraphSettings(),
                base.replace(ports, "<ports><port id='0'>" + fields + "</port></ports>")));
        // Reversed port ids give one error for each position.
        assertEquals("[Settings for first port should be 0, Settings for second port should be 1]",
                errors(new ImportToGraphSettings(), base.replace(ports,
                        "<ports><port id='1'>" + fields + "</port><port id='0'>" + fields + "</port></ports>")));
    }

    @Test
    public void splitSettingsRejectTwoTargetsOfTheSameTypeAndLabel() {
        String entity = "<entity type='Employee' labelSource='Badge'/>";
        // The same entity element twice is rejected.
        assertEquals("[Two node with same entity type and id is not allowed.]", errors(new SplitEntitySettings(),
                "<SplitEntitySettings><graph name='m'/><sourceEntity id='PersonId' type='Person'/>"
                        + "<targetEntity><entities>" + entity + entity + "</entities></targetEntity>"
                        + "</SplitEntitySettings>"));
    }

    @Test
    public void settingsPathsAreMadeRelativeToTheirParentField() {
        // Examples: a child of the base gives ./x, a sibling gives ../y, and an ancestor two
        // levels up gives ../..
        assertEquals("./x", WriteToGraphSettings.getRelativeXPath("a", "a/x"));
        assertEquals("../y", WriteToGraphSettings.getRelativeXPath("a/x", "a/y"));
        assertEquals("../..", WriteToGraphSettings.getRelativeXPath("a/b/c", "a"));
        // "./a/" normalises to the base itself, giving "."; a null base treats the path as a
        // child, and two plain names are treated as siblings.
        assertEquals(".", WriteToGraphSettings.getRelativeXPath("a", "./a/"));
        assertEquals("./b", WriteToGraphSettings.getRelativeXPath(null, "b"));
        assertEquals("../PersonName", WriteToGraphSettings.getRelativeXPath("PersonId", "PersonName"));
    }
}
