/* Stand-in for the Graph request method: not the vendor's code. Only GET is used by the game. */
package com.facebook;

public enum HttpMethod {
    GET
}
