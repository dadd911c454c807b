/* Stand-in for the Play services Tasks API: the listener told that a Task was canceled. Not the vendor's code. */
package com.google.android.gms.tasks;

public interface OnCanceledListener {
    void onCanceled();
}
