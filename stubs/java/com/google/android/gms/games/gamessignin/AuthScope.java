/* Stand-in for the Play Games v2 OAuth scopes that requestServerSideAccess may ask for. Not the vendor's code. */
package com.google.android.gms.games.gamessignin;

public enum AuthScope {
    EMAIL,
    OPEN_ID
}
