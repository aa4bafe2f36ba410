package com.g1.cdq.util;

/**
 * Null-safe string helpers.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * @return true for null, the empty string and text of whitespace only
     */
    public static boolean isBlank(String s) {
        // trim() removes every char up to U+0020, so text made only of control characters counts
        // as blank too.
        return s == null || s.trim().isEmpty();
    }

    /**
     * Removes every character that is not a letter or a digit, e.g. "My Flow-2" gives "MyFlow2".
     * Null gives null.
     */
    public static String stripNonAlphaNumeric(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Letters and digits of every script are kept, not only ASCII: "é1" stays "é1".
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The text form of the value; null gives null rather than "null".
     */
    public static String toString(Object o) {
        return o == null ? null : o.toString();
    }

    /**
     * {@link String#substring(int, int)} that gives null for a null string.
     */
    public static String substring(String s, int beginIndex, int endIndex) {
        // The indexes are still checked, so a non-null string with bad bounds throws.
        return s == null ? null : s.substring(beginIndex, endIndex);
    }
}
