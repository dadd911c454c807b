/* Stand-in for Fyber's string helpers: not the vendor's code. */
package com.fyber.utils;

public final class StringUtils {
    private StringUtils() {
    }

    /** True when the text is neither null nor empty. */
    public static boolean notNullNorEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    /** The text without leading and trailing white space; null stays null. */
    public static String trim(String text) {
        return text == null ? null : text.trim();
    }
}
