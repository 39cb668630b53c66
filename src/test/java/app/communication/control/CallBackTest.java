/*
 * Tests callback calls with the app already logged on through CommTestSupport. The first test
 * opens the call activity and advances the clock so both legs are answered. It then checks the
 * call information, the update broadcast and the active call count, ends the call, and checks the
 * end cause and the single call-log entry. The second test starts the call from the dialer and
 * chooses a callback number from the dialog. It checks the extras of the CallActivity intent that
 * follows.
 */
package app.communication.control;

import static app.communication.control.CommTestSupport.broadcasts;
import static app.communication.control.CommTestSupport.idleFor;
import static app.communication.control.CommTestSupport.idle;
import static app.communication.control.CommTestSupport.last;
import static app.communication.control.CommTestSupport.nextStarted;
import static app.communication.control.CommTestSupport.openCallActivity;
import static app.communication.control.CommTestSupport.startLoggedOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.Phone2PhoneControl;
import shared.MobileVoip.MobileApplication;
import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;

/**
 * Callback call: the engine rings the caller's own number, then the number called; both legs are
 * reported in Phone2Phone.UPDATE broadcasts and the ended call is logged with the number called.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CallBackTest {

    @After
    public void logOff() throws Exception {
        // Returns the engine to its starting state after every test, so the next test does not
        // begin with this test's account or call.
        CommTestSupport.resetEngine();
    }

    @Test
    public void theEngineCallsTheNumberAndTheEndedCallIsLoggedWithIt() throws Exception {
        MobileApplication app = startLoggedOn();

        // The arguments are the call type, the number called, its name, and the caller's own
        // number to ring first.
        openCallActivity(R.id.fab_call_back_type, "+31202222222", "Bert", "+31612345678");
        // Advances the looper clock by twice the answer delay, so the call has time to reach the
        // connected state.
        idleFor(2 * Phone2PhoneControl.ANSWER_DELAY_MS);

        IPhone2PhoneControl.CallInformation info = app.appControl.getPhone2PhoneInfo();
        assertNotNull(info);
        assertEquals("+31202222222", info.BSideInfo.Nr);
        assertEquals(IPhone2PhoneControl.CallInformation.PhoneState.psConnected, info.BSideInfo.State);
        Intent update = last(broadcasts("solredor.MobileVoip.Phone2Phone.UPDATE"));
        assertEquals("+31202222222", update.getStringExtra("solredor.MobileVoip.Phone2Phone.BNR"));
        assertEquals(IPhone2PhoneControl.CallInformation.PhoneState.psConnected.getId(),
                update.getIntExtra("solredor.MobileVoip.Phone2Phone.BSTATE", -1));
        // The call is counted once in the call manager, not once per leg.
        assertEquals(1, app.callManager.getActiveCallCount());

        app.appControl.endPhone2PhoneCall();
        // Gives the end of the call two seconds of looper time to come back as the END broadcast
        // and a call-log entry.
        idleFor(2000);

        assertNull(app.appControl.getPhone2PhoneInfo());
        assertFalse(app.appControl.isCallActive());
        assertEquals(IPhone2PhoneControl.EndCause.Normal.getId(),
                last(broadcasts("solredor.MobileVoip.Phone2Phone.END")).getIntExtra("solredor.MobileVoip.Phone2Phone.ENDCAUSE", -1));
        ArrayList<CallHistoryModels.CallRecord> log = app.callLogService.getHistorySequenceCalls();
        assertEquals(1, log.size());
        // The call log records the number called, not the caller's own number that the engine rang
        // first.
        assertEquals("+31202222222", log.get(0).number);
        assertTrue(broadcasts("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED").size() > 0);
    }

    @Test
    public void theChosenCallerIdIsTheNumberToCallBackAndTheNumberCalledStaysTheNumber() throws Exception {
        MobileApplication app = startLoggedOn();
        BaseActivity main = BaseActivity.currentActivity;

        // With several callback numbers possible, startCall returns false and shows a choice list
        // instead of starting the call straight away.
        assertFalse(app.callManager.startCall("Dialer", R.id.fab_call_back_type, "+31202222222", "Bert", main));
        idle();
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(choice);
        // the verified numbers of the test account, then "Not listed"
        assertEquals(2, choice.getListView().getCount());
        assertEquals("+31612345678", choice.getListView().getItemAtPosition(0));
        // Choosing the first entry, the account's verified number, starts CallActivity with that
        // number as the callback number.
        shadowOf(choice).clickOnItem(0);
        idle();

        // Reads the next started activity from the main activity and expects it to be
        // CallActivity.
        Intent started = nextStarted(main, CallActivity.class);
        assertNotNull(started);
        assertEquals(R.id.fab_call_back_type, started.getIntExtra("MobibleVoipCallActivity_Call_Type", 0));
        assertEquals("+31202222222", started.getStringExtra("MobibleVoipCallActivity_Phone_Number"));
        assertEquals("Bert", started.getStringExtra("MobibleVoipCallActivity_Name"));
        assertEquals("+31612345678", started.getStringExtra("MobibleVoipCallActivity_CallBack_Number"));
    }
}
