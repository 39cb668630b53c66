/*
 * Keeps the mute and speaker choices in one MediaState that callers can read. Each change goes
 * straight to the system AudioManager and is logged.
 */
package app.communication.control;

import android.content.Context;
import android.media.AudioManager;

import app.communication.logging.AppLogger;

/**
 * Mute and speaker of the call in progress, kept in a MediaState and applied to the AudioManager.
 */
public class AppMediaControl {

    private final AudioManager audioManager;
    private final MediaState mediaState = new MediaState();

    public AppMediaControl(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public MediaState getMediaState() {
        return mediaState;
    }

    public void toggleMicrophone() {
        // The flag is flipped first, and its new value is what setMicrophoneMute receives, so the
        // stored flag and the system setting stay in step.
        mediaState.microphoneOn = !mediaState.microphoneOn;
        audioManager.setMicrophoneMute(mediaState.microphoneOn);
        AppLogger.debug("MEDIA", "microphone muted: " + mediaState.microphoneOn);
    }

    public void toggleSpeaker() {
        setSpeakerOn(!mediaState.speakerOn);
    }

    /**
     * toggleSpeaker also goes through here, so both paths update the state before the
     * AudioManager.
     */
    public void setSpeakerOn(boolean on) {
        mediaState.speakerOn = on;
        audioManager.setSpeakerphoneOn(on);
        AppLogger.debug("MEDIA", "speaker on: " + on);
    }
}
