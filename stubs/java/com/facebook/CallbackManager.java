/* Stand-in for the Facebook callback manager: not the vendor's code. The login, share and
 * friend-finder stand-ins register a handler under the request code of the intent they start; the
 * activity result forwarded here goes to the handler of its request code. */
package com.facebook;

import android.content.Intent;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CallbackManager {
    /** Receives the result of an activity that a stand-in dialog started. */
    public interface ResultHandler {
        /** Returns whether the result was handled. */
        boolean onActivityResult(int resultCode, Intent data);
    }

    public static final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            Log.i(FacebookSdk.TAG, "CallbackManager.create");
            return new CallbackManager();
        }
    }

    private final Map<Integer, ResultHandler> handlers = new ConcurrentHashMap<>();

    private CallbackManager() {
    }

    /** Routes results with this request code to the handler (replacing an earlier one). */
    public void registerCallback(int requestCode, ResultHandler handler) {
        handlers.put(requestCode, handler);
    }

    /**
     * Returns false when no handler is registered for the request code (the result is not ours).
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(FacebookSdk.TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode
                + " data=" + (data == null ? null : data.getExtras()));
        ResultHandler handler = handlers.get(requestCode);
        return handler != null && handler.onActivityResult(resultCode, data);
    }
}
