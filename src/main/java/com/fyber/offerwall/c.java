/*
 * Carries an app id, a user id and an optional security token, filled either directly or from a
 * Builder through its static accessors. toString prints the three values on separate lines and
 * substitutes N/A for a user id or token that is null or empty.
 */
package com.fyber.offerwall;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.utils.StringUtils;

public class c {

    public final String b;
    /**
     * This is the only non-final field, so the user id can be changed after construction.
     */
    public String c;
    public final String d;

    /**
     * Shared default value. Class a's b() tests f against this exact instance.
     */
    public static c a = new c(
            "",
            "",
            null
    );

    public c(@NonNull String appId, @NonNull String userId, @Nullable String securityToken) {
        this.b = appId;
        this.c = userId;
        this.d = securityToken;
    }

    @Override
    public String toString() {
        // The app id is printed as stored, so the default instance prints an empty value after
        // "AppId - ".
        return String.format(
                "AppId - %s\nUserId - %s\nSecurityToken - %s",
                this.b,
                StringUtils.notNullNorEmpty(this.c) ? this.c : "N/A",
                StringUtils.notNullNorEmpty(this.d) ? this.d : "N/A"
        );
    }

    public c(Builder builder) {
        this.b = Builder.a(builder);
        this.c = Builder.b(builder);
        // Builder has no setter for c, so a c built through this constructor always gets a null
        // token.
        this.d = Builder.c(builder);
    }

    public static class Builder {

        public String a;
        public String b;
        public String c;

        public Builder(@NonNull String appId) {
            // Only this path trims the app id; the three-argument constructor stores it unchanged.
            this.a = StringUtils.trim(appId);
        }

        public Builder a(String userId) {
            this.b = userId;
            return this;
        }

        public static String c(Builder builder) {
            return builder.c;
        }

        public static String b(Builder builder) {
            return builder.b;
        }

        public static String a(Builder builder) {
            return builder.a;
        }
    }
}
