/*
 * Renders a property read from a named script container, such as a map, wrapped in String.valueOf.
 * The useValueAfterUpdate flag is ignored here.
 */
package com.g1.dcg.graph.tinkerpop.expression.argument;

public class GenericPropertyArgument extends ItemPropertyArgument {
    private final String containerName;

    public GenericPropertyArgument(String value, String containerName) {
        super(value);
        this.containerName = containerName;
    }

    @Override
    public StringBuilder appendArgument(StringBuilder stringBuilder, boolean useValueAfterUpdate) {
        stringBuilder.append("String.valueOf(");
        stringBuilder.append(containerName);
        // For containerName "props" and value "a'b", the output is String.valueOf(props['a\'b']).
        stringBuilder.append("['");
        appendEscaped(stringBuilder, value);
        stringBuilder.append("'])");
        return stringBuilder;
    }

    /**
     * Escapes backslash, single quote, CR and LF so that the name stays inside the quoted key. A
     * null text is appended as the four characters null.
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
