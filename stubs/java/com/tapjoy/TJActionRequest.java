/* Stand-in for Tapjoy's action request: not the vendor's code. Only a parameter type; this stand-in never makes one. */
package com.tapjoy;

public class TJActionRequest {
    TJActionRequest() {
    }
}
