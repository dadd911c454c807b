/*
 * Drives googlestart's screen recording. initScreenRecord and StartScreenRecord first ask for
 * write permission (code 103), then for capture consent (code 101), and a granted consent starts
 * the shadow MediaRecorder. Calling StartScreenRecord again while recording stops it and passes
 * the file to the media scanner. The tests answer requests through PermissionTest.answer or
 * receiveResult, and Token is the projection the consent screen returns.
 */
package com.telneza.Kickoff;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.telneza.Kickoff.PermissionTest.answer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions.LaunchCookie;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;

import com.telneza.GameTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** Screen recording asks for write permission, then for the capture consent (101), then records. */
public class ScreenRecordTest extends GameTestBase {
    private static final String[] WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The projection token that the system's consent screen puts in its answer. */
    private static class Token extends IMediaProjection.Stub {
        public void start(IMediaProjectionCallback callback) {}
        public void stop() {}
        public boolean canProjectAudio() { return false; }
        public boolean canProjectVideo() { return true; }
        public boolean canProjectSecureVideo() { return false; }
        public int applyVirtualDisplayFlags(int flags) { return flags; }
        public void registerCallback(IMediaProjectionCallback callback) {}
        public void unregisterCallback(IMediaProjectionCallback callback) {}
        public LaunchCookie getLaunchCookie() { return null; }
        public int getTaskId() { return -1; }
        public void setLaunchCookie(LaunchCookie cookie) {}
        public void setTaskId(int taskId) {}
        public boolean isValid() { return true; }
        public void notifyVirtualDisplayCreated(int displayId) {}
    }

    @Before
    public void mountStorage() {
        // Each test starts with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private IntentForResult consent() {
        IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // Every capture-consent request uses code 101; if none is pending, consent is null and
        // this line throws.
        assertEquals(101, consent.requestCode);
        return consent;
    }

    /** With write permission, starts a recording and answers its capture consent. */
    private googlestart answerConsent(int resultCode, Intent data) {
        // With write permission granted up front, StartScreenRecord goes straight to the consent
        // request.
        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        googlestart game = activity;
        game.initScreenRecord();
        game.StartScreenRecord();
        shadowOf(activity).receiveResult(consent().intent, resultCode, data);
        return game;
    }

    @Test
    public void recordingAsksWritePermissionThenCaptureConsent() {
        // The notification request from create is answered first, so the next pending request is
        // the write permission.
        answer(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_GRANTED);
        googlestart game = activity;
        game.initScreenRecord();
        game.StartScreenRecord();
        assertArrayEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(103, answer(activity, WRITE, PERMISSION_DENIED));
        // After a denied write permission nothing else is started, not even the consent screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        game.StartScreenRecord();
        assertEquals(103, answer(activity, WRITE, PERMISSION_GRANTED)); // re-enters StartScreenRecord
        IntentForResult consent = consent();
        MediaProjectionManager projections = activity.getSystemService(MediaProjectionManager.class);
        // The consent request is compared by component with the system's screen-capture intent.
        assertEquals(projections.createScreenCaptureIntent().getComponent(), consent.intent.getComponent());
    }

    @Test
    public void consentRecordsAndTheNextCallStopsAndScansTheFile() {
        googlestart game = answerConsent(Activity.RESULT_OK, new Intent()
                .putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Token()));
        // mediaRecorder is a private field, read by reflection to reach its shadow.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(game, "mediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        String file = recorder.getOutputPath();
        // The output file has a 13-digit name with an mp4 extension, under DCIM/Camera.
        assertTrue(file, file.matches(".*/DCIM/Camera/\\d{13}\\.mp4"));

        game.StartScreenRecord();
        // The recorder is back in its initial state, and the one recorded file has been handed to
        // the scanner.
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());
        assertEquals(Collections.singleton(file), ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void cancelledConsentAsksAgainNextTime() {
        // A cancelled consent with no data records nothing, so the next call asks for consent
        // again under code 101.
        googlestart game = answerConsent(Activity.RESULT_CANCELED, null);

        game.StartScreenRecord();
        consent();
    }
}
