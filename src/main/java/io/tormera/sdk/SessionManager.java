package io.tormera.sdk;

import java.util.Date;

public interface SessionManager extends Store {

    public final class SessionFactory {
        // The session expires after the configured number of seconds, one hour when none is set.
        public static ManifestResult createSession(Manifest adData, Boolean flag) {
            Integer expirySeconds;
            // Example: 7200 seconds gives now plus 7,200,000 ms. The multiplication is int
            // arithmetic, so values above 2,147,483 seconds wrap.
            Date date = new Date(new Date().getTime()
                    + ((expirySeconds = adData.getSettings().getExpirySeconds()) == null ? 3600 : expirySeconds.intValue()) * 1000);
            return new ManifestResult(date, adData, flag);
        }
    }

    void attachConfig(Manifest adData);

    void detachConfig(Manifest adData);

    ManifestResult getSession();
}
