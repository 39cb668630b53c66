package solredor.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import app.communication.control.CallStates.CallState;
import app.fragment.topup.CallTypeFragment;
import shared.MobileVoip.MobileApplication;
import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.details.VolumeControlFragment;
import app.communication.control.CommTestSupport;

/**
 * A VoIP call from the dial pad: the number typed on the keys, the call button asks for
 * RECORD_AUDIO (request 2), the granted permission starts CallActivity with the call extras,
 * CallActivity hands the call to CallManager and shows ActiveCallFragment, which follows the call
 * (dialing, connected with a running duration), mutes, switches the speaker, sends DTMF and ends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "port")
public class VoipCallScreenTest {

    /**
     * The engine's state is static and outlives each test. Resetting it keeps one test's log-on
     * and call from carrying into the next.
     */
    @After
    public void logOff() throws Exception {
        CommTestSupport.resetEngine();
    }

    /**
     * Moves the paused main looper's clock on by ms and runs everything posted that falls due in
     * that time. idle(0) runs only what is due now. Engine answers are posted to the main looper,
     * so checks made after an engine call need one of these first.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Launches the app from its launcher intent and logs on with the engine's test account. */
    static ActivityController<MainActivity> startLoggedOn() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, StartApp.launcherIntent()).setup();
        idle(0);
        MobileApplication app = MobileApplication.instance;
        assertTrue(app.appUserControl.setUserAccount("demo", "demo1234", null, null, 0, null, 0));
        // A result of 0 only means the sign-in started. The log-on result is posted, which is why
        // idle(0) comes before the state check.
        assertEquals(0, app.appUserControl.startSignIn("demo"));
        idle(0);
        assertEquals(IUserAccount.UserState.LoggedOn, app.appUserControl.getUserState());
        return controller;
    }

    @Test
    public void aCallFromTheDialPadRunsOnTheCallScreenUntilItIsEnded() throws Exception {
        ActivityController<MainActivity> controller = startLoggedOn();
        MainActivity main = controller.get();
        MobileApplication app = MobileApplication.instance;
        CallTypeFragment dialPad = CallTypePickerTest.openDialPad(main);
        View pad = dialPad.getView();
        // These keys give "0201111119". Delete then drops the 9 and key 1 adds a 1, so the field
        // reads "0201111111".
        for (int key : new int[]{R.id.imagebutton0, R.id.imagebutton2, R.id.imagebutton0, R.id.imagebutton1,
                R.id.imagebutton1, R.id.imagebutton1, R.id.imagebutton1, R.id.imagebutton1, R.id.imagebutton1, R.id.imagebutton9}) {
            pad.findViewById(key).performClick();
        }
        pad.findViewById(R.id.dialpad_delete).performClick();
        pad.findViewById(R.id.imagebutton1).performClick();
        assertEquals("0201111111", ((EditText) pad.findViewById(R.id.dialpad_number)).getText().toString());

        // VoIP is the default type: the microphone permission is asked for first
        pad.findViewById(R.id.fab_dialpad_call).performClick();
        ShadowActivity shadowMain = shadowOf(main);
        // Request code 2 is the one the answer must carry back in onRequestPermissionsResult.
        assertEquals(2, shadowMain.getLastRequestedPermission().requestCode);
        // The shadow is granted first so that a permission check agrees with the result handed in.
        // The value 0 is PERMISSION_GRANTED.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        // the result is handed to the dial pad when MainActivity resumes
        shadowOf(Looper.getMainLooper()).idle();
        // Without this pause and resume no activity is started, and started below stays null.
        controller.pause().resume();

        // Started intents are taken oldest first. A null ends the loop and then fails below with a
        // NullPointerException, not an assertion message.
        Intent started = shadowMain.getNextStartedActivity();
        while (started != null && started.getComponent() == null)
            started = shadowMain.getNextStartedActivity(); // the permission dialog
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        // getIntExtra falls back to 0 when the key is absent, so the keys must be spelled exactly
        // as CallActivity reads them.
        assertEquals(R.id.fab_voip_type, started.getIntExtra("MobibleVoipCallActivity_Call_Type", 0));
        assertEquals("0201111111", started.getStringExtra("MobibleVoipCallActivity_Phone_Number"));

        // Robolectric records started activities but does not launch them, so the call screen is
        // built from the recorded intent.
        ActivityController<CallActivity> screenController = Robolectric.buildActivity(CallActivity.class, started).setup();
        CallActivity screen = screenController.get();
        idle(0);
        assertTrue(CallActivity.activeInstance == screen);
        ActiveCallFragment call = (ActiveCallFragment) screen.getSupportFragmentManager().findFragmentByTag(ActiveCallFragment.class.getName());
        assertNotNull(call);
        assertTrue(call == screen.lastShownFragment);
        assertEquals(CallState.Dialing, app.appControl.getCallState());
        View view = call.getView();
        assertEquals("0201111111", ((TextView) view.findViewById(R.id.number_or_name)).getText().toString());
        // The duration reads H:MM:SS and stays at zero while dialing.
        assertEquals("0:00:00", ((TextView) view.findViewById(R.id.textviewduration)).getText().toString());

        // That is 3000 ms to the answer plus 2100 ms of connected looper time.
        idle(CallControl.ANSWER_DELAY_MS + 2100);
        assertEquals(CallState.Connected, app.appControl.getCallState());
        assertEquals("Connected", ((TextView) view.findViewById(R.id.textviewCallingState)).getText().toString());
        // Any one-digit second is accepted, because the wall clock drives the duration, not the
        // looper clock.
        assertTrue(((TextView) view.findViewById(R.id.textviewduration)).getText().toString().matches("0:00:0[0-9]"));
        // the call screen left and shown again: the duration goes on counting
        String duration = ((TextView) view.findViewById(R.id.textviewduration)).getText().toString();
        // Pausing and resuming must neither reset nor stop the duration.
        screenController.pause().resume();
        Thread.sleep(2100); // the duration follows the call's start Date, which idle() does not move
        idle(1000);
        assertFalse(duration.equals(((TextView) view.findViewById(R.id.textviewduration)).getText().toString()));

        // call volume 0: the microphone button opens the volume screen over the call; Back returns
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
        view.findViewById(R.id.imagebuttonmicrophone).performClick();
        idle(0);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.detail_pane) instanceof VolumeControlFragment);
        screen.onBackPressed();
        idle(0);
        // Back brings back the same fragment instance, and the activity stays open.
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.detail_pane) == call);
        assertFalse(screen.isFinishing());
        view = call.getView(); // the call screen's view was made again

        // At full volume the microphone button mutes instead of opening the volume screen.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
        view.findViewById(R.id.imagebuttonmicrophone).performClick();
        assertTrue(app.mediaControl.getMediaState().microphoneOn);
        // microphoneOn is true together with the system mute.
        assertTrue(audio.isMicrophoneMute());
        view.findViewById(R.id.imagebuttonspeaker).performClick();
        assertTrue(app.mediaControl.getMediaState().speakerOn);
        assertTrue(audio.isSpeakerphoneOn());

        // the keypad sends DTMF digits and shows them
        view.findViewById(R.id.imagebuttondialer2).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.dtmf_pane).getVisibility());
        view.findViewById(R.id.imagebutton5).performClick();
        // The DTMF digit is appended to the shown number: "0201111111" plus "5".
        assertEquals("02011111115", ((TextView) view.findViewById(R.id.number_or_name)).getText().toString());

        // end: the call stops, mute and speaker are given back, the screen closes 1.5 s later
        view.findViewById(R.id.fab_end_call).performClick();
        // 2000 ms covers the 1.5 s close delay and the posted end steps.
        idle(2000);
        assertFalse(app.appControl.isCallActive());
        assertFalse(app.mediaControl.getMediaState().microphoneOn);
        assertFalse(audio.isMicrophoneMute());
        assertFalse(audio.isSpeakerphoneOn());
        // The activity is only finishing, because the controller is not driven to destroy.
        assertTrue(screen.isFinishing());
    }
}
