/*
 * Hosts a native GL game and drives its lifecycle. onCreate loads the native library named by
 * m_libName, registers the activity with ContextManager and runs native init once. Later lifecycle
 * callbacks pass start, stop, pause and resume to the GL view and to overridable focus and
 * visibility hooks. In multi-window mode on API 24+, the view keeps rendering through onPause. The
 * view arrives through setContentView, which also installs the inset listener. An optional
 * orientation listener queues angles to native code on the GL thread, and a destroy that is not a
 * configuration change ends the process.
 */
package com.telneza.SampleApp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Trace;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;

import com.telneza.Kickoff.ContextManager;
import com.telneza.Kickoff.TASDK;

public class GL2JNIActivity extends Activity {
    /**
     * Created only when startGame runs with the accelerometer enabled; onDestroy disables it.
     */
    private OrientationEventListener m_orientationListener;
    /**
     * Set only by setContentView and null before that, so every forward to the view first checks
     * for null.
     */
    private GL2JNIView m_view;
    /**
     * True between onStart and onStop; keepRenderingOnPause and onMultiWindowModeChanged read it.
     */
    protected boolean m_windowStarted = false;
    public GL2JNIView getGL2JNIView(){
        return m_view;
    }

    /**
     * The default resource path is cached on first use, so this only takes effect if it is called
     * before GL2JNILib.getResourcePath first runs.
     */
    public void setResourcePath(String path){
        GL2JNILib.setResourcePath(path);
    }

    /**
     * Passed to System.loadLibrary in startGame, so setLibName only matters if it is called before
     * onCreate reaches startGame.
     */
    String m_libName = "gl2jni";
    public void setLibName(String libName){
        m_libName = libName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyGameWindowPolicy();
        // Registers this activity for GL2JNILib helpers, such as createView, getResourcePath and
        // setCurrentContext, which fetch it through ContextManager.getActivityNonNull.
        ContextManager.setActivity(this);
        Trace.beginSection("startGame");
        startGame();
        Trace.endSection();
    }

    protected boolean isSideLoaded(Context context) {
        // A null installer or any installer package other than the store's counts as side-loaded.
        final String installer = context.getPackageManager()
                .getInstallerPackageName(context.getPackageName());
        return installer == null || ! installer.equals("com.android.vending");
    }

    protected void redirectToGooglePlay(){
        final String appPackageName = getPackageName();
        // The market: scheme is tried first; if no activity handles it, the https store page opens
        // instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Start the installer if it exists and has not started.
     */
    boolean startInstallerIfPresent(){
        try {
            String clsName = getPackageName() + ".installer.GameInstaller";
            // The installer class is looked up by name, package name plus
            // ".installer.GameInstaller"; a missing class lands in the ClassNotFoundException
            // branch and returns false.
            Class<?> installerClass = Class.forName(clsName);
            boolean sbStarted = false;
            // Reads the public static sbStarted flag; if the field is missing or unreadable, the
            // installer counts as not started.
            try { sbStarted = installerClass.getField("sbStarted").getBoolean(null); }
            catch (Exception ignored){}
            if(!sbStarted){
                final Intent intent = new Intent();
                intent.setClassName(getPackageName(), clsName);
                Log.d("GL2JNIActivity", "startActivity: " + clsName);
                // Returns true only when the installer was launched. An installer that has already
                // started, or any other error, falls through to false.
                startActivityForResult(intent, 0);
                return true;
            }
        } catch (ClassNotFoundException ignored) {

        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    public void queueGLViewEvent(final Runnable r){
        // The runnable runs on the GL thread through the view's queue; with no view yet it is
        // dropped.
        if(m_view != null) {
            m_view.queueEvent(r);
        }
    }

    /**
     * Guards GL2JNILib.init and initJNI so they run once per activity instance, from either
     * startGame or onConfigurationChanged.
     */
    boolean m_isInitialized = false;
    protected void startGame(){
        startGame(true);
    }

    protected void startGame(boolean enableAccelerometer){
        Log.d("TFM", "TimeTrack: startGame");
        // The library must be loaded before any GL2JNILib native method is called, or those calls
        // fail with UnsatisfiedLinkError.
        System.loadLibrary(m_libName);
        Log.d("TFM", "TimeTrack: load library end");
        TASDK.trackStartStep("load_lib");
        if(enableAccelerometer) {
            m_orientationListener = new MyOrientationEventListener(this);
        }
        if(!m_isInitialized) {
            GL2JNILib.init();

            GL2JNILib.initJNI();

            m_isInitialized = true;
        }
        Log.d("TFM", "TimeTrack: startGame end");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Repeats the startGame guard, so native init runs here only if startGame has not yet done
        // it.
        if(!m_isInitialized) {
            GL2JNILib.init();

            GL2JNILib.initJNI();

            m_isInitialized = true;
        }
    }

    protected boolean keepRenderingOnPause() {
        // Example: on API 24+, started and in split screen, this gives true, because the paused
        // activity is still visible.
        return m_windowStarted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode();
    }

    @Override
    protected void onStart() {
        super.onStart();
        m_windowStarted = true;
        if(m_view != null){
            m_view.onResume();
        }
        onGameVisibilityChanged(true);
    }

    @Override
    protected void onStop() {
        // The flag is cleared first, then the visibility hook runs before the view pauses.
        m_windowStarted = false;
        onGameVisibilityChanged(false);
        if(m_view != null){
            m_view.onPause();
        }
        super.onStop();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Entering multi-window while started resumes the view and visibility, which an earlier
        // onPause outside multi-window may have stopped.
        if (isInMultiWindowMode && m_windowStarted) {
            if(m_view != null){
                m_view.onResume();
            }
            onGameVisibilityChanged(true);
        }
    }

    @Override
    protected void onPause() {
        // The focus-lost hook always fires; the visibility hook and the view pause are skipped
        // while rendering must continue.
        onGameFocusLost();
        if(!keepRenderingOnPause()){
            onGameVisibilityChanged(false);
        }
        if(m_view != null && !keepRenderingOnPause()){
            m_view.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The window cutout policy and the activity registration are applied again on every
        // resume.
        applyGameWindowPolicy();
        ContextManager.setActivity(this);
        if(m_view != null) {
            m_view.onResume();
        }
        onGameFocusResumed();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        if(m_view != null){
            // Whatever the view returns is handed back by getRetainedGameContext; createView
            // passes it into the new GL2JNIView.
            return m_view.retainEGLContextOnRecreation();
        }
        return null;
    }

    public Object getRetainedGameContext(){
        return getLastNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        ContextManager.clearActivity();
        super.onDestroy();
        if(m_orientationListener != null) {
            m_orientationListener.disable();
        }
        // Only a real destroy ends the whole process. Recreation for a configuration change keeps
        // the process and the retained context.
        if (!isChangingConfigurations()) {
            try {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            catch (Exception e) {
                Log.i("TFM", e.toString());
            }
        }
    }

    /**
     * Empty hooks for subclasses. Focus fires from onPause and onResume, visibility from onStart,
     * onStop, onPause and multi-window entry, and insets from the listener set in setContentView.
     */
    protected void onGameFocusLost() {}

    protected void onGameFocusResumed() {}

    protected void onGameVisibilityChanged(boolean visible) {}

    protected void onGameWindowInsetsChanged(int left, int top, int right, int bottom) {}

    private void applyGameWindowPolicy() {
        // Below API 28 the window attributes are left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }

        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Lets the window extend into the short-edge display cutout, so the safe area arrives
        // through onGameWindowInsetsChanged.
        attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(attrs);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // Any view that is not a GL2JNIView throws ClassCastException here.
        m_view = (GL2JNIView)view;
        // Passing this activity lets the pre-R inset path detect multi-window mode.
        GameWindowInsets.install(view, (left, top, right, bottom) -> onGameWindowInsetsChanged(left, top, right, bottom), this);
    }


    class MyOrientationEventListener extends OrientationEventListener{

        MyOrientationEventListener(Context context) {
            super(context);
            // The listener enables itself on construction.
            enable();
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // In landscape the sensor angle is shifted by 90 and wrapped, e.g. 300 becomes 30. An
            // unknown angle (flat device) is passed on as it is.
            if (orientation != ORIENTATION_UNKNOWN
                    && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                orientation = orientation + 90;
                orientation = orientation % 360;
            }
            // A final copy is needed because the lambda cannot capture the reassigned parameter;
            // the native call runs on the GL thread, or is dropped when there is no view.
            int degrees = orientation;
            queueGLViewEvent(() -> GL2JNILib.orientationChanged(degrees));
        }
    }
}
