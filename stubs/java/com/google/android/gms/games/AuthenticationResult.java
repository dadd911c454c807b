/* Stand-in for the Play Games v2 authentication answer: whether the player is signed in. Not the vendor's code. */
package com.google.android.gms.games;

public class AuthenticationResult {

    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    @Override
    public String toString() {
        return "AuthenticationResult{isAuthenticated=" + authenticated + "}";
    }
}
