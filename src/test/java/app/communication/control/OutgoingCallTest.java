/*
 * Follows outgoing VoIP calls through the logged-on app. Opening CallActivity with a number starts
 * the call, and the engine's CallControl answers after ANSWER_DELAY_MS of looper time, which
 * idleFor advances. Progress is checked through the getters of AppCommunicationControl and the
 * CURRENT_CALLSTATE broadcasts that callStates decodes. The CHARGE broadcast, the notification
 * manager, the call log and the balance in the main screen's action bar are checked as well.
 */
package app.communication.control;

import static app.communication.control.CommTestSupport.broadcasts;
import static app.communication.control.CommTestSupport.callStates;
import static app.communication.control.CommTestSupport.idle;
import static app.communication.control.CommTestSupport.idleFor;
import static app.communication.control.CommTestSupport.last;
import static app.communication.control.CommTestSupport.openCallActivity;
import static app.communication.control.CommTestSupport.startLoggedOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import app.communication.control.CallStates.CallState;
import shared.MobileVoip.MobileApplication;
import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.activities.CallActivity;

/**
 * Outgoing VoIP call: CallActivity hands the call to CallManager, AppCommunicationControl starts it
 * in the engine and reports the progress in CURRENT_CALLSTATE and CHARGE broadcasts; the ended call
 * is written to the call log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OutgoingCallTest {

    @After
    public void logOff() throws Exception {
        CommTestSupport.resetEngine();
    }

    @Test
    public void theCallDialsRingsConnectsAndShowsItsCharge() throws Exception {
        MobileApplication app = startLoggedOn();

        openCallActivity(R.id.fab_voip_type, "+31201111111", "Anna", null);
        AppCommunicationControl control = app.appControl;
        // Opening the screen alone puts the call in Dialing, with its number and name, before the
        // answer delay has passed.
        assertEquals(CallState.Dialing, control.getCallState());
        assertEquals("+31201111111", control.getCurrentPhoneNumber());
        assertEquals("Anna", control.getCurrentContactName());
        assertEquals(1, app.callManager.getActiveCallCount());

        // Advancing by the answer delay lets the engine ring and then connect. The broadcast
        // states must be exactly these three, in this order.
        idleFor(CallControl.ANSWER_DELAY_MS);
        assertEquals(CallState.Connected, control.getCallState());
        assertEquals(Arrays.asList(CallState.Dialing, CallState.Ringing, CallState.Connected), callStates());
        assertEquals("+31201111111", last(broadcasts("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE"))
                .getStringExtra("solredor.MobileVoip.Value.CURRENT_PHONENUMBER"));
        assertNotNull(control.getCallStartTime());
        // test account: tariff 0.02 EUR per 60 s, no setup charge
        Intent charge = last(broadcasts("finerae.MobileVoip.BroadcastId.CHARGE"));
        // The rate is shown with three decimals, so 0.02 per minute reads 0.020/min and the zero
        // setup charge reads 0.000.
        assertEquals("\u20ac 0.020/min", charge.getStringExtra("solredor.MobileVoip.Value.CHARGE"));
        assertEquals("\u20ac 0.000", charge.getStringExtra("solredor.MobileVoip.Value.SETUP_CHARGE"));
    }

    @Test
    public void theUserEndsTheCallTheScreenClosesTheCallIsLoggedAndCharged() throws Exception {
        MobileApplication app = startLoggedOn();
        // The main activity is paused while the call screen is in front, and it is resumed at the
        // end to read its action bar.
        CommTestSupport.main.pause();
        CallActivity screen = openCallActivity(R.id.fab_voip_type, "+31201111111", "Anna", null);
        // The call stays connected for 50 s beyond the answer delay. Exactly one notification is
        // showing during that time.
        idleFor(CallControl.ANSWER_DELAY_MS + 50000);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());

        app.appControl.stopCall();
        // Two seconds of looper time let the ended state, the closing of the screen and the write
        // to the log run.
        idleFor(2000);

        assertFalse(app.appControl.isCallActive());
        assertEquals(0, app.callManager.getActiveCallCount());
        assertTrue(callStates().contains(CallState.Ended));
        assertTrue(screen.isFinishing());
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(broadcasts("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED").isEmpty());
        ArrayList<CallHistoryModels.CallRecord> log = app.callLogService.getHistorySequenceCalls();
        assertEquals(1, log.size());
        assertEquals("+31201111111", log.get(0).number);
        assertEquals("Anna", log.get(0).name);
        // Type 2 is the type the log gives this outgoing call.
        assertEquals(2, log.get(0).type);

        // back on the main screen, the action bar shows the charged balance (0.02 EUR a minute)
        CommTestSupport.main.resume();
        idle();
        TextView balance = CommTestSupport.main.get().getWindow().getDecorView().findViewById(R.id.actionbar_balance);
        // The balance is shown as the currency code and two decimals, once the call's charge has
        // been taken.
        assertEquals("EUR 4.98", balance.getText().toString());
    }

    @Test
    public void aSecondCallDialsAfterACallEndedWithTheDisruptionMonitorOn() throws Exception {
        MobileApplication app = startLoggedOn();
        // the first delay is far off, so the call ends while the monitor waits for it
        app.appControl.startUdpDisruptionMonitor(60000, 60000);
        // The first call connects and is stopped while the monitor's first check, 60 s away, is
        // still pending.
        openCallActivity(R.id.fab_voip_type, "+31201111111", "Anna", null);
        idleFor(CallControl.ANSWER_DELAY_MS);
        app.appControl.stopCall();
        idleFor(2000);

        // The second call must reach Dialing right away, even though the monitor started during
        // the first call is still running.
        openCallActivity(R.id.fab_voip_type, "+31202222222", "Bert", null);

        assertEquals(CallState.Dialing, app.appControl.getCallState());
        assertTrue(app.appControl.isCallActive());
        // Ends the second call and calls the monitor again with zero delays before the engine is
        // reset.
        app.appControl.stopCall();
        app.appControl.startUdpDisruptionMonitor(0, 0);
    }

    @Test
    public void anInvalidNumberEndsTheCallWithAMessageAndNoCallScreen() throws Exception {
        MobileApplication app = startLoggedOn();

        // A two-digit number is refused. The call reaches Ended after Dialing and never connects.
        CallActivity screen = openCallActivity(R.id.fab_voip_type, "12", null, null);
        idle();

        assertEquals(CallState.Ended, app.appControl.getCallState());
        assertFalse(app.appControl.isCallActive());
        assertEquals(CallState.Dialing, callStates().get(0));
        assertFalse(callStates().contains(CallState.Connected));
        // Two seconds of looper time are given for the call screen to close.
        idleFor(2000);
        assertTrue(screen.isFinishing());
    }
}
