package app.communication.config;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void streamVolumeInPercentOfTheVoiceCallMaximum() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max / 2, 0);
        AppConfig config = new AppConfig(context);
        assertEquals(max / 2, config.getStreamVolume(false));
        assertEquals(max / 2 * 100 / max, config.getStreamVolume(true));
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
        assertEquals(0, config.getStreamVolume(true));
    }
}
