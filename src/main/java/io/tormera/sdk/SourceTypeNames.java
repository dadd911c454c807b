/*
 * Maps source codes 1 to 5 onto STORE, LOCAL_FILE, UNSPECIFIED, OTHER and UNSUPPORTED. There are
 * two variants, and they differ only in how other codes are handled.
 */
package io.tormera.sdk;

public final class SourceTypeNames {

    public static String toSourceName(int type) {
        if (type == 1) {
            return "STORE";
        }
        if (type == 2) {
            return "LOCAL_FILE";
        }
        if (type == 3) {
            return "UNSPECIFIED";
        }
        if (type == 4) {
            return "OTHER";
        }
        if (type != 5) {
            // Any code outside 1 to 5 throws a NullPointerException here.
            throw null;
        }
        return "UNSUPPORTED";
    }

    public static String toSourceNameOrNull(int type) {
        if (type == 1) {
            return "STORE";
        }
        if (type == 2) {
            return "LOCAL_FILE";
        }
        if (type == 3) {
            return "UNSPECIFIED";
        }
        if (type == 4) {
            return "OTHER";
        }
        if (type == 5) {
            return "UNSUPPORTED";
        }
        // Unknown codes give the four-letter string "null", not a null reference, so a caller's
        // null check never matches.
        return "null";
    }
}
