/* Stand-in for Tapjoy's request error: not the vendor's code. Carries the code and message of a failed request. */
package com.tapjoy;

public class TJError {
    final int code;
    final String message;

    TJError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "TJError " + code + ": " + message;
    }
}
