package app.communication.control;

import static app.communication.control.CommTestSupport.broadcasts;
import static app.communication.control.CommTestSupport.idle;
import static app.communication.control.CommTestSupport.last;
import static app.communication.control.CommTestSupport.startLoggedOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import JavaVoipCommonCodebaseItf.P2P.IP2P;
import app.communication.control.CallStates.P2PState;
import shared.MobileVoip.MobileApplication;

/**
 * Incoming app-to-app session, driven by the engine's IP2P callbacks (the stand-in has no other
 * device to call from): it rings, ends and is logged as missed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class IncomingP2PSessionTest {

    @After
    public void logOff() throws Exception {
        CommTestSupport.resetEngine();
    }

    @Test
    public void anIncomingSessionRingsEndsAndIsLoggedAsMissed() throws Exception {
        MobileApplication app = startLoggedOn();
        AppCommunicationControl control = app.appControl;

        control.IP2PIncommingSession(7, IP2P.SessionType.sessionTypeCall, "+31205555555", "Eve", "");
        assertEquals(P2PState.incomming, control.getP2PState());
        assertTrue(control.isCallActive());
        Intent p2p = last(broadcasts("solredor.MobileVoip.BroadCastId.P2P"));
        assertEquals(P2PState.incomming.getValue(), p2p.getIntExtra("solredor.MobileVoip.Value.P2P_TO_STATE", -1));
        assertEquals("Eve", p2p.getStringExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NAME"));
        assertEquals(CallStates.CallType.P2PIncoming, control.getCallType());

        control.IP2PEndSession(7, IP2P.SessionType.sessionTypeCall, "+31205555555", IP2P.SessionResult.Missed, "");
        control.IP2PCallStatistics(IP2P.SessionType.sessionTypeCall, "+31205555555", "Eve", IP2P.SessionResult.Missed);
        idle();

        assertEquals(P2PState.idle, control.getP2PState());
        assertFalse(control.isCallActive());
        ArrayList<CallHistoryModels.CallRecord> log = app.callLogService.getHistorySequenceCalls();
        assertEquals(1, log.size());
        assertEquals("+31205555555", log.get(0).number);
        assertEquals(3, log.get(0).type);
    }
}
