/* Stand-in for the Play services Tasks API: the listener told the result of a Task that succeeded. Not the vendor's code. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
