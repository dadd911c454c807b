/*
 * Stand-in for the Play services ApiException: a failed Task's exception carrying a status code
 * (4 SIGN_IN_REQUIRED, 7 NETWORK_ERROR, 10 DEVELOPER_ERROR are the ones the stand-ins use).
 * Not the vendor's code. The message reads "<status>: <text>".
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + (message != null ? message : ""));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
