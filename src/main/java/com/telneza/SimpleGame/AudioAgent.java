/*
 * Gives static, null-guarded access to one SoundPlayer for sound effects and background music.
 * initialize must run first. Until then, and after destroy, every call does nothing and each
 * boolean query returns false.
 */
package com.telneza.SimpleGame;

public class AudioAgent {
    private static final String TAG = AudioAgent.class.getSimpleName();
    /**
     * Set by initialize and cleared by destroy. While it is null, audio calls are ignored.
     */
    private static SoundPlayer soundPlayer = null;

    public static void initialize() {
        soundPlayer = SoundPlayer.getInstance();
    }

    public static void pause() {
        if (soundPlayer != null)
            soundPlayer.pause();
    }

    public static void resume() {
        if (soundPlayer != null)
            soundPlayer.resume();
    }

    public static void destroy() {
        if (soundPlayer != null) {
            soundPlayer.destroy();
            // Clearing the reference turns later calls into no-ops until initialize runs again,
            // and a second destroy does nothing.
            soundPlayer = null;
        }
    }

    /**
     * Passes the raw data, its sample rate and its format code to the player under soundId.
     * Returns false when there is no player.
     */
    public static boolean loadSound(int soundId, int sampleRate, int soundFormat, byte[] data) {
        if (soundPlayer != null)
            return soundPlayer.loadSound(soundId, sampleRate, soundFormat, data);
        return false;
    }

    public static boolean playSound(int soundId, boolean loop) {
        if (soundPlayer != null)
            return soundPlayer.playSound(soundId, loop);
        return false;
    }

    public static boolean releaseSound(int soundId) {
        if (soundPlayer != null)
            return soundPlayer.releaseSound(soundId);
        return false;
    }

    public static boolean isPlaying(int soundId) {
        if (soundPlayer != null)
            return soundPlayer.isPlaying(soundId);
        return false;
    }

    public static boolean stopSound(int soundId) {
        if (soundPlayer != null)
            return soundPlayer.stopSound(soundId);
        return false;
    }

    public static void loadBGM() {
        if (soundPlayer != null)
            soundPlayer.loadBGM();
    }

    public static void playBGM(int volume) {
        if (soundPlayer != null)
            soundPlayer.playBGM(volume);
    }

    public static void stopBGM() {
        if (soundPlayer != null)
            soundPlayer.stopBGM();
    }

    public static boolean isBGMPlaying() {
        if (soundPlayer != null)
            return soundPlayer.isBGMPlaying();
        return false;
    }
}
