/*
 * Checks what launching the main activity does. The engine receives init() and initJNI() and
 * nothing else, the activity is registered with ContextManager, and the notification permission is
 * requested. A silent sign-in is logged once queued work runs, and a landscape configuration
 * change then keeps the same instance without repeating native init.
 */
package com.telneza.SampleApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.res.Configuration;

import com.telneza.GameTestBase;
import com.telneza.Kickoff.ContextManager;

import org.junit.Test;

public class StartTest extends GameTestBase {
    @Test
    public void launchInitializesTheEngineOnce() {
        assertEquals("[init(), initJNI()]", engine().toString());
        assertSame(activity, ContextManager.getActivity());
        assertTrue(log("TA").contains("start_step load_lib"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The sign-in line appears only after this idle.
        idle();
        assertTrue(log("GoogleSDK").stream().anyMatch(m -> m.startsWith("silentSignIn: ")));

        // A handled configuration change keeps the instance, and native init is not sent again.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertSame(activity, controller.get());
        assertEquals("[init(), initJNI()]", engine().toString());
    }
}
