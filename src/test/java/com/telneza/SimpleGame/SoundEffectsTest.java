/*
 * Drives AudioAgent's sound-effect calls and checks their effect through the SfxPlayer log and
 * isPlaying. Loading, playing, stopping and releasing happen on a separate sound thread. Each step
 * is therefore followed by sfxDone, which queues a stop for an unused id and waits for its log
 * line, relying on the thread handling requests in the order given. The tests cover the byte
 * layout of each format, one-shot and looping playback, release, and silence while the activity is
 * paused.
 */
package com.telneza.SimpleGame;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telneza.GameTestBase;

import org.junit.Test;

/** Sound effects through AudioAgent, as the engine loads and plays them. */
public class SoundEffectsTest extends GameTestBase {
    /**
     * Marker ids start above 9000 while the tests use 501 to 531, so a marker never stops a real
     * sound.
     */
    private static int mark = 9000;

    /** Waits until the sound-effect thread has run what was asked before. */
    private static void sfxDone() throws InterruptedException {
        // A fresh id on each call makes the awaited "stop sound N" line unique, so an earlier
        // marker's line cannot satisfy the wait.
        int id = ++mark;
        AudioAgent.stopSound(id);
        assertTrue(waitFor("SfxPlayer", "stop sound " + id));
    }

    @Test
    public void soundPlaysStopsAndIsReleased() throws Exception {
        // 8-bit mono at 4000 Hz: 80000 bytes last 20 s.
        assertTrue(AudioAgent.loadSound(501, 4000, 0, new byte[80000]));
        assertTrue(AudioAgent.playSound(501, false));
        sfxDone();
        assertTrue(log("SfxPlayer").contains("load sound 501 success"));
        assertTrue(AudioAgent.isPlaying(501));

        assertTrue(AudioAgent.stopSound(501));
        sfxDone();
        assertFalse(AudioAgent.isPlaying(501));

        AudioAgent.playSound(501, false);
        sfxDone();
        assertTrue(AudioAgent.isPlaying(501));
        // Releasing also stops a sound that is playing.
        assertTrue(AudioAgent.releaseSound(501));
        sfxDone();
        assertFalse(AudioAgent.isPlaying(501));

        // A released sound cannot play again.
        AudioAgent.playSound(501, true);
        sfxDone();
        assertTrue(log("SfxPlayer").contains("play sound 501 failed"));
        assertFalse(AudioAgent.isPlaying(501));
    }

    @Test
    public void eachFormatBuildsATrackAndAnUnknownOneNone() throws Exception {
        // 16000 bytes at 4000 Hz: frames and milliseconds per format.
        String[] built = {"sample:16000 length:4000", "sample:8000 length:2000",
                "sample:8000 length:2000", "sample:4000 length:1000"};
        // 16000 bytes at 4000 Hz give 16000 frames (4000 ms) for format 0, 8000 frames (2000 ms)
        // for formats 1 and 2, and 4000 frames (1000 ms) for format 3. Those formats therefore
        // take one, two and four bytes per frame.
        for (int format = 0; format <= 3; format++) {
            AudioAgent.loadSound(510 + format, 4000, format, new byte[16000]);
            sfxDone();
            assertTrue(log("SfxPlayer").contains("load sound " + (510 + format) + " success"));
            assertTrue(log("SfxPlayer").contains(
                    "Sound Track initialize success rate : 4000 " + built[format]));
        }

        // Format 4 matches none of these: the failure is logged, the load is never reported as a
        // success, and nothing plays.
        AudioAgent.loadSound(514, 4000, 4, new byte[16000]);
        AudioAgent.playSound(514, false);
        sfxDone();
        assertTrue(log("SfxPlayer").contains("PlaySound Unknown format"));
        assertTrue(log("SfxPlayer").contains("loadSound 514 failed and try again"));
        assertFalse(log("SfxPlayer").contains("load sound 514 success"));
        assertFalse(AudioAgent.isPlaying(514));
    }

    @Test
    public void aOneShotSoundEndsAfterItsLengthAndALoopDoesNot() throws Exception {
        // 4 bytes of 8-bit mono at 4000 Hz last 1 ms.
        AudioAgent.loadSound(521, 4000, 0, new byte[4]);
        AudioAgent.loadSound(522, 4000, 0, new byte[4]);
        AudioAgent.playSound(521, false);
        AudioAgent.playSound(522, true);
        sfxDone();
        // 20 ms is well past the 1 ms the one-shot sound lasts, yet the looping one is still
        // playing.
        Thread.sleep(20);
        assertFalse(AudioAgent.isPlaying(521));
        assertTrue(AudioAgent.isPlaying(522));

        // A one-shot request restarts a looping sound once.
        AudioAgent.playSound(522, false);
        sfxDone();
        // After the one-shot request the formerly looping sound also ends within 20 ms.
        Thread.sleep(20);
        assertFalse(AudioAgent.isPlaying(522));
    }

    @Test
    public void soundsAreSilentWhileTheActivityIsPaused() throws Exception {
        AudioAgent.loadSound(531, 4000, 0, new byte[40000]);
        AudioAgent.playSound(531, true);
        sfxDone();
        assertTrue(AudioAgent.isPlaying(531));

        // Pausing the activity stops the looping sound.
        controller.pause();
        sfxDone();
        assertFalse(AudioAgent.isPlaying(531));
        // Without audio focus the call still answers true.
        assertTrue(AudioAgent.playSound(531, true));
        sfxDone();
        assertFalse(AudioAgent.isPlaying(531));

        // After resume a play request sounds again.
        controller.resume();
        AudioAgent.playSound(531, true);
        sfxDone();
        assertTrue(AudioAgent.isPlaying(531));
    }
}
