/*
 * Reads a property of an edge's target node. The script form always uses the updated edge, and at
 * runtime getValue applies getProperty to the edge's object.
 */
package com.g1.dcg.graph.tinkerpop.expression.argument;

import com.g1.dcg.graph.DcgEdge;
import com.g1.dcg.graph.DcgPropertyContainer;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name = "TargetNodePropertyArgument")
public class TargetNodePropertyArgument extends Argument {

    private static final long serialVersionUID = -5050132372845210670L;

    public TargetNodePropertyArgument() {
        super();
    }

    public TargetNodePropertyArgument(String value) {
        this.value = value;
    }

    @Override
    public StringBuilder appendArgument(StringBuilder stringBuilder, boolean useValueAfterUpdate) {
        // useValueAfterUpdate is ignored: the target node is always read from itemAfter.
        stringBuilder.append("itemAfter.getObject().getProperty('");
        appendEscaped(stringBuilder, value);
        stringBuilder.append("')");

        return stringBuilder;
    }

    /**
     * Escapes backslash, quote, CR and LF so that the name stays inside its quotes; a null name is
     * written as null.
     */
    private static void appendEscaped(StringBuilder stringBuilder, String text) {
        if (text == null) {
            stringBuilder.append(text);
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\' -> stringBuilder.append("\\\\");
                case '\'' -> stringBuilder.append("\\'");
                case '\n' -> stringBuilder.append("\\n");
                case '\r' -> stringBuilder.append("\\r");
                default -> stringBuilder.append(c);
            }
        }
    }

    @Override
    public Object getValue(DcgPropertyContainer item) {
        // The item must be a DcgEdge; a node throws ClassCastException. The "_stp_" fallbacks then
        // apply to the target node.
        return getProperty(((DcgEdge) item).getObject());
    }
}
