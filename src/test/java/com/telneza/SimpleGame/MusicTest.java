package com.telneza.SimpleGame;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telneza.GameTestBase;
import com.telneza.Kickoff.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** The background music, res/raw/splash_test. */
public class MusicTest extends GameTestBase {
    @Before
    public void loadMusic() {
        // The shadow player plays only sources it knows: the raw resource, 60 s long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                        + activity.getPackageName() + "/" + R.raw.splash_test),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioAgent.loadBGM();
        AudioAgent.stopBGM();
    }

    @Test
    public void musicPlaysLoopingAndStops() {
        assertFalse(AudioAgent.isBGMPlaying());
        AudioAgent.playBGM(40);
        assertTrue(AudioAgent.isBGMPlaying());
        // Past its end the music starts over.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        assertTrue(AudioAgent.isBGMPlaying());

        AudioAgent.stopBGM();
        assertFalse(AudioAgent.isBGMPlaying());
    }

    @Test
    public void musicPausesWithTheActivityAndResumesOnlyIfItWasPlaying() {
        AudioAgent.playBGM(40);
        controller.pause();
        assertFalse(AudioAgent.isBGMPlaying());
        // Without audio focus playBGM does nothing.
        AudioAgent.playBGM(40);
        assertFalse(AudioAgent.isBGMPlaying());
        controller.resume();
        assertTrue(AudioAgent.isBGMPlaying());

        AudioAgent.stopBGM();
        controller.pause();
        // The audio thread records on pause whether music was playing; this waits for it.
        assertFalse(AudioAgent.isBGMPlaying());
        controller.resume();
        assertFalse(AudioAgent.isBGMPlaying());
    }
}
