/* Stand-in for Tapjoy's connect listener: not the vendor's code. Tapjoy.connect answers it on the main thread. */
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure(int code, String message);
}
