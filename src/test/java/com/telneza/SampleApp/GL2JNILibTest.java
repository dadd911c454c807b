/*
 * Checks GL2JNILib's file setup. setupPaths creates the resource folder and sends it to the engine
 * together with the files and cache folders. copyResourceFiles, run after createView, copies the
 * assets into the resource path. copy() runs one copy and waits for the engine's
 * onCopyResourceSuccess, and asset() reads the expected bytes for comparison.
 */
package com.telneza.SampleApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telneza.GameTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

public class GL2JNILibTest extends GameTestBase {
    @Test
    public void setupPathsCreatesTheFoldersAndSendsThem() {
        String files = activity.getFilesDir().getAbsolutePath();
        String cache = activity.getCacheDir().getAbsolutePath();
        // A null resource path selects the default folder under files/telneza, named by the
        // activity's local class name.
        GL2JNILib.setResourcePath(null);
        GL2JNILib.setupPaths();
        String res = files + "/telneza/" + activity.getLocalClassName();
        // The engine receives the resource, files and cache paths in that order.
        assertTrue(engine().contains("setPaths(" + res + ", " + files + ", " + cache + ")"));
        assertTrue(new File(res, "other_res").isDirectory());

        String custom = new File(cache, "custom").getPath();
        // A path set on the activity replaces the default on the next setupPaths call.
        activity.setResourcePath(custom);
        GL2JNILib.setupPaths();
        assertTrue(engine().contains("setPaths(" + custom + ", " + files + ", " + cache + ")"));
        assertTrue(new File(custom, "other_res").isDirectory());
    }

    @Test
    public void copyResourceFilesCopiesSkipsAndRewrites() throws Exception {
        File res = new File(activity.getCacheDir(), "res");
        GL2JNILib.setResourcePath(res.getPath());
        // The view is created before the copy, which writes under the path set just above.
        GL2JNILib.createView();
        copy();
        File formations = new File(res, "data/formations.txt");
        assertArrayEquals(asset("data/formations.txt"), Files.readAllBytes(formations.toPath()));
        // The asset sound/whistle.mp3 is written as sound/whistle, without its extension.
        assertArrayEquals(asset("sound/whistle.mp3"), Files.readAllBytes(new File(res, "sound/whistle").toPath()));
        assertTrue(log("TA").contains("start_step copy_files"));

        // Unchanged files are skipped by their MD5; a changed one is written again.
        Files.write(formations.toPath(), "changed".getBytes());
        // Only formations.txt, overwritten just above, differs from its asset, so it is the one
        // logged as copied.
        copy();
        assertTrue(log("GL2JNILib").contains("copied data/formations.txt"));
        assertTrue(log("GL2JNILib").contains("skip copy (md5 match) sound/whistle"));
        assertArrayEquals(asset("data/formations.txt"), Files.readAllBytes(formations.toPath()));
    }

    @Test
    public void aFileThatCannotBeCopiedDoesNotStopTheRest() throws Exception {
        File res = new File(activity.getCacheDir(), "blocked");
        GL2JNILib.setResourcePath(res.getPath());
        GL2JNILib.createView();
        // The first listed file's destination is a folder that cannot be replaced.
        assertTrue(new File(res, "data/formations.txt/keep").mkdirs());
        copy();
        // The failure is logged under the tag "tag", and this file is not reported as copied.
        assertTrue(log("tag").contains("Failed to copy asset file: data/formations.txt"));
        assertFalse(log("GL2JNILib").contains("copied data/formations.txt"));
        // The later file is still written despite the earlier failure.
        assertTrue(new File(res, "sound/whistle").isFile());
    }

    /** Runs one copy as the engine starts it and waits until the engine hears it finished. */
    private static void copy() throws InterruptedException {
        // The log is cleared first so that waitFor only matches this run's completion.
        ShadowLog.clear();
        GL2JNILib.copyResourceFiles();
        assertTrue(waitFor("engine", "onCopyResourceSuccess()"));
    }

    private byte[] asset(String path) throws Exception {
        // try-with-resources closes the asset stream after it is read.
        try (InputStream in = activity.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }
}
