/*
 * Plays short sound resources through one shared SoundPool of two streams on the notification
 * stream. playSound loads each resource once, caching resource id to sound id, then hands the id
 * to DelayedSoundPlayer. DelayedSoundPlayer keeps calling play every 50 ms until it gets a nonzero
 * stream id, which covers a sample that is still loading.
 */
package com.quanolix.android;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.SparseIntArray;

/**
 * Class for playing short sounds.
 * 
 * The function used is SoundPlayer.playSound(R.raw.soundtoplay);
 * 
 */
public class SoundPlayer {
	private static SoundPool soundPool;
	/**
	 * Maps resource id to SoundPool sound id; a result of 0 means the resource has not been loaded
	 * yet.
	 */
	private static final SparseIntArray loadedSounds = new SparseIntArray();

	/**
	 * Helper to expose the SoundPool since this is not guaranteed to be available (singleton)
	 * 
	 * @return An initialized SoundPool
	 */
	public static SoundPool soundPoolInstance() {
		if (soundPool == null) {
			// Created on first use and shared from then on.
			soundPool = new SoundPool(2, AudioManager.STREAM_NOTIFICATION, 0);
		}
		return soundPool;
	}
	
	/**
	 * Play a sound defined by the resource id
	 * 
	 * @param resourceId R.raw.soundname
	 */
	public static void playSound(int resourceId) 
	{
		try {
			SoundPool soundPool = soundPoolInstance();
		    int soundId = loadedSounds.get(resourceId, 0);
		    if (soundId == 0) {
		    	soundId = soundPool.load(Application.instance().getApplicationContext(), resourceId, 1);
		    	loadedSounds.put(resourceId, soundId);
		    }
            // The constructor posts the first attempt itself, so no reference needs to be kept.
            new DelayedSoundPlayer(soundPool, soundId);
		}
		catch (Exception ex) {
			// Any exception here, including a Handler created on a thread without a Looper, is
			// only logged.
			Debug.log(String.format("Failed to play sound with id %d", resourceId));
		}
	}
	
	/**
	 * Utility class to play a sound after a delay, retrying while play() returns 0.
	 */
	private static class DelayedSoundPlayer implements Runnable {
		int sound_id;
		SoundPool pool;
		/**
		 * Bound to the Looper of the thread that calls playSound.
		 */
		final Handler myHandler = new Handler();
		int counter = 0;
		final long MILLISECONDS_TO_WAIT = 50; // (ms)
		final int MAX_TIMES_TO_TRY = 20; // times
		
	      DelayedSoundPlayer(SoundPool soundpool, int soundID){
	    	  pool =  soundpool;
	    	  sound_id = soundID;
	    	  myHandler.postDelayed(this, MILLISECONDS_TO_WAIT); // call run() in <milliseconds>
	      }
	      
	      
		  public void run(){
			  // At most 20 attempts 50 ms apart, about one second in all; play returns 0 when it
			  // fails, so only a failed attempt is repeated.
			  if (counter++ < MAX_TIMES_TO_TRY &&
					  pool.play(sound_id, 1, 1, 0, 0, 1f) == 0 ) {
				  myHandler.postDelayed(this, MILLISECONDS_TO_WAIT); // call run() again in <milliseconds>
			  }
		      
		  }
	}
}
