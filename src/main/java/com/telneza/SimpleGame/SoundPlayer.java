/*
 * Plays background music and sound effects, each on its own HandlerThread. The singleton's public
 * methods forward to a BgmPlayer, which holds one looping MediaPlayer, and to an SfxPlayer, which
 * holds PCM clips in static AudioTracks keyed by sound ID. Most work is posted to the player's
 * AudioExecutor, so most calls return before the audio action happens. Tasks from one caller
 * thread run in posting order, so a load posted before a play is done first. A ringing call
 * triggers pause on both players, and destroy releases the players before ending the threads.
 */
package com.telneza.SimpleGame;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.telneza.Kickoff.ContextManager;
import com.telneza.Kickoff.R;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class SoundPlayer {
	/**
	 * Values a caller passes as aSoundFormat to loadSound; createInstance maps each one to a
	 * channel mask and PCM encoding and rejects any other value.
	 */
	static final int SOUND_FORMAT_MONO8 = 0;
	static final int SOUND_FORMAT_MONO16 = 1;
	static final int SOUND_FORMAT_STEREO8 = 2;
	static final int SOUND_FORMAT_STEREO16 = 3;

	private static final String TAG = SoundPlayer.class.getSimpleName();

	/**
	 * Music and effects get separate threads, so a slow MediaPlayer call does not hold up effect
	 * playback; each player posts only to its own executor.
	 */
	private final AudioExecutor bgmExecutor = new AudioExecutor("BGMExecutor");
	private final AudioExecutor sfxExecutor = new AudioExecutor("SfxExecutor");
	private final BgmPlayer bgmPlayer = new BgmPlayer(bgmExecutor);
	private final SfxPlayer sfxPlayer = new SfxPlayer(sfxExecutor);

	/**
	 * Holder idiom: INSTANCE, with both HandlerThreads, is built on the first getInstance call,
	 * and JVM class initialization makes that happen once across threads.
	 */
	private static class Holder {
		private static final SoundPlayer INSTANCE = new SoundPlayer();
	}

	public static SoundPlayer getInstance() {
		return Holder.INSTANCE;
	}

	/**
	 * API 31 and later use TelephonyCallback on the main executor, and older versions use
	 * PhoneStateListener. Any exception is logged and swallowed, which leaves audio without call
	 * handling.
	 */
	public void initListener(GL2JNIActivity context) {
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService
					(Context.TELEPHONY_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				Log.i(TAG, "register CallState");
				manager.registerTelephonyCallback(context.getMainExecutor(),
						new MyCallStateListener());
			} else {
				Log.i(TAG, "listen PhoneState");
				manager.listen(new MyPhoneStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
			}
		} catch (Exception e) {
			Log.i(TAG, "register listener exception " + e.toString());
		}
	}

	public void loadBGM()
	{
		bgmPlayer.loadBGM();
	}
	
	/**
	 * Skips the request when the game lacks audio focus. BgmPlayer.playBGM repeats this check
	 * because resume reaches it without passing through here.
	 */
	public void playBGM(int volume) {
		if (!GL2JNIActivity.isGameAudioFocused()) {
			return;
		}
		bgmPlayer.playBGM(volume);
	}
	public boolean isBGMPlaying(){
	    return bgmPlayer.isBGMPlaying();
	}
	/**
	 * Pauses rather than releases, so a later playBGM restarts the same player.
	 */
	public void stopBGM()
	{
		bgmPlayer.pauseBGM();
	}

	/**
	 * Only the music records whether it was playing. Effects are stopped, and further plays are
	 * refused until resume.
	 */
	public void pause()
	{
		Log.i(TAG, "stopAll");
		bgmPlayer.pause();
		sfxPlayer.pause();
	}

	public void resume()
	{
		bgmPlayer.resume();
		sfxPlayer.resume();
	}

	/**
	 * Returns true without playing when focus is missing, so the caller cannot tell a skipped
	 * sound from a queued one.
	 */
	public boolean playSound(int soundID, boolean loop) {
		if (!GL2JNIActivity.isGameAudioFocused()) {
			return true;
		}
		return sfxPlayer.playSound(soundID, loop);
	}
	public boolean stopSound(int soundID)
	{
		return sfxPlayer.stopSound(soundID);
	}

	public boolean loadSound(int soundID, int aSampleRate, int aSoundFormat, byte[] aData) {
		return sfxPlayer.loadSound(soundID, aSampleRate, aSoundFormat, aData);
	}

	public boolean releaseSound(int soundID) {
		return sfxPlayer.releaseSound(soundID);
	}

	public boolean isPlaying(int soundID) {
		return sfxPlayer.isPlaying(soundID);
	}

	/**
	 * The players' shutdowns come first so that their release tasks are queued before quitSafely.
	 * releaseBGM also waits for its own task to finish.
	 */
	public void destroy() {
		sfxPlayer.shutdown();
		bgmPlayer.shutdown();
		sfxExecutor.shutdown();
		bgmExecutor.shutdown();
	}

	// ------------------------------------------------------------------------
	// Internal implementation

	private class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String phoneNumber) {
			Log.i(TAG, "onCallStateChanged " + state + " " + phoneNumber);
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				pause();
			}
			super.onCallStateChanged(state, phoneNumber);
		}
	}

	private class MyCallStateListener extends TelephonyCallback implements TelephonyCallback.CallStateListener {
		@Override
		public void onCallStateChanged(int state) {
			Log.i(TAG, "onCallStateChanged " + state);
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				pause();
			}
		}

	} 

	/**
	 * Every task given to the executor runs on one thread, one at a time and in posting order,
	 * which serialises each player's work.
	 */
	private static class AudioExecutor {
		private static final String TAG = AudioExecutor.class.getSimpleName();

		private final HandlerThread audioThread;
		private final Handler audioHandler;

		AudioExecutor(String name) {
			this.audioThread = new HandlerThread(name);
			this.audioThread.start();
			this.audioHandler = new Handler(audioThread.getLooper());
		}

		void run(Callable<Void> task) {
			// On the audio thread the task runs inline. This way a task that calls another player
			// method, as BgmPlayer.resume does with playBGM, runs it at once instead of queueing
			// it behind later messages.
			if (Looper.myLooper() == audioThread.getLooper()) {
				try {
					task.call();
				} catch (Exception exception) {
					Log.e(TAG, "audio thread task failed " + exception);
				}
				return;
			}
			// Exceptions are logged here and never reach the caller, who has already returned.
			audioHandler.post(() -> {
				try {
					task.call();
				} catch (Exception exception) {
					Log.e(TAG, "audio task failed " + exception);
				}
			});
		}

		<T> T call(Callable<T> task, T fallback) {
			// The caller waits for the result. On the audio thread the task must run inline,
			// because waiting on the latch there would block the looper that has to run the task,
			// and the wait would never end.
			if (Looper.myLooper() == audioThread.getLooper()) {
				try {
					return task.call();
				} catch (Exception exception) {
					Log.e(TAG, "audio thread task failed " + exception);
					return fallback;
				}
			}

			// A task that throws leaves fallback in place. An interrupted wait returns whatever
			// value is set at that moment.
			AtomicReference<T> result = new AtomicReference<>(fallback);
			CountDownLatch latch = new CountDownLatch(1);
			audioHandler.post(() -> {
				try {
					result.set(task.call());
				} catch (Exception exception) {
					Log.e(TAG, "audio task failed " + exception);
				} finally {
					latch.countDown();
				}
			});
			try {
				latch.await();
			} catch (InterruptedException exception) {
				// Restores the interrupt flag for the caller and stops waiting; the posted task
				// may still run later.
				Thread.currentThread().interrupt();
				Log.e(TAG, "audio task interrupted " + exception);
			}
			return result.get();
		}

		void shutdown() {
			// quitSafely lets messages that are already due run first, so tasks posted before
			// shutdown still execute. The join returns after at most 300 ms, whether or not the
			// thread has ended.
			audioThread.quitSafely();
			try {
				audioThread.join(300L);
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private static class BgmPlayer {
		private static final String TAG = BgmPlayer.class.getSimpleName();

		private final AudioExecutor audioExecutor;

		/**
		 * Created by loadBGM and cleared by releaseBGM, always on the audio thread and under this
		 * object's monitor.
		 */
		private MediaPlayer mediaPlayer;
		/**
		 * bgmOn records whether music was playing when pause ran, and bgmVolume holds the last
		 * volume passed to playBGM; resume uses both to restart.
		 */
		private boolean bgmOn = false;
		private int bgmVolume = 20;

		BgmPlayer(AudioExecutor audioExecutor) {
			this.audioExecutor = audioExecutor;
		}

		public void loadBGM() {
			audioExecutor.run(() -> {
				try {
					Log.i(TAG, "LoadBGM");
					// MediaPlayer.create returns a prepared player. If it returns null, setLooping
					// throws and the catch logs the exception.
					MediaPlayer newPlayer = MediaPlayer.create(ContextManager.getApplication(), R.raw.splash_test);
					newPlayer.setLooping(true);

					// Keeps the first loaded player, so repeated loads do not replace music
					// already set; the new player is then released.
					synchronized (this) {
						if (null == mediaPlayer) {
							mediaPlayer = newPlayer;
						} else {
							newPlayer.release();
						}
					}
				} catch (Exception exception) {
					Log.e(TAG, "LoadBGM exception " + exception);
				}
				return null;
			});
		}

		public void playBGM(int volume) {
			if (!GL2JNIActivity.isGameAudioFocused()) {
				return;
			}

			audioExecutor.run(() -> {
				try {
					synchronized (this) {
						Log.i(TAG, "PlayBGM 1");
						// Does nothing before loadBGM has run or while music is already playing,
						// so repeated calls neither restart the track nor change its volume.
						if (null == mediaPlayer || mediaPlayer.isPlaying()) {
							return null;
						}
						Log.i(TAG, "PlayBGM 2");
						bgmVolume = volume;
						// Divides by 100 for MediaPlayer's per-channel gain, where 1.0 is full:
						// volume 20 gives 0.2 on both left and right.
						mediaPlayer.setVolume(volume  / 100.0F, volume  / 100.0F);
						mediaPlayer.start();
					}
					Log.i(TAG, "PlayBGM 3");
				} catch (Exception exception) {
					Log.e(TAG, "PlayBGM exception " + exception);
				}
				return null;
			});
		}

		public boolean isBGMPlaying() {
			// Blocks until the audio thread answers, so the result reflects every BGM task posted
			// before it; any error gives false.
			return audioExecutor.call(() -> {
				try {
					synchronized (this) {
						return null != mediaPlayer && mediaPlayer.isPlaying();
					}
				} catch (Exception exception) {
					Log.e(TAG, "check BGM exception  " + exception);
				}
				return false;
			}, false);
		}

		public void pauseBGM() {
			audioExecutor.run(() -> {
				try {
					synchronized (this) {
						if (null != mediaPlayer) {
							Log.i(TAG, "pauseBGM");
							mediaPlayer.pause();
						}
					}
				} catch (Exception exception) {
					Log.e(TAG, "stop BGM exception  " + exception);
				}
				return null;
			});
		}

		public void releaseBGM() {
			// Uses call rather than run, so shutdown returns only after the player is released.
			audioExecutor.call(() -> {
				try {
					synchronized (this) {
						if (null != mediaPlayer) {
							Log.i(TAG, "release BGM");
							mediaPlayer.release();
							mediaPlayer = null;
						}
					}
				} catch (Exception exception) {
					Log.e(TAG, "release BGM exception  " + exception);
				}
				return null;
			}, null);
		}

		public void pause() {
			audioExecutor.run(() -> {
				synchronized (this) {
					// The state is recorded before pausing, because after pause isPlaying reads
					// false and resume could no longer tell whether music had been playing.
					bgmOn = null != mediaPlayer && mediaPlayer.isPlaying();
					if (null != mediaPlayer) {
						mediaPlayer.pause();
					}
					return null;
				}
			});
		}

		public void resume() {
			// Read on the audio thread, after a pending pause has recorded it; playBGM still checks
			// audio focus before restarting.
			audioExecutor.run(() -> {
				if (bgmOn) {
					playBGM(bgmVolume);
				}
				return null;
			});
		}

		public void shutdown() {
			releaseBGM();
		}
	}

	private static class SfxPlayer {
		private static final String TAG = SfxPlayer.class.getSimpleName();

		private final AudioExecutor audioExecutor;

		/**
		 * Loaded clips by sound ID, kept in load order. The map is locked because isPlaying reads
		 * it on the caller's thread while tasks change it on the audio thread.
		 */
		private final Map<Integer, Instance> containers = new LinkedHashMap<>();
		/**
		 * Read and written only inside audio-thread tasks, so it needs no lock.
		 */
		private boolean paused = false;

		SfxPlayer(AudioExecutor audioExecutor) {
			this.audioExecutor = audioExecutor;
		}

		public void pause()
		{
			audioExecutor.run(() -> {
				Log.i(TAG, "pause: Sfx");

				synchronized (containers) {
					Set<Integer> keySet = containers.keySet();
					Iterator<Integer> idIterator = keySet.iterator();
					while (idIterator.hasNext()) {
						int soundID = idIterator.next();
						Instance instance = containers.get(soundID);
						if(null != instance) {
							// Stops the clip but keeps it loaded; doStop zeroes its start time so
							// the clip no longer counts as playing.
							instance.doStop();
						}
					}
				}
				paused = true;
				return null;
			});
		}

		public void resume()
		{
			audioExecutor.run(() -> {
				paused = false;
				return null;
			});
		}

		public boolean playSound(int soundID, boolean loop) {
			if (!GL2JNIActivity.isGameAudioFocused()) {
				return true;
			}

			audioExecutor.run(() -> {
				// The flag is read on the audio thread, so it reflects every pause and resume
				// posted before this play.
				if (paused) {
					return null;
				}

				Instance instance = findInstance(soundID);
				if (null != instance) {
					// startPlay returns false only when an exception escapes setLoopPoints, for
					// instance on a track already released and set to null. The clip is then
					// released.
					if (instance.startPlay(loop)) {
						return null;
					}
					Log.i(TAG, "try to release sound " + soundID);
					instance.release();
				}

				// Reached both for an unknown ID and after a failed start.
				Log.e(TAG, "play sound " + soundID + " failed");
				return null;
			});
			// Always true, because the outcome is only known later on the audio thread.
			return true;
		}

		public boolean stopSound(int soundID)
		{
			audioExecutor.run(() -> {
				Log.i(TAG, "stop sound " + soundID);

				Instance instance = findInstance(soundID);
				if (null != instance) {
					instance.doStop();
				}
				return null;
			});
			return true;
		}

		public boolean loadSound(int soundID, int aSampleRate, int aSoundFormat, byte[] aData) {
			audioExecutor.run(() -> {
				Log.i(TAG, "try to load sound " + soundID);
				// doLoad fails when createInstance returns null, which happens for an unknown
				// format or an uninitialized track. An unknown format makes the retry fail too.
				if (!doLoad(soundID, aSampleRate, aSoundFormat, aData)) {
					// 加载失败
					Log.e(TAG, "loadSound " + soundID + " failed and try again");
					// 释放一个最长的音效
					releaseLongest();
					// 再重新加载一下
					doLoad(soundID, aSampleRate, aSoundFormat, aData);
				}
				return null;
			});
			return true;
		}

		public boolean releaseSound(int soundID) {
			audioExecutor.run(() -> {
				Log.i(TAG, "try to release sound " + soundID);

				Instance instance = findInstance(soundID);
				if (null != instance) {
					instance.release();
				}
				return null;
			});
			return true;
		}

		public boolean isPlaying(int soundID) {
			// Runs on the caller's thread rather than being queued, so loads and plays still
			// waiting in the queue are not yet visible. Unlike Instance.isPlaying, it never stops
			// a finished clip.
			Instance instance = findInstance(soundID);
			if (null != instance) {
				return instance.isPlayingFast();
			}
			return false;
		}

		public void shutdown() {
			audioExecutor.run(() -> {
				// Releases every track, then clears the map so findInstance returns null for every
				// ID afterwards.
				synchronized (containers) {
					Set<Integer> keySet = containers.keySet();
					Iterator<Integer> idIterator = keySet.iterator();
					while (idIterator.hasNext()) {
						int soundID = idIterator.next();
						Instance instance = containers.get(soundID);
						if(null != instance) {
							instance.release();
						}
					}
					containers.clear();
					return null;
				}
			});
		}

		private boolean doLoad(int soundID, int aSampleRate, int aSoundFormat, byte[] aData) {
			Instance instance = createInstance(aSampleRate, aSoundFormat, aData);
			if (null != instance) {
				synchronized (containers) {
					// A later load with the same ID replaces the map entry and releases the old sound.
					Instance old = containers.put(soundID, instance);
					if (null != old) {
						old.release();
					}
				}
				Log.i(TAG, "load sound " + soundID + " success");
				return true;
			}
			return false;
		}

		/**
		 * Picks the clip with the largest non-zero getLength, which excludes clips that are
		 * playing or released; because the comparison is strict, the earlier-loaded clip wins a
		 * tie. Example: A at 1500 ms idle, B at 3000 ms playing and C at 1500 ms idle give 1500, 0
		 * and 1500, so A is removed.
		 */
		private boolean releaseLongest() {
			Log.i(TAG, "try to release longest");

			Instance longest = null;
			int longestID = -1;
			long maxLen = 0;
			int containerSize = 0;
			synchronized (containers) {
				Set<Integer> keySet = containers.keySet();
				Iterator<Integer> idIterator = keySet.iterator();
				while (idIterator.hasNext()) {
					int soundID = idIterator.next();
					Instance instance = containers.get(soundID);
					if (null == instance) {
						continue;
					}
					containerSize++;
					long len = instance.getLength();
					// If every clip reports 0, nothing is chosen, longestID stays -1 and the
					// method returns false.
					if (len > maxLen) {
						maxLen = len;
						longest = instance;
						longestID = soundID;
					}
				}
				if (-1 != longestID) {
					containers.remove(longestID);
				}
			}

			if (null != longest) {
				Log.i(TAG, "totally " + containerSize + " sound effects and the longest to removed is " + longestID);
				// The track is released only after its entry has left the map, so findInstance can
				// no longer return it.
				longest.release();
				return true;
			}
			return false;
		}

		private Instance findInstance(int soundID) {
			Instance instance = null;
			synchronized (containers) {
				instance = containers.get(soundID);
			}
			return instance;
		}

		private long getCurrentTime()
		{
			return System.currentTimeMillis();
		}

		/**
		 * Returns null for an unknown format or a track that fails to initialize.
		 */
		private Instance createInstance(int aSampleRate, int aSoundFormat, byte[] aData)
		{
			AudioTrack track = null;
			int sample = 0;
			int align;
			int channels;
			int bits;
			// sample counts frames, that is bytes divided by bytes per frame: 88200 bytes of
			// stereo 16-bit data give 22050 frames, the end point later passed to setLoopPoints.
			switch (aSoundFormat) {
				case SOUND_FORMAT_MONO16:
					channels = AudioFormat.CHANNEL_OUT_MONO;
					bits = AudioFormat.ENCODING_PCM_16BIT;
					sample = aData.length / 2;
					align = 2;
					break;
				case SOUND_FORMAT_MONO8:
					channels = AudioFormat.CHANNEL_OUT_MONO;
					bits = AudioFormat.ENCODING_PCM_8BIT;
					sample = aData.length;
					align = 1;
					break;
				case SOUND_FORMAT_STEREO16:
					channels = AudioFormat.CHANNEL_OUT_STEREO;
					bits = AudioFormat.ENCODING_PCM_16BIT;
					sample = aData.length / 4;
					align = 2;
					break;
				case SOUND_FORMAT_STEREO8:
					channels = AudioFormat.CHANNEL_OUT_STEREO;
					bits = AudioFormat.ENCODING_PCM_8BIT;
					sample = aData.length / 2;
					align = 1;
					break;
				default:
					Log.e(TAG, "PlaySound Unknown format");
					return null;
			}

			// Static mode with a buffer of exactly the data size: the whole clip is written once,
			// and replays need no further write.
			track = new AudioTrack(
					AudioManager.STREAM_MUSIC,
					aSampleRate,
					channels,
					bits,
					aData.length,
					AudioTrack.MODE_STATIC);
			track.write(aData, 0, aData.length);
			// An uninitialized track is released and null is returned, so doLoad reports failure.
			int ret = track.getState();
			if (ret == AudioTrack.STATE_INITIALIZED) {
				Instance instance = new Instance();
				instance.m_startTime = 0;
				instance.m_track = track;
				instance.m_sampleCount = sample;
				int channelCount = 1;
				if (channels == AudioFormat.CHANNEL_OUT_STEREO) {
					channelCount = 2;
				}
				// Duration in ms: 88200 bytes of mono 16-bit data at 44100 Hz give
				// 88200*1000/2/1/44100 = 1000. Multiplying by 1000L first keeps the arithmetic in
				// long and delays integer truncation to the divisions.
				instance.m_Length = aData.length * 1000L / align / channelCount / aSampleRate;

				Log.v(TAG, "Sound Track initialize success rate : " + aSampleRate + " sample:" + sample + " length:" + instance.m_Length);
				return instance;
			}
			Log.e(TAG, "sound track create err " + ret);
			track.release();
			return null;
		}

		/**
		 * Playing state is inferred from the wall-clock time since doPlay compared with m_Length,
		 * not queried from the track; m_startTime 0 means idle. The fields are volatile because
		 * isPlayingFast reads them off the audio thread.
		 */
		private class Instance {
			AudioTrack m_track;
			volatile long m_startTime;
			int m_sampleCount;
			volatile long m_Length;
			volatile boolean m_loop;

			private boolean startPlay(boolean isLoop)
			{
				try {
					// A loop count of -1 repeats without end and 0 plays once, over frames 0 to
					// m_sampleCount.
					int check = m_track.setLoopPoints(0, m_sampleCount, isLoop ? -1 : 0);
					Log.v(TAG, "do player setLoopPoinst:" + check);
					if (check == AudioTrack.SUCCESS) {
						doPlay(isLoop);
					} else {
						// 只要循环的不管切换为非循环的，防止出现没loop的单次播放的声音在播放没播完就进入循环模式
						if (!isLoop) {
							doStop();
							doPlay(isLoop);
						}
					}
					return true;
				} catch (Exception ex) {
					Log.e(TAG, "startPlay" + ex);
					return false;
				}
			}

			private void doPlay(boolean isLoop) {
				try {
					// The start time is set before play, so the time-based checks count from this
					// call.
					m_startTime = getCurrentTime();
					m_loop = isLoop;
					m_track.play();
				} catch (Exception ex) {
					Log.e(TAG, "doPlay" + ex);
				}
			}

			private boolean isPlaying(){
				boolean bRet = false;
				try {
					if (m_startTime > 0) {
						long last = getCurrentTime() - m_startTime;
						// A finished one-shot clip is stopped here, which resets its start time. A
						// looping clip counts as playing until it is stopped.
						boolean expired = last > m_Length;
						if (expired && !m_loop) {
							Log.i(TAG, "do stop for last " + last + " while length " + m_Length);
							doStop();
						}
						bRet = !expired || m_loop;
					}
				} catch (Exception ex) {
					Log.e(TAG, "isPlaying " + ex);
				}
				return bRet;
			}

			private boolean isPlayingFast() {
				// Same test without the stop. Example: with m_Length 1000, a one-shot clip started
				// 1200 ms ago reports false but keeps its start time.
				if (m_startTime <= 0) {
					return false;
				}
				long last = getCurrentTime() - m_startTime;
				return last <= m_Length || m_loop;
			}

			private boolean doStop() {
				try {
					if (null != m_track) {
						m_track.stop();
					}
					m_startTime = 0;
					return true;
				} catch (Exception ex){
					Log.e(TAG, "doStop " + ex);
				}
				return false;
			}

			private long getLength() {
				// Returns 0 for released or playing clips, so releaseLongest never picks them.
				if (null == m_track) {
					return 0;
				}
				if (isPlaying()) {
					return 0;
				}
				return m_Length;
			}

			private boolean release() {
				try {
					if (null != m_track) {
						m_track.stop();
						m_track.release();
					}
					m_track = null;
					// A released sound no longer reports playing.
					m_startTime = 0;
					return true;
				} catch(Exception ex){
					Log.e(TAG, "release " + ex);
				}
				return false;
			}
		}
	}
}
