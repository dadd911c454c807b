/* Stand-in for the Play Games v2 server-side access answer: carries the one-time server auth code. Not the vendor's code. */
package com.google.android.gms.games.gamessignin;

public class AuthResponse {

    private final String authCode;

    public AuthResponse(String authCode) {
        this.authCode = authCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    @Override
    public String toString() {
        return "AuthResponse{authCode=" + authCode + "}";
    }
}
