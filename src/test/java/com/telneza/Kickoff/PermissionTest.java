/*
 * Answers the activity's runtime permission requests the way the system screen would, and checks
 * which answers reach the engine. answer() takes the pending request and grants the permissions in
 * the shadow application when the result is granted. It then delivers the names and results back
 * to the activity and returns the request code. The tests expect 105 for the notification request
 * made on create and 104 for storage.
 */
package com.telneza.Kickoff;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.telneza.GameTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The storage permission for the engine, and the notification permission asked on create. */
public class PermissionTest extends GameTestBase {
    private static final String[] READ = {Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Answers the last permission request as the system's permission screen does; returns its request code. */
    static int answer(Activity activity, String[] perms, int result) {
        // The permission request shows up as a started activity for result; if none is pending,
        // request is null and a later line throws.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (result == PERMISSION_GRANTED) {
            // Later permission checks see this grant on the shadow application; a denied answer
            // leaves the permission ungranted.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        return request.requestCode;
    }

    @Test
    public void notificationAnswerIsOnlyLoggedAndStorageAnswerReachesTheEngine() {
        String[] notify = {Manifest.permission.POST_NOTIFICATIONS};
        assertArrayEquals(notify, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(105, answer(activity, notify, PERMISSION_GRANTED));
        // The notification answer is only logged under TFM; the engine list still holds just the
        // two init calls.
        assertTrue(log("TFM").contains("POST_NOTIFICATIONS permission granted: true"));
        assertEquals("[init(), initJNI()]", engine().toString());

        googlestart.requestStoragePermissions();
        assertArrayEquals(READ, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(104, answer(activity, READ, PERMISSION_DENIED));
        // After a denial the permission is still missing, so a second call asks again under the
        // same code, 104.
        googlestart.requestStoragePermissions();
        assertEquals(104, answer(activity, READ, PERMISSION_GRANTED));
        assertEquals("[init(), initJNI(), OnPermissionResult(false), OnPermissionResult(true)]", engine().toString());

        // Granted: nothing is asked, and no answer is sent.
        googlestart.requestStoragePermissions();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(4, engine().size());
    }

    @Test
    public void cancelledStorageRequestCountsAsGranted() {
        // The notification request from create is answered first, so the next pending request is
        // the storage one.
        answer(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_DENIED);
        googlestart.requestStoragePermissions();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result with no data reaches the engine as a granted answer.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("[init(), initJNI(), OnPermissionResult(true)]", engine().toString());
    }
}
