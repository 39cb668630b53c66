package solredor.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import app.communication.config.AppConfig;
import shared.MobileVoip.MobileApplication;
import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.activities.CallActivity;
import app.communication.control.CommTestSupport;

/**
 * Audio during a VoIP call: the volume keys set the call volume (AudioRouter -> AudioControl), the
 * proximity sensor (on in AppConfig) blanks the screen at the ear and shows it again, and a
 * plugged-in headset turns the speaker off; Bluetooth audio keeps the call in communication mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioInCallTest {

    /**
     * Each test ends with the engine reset, so a call left up here does not reach the next test.
     */
    @After
    public void resetEngine() throws Exception {
        CommTestSupport.resetEngine();
    }

    @Test
    public void volumeKeysProximityAndHeadsetWorkDuringTheCall() throws Exception {
        VoipCallScreenTest.startLoggedOn();
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Maximum range 5: a reading of 0 counts as near the ear, 5 as away.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensors).addSensor(proximity);
        // The visibility checks below hold only while AppConfig keeps the proximity sensor on.
        assertTrue(AppConfig.getInstance().isProximitySensorEnabled());

        Intent call = new Intent(context, CallActivity.class)
                .putExtra("MobibleVoipCallActivity_Call_Type", R.id.fab_voip_type)
                .putExtra("MobibleVoipCallActivity_Phone_Number", "+31201111111");
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, call).setup().get();
        // Runs the clock past the answer delay, so the call is active before the audio checks.
        VoipCallScreenTest.idle(CallControl.ANSWER_DELAY_MS);
        assertTrue(MobileApplication.instance.appControl.isCallActive());

        // a volume key during the call
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Starts at 1, so reading 3 afterwards shows the broadcast's value was applied.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
        context.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_VOICE_CALL)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 3));
        VoipCallScreenTest.idle(0);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        // the phone at the ear, then away from it
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0f}).build());
        // Near: the whole window is hidden, not just one view.
        assertEquals(View.INVISIBLE, screen.getWindow().getDecorView().getVisibility());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{5f}).build());
        assertEquals(View.VISIBLE, screen.getWindow().getDecorView().getVisibility());

        // a headset is plugged in while the speaker is on: the speaker goes off
        MobileApplication.instance.mediaControl.setSpeakerOn(true);
        // "state" 1 is the headset plugged in.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        VoipCallScreenTest.idle(0);
        // Both the app's media state and AudioManager must show the speaker off.
        assertFalse(MobileApplication.instance.mediaControl.getMediaState().speakerOn);
        assertFalse(audio.isSpeakerphoneOn());

        // a Bluetooth headset is connected: its button routes the VoIP call to it
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The adapter is on and an A2DP device connected before the button is clicked.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        screen.findViewById(R.id.imagebuttonbluetooth).performClick();
        assertTrue(audio.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    }
}
