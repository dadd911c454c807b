/*
 * Holds static settings for the app: the log tag, the native library name, and four strings that
 * start empty.
 */
package com.telneza.SampleApp;

class config_Android {

    static String s_LOG_TAG = "GL2JNIActivity";

    // Native library name
    static String s_SO_LIB_FILE = "gl2jni";

    static String s_STR_APP_PACKAGE = "";
    static String s_GGI = "";
    static String s_SD_FOLDER = "";
    static String s_VIDEO_FILE_PATH = "";

}
