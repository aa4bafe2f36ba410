/*
 * Renders a property read in TinkerPop style from a configurable container expression, giving null
 * when the property is absent. getValue is inherited, so evaluation at runtime still goes through
 * getProperty.
 */
package com.g1.dcg.graph.tinkerpop.expression.argument;

public class TinkerpopPropertyArgument extends ItemPropertyArgument {
    private final String container;

    public TinkerpopPropertyArgument(String value) {
        // The default container is the expression it.get().
        this(value, "it.get()");
    }

    public TinkerpopPropertyArgument(String value, String container) {
        super(value);
        this.container = container;
    }

    @Override
    public StringBuilder appendArgument(StringBuilder stringBuilder, boolean useValueAfterUpdate) {
        // For value "name" and the default container, the output is
        // it.get().property('name').orElse(null); useValueAfterUpdate has no effect.
        stringBuilder.append(container);
        stringBuilder.append(".property('");
        appendEscaped(stringBuilder, value);
        stringBuilder.append("').orElse(null)");
        return stringBuilder;
    }

    /**
     * Escapes backslash, quote, CR and LF for the single-quoted key; a null name is written as
     * null.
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
}
