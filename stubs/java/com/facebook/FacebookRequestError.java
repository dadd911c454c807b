/* Stand-in for the error of a Graph request: not the vendor's code. Holds a code, a type and a
 * message. */
package com.facebook;

public final class FacebookRequestError {
    private final int errorCode;
    private final String errorType;
    private final String errorMessage;

    public FacebookRequestError(int errorCode, String errorType, String errorMessage) {
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "FacebookRequestError{errorCode=" + errorCode + ", errorType=" + errorType
                + ", errorMessage=" + errorMessage + "}";
    }
}
