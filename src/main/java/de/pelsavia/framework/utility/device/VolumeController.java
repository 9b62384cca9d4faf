/*
 * Keeps one lazily created shared instance that raises or lowers the music stream by one step and
 * shows the system volume UI. setAudioManager must be called first, or each volume call only logs
 * an error.
 */
package de.pelsavia.framework.utility.device;

import android.media.AudioManager;

import de.pelsavia.framework.utility.BasicClass;

public class VolumeController extends BasicClass {

	private static VolumeController instance = null;
	private AudioManager audioManager = null;

	public static VolumeController getInstance() {
		if (instance == null) {
			instance = new VolumeController();
		}
		return instance;
	}
	
	public boolean volumeUp() {
		if (audioManager == null) {
			getLogger().error("Audiomanager noch nicht initialisiert");
		} else {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		}		
		// Returns true in every case, including when no AudioManager is set and nothing changed.
		return true;
	}

	public boolean volumeDown() {
		if (audioManager == null) {
			getLogger().error("Audiomanager noch nicht initialisiert");
		} else {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);							
		}		
		return true;
	}

	public void setAudioManager(AudioManager audioManager) {
		this.audioManager = audioManager;		
	}
}
