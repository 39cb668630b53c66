package app.communication.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import shared.MobileVoip.MobileApplication;

/**
 * The app's own settings, kept in SharedPreferences of the application (or the context given).
 */
public class AppConfig {

    private static final String PREFS = "app_config";
    private static final String KEY_PROXIMITY = "ProximitySensorEnabled";

    private static AppConfig instance;

    private final Context context;
    private final SharedPreferences prefs;

    AppConfig(Context context) {
        // The application context is kept, so the instance holds no activity. If
        // getApplicationContext returns null, the given context is kept instead.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The instance on MobileApplication.instance (made again when the application changes). */
    public static synchronized AppConfig getInstance() {
        // A new instance is made whenever MobileApplication.instance is no longer the stored
        // context.
        if (instance == null || instance.context != MobileApplication.instance) {
            instance = new AppConfig(MobileApplication.instance);
        }
        return instance;
    }

    public boolean isProximitySensorEnabled() {
        // The sensor is on when the setting was never stored.
        return prefs.getBoolean(KEY_PROXIMITY, true);
    }

    public void setProximitySensorEnabled(boolean enabled) {
        // apply writes in the background, but the next read already sees the new value.
        prefs.edit().putBoolean(KEY_PROXIMITY, enabled).apply();
    }

    /**
     * The voice-call stream's volume: in percent of its maximum when percent is true, else as
     * the stream's volume index.
     */
    public int getStreamVolume(boolean percent) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        if (!percent) {
            return volume;
        }
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // Integer division rounds down: index 4 of maximum 7 gives 57. A maximum of 0 gives 0
        // instead of dividing by zero.
        return max > 0 ? volume * 100 / max : 0;
    }
}
