/* Stand-in for the UMP consent request parameters: carries the debug settings. Not the vendor's code. */
package com.google.android.ump;

/**
 * Unlike the UMP library class, this stub has no under-age-of-consent tag.
 */
public class ConsentRequestParameters {

    private final ConsentDebugSettings debugSettings;

    private ConsentRequestParameters(ConsentDebugSettings debugSettings) {
        this.debugSettings = debugSettings;
    }

    @Override
    public String toString() {
        return "ConsentRequestParameters{debugSettings=" + debugSettings + "}";
    }

    public static class Builder {

        private ConsentDebugSettings debugSettings;

        public Builder() {
        }

        public Builder setConsentDebugSettings(ConsentDebugSettings settings) {
            this.debugSettings = settings;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(debugSettings);
        }
    }
}
