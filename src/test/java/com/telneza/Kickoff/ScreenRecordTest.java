package com.telneza.Kickoff;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.telneza.Kickoff.PermissionTest.answer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.projection.MediaProjectionManager;

import com.telneza.GameTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** K16: screen recording asks for write permission, then for the capture consent (101). */
public class ScreenRecordTest extends GameTestBase {
    private static final String[] WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void recordingAsksWritePermissionThenCaptureConsent() {
        answer(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_GRANTED);
        googlestart game = activity;
        game.initScreenRecord();
        game.StartScreenRecord();
        assertArrayEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(103, answer(activity, WRITE, PERMISSION_DENIED));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        game.StartScreenRecord();
        assertEquals(103, answer(activity, WRITE, PERMISSION_GRANTED)); // re-enters StartScreenRecord
        IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, consent.requestCode);
        MediaProjectionManager projections = activity.getSystemService(MediaProjectionManager.class);
        assertEquals(projections.createScreenCaptureIntent().getComponent(), consent.intent.getComponent());
        // RESULT_OK needs the projection token that only the system's consent screen puts in the answer;
        // Robolectric has no MediaProjection service, so recording and the stop step are not run here.
    }
}
