/*
 * Holds at most one ToneGenerator and one Ringtone, because starting either first stops and
 * releases the one before. Every public method is synchronized, so the private helpers always run
 * under the same lock.
 */
package app.communication.control;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.provider.Settings;

/**
 * Plays the call progress tones (ringback, busy, error) on the voice call stream and the phone's
 * ringtone for incoming sessions.
 */
public class RingtonePlayer
{
	private static final int TONE_VOLUME = 80;
	private static final int BUSY_TONE_MS = 3000;
	private static final int ERROR_TONE_MS = 1000;

	private final Context context;
	private ToneGenerator toneGenerator;
	private Ringtone ringtone;

	public RingtonePlayer(Context context)
	{
		// The application context is kept, so the player does not hold on to the Context passed
		// in.
		this.context = context.getApplicationContext();
	}

	public synchronized void startRingback()
	{
		// A duration of -1 plays the tone until stopTone is called.
		playTone(ToneGenerator.TONE_SUP_RINGTONE, -1);
	}

	public synchronized void stopRingback()
	{
		stopTone();
	}

	public synchronized void playBusyTone()
	{
		playTone(ToneGenerator.TONE_SUP_BUSY, BUSY_TONE_MS);
	}

	public synchronized void playErrorTone()
	{
		playTone(ToneGenerator.TONE_SUP_ERROR, ERROR_TONE_MS);
	}

	public synchronized void playIncomingRingtone()
	{
		stopIncomingRingtone();
		// When getRingtone gives null, nothing plays and ringtone stays null.
		ringtone = RingtoneManager.getRingtone(context, Settings.System.DEFAULT_RINGTONE_URI);
		if (ringtone != null)
			ringtone.play();
	}

	public synchronized void stopIncomingRingtone()
	{
		if (ringtone != null)
		{
			ringtone.stop();
			ringtone = null;
		}
	}

	/**
	 * Stops whatever is playing: a tone and the incoming ringtone.
	 */
	public synchronized void stopRingtone()
	{
		stopTone();
		stopIncomingRingtone();
	}

	private void playTone(int tone, int durationMs)
	{
		stopTone();
		// Volume 80 is on ToneGenerator's 0-100 scale. A timed tone ends by itself, but the
		// generator stays held until the next play or stop releases it.
		toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_VOLUME);
		toneGenerator.startTone(tone, durationMs);
	}

	private void stopTone()
	{
		if (toneGenerator != null)
		{
			toneGenerator.stopTone();
			toneGenerator.release();
			toneGenerator = null;
		}
	}
}
