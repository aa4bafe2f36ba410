package com.g1.dcg.graph.tinkerpop.expression.argument;

import com.g1.dcg.graph.DcgPropertyContainer;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A constant operand: the script gets value as a single-quoted, escaped literal, while getValue
 * returns the raw string and ignores the item.
 */
@XmlRootElement
@XmlType(name = "LiteralArgument")
public class LiteralArgument extends Argument {

    private static final long serialVersionUID = 3953683485413385503L;

    public LiteralArgument() {
        super();
    }

    public LiteralArgument(String value) {
        this.value = value;
    }

    @Override
    public StringBuilder appendArgument(StringBuilder stringBuilder, boolean useValueAfterUpdate) {
        stringBuilder.append('\'');
        appendEscaped(stringBuilder, value);
        stringBuilder.append('\'');
        return stringBuilder;
    }

    @Override
    public Object getValue(DcgPropertyContainer item) {
        // Returned as stored, unescaped and with its case unchanged.
        return value;
    }

    /**
     * Uppercases before escaping, for case-insensitive comparisons; value must be non-null here,
     * unlike appendArgument, because toUpperCase is called on it. The uppercasing follows the
     * default locale.
     */
    public StringBuilder appendArgumentUpperCase(StringBuilder stringBuilder) {
        stringBuilder.append('\'');
        appendEscaped(stringBuilder, value.toUpperCase());
        stringBuilder.append('\'');
        return stringBuilder;
    }

    /**
     * Backslash, quote, CR and LF are escaped, so value a\b becomes 'a\\b' in the script.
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
