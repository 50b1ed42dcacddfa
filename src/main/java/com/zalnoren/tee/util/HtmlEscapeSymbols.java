package com.zalnoren.tee.util;

/**
 * Utility class for escaping the "&amp;", "&lt;", "&gt;" and "&quot;" symbols in HTML.
 */
public final class HtmlEscapeSymbols {

    /**
     * List of escaped characters.
     */
    private static final String[][] CHARS_TO_ENTITIES = {{"&", "&amp;"}, {"<", "&lt;"}, {">", "&gt;"}, {"\"", "&quot;"}};

    private HtmlEscapeSymbols() {}

    /**
     * Replaces the escaped characters with their HTML equivalents,
     * such as "&" with "&amp;", "<" with "&lt;"...
     * 
     * @param str the HTML string to escape.
     * @return the escaped string.
     */
    public static String replaceEntities(String str) {
        if (str == null) {
            // Null is passed through unchanged.
            return str;
        }
        for (int i = 0; i < CHARS_TO_ENTITIES.length; ++i) {
            // A string with no such character is not rebuilt.
            if (str.indexOf(CHARS_TO_ENTITIES[i][0]) != -1) {
                str = replaceEntity(str, i);
            }
        }
        return str;
    }

    /**
     * Replace escaped symbols.
     * 
     * @param str string to replace escaped symbols.
     * @param index index of the entity in <code>CHARS_TO_ENTITIES</code>.
     * @return string with escaped symbols.
     */
    private static String replaceEntity(String str, int index) {
        StringBuffer escaped = new StringBuffer();
        // Existing entities are not recognized, so "&amp;" becomes "&amp;amp;".
        int prev = 0,
        curr = -1;
        while ((curr = str.indexOf(CHARS_TO_ENTITIES[index][0], prev)) != -1) {
            escaped.append(str.substring(prev, curr)).append(CHARS_TO_ENTITIES[index][1]);
            // Each key is one character, so scanning resumes just past it.
            prev = curr + 1;
        }
        // When the string ends with the replaced character there is no tail left to copy.
        if (prev < str.length()) {
            escaped.append(str.substring(prev));
        }
        return escaped.toString();
    }

}
