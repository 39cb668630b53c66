package app.communication.audio;

import android.content.Context;
import android.media.AudioManager;

import shared.MobileVoip.MobileApplication;

/**
 * The audio device of a call: where the sound goes, the call volume, and the reset after the call.
 */
public class AudioControl
{
	private static final AudioControl instance = new AudioControl();

	public static AudioControl getInstance()
	{
		return instance;
	}

	private AudioManager getAudioManager()
	{
		return (AudioManager) MobileApplication.instance.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * The audio stream the call sound goes through (an AudioManager stream type); its volume is
	 * the call volume.
	 */
	public int getCurrentRoute()
	{
		// This is always the voice-call stream, whichever device the sound goes to.
		return AudioManager.STREAM_VOICE_CALL;
	}

	public boolean isWiredHeadsetConnected()
	{
		return getAudioManager().isWiredHeadsetOn();
	}

	/**
	 * Sets the volume of the voice call stream (an index of that stream).
	 */
	public void setVolume(int volume)
	{
		// Flags 0 change the volume without showing the volume panel or playing a sound.
		getAudioManager().setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
	}

	/**
	 * Gives the audio device back after a call: speaker and Bluetooth off, normal mode.
	 */
	public void release()
	{
		AudioManager audioManager = getAudioManager();
		// SCO is stopped and its flag cleared only while it is on.
		if (audioManager.isBluetoothScoOn())
		{
			audioManager.stopBluetoothSco();
			audioManager.setBluetoothScoOn(false);
		}
		audioManager.setSpeakerphoneOn(false);
		// Mode goes back to normal last, after speaker and Bluetooth routing are off.
		audioManager.setMode(AudioManager.MODE_NORMAL);
	}
}
