/* Stand-in for the Play services Tasks API: the listener told when a Task finishes in any way. Not the vendor's code. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
