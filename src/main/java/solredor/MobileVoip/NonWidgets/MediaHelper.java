package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.media.AudioManager;

import app.communication.logging.AppLogger;
import shared.MobileVoip.MobileApplication;

/**
 * Undoes what the call's mute and speaker buttons did: microphone unmuted, speaker off (the
 * audio device itself is AudioControl's).
 */
public class MediaHelper {

    private static MediaHelper instance = null;

    private MediaHelper() {
    }

    /**
     * Synchronized so that two first calls racing each other still create a single instance.
     */
    public static synchronized MediaHelper getInstance() {
        if (instance == null) {
            instance = new MediaHelper();
        }
        return instance;
    }

    public void release() {
        // Needs MobileApplication.instance, so it cannot run before the application object is
        // created.
        AudioManager audioManager = (AudioManager) MobileApplication.instance.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMicrophoneMute(false);
        audioManager.setSpeakerphoneOn(false);
        AppLogger.debug("MEDIA", "media released");
    }
}
