/*
 * Stand-in for the game engine, libgl2jni.so (not part of this tree and not rebuilt).
 * It exports every native method that the Java glue declares, writes each call with its
 * arguments to the device log under the tag "engine" (android.util.Log.i, called through JNI),
 * and returns 0, false or null. It draws, plays and computes nothing.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *s; size_t len, cap; } buf_t;

static void put(buf_t *b, const char *fmt, ...) {
    va_list ap;
    for (;;) {
        size_t room = b->cap - b->len;
        va_start(ap, fmt);
        int n = vsnprintf(b->s + b->len, room, fmt, ap);
        va_end(ap);
        if (n < 0) return;
        if ((size_t) n < room) { b->len += (size_t) n; return; }
        b->cap = b->cap * 2 + (size_t) n + 1;
        b->s = realloc(b->s, b->cap);
    }
}

static void put_str(JNIEnv *env, buf_t *b, jstring s) {
    if (s == NULL) { put(b, "null"); return; }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    put(b, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void put_str_array(JNIEnv *env, buf_t *b, jobjectArray a) {
    if (a == NULL) { put(b, "null"); return; }
    jsize n = (*env)->GetArrayLength(env, a);
    put(b, "[");
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, a, i);
        put(b, i ? ", " : "");
        put_str(env, b, s);
        (*env)->DeleteLocalRef(env, s);
    }
    put(b, "]");
}

static void put_long_array(JNIEnv *env, buf_t *b, jlongArray a) {
    if (a == NULL) { put(b, "null"); return; }
    jsize n = (*env)->GetArrayLength(env, a);
    jlong *v = (*env)->GetLongArrayElements(env, a, NULL);
    put(b, "[");
    for (jsize i = 0; i < n; i++) put(b, "%s%lld", i ? ", " : "", (long long) v[i]);
    put(b, "]");
    (*env)->ReleaseLongArrayElements(env, a, v, JNI_ABORT);
}

static buf_t start(const char *name) {
    buf_t b = { malloc(128), 0, 128 };
    b.s[0] = 0;
    put(&b, "%s(", name);
    return b;
}

/* Closes the argument list and logs the line through android.util.Log.i("engine", line). */
static void emit(JNIEnv *env, buf_t *b) {
    put(b, ")");
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log != NULL) {
        jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
        jstring tag = (*env)->NewStringUTF(env, "engine");
        jstring msg = (*env)->NewStringUTF(env, b->s);
        if (i != NULL) (*env)->CallStaticIntMethod(env, log, i, tag, msg);
        (*env)->DeleteLocalRef(env, tag);
        (*env)->DeleteLocalRef(env, msg);
        (*env)->DeleteLocalRef(env, log);
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    free(b->s);
}

#define BOOL(v) ((v) ? "true" : "false")

/* ---- com.telneza.SampleApp.GL2JNILib ---- */
#define SA(name) Java_com_telneza_SampleApp_GL2JNILib_##name

JNIEXPORT void JNICALL SA(setPaths)(JNIEnv *env, jclass c, jstring res, jstring files, jstring temp) {
    buf_t b = start("setPaths");
    put_str(env, &b, res); put(&b, ", "); put_str(env, &b, files); put(&b, ", "); put_str(env, &b, temp);
    emit(env, &b);
}

#define NOARG(prefix, name) \
    JNIEXPORT void JNICALL prefix(name)(JNIEnv *env, jclass c) { buf_t b = start(#name); emit(env, &b); }
#define INTARG(prefix, name) \
    JNIEXPORT void JNICALL prefix(name)(JNIEnv *env, jclass c, jint v) { \
        buf_t b = start(#name); put(&b, "%d", (int) v); emit(env, &b); }
#define BOOLARG(prefix, name) \
    JNIEXPORT void JNICALL prefix(name)(JNIEnv *env, jclass c, jboolean v) { \
        buf_t b = start(#name); put(&b, "%s", BOOL(v)); emit(env, &b); }
#define FOURINT(prefix, name) \
    JNIEXPORT void JNICALL prefix(name)(JNIEnv *env, jclass c, jint a, jint x, jint y, jint d) { \
        buf_t b = start(#name); put(&b, "%d, %d, %d, %d", (int) a, (int) x, (int) y, (int) d); emit(env, &b); }

NOARG(SA, releaseGLThread)
NOARG(SA, init)
NOARG(SA, initGL)
NOARG(SA, initJNI)
NOARG(SA, destroy)
NOARG(SA, step)
NOARG(SA, onCopyResourceSuccess)
NOARG(SA, getViewSettings)
INTARG(SA, setNumExtraContext)
INTARG(SA, setRendererType)
INTARG(SA, orientationChanged)
BOOLARG(SA, stateChanged)
FOURINT(SA, touchEvent)

JNIEXPORT jint JNICALL SA(getNumExtraContext)(JNIEnv *env, jclass c) {
    buf_t b = start("getNumExtraContext"); emit(env, &b); return 0;
}
JNIEXPORT jint JNICALL SA(getDriverType)(JNIEnv *env, jclass c) {
    buf_t b = start("getDriverType"); emit(env, &b); return 0;
}
JNIEXPORT void JNICALL SA(resize)(JNIEnv *env, jclass c, jint w, jint h) {
    buf_t b = start("resize"); put(&b, "%d, %d", (int) w, (int) h); emit(env, &b);
}
JNIEXPORT void JNICALL SA(accelerometerEvent)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z) {
    buf_t b = start("accelerometerEvent"); put(&b, "%g, %g, %g", x, y, z); emit(env, &b);
}

/* ---- com.telneza.SampleApp.ResourceAgent ---- */
JNIEXPORT void JNICALL Java_com_telneza_SampleApp_ResourceAgent_setAssetManager(JNIEnv *env, jclass c, jobject am) {
    buf_t b = start("setAssetManager"); put(&b, "%s", am ? "AssetManager" : "null"); emit(env, &b);
}

/* ---- com.telneza.SimpleGame.GL2JNILib ---- */
#define SG(name) Java_com_telneza_SimpleGame_GL2JNILib_##name

FOURINT(SG, onTouchEvent)
FOURINT(SG, setWindowInsets)
NOARG(SG, onActivityQuit)
NOARG(SG, onActivityPause)
NOARG(SG, onTextEditLayout)
NOARG(SG, onBackPressed)
BOOLARG(SG, onActivityResume)
INTARG(SG, onInputFinished)
INTARG(SG, onKeyboardClose)

JNIEXPORT void JNICALL SG(onScrollEvent)(JNIEnv *env, jclass c, jfloat h, jfloat v, jint x, jint y) {
    buf_t b = start("onScrollEvent"); put(&b, "%g, %g, %d, %d", h, v, (int) x, (int) y); emit(env, &b);
}
JNIEXPORT void JNICALL SG(onTextInput)(JNIEnv *env, jclass c, jint handle, jstring text) {
    buf_t b = start("onTextInput"); put(&b, "%d, ", (int) handle); put_str(env, &b, text); emit(env, &b);
}

/* ---- com.telneza.Kickoff.googleJNILib ---- */
#define GJ(name) Java_com_telneza_Kickoff_googleJNILib_##name

BOOLARG(GJ, setAdLoaded)
BOOLARG(GJ, setAdClosed)
BOOLARG(GJ, OnPermissionResult)
NOARG(GJ, onFacebookLoginFailed)
NOARG(GJ, onFacebookLoginCanceled)
NOARG(GJ, onGoogleLoginFailed)
NOARG(GJ, onGoogleLoginCanceled)
INTARG(GJ, onCompeleteGoogleReview)
INTARG(GJ, setBillingCenterConnected)
INTARG(GJ, onInAppPurchaseFailed)

static void strings(JNIEnv *env, const char *name, int n, jstring *s) {
    buf_t b = start(name);
    for (int i = 0; i < n; i++) { put(&b, i ? ", " : ""); put_str(env, &b, s[i]); }
    emit(env, &b);
}

JNIEXPORT void JNICALL GJ(onAdmobVideoAdRewarded)(JNIEnv *env, jclass c, jboolean ok, jstring currency, jint amount, jstring channel) {
    buf_t b = start("onAdmobVideoAdRewarded");
    put(&b, "%s, ", BOOL(ok)); put_str(env, &b, currency); put(&b, ", %d, ", (int) amount); put_str(env, &b, channel);
    emit(env, &b);
}
JNIEXPORT void JNICALL GJ(StatisticalAdRevenue)(JNIEnv *env, jclass c, jlong micros, jstring currency) {
    buf_t b = start("StatisticalAdRevenue"); put(&b, "%lld, ", (long long) micros); put_str(env, &b, currency); emit(env, &b);
}
JNIEXPORT void JNICALL GJ(setFacebookID)(JNIEnv *env, jclass c, jstring id, jstring name, jstring token, jstring photo) {
    jstring s[] = { id, name, token, photo }; strings(env, "setFacebookID", 4, s);
}
JNIEXPORT void JNICALL GJ(setFacebookEmail)(JNIEnv *env, jclass c, jstring id, jstring email) {
    jstring s[] = { id, email }; strings(env, "setFacebookEmail", 2, s);
}
JNIEXPORT void JNICALL GJ(setFacebookFriends)(JNIEnv *env, jclass c, jstring friends) {
    jstring s[] = { friends }; strings(env, "setFacebookFriends", 1, s);
}
JNIEXPORT void JNICALL GJ(setGoogleID)(JNIEnv *env, jclass c, jstring code, jstring name, jstring head, jstring extra) {
    jstring s[] = { code, name, head, extra }; strings(env, "setGoogleID", 4, s);
}
JNIEXPORT void JNICALL GJ(onInAppPurchased)(JNIEnv *env, jclass c, jstring json, jstring signature, jstring sku) {
    jstring s[] = { json, signature, sku }; strings(env, "onInAppPurchased", 3, s);
}
JNIEXPORT void JNICALL GJ(onSubscriptionStatus)(JNIEnv *env, jclass c, jstring sku, jstring token) {
    jstring s[] = { sku, token }; strings(env, "onSubscriptionStatus", 2, s);
}
JNIEXPORT void JNICALL GJ(setSkuDetails)(JNIEnv *env, jclass c, jobjectArray skus, jobjectArray prices,
                                         jobjectArray currencies, jlongArray micros) {
    buf_t b = start("setSkuDetails");
    put_str_array(env, &b, skus); put(&b, ", "); put_str_array(env, &b, prices); put(&b, ", ");
    put_str_array(env, &b, currencies); put(&b, ", "); put_long_array(env, &b, micros);
    emit(env, &b);
}
