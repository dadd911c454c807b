/*
 * Declares the native entry points that the activity calls to pass touch, scroll, text, keyboard,
 * back, lifecycle and window-inset events into native code. The native library must be loaded
 * before any of them is called.
 */
package com.telneza.SimpleGame;

public class GL2JNILib {
        public static native void  onTouchEvent(int id, int x, int y, int action);
        public static native void  onScrollEvent(float hscroll, float vscroll, int x, int y);
        public static native void  onActivityQuit();
        public static native void  onActivityPause();
        public static native void  onActivityResume(boolean lostFocus);
        public static native void  onTextInput(int iHandle, String szText);
        public static native void  onTextEditLayout( );
        public static native void  onInputFinished(int iHandle);
        public static native void  onKeyboardClose(int iHandle);
        public static native void  onBackPressed();
        public static native void  setWindowInsets(int left, int top, int right, int bottom);
}
