/* Stand-in for the Play services Tasks API: the listener told the exception of a Task that failed. Not the vendor's code. */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
