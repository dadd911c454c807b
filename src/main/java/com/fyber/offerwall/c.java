package com.fyber.offerwall;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.utils.StringUtils;

public class c {

    public final String b;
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
        // A null or empty user id or token prints as "N/A". The app id prints as it is.
        return String.format(
                "AppId - %s\nUserId - %s\nSecurityToken - %s",
                this.b,
                StringUtils.notNullNorEmpty(this.c) ? this.c : "N/A",
                StringUtils.notNullNorEmpty(this.d) ? this.d : "N/A"
        );
    }

    /**
     * Copies the builder's three fields. The shown builder methods never assign its c field.
     */
    public c(a_2 builder) {
        this.b = a_2.a(builder);
        this.c = a_2.b(builder);
        this.d = a_2.c(builder);
    }

    public static class a_2 {

        public String a;
        public String b;
        public String c;

        /**
         * Only the app id is trimmed. The user id passed to a() is stored untouched.
         */
        public a_2(@NonNull String appId) {
            this.a = StringUtils.trim(appId);
        }

        public a_2 a(String userId) {
            this.b = userId;
            return this;
        }

        public static String c(a_2 builder) {
            return builder.c;
        }

        public static String b(a_2 builder) {
            return builder.b;
        }

        public static String a(a_2 builder) {
            return builder.a;
        }
    }
}
