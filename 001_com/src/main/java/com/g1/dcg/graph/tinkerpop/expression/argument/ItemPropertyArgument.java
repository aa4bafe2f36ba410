/*
 * Reads a property of the item being checked. In script form, useValueAfterUpdate chooses between
 * the itemAfter and itemBefore variables; at runtime getValue reads through getProperty, including
 * its "_stp_" fallbacks.
 */
package com.g1.dcg.graph.tinkerpop.expression.argument;

import com.g1.dcg.graph.DcgPropertyContainer;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name = "ItemPropertyArgument")
public class ItemPropertyArgument extends Argument {

    private static final long serialVersionUID = -2924376714780811237L;

    public ItemPropertyArgument() {
        super();
    }

    public ItemPropertyArgument(String value) {
        this.value = value;
    }

    @Override
    public StringBuilder appendArgument(StringBuilder stringBuilder, boolean useValueAfterUpdate) {

        // The flag selects the state of the item that the script compares, after or before the
        // update.
        if (useValueAfterUpdate) {
            stringBuilder.append("itemAfter.getProperty('");
        } else {
            stringBuilder.append("itemBefore.getProperty('");
        }

        appendEscaped(stringBuilder, value);
        stringBuilder.append("')");

        return stringBuilder;
    }

    /**
     * Escaping keeps the name within the single-quoted argument, so value "it's" is written as
     * 'it\'s'. A null name is written as null.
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
        return getProperty(item);
    }
}
