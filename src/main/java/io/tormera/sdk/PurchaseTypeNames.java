/*
 * Maps type code 1 to iap and 2 to install; any other code throws a NullPointerException.
 */
package io.tormera.sdk;

public final class PurchaseTypeNames {
    public static String typeToString(int type) {
        if (type == 1) {
            return "iap";
        }
        if (type != 2) {
            throw null;
        }
        return "install";
    }
}
