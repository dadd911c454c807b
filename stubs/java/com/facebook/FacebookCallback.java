/* Stand-in for the Facebook SDK's result callback of a login, share or gaming dialog: not the
 * vendor's code. */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
