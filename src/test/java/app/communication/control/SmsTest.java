/*
 * Drives one SMS through a logged-on engine. The text is first measured into parts, then sent to
 * one contact. The stored record is checked straight after the send call and again after pending
 * work has run, when the engine's answer moves it to sendResponseSuccess. A second
 * CallHistoryModels built on the same app reads that state back.
 */
package app.communication.control;

import static app.communication.control.CommTestSupport.broadcasts;
import static app.communication.control.CommTestSupport.idle;
import static app.communication.control.CommTestSupport.startLoggedOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.communication.control.SmsControl.SmsRecord;
import shared.MobileVoip.ErrorCode;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * SMS: the engine measures the text, the message is sent and its record (what the Messages tab
 * lists) follows the engine's answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SmsTest {

    /**
     * Runs after every test, pass or fail, so the log-on and records made here do not carry into
     * later tests.
     */
    @After
    public void logOff() throws Exception {
        CommTestSupport.resetEngine();
    }

    @Test
    public void aMessageIsSentAndItsRecordFollowsTheEnginesAnswer() throws Exception {
        MobileApplication app = startLoggedOn();

        CallStates.SmsInfo info = new CallStates.SmsInfo();
        // Five characters against one 160-character part: 160 minus 5 leaves the 155 asserted
        // below, and the text fits in a single part.
        app.appControl.fetchSmsInfo("Hello", 0, info);
        assertEquals(1, info.parts);
        assertEquals(160, info.charsPerPart);
        assertEquals(155, info.charsRemaining);

        ArrayList<CallStates.Contact> to = new ArrayList<>(Collections.singletonList(new CallStates.Contact("+31206666666", "Fay", null)));
        // The send call returns before the engine answers, so the record is already listed as an
        // outgoing request that succeeded, not yet as a response.
        assertEquals(ErrorCode.eNoError, app.appControl.sendSms(to, "Hello", BaseActivity.currentActivity));
        List<SmsRecord> records = app.callHistoryModels.getSmsRecords();
        assertEquals(1, records.size());
        assertEquals("+31206666666", records.get(0).address.number);
        assertEquals(SmsRecord.State.sendRequestSuccess, records.get(0).state);
        assertEquals(SmsRecord.Direction.outgoing, records.get(0).direction);

        // Running pending work delivers the engine's answer, which updates the same record and
        // sends the SMS_CHANGED broadcast checked below.
        idle();
        records = app.callHistoryModels.getSmsRecords();
        assertEquals(SmsRecord.State.sendResponseSuccess, records.get(0).state);
        assertEquals("Hello", records.get(0).text);
        assertFalse(broadcasts("solredor.MobileVoip.BroadCastId.SMS_CHANGED").isEmpty());
        // the messages are kept for the next start
        assertEquals(SmsRecord.State.sendResponseSuccess, new CallHistoryModels(app).getSmsRecords().get(0).state);
    }
}
