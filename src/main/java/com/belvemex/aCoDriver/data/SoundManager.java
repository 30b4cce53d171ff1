/*
 * Plays short alert sounds and, for the warning sounds, vibrates the device, subject to the audio
 * and vibration settings. Calls must come in order: start builds the SoundPool and maps each
 * public SOUND_ constant to the sample id that load returns, and playSound looks up that id. stop
 * releases the pool and empties the map, so later playSound calls return silently until start runs
 * again. shutdown also drops the context, after which start does nothing.
 */
package com.belvemex.aCoDriver.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;

import com.belvemex.aCoDriver.R;

public class SoundManager implements IService {

	private Context context;
	private SoundPool soundPool;
	/**
	 * Maps the public SOUND_ keys to sample ids from SoundPool.load; SparseIntArray.get returns 0
	 * for a missing key, which playSound treats as not loaded.
	 */
	private SparseIntArray soundPoolMap = new SparseIntArray();
	private Vibrator vibrator;
	private SharedPreferences defaultSharedPreferences;
	/**
	 * Cached in start, so a changed vibration setting applies only after the next start.
	 */
	private boolean useVibration;

	/**
	 * These values serve only as keys into soundPoolMap and are never handed to SoundPool, so they
	 * only need to be distinct from each other.
	 */
	public static final int SOUND_DISTANCE_TOO_LOW = 10729932;
	public static final int SOUND_DETECTED = 16661519;
	public static final int SOUND_LANE_CROSS = 14610779;
	public static final int SOUND_OVERSPEED = 11460722;
	public static final int SOUND_HAZARD = 12002031;
	public static final int SOUND_CONFIRM = 167922;
	
	public SoundManager(Context context) {
		this.context = context;
		
		this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		
		// load default preferences
		this.defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
	}

	@Override
	public void shutdown() {
		// stop runs before the context is dropped, so the pool is released while the instance can
		// still do so.
		stop();

		context = null;
		vibrator = null;
		defaultSharedPreferences = null;
	}

	@Override
	public void start() {
		// After shutdown the context is null, so start cannot rebuild the pool and the instance
		// stays silent.
		if (this.context != null) {
			// Up to four sounds can overlap, all on the music stream.
			soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
			// SoundPool.load works asynchronously, so a sound requested right after start may not
			// play yet.
			soundPoolMap.put(SOUND_DISTANCE_TOO_LOW,soundPool.load(this.context, R.raw.ding_ling, 1));
			soundPoolMap.put(SOUND_DETECTED,soundPool.load(this.context, R.raw.preview, 1));
			soundPoolMap.put(SOUND_LANE_CROSS,soundPool.load(this.context, R.raw.beep1, 1));
			soundPoolMap.put(SOUND_OVERSPEED,soundPool.load(this.context, R.raw.beep_29, 1));
			soundPoolMap.put(SOUND_HAZARD,soundPool.load(this.context, R.raw.hazard, 1));
			soundPoolMap.put(SOUND_CONFIRM,soundPool.load(this.context, R.raw.beep_short, 1));
			useVibration = this.defaultSharedPreferences.getBoolean(PreferenceKeys.USE_VIBRATION, PreferenceDefaultValues.USE_VIBRATION);
		}
	}

	@Override
	public void stop() {
		if (this.soundPool != null) 
		{
			this.soundPool.stop(soundPoolMap.get(SOUND_DISTANCE_TOO_LOW));
			this.soundPool.stop(soundPoolMap.get(SOUND_DETECTED));
			this.soundPool.stop(soundPoolMap.get(SOUND_LANE_CROSS));
			this.soundPool.stop(soundPoolMap.get(SOUND_OVERSPEED));
			this.soundPool.stop(soundPoolMap.get(SOUND_HAZARD));
			this.soundPool.stop(soundPoolMap.get(SOUND_CONFIRM));
			// Nulling the pool makes playSound skip playback and makes a second stop call do
			// nothing.
			this.soundPool.release();
			this.soundPool = null;

			// Clearing the map makes every lookup return 0 until start reloads the samples.
			this.soundPoolMap.clear();
		}
	}

	/***
	 * Plays a Sound
	 * 
	 * @param soundId
	 *            the id of the sound to be played
	 */
	public void playSound(int soundId) {
		// The preferences are null after shutdown, which turns playSound into a no-op.
		if (this.defaultSharedPreferences == null) {
			return;
		}

		// Reading the setting per call lets the audio toggle take effect immediately.
		if (!this.defaultSharedPreferences.getBoolean(PreferenceKeys.AUDIO_MODE, PreferenceDefaultValues.AUDIO_MODE)) {
			return;
		}

		int realSoundId = soundPoolMap.get(soundId);
		// A result of 0 means the id is unknown or start has not loaded the sounds.
		if (realSoundId == 0) {
			return;
		}
		
		if (soundPool != null) {
			// Priority 1, no loop and normal rate; the call returns without waiting for the sound
			// to finish.
			soundPool.play(realSoundId, 100, 100, 1, 0, 1f);

			if (vibrator != null) {
				if (useVibration) {
					// Only the distance, lane-cross and hazard sounds vibrate, for one second
					// each; overspeed, detected and confirm never vibrate.
					switch (soundId) {
					    case SOUND_DISTANCE_TOO_LOW:
					    case SOUND_LANE_CROSS:
					    case SOUND_HAZARD:
							vibrator.vibrate(1000);
					    break;
	
					    default:
					    	break;
					}
				}
			}
		}
	}
}
