/*
 * Feeds incoming app-to-app sessions into the logged-on app through the engine's P2P singleton. It
 * then watches the P2P state of AppCommunicationControl, its P2P broadcast and the call log. The
 * phone's call state is driven through Robolectric's TelephonyManager shadow; CommTestSupport
 * granted READ_PHONE_STATE at start.
 */
package app.communication.control;

import static app.communication.control.CommTestSupport.broadcasts;
import static app.communication.control.CommTestSupport.idle;
import static app.communication.control.CommTestSupport.last;
import static app.communication.control.CommTestSupport.startLoggedOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;

import JavaVoipCommonCodebaseItf.P2P.P2P;
import app.communication.control.CallStates.P2PState;
import shared.MobileVoip.MobileApplication;

/**
 * Incoming app-to-app sessions from the engine's other device: one ends when the phone goes off
 * hook, one the other side hangs up is logged as missed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class IncomingP2PSessionTest {

    @After
    public void logOff() throws Exception {
        CommTestSupport.resetEngine();
    }

    @Test
    public void anIncomingSessionEndsOffHookOrIsLoggedAsMissed() throws Exception {
        MobileApplication app = startLoggedOn();
        AppCommunicationControl control = app.appControl;
        // The shadow lets the test change the system call state that the app reacts to.
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));

        P2P.getInstance().IncomingSession("+31205555555", "Eve");
        idle();
        // A ringing incoming session counts as an active call until it ends.
        assertEquals(P2PState.incomming, control.getP2PState());
        assertTrue(control.isCallActive());
        Intent p2p = last(broadcasts("solredor.MobileVoip.BroadCastId.P2P"));
        assertEquals(P2PState.incomming.getValue(), p2p.getIntExtra("solredor.MobileVoip.Value.P2P_TO_STATE", -1));
        assertEquals("Eve", p2p.getStringExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NAME"));

        // An off-hook phone call ends the pending session, returning the state to idle with no
        // active call.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle();
        assertEquals(P2PState.idle, control.getP2PState());
        assertFalse(control.isCallActive());

        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The phone is put back to idle before the second session. IncomingSession returns the
        // session id, which is used below to end it from the other side.
        int session = P2P.getInstance().IncomingSession("+31206666666", "Bob");
        idle();
        assertEquals(P2PState.incomming, control.getP2PState());
        // The other side hangs up before the session is answered.
        P2P.getInstance().OtherPartyEndsSession(session);
        idle();

        assertEquals(P2PState.idle, control.getP2PState());
        ArrayList<CallHistoryModels.CallRecord> log = app.callLogService.getHistorySequenceCalls();
        // Only the second, unanswered session is logged; the one ended by going off hook adds no
        // record. Type 3 is the type the log gives this missed session.
        assertEquals(1, log.size());
        assertEquals("+31206666666", log.get(0).number);
        assertEquals(3, log.get(0).type);
    }
}
