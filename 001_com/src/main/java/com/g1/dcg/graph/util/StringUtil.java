package com.g1.dcg.graph.util;

import java.text.StringCharacterIterator;

public class StringUtil {

	/**
	 * Handy function to convert a string with a character to find and the string with which to replace it.  Doesn't use
	 * regexes.
	 * @param s the string to replace found 'chars' with the 'escapeString'
	 * @param escapeString the string with which to replace a found char
	 * @param chars the character to find and replace
	 * @return the given 's' with all occurences of 'chars' replaced by 'escapeString', or null if 's' is null
	 */
	public static String replace(String s, String escapeString, char chars) {
        // A null chars match cannot happen because chars is a primitive; an empty s returns an
        // empty string.
        if (s == null) {
            return null;
        }
        StringBuilder sbuf = new StringBuilder();
        StringCharacterIterator iter = new StringCharacterIterator(s);
        // The iterator returns DONE at once for an empty string, so the loop body never runs. Note
        // that a literal U+FFFF character inside s would also end the loop early.
        char c = iter.current();
        while (c != StringCharacterIterator.DONE) {
            // Every match is replaced, e.g. replace("a.b.c", "\\.", '.') gives "a\\.b\\.c".
            if (c == chars) {
            	sbuf.append(escapeString);
            } else {
            	sbuf.append(c);
            }
            c = iter.next();
        }
        return sbuf.toString();
	}
}
