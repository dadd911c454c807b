/* Stand-in for the Facebook sharer: not the vendor's code. Only its result type is used. */
package com.facebook.share;

public interface Sharer {
    /** The result of a completed share. */
    final class Result {
        public Result() {
        }
    }
}
