/* Stand-in for Fyber's request errors: not the vendor's code. */
package com.fyber.requesters;

public enum RequestError {
    DEVICE_NOT_SUPPORTED("This device is not supported"),
    CONNECTION_ERROR("No network connection");

    private final String description;

    RequestError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
