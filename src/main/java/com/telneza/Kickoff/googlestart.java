/*
 * An Android activity built on Kickoff that keeps a static handle to itself and reads its launch
 * intent to tell an icon launch from a notification launch. It starts third-party SDK modules one
 * numbered step at a time on the UI thread, asks for runtime permissions and records the screen to
 * an MP4 through MediaProjection. Recording runs in order. initScreenRecord must run first to
 * create the recorder and read display metrics. StartScreenRecord then checks write permission and
 * opens the capture consent screen, and onActivityResult gets the projection and starts the
 * recorder. The static fields createFlag, s_app_url and s_lastPushOpenId outlive any single
 * activity instance.
 */
package com.telneza.Kickoff;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;

import com.telneza.SimpleGame.TextEditAgent;
import com.tapjoy.Tapjoy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class googlestart extends Kickoff {
    static private final String TAG = "TFM";

    /**
     * True from onCreate until the end of the first onStart, so the checkAppUrl(false) call in
     * that onStart skips the intent that onCreate has just read.
     */
    static boolean createFlag = true;
    /**
     * Holds the literal "userId" until setUserId replaces it.
     */
    static public String m_USER_ID = "userId";
    /**
     * The launching intent's app_url extra, or empty when the intent has none. Every checkAppUrl
     * call that is not skipped rewrites it.
     */
    static String s_app_url = "";
    /**
     * The last push message id logged, so an intent read again with the same id is not counted
     * twice.
     */
    static String s_lastPushOpenId = "";

    // callback key
    private final static int RECORD_REQUEST_CODE = 101;
    private final static int STORAGE_REQUEST_CODE = 102;
    /**
     * A grant under this code calls StartScreenRecord again.
     */
    private final static int WRITE_STORAGE_REQUEST_CODE = 103;
    /**
     * The answer under this code is passed to native code through googleJNILib.OnPermissionResult.
     */
    private final static int READ_STORAGE_REQUEST_CODE = 104;
    /**
     * The answer under this code is only logged.
     */
    private final static int NOTIFICATION_PERMISSION_REQUEST_CODE = 105;

    /**
     * Set true as soon as a start is requested, then overwritten in onActivityResult with the
     * outcome of the consent and of startRecord.
     */
    private boolean isRecording = false;
    private MediaProjectionManager mediaProjectionManager;
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private int screenWidth;    // video width
    private int screenHeight;   // video height
    private int screenDpi;      // screen dpi
    /**
     * Filled by initScreenRecord and read in onActivityResult, so initScreenRecord must run before
     * any capture result arrives.
     */
    private DisplayMetrics metrics;
    /**
     * Set by initRecorder and read again when stopping, to rebuild the path handed to the media
     * scanner.
     */
    private String videoName;
    private static googlestart s_instance;

    /**
     * The running activity, or null before the first onCreate.
     */
    public static googlestart getInstance() {
        return s_instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set right after super.onCreate, so getInstance returns this activity from here on; a
        // later onCreate replaces it.
        s_instance = this;
        FBSDK.onCreate(getApplicationContext());

        Log.d( TAG, "TimeTrack: onCreate start" );

        createFlag = true;
        // Passing true reads the intent even though createFlag was just set.
        checkAppUrl(true);

        // Request notification permission for Android 13+
        requestNotificationPermissionIfNeeded();

        GoogleSDK.silentSignIn();

        Log.d( TAG, "TimeTrack: onCreate end" );
    }

    // Request notification permission for Android 13+ (API 33)
    private void requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older devices are not
        // asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // The answer comes back under NOTIFICATION_PERMISSION_REQUEST_CODE, where it is
                // only logged.
                requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        NOTIFICATION_PERMISSION_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d( TAG, "TimeTrack: onStart start" );

        // Paired with Tapjoy.onActivityStop in onStop.
        Tapjoy.onActivityStart(this);

        // Skipped on the start that follows onCreate; on a return from the background the intent
        // is read again.
        checkAppUrl(false);

        createFlag = false; // avoid enter foreground from background mistakely

        Log.d( TAG, "TimeTrack: onStart end" );
    }

    @Override
    public void onStop() {
        Tapjoy.onActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "goolestart onResume start");

        super.onResume();

        resetAdmobRetryTimes();

        Log.d(TAG, "goolestart onResume end");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recording still running when the activity goes is given up with it.
        if (mediaRecorder != null) mediaRecorder.release();
        if (virtualDisplay != null) virtualDisplay.release();
        if (mediaProjection != null) mediaProjection.stop();
    }

    // ==================== Internal SDK Initialization Helpers ====================
    // These methods are called from initSDK via switch cases.
    // Each wraps execution in try-catch so one failure doesn't block subsequent steps.

    private static void initUMP() {
        try {
            // The listener is registered before setupUMP so it is in place when the consent update
            // reports. It then sets up reward video and passes EEA consent to Firebase.
            GoogleSDK.setConsentInfoUpdateListener(() -> {
                AdsAgent.setupRewardVideo();
                FirebaseSDK.setFirebaseConsentEEA();
            });
            GoogleSDK.setupUMP();
            trackTA("ump_init", null);
        } catch (Exception e) {
            trackTA("ump_failed", e.getMessage());
        }
    }

    /**
     * Like the other helpers, this one sends a "<name>_init" event on success or "<name>_failed"
     * with the exception message. Only Exception is caught.
     */
    private static void initFacebookSDK() {
        try {
            FBSDK.initialize();
            FBSDK.trackAppActivated();
            trackTA("facebook_sdk_init", null);
        } catch (Exception e) {
            trackTA("facebook_sdk_failed", e.getMessage());
        }
    }

    private static void initFirebaseSDK() {
        try {
            FirebaseSDK.initialize();
            trackTA("firebase_sdk_init", null);
        } catch (Exception e) {
            trackTA("firebase_sdk_failed", e.getMessage());
        }
    }

    private static void initAdjustSDK() {
        try {
            DataTracking.setupAdjust("");
            trackTA("adjust_sdk_init", null);
        } catch (Exception e) {
            trackTA("adjust_sdk_failed", e.getMessage());
        }
    }

    private static void initGoogleSDK() {
        try {
            GoogleSDK.initialize(ContextManager.getActivity());
            trackTA("google_sdk_init", null);
        } catch (Exception e) {
            trackTA("google_sdk_failed", e.getMessage());
        }
    }

    private static void initBillingSDK() {
        try {
            IAPBroker.start();
            trackTA("billing_sdk_init", null);
        } catch (Exception e) {
            trackTA("billing_sdk_failed", e.getMessage());
        }
    }

    private static void createTextEditor() {
        try {
            TextEditAgent.initialize();
            trackTA("text_editor_init", null);
        } catch (Exception e) {
            trackTA("text_editor_failed", e.getMessage());
        }
    }

    /**
     * Initialize one SDK module on the UI thread, selected by step value (0-8).
     *
     * Step meanings:
     *   0 - initUMP
     *   1 - initFacebookSDK
     *   2 - initFirebaseSDK
     *   3 - initAdjustSDK
     *   4 - initGoogleSDK
     *   5 - initBillingSDK
     *   6 - createTextEditor
     *   7 - trackAdWordsStart
     *   8 - initHelpshift
     */
    public static void initSDK(int step) {
        // Logged before the activity check, so the line appears even for a step that is then
        // dropped.
        Log.d(TAG, "TimeTrack: initSDK at step " + step);
        try {
            Activity activity = ContextManager.getActivity();
            // Without a valid activity the step is dropped silently and is not retried, so the
            // caller must call again.
            if (!ContextManager.isActivityValid(activity)) return;
            // Off the UI thread the switch runs later, outside this try, so the outer catch covers
            // only getting the activity and posting the work.
            activity.runOnUiThread(() -> {
                // Steps are independent here: their order is set by the caller, and values outside
                // 0 to 8 do nothing.
                switch (step) {
                    case 0:
                        initUMP();
                        break;
                    case 1:
                        initFacebookSDK();
                        break;
                    case 2:
                        initFirebaseSDK();
                        break;
                    case 3:
                        initAdjustSDK();
                        break;
                    case 4:
                        initGoogleSDK();
                        break;
                    case 5:
                        initBillingSDK();
                        break;
                    case 6:
                        createTextEditor();
                        break;
                    case 7:
                        DataTracking.trackAdWordsStart();
                        break;
                    case 8:
                        HelpShiftSDK.initHelpshift();
                        break;
                    default:
                        break;
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Track SDK init step events via TA.
     */
    private static void trackTA(String step, String reasonMsg) {
        // Events are sent only when the TA level is above zero; otherwise init outcomes go
        // unrecorded.
        if (TASDK.getLevel() > 0) {
            // The reason key is present only for failures.
            Map<String, String> props = new ArrayMap<>();
            props.put("step", step);
            props.put("first_open", TASDK.getFirstOpen());
            if (reasonMsg != null) {
                props.put("reason", reasonMsg);
            }
            TASDK.trackEvent("client_start", props);
        }
    }

    // ==================== End Internal SDK Initialization Helpers ====================

    private String getAppUrl(){
        try {
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            // A null Bundle throws here and is caught, so missing extras and a missing key both
            // give null.
            return bundle.getString("app_url");
        }catch(Exception e){
            Log.d(TAG, "get app url exception");
            return null;
        }
    }

    private String getPushMessageId(){
        try {
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            // Same null rules as getAppUrl, but for the push_msg_id extra.
            return bundle.getString("push_msg_id");
        }catch(Exception e){
            Log.d(TAG, "get push msg id exception");
            return null;
        }
    }

    protected void checkAppUrl(boolean checkOpenAgain) {
        // Skips only a call made with false while createFlag is still true, which is the onStart
        // right after onCreate.
        if (!checkOpenAgain && createFlag) {
            // Skip checking for the first time
            return;
        }

        String appUrl = getAppUrl();
        // No app_url counts as an icon launch and clears any URL kept from an earlier launch.
        if (appUrl == null) {
            Log.d(TAG, "app launched by icon");
            s_app_url = "";
            return;
        }

        Log.d(TAG, "app launched by notification");
        s_app_url = appUrl;

        // Log push_open event with Firebase (deduplicate by push_msg_id)
        String pushMsgId = getPushMessageId();
        // Logged only when the id is non-empty and differs from the last one. For example, id "a"
        // is logged once; the same intent read again in a later onStart is not logged; a new id
        // "b" is logged.
        if (pushMsgId != null && !pushMsgId.isEmpty() && !pushMsgId.equals(s_lastPushOpenId)) {
            s_lastPushOpenId = pushMsgId;
            FirebaseSDK.logPushEvent("push_open", pushMsgId);
        }
    }

    public static void setUserId(String user){
        m_USER_ID = user;
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Toggles recording. Without write permission it only asks and returns. A grant comes back
     * under WRITE_STORAGE_REQUEST_CODE, which calls this method again.
     */
    void StartScreenRecord(){
        // permission lost
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                try {
                    // The request runs on the UI thread through ContextManager. A failure to post
                    // is ignored, and the method still returns without toggling.
                    ContextManager.runOnUiThreadWithActivity(this::CheckAndRequestPermissions);
                }catch (Exception e){
                }
                return;
            }
        }

        // Stopping runs recorder stop, then reset so initRecorder can set it up again next time,
        // then projection stop and display release. The finished file is then given to the
        // scanner.
        if(isRecording) {
            mediaRecorder.stop();
            mediaRecorder.reset();
            mediaProjection.stop();
            virtualDisplay.release();
            isRecording = false;
            insertVideoToMediaStore(getSaveDirectory() + videoName);
        }else{
            // This only opens the consent screen; the recorder starts later in onActivityResult.
            startScreenCapture();
            isRecording = true;
        }
    }

    void initScreenRecord(){
        // One recorder is created here and reused across recordings, because stopping resets it
        // instead of releasing it.
        mediaRecorder = new MediaRecorder();

        //获取real宽高
        metrics = new DisplayMetrics();
        // Reads the default display's size and density, which onActivityResult later passes to
        // setConfig.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    private void startScreenCapture() {
        mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // The user's answer arrives in onActivityResult under RECORD_REQUEST_CODE.
        Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
        startActivityForResult(captureIntent, RECORD_REQUEST_CODE);
    }

    /**
     * These values size both the encoded video and the virtual display.
     */
    public void setConfig(int width, int height, int dpi) {
        screenWidth = width;
        screenHeight = height;
        screenDpi = dpi;
    }


    public boolean startRecord() {
        if (!initRecorder()) {
            // A recorder that failed to prepare has no surface: the capture is given up.
            mediaRecorder.reset();
            mediaProjection.stop();
            return false;
        }
        // The display is created after prepare because the recorder's surface exists only then,
        // and the recorder starts after the display so frames reach it.
        createVirtualDisplay();
        mediaRecorder.start();
        return true;
    }

    private void createVirtualDisplay() {
        // AUTO_MIRROR copies the default display onto the recorder surface; no callback or handler
        // is given.
        virtualDisplay = mediaProjection.createVirtualDisplay(
                "MainScreen",
                screenWidth,
                screenHeight,
                screenDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mediaRecorder.getSurface(),
                null,
                null);
    }

    private boolean initRecorder() {
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // The file is named after the current clock in milliseconds; a clock value of 123456 gives
        // "123456.mp4".
        videoName = System.currentTimeMillis() + ".mp4";
        mediaRecorder.setOutputFile(getSaveDirectory() + videoName);
        mediaRecorder.setVideoSize(screenWidth, screenHeight);    //after setVideoSource(), setOutFormat()
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);    //after setVideoSource(), setOutFormat()
        // 5 * 1024 * 1024 is 5,242,880 bits per second, at 30 frames per second.
        mediaRecorder.setVideoEncodingBitRate(5 * 1024 * 1024);   //设置比特率
        mediaRecorder.setVideoFrameRate(30);  //设置帧率
        try {
            // Only IOException is caught and turned into false, which makes startRecord give up
            // the capture.
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public String getSaveDirectory(){
        // Gives external storage root/DCIM/Camera with a trailing separator, so callers append the
        // file name directly; it is null when storage is not mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory() + File.separator
                    + Environment.DIRECTORY_DCIM
                    + File.separator
                    + "Camera"
                    + File.separator;
        } else {
            return null;
        }
    }

    public void insertVideoToMediaStore(String path){
        // Hands the file already written to the media scanner, which adds it to the media store
        // as a video.
        MediaScannerConnection.scanFile(this, new String[]{path}, new String[]{"video/mp4"}, null);
    }

    public void CheckAndRequestPermissions() {
            // Before API 23 nothing is requested, and when write access is already granted the
            // list stays empty and nothing is sent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<String> permissions = new ArrayList<>();
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (!permissions.isEmpty()) {
                    // Sent with WRITE_STORAGE_REQUEST_CODE so that a grant re-enters StartScreenRecord.
                    requestPermissions(permissions.toArray(new String[permissions.size()]), WRITE_STORAGE_REQUEST_CODE);
                }
            }
    }


    /**
     * If READ_EXTERNAL_STORAGE is already granted, no request is made and OnPermissionResult is
     * never called. Otherwise the answer comes back under READ_STORAGE_REQUEST_CODE.
     */
    static public void requestStoragePermissions() {
        Log.e("TEST_START", "requestStoragePermissions");
        try {
            Activity activity = ContextManager.getActivity();
            if (!ContextManager.isActivityValid(activity)) return;
            activity.runOnUiThread(() -> {
                Log.e("TEST_START", "requestStoragePermissions2.0");
                // Before API 23 nothing is requested and OnPermissionResult is never called.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.e("TEST_START", "requestStoragePermissions2");
                    List<String> permissions = new ArrayList<>();
                    if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    if (!permissions.isEmpty()) {
                        Log.e("TEST_START", "requestStoragePermissions3");
                        activity.requestPermissions(permissions.toArray(new String[permissions.size()]), READ_STORAGE_REQUEST_CODE);
                    }
                }
            });
        } catch (Exception e){
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("TEST_START", "requestStoragePermissions4.0");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            // An empty result array, as when the request is interrupted, counts as not granted.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            Log.i(TAG, "POST_NOTIFICATIONS permission granted: " + granted);
            return;
        }

        if (requestCode == WRITE_STORAGE_REQUEST_CODE) {
            // Only the first result is checked. A grant re-enters StartScreenRecord, which now
            // passes its permission check and toggles.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                StartScreenRecord();
            }
        }
        if(requestCode == READ_STORAGE_REQUEST_CODE){
            // Only an explicit denial reports false. An empty result array falls to the else
            // branch and reports true.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Log.e("TEST_START", "requestStoragePermissions4");
                googleJNILib.OnPermissionResult(false);
            }else{
                googleJNILib.OnPermissionResult(true);
                Log.e("TEST_START", "requestStoragePermissions5");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        // Every activity result reaches the Facebook and Google handlers first, whatever its
        // request code.
        FBSDK.handleActivityResult(requestCode, resultCode, data);
        GoogleSDK.handleActivityResult(requestCode, resultCode, data);
        if (requestCode == RECORD_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The consent's result code and data are exchanged for the projection that will
                // feed the virtual display.
                mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
                // Android 14 and later refuse a capture without a registered callback.
                mediaProjection.registerCallback(new MediaProjection.Callback() {}, null);

                // start recording
                setConfig(metrics.widthPixels,
                        metrics.heightPixels,
                        metrics.densityDpi);
                // A failed prepare leaves this false, so the next StartScreenRecord starts again
                // instead of stopping.
                isRecording = startRecord();
            } else {
                // A declined consent clears the flag that StartScreenRecord had already set true.
                isRecording = false;
            }
        }
    }

    /**
     * Called when the activity enters or leaves multi-window mode.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Skipped while there is no GL view yet.
        if (getGL2JNIView() != null) {
            // Re-apply window insets after the mode change.
            getGL2JNIView().requestApplyInsets();
        }
    }
}
