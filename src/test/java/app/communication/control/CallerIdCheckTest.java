/*
 * Drives the caller-ID check that runs before a VoIP call, using the real app started and logged
 * on by CommTestSupport with the account's caller ID set to empty. Each test first stores in the
 * anonymous_callerid preferences whether anonymous calls are allowed. It then calls
 * CallManager.startCall and reads the resulting dialog back from the last ALERTDIALOG broadcast
 * through its id. The engine is reset after each test because it outlives the test.
 */
package app.communication.control;

import static app.communication.control.CommTestSupport.broadcasts;
import static app.communication.control.CommTestSupport.idle;
import static app.communication.control.CommTestSupport.last;
import static app.communication.control.CommTestSupport.nextStarted;
import static app.communication.control.CommTestSupport.startLoggedOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import shared.MobileVoip.MobileApplication;
import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;

/**
 * Caller ID before a call: without a caller ID the user is warned once and may go on ("Later");
 * when the account may not call anonymously, the call is refused every time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CallerIdCheckTest {

    @After
    public void logOff() throws Exception {
        // Returns the shared engine to the plain test account, so the empty caller ID set here
        // does not carry over into the next test class.
        CommTestSupport.resetEngine();
    }

    /**
     * Takes the newest alert-dialog broadcast and resolves its id (0 when the extra is missing) to
     * the pending AlertInfo held by appUserControl. It fails the test if there was no broadcast or
     * no alert is pending under that id.
     */
    private static AccountSettingsModels.AlertInfo lastAlert(MobileApplication app) {
        Intent shown = last(broadcasts("solredor.MobileApplication.Value.ALERTDIALOG"));
        AccountSettingsModels.AlertInfo alert = app.appUserControl.getPendingAlert(shown.getIntExtra("solredor.MobileApplication.Value.ALERTDIALOG_ID", 0));
        assertNotNull(alert);
        return alert;
    }

    @Test
    public void withoutACallerIdTheUserIsWarnedOnceAndLaterPlacesTheCall() throws Exception {
        MobileApplication app = startLoggedOn("callerid", "");
        // commit writes synchronously, so the flag is stored before the call is started.
        app.getSharedPreferences("anonymous_callerid", 0).edit().putBoolean("Allowed", true).commit();
        BaseActivity main = BaseActivity.currentActivity;

        // startCall returns false while the warning stands in the way. The dialog is only looked
        // up after the looper has been idled.
        assertFalse(app.callManager.startCall("Dialer", R.id.fab_voip_type, "+31203333333", "Carl", main));
        idle();
        AccountSettingsModels.AlertInfo alert = lastAlert(app);
        assertEquals("Caller ID missing", alert.title);
        // No call screen may open while the warning is showing.
        assertNull(nextStarted(main, CallActivity.class));

        // "Later": the call goes on without a caller ID and opens the call screen
        alert.negative.listener.onClick(null, 0);
        // The work of the Later handler runs on the main looper, so it is drained before looking
        // for the started CallActivity.
        idle();
        Intent started = nextStarted(main, CallActivity.class);
        assertNotNull(started);
        assertEquals("+31203333333", started.getStringExtra("MobibleVoipCallActivity_Phone_Number"));
        assertEquals(R.id.fab_voip_type, started.getIntExtra("MobibleVoipCallActivity_Call_Type", 0));

        // warned once: the next call needs no dialog
        int alerts = broadcasts("solredor.MobileApplication.Value.ALERTDIALOG").size();
        // Same number again: startCall now returns true, and the broadcast count taken just before
        // stays unchanged, so the warning is not repeated.
        assertTrue(app.callManager.startCall("Dialer", R.id.fab_voip_type, "+31203333333", "Carl", main));
        idle();
        assertEquals(alerts, broadcasts("solredor.MobileApplication.Value.ALERTDIALOG").size());
    }

    @Test
    public void whenAnonymousCallsAreNotAllowedTheCallIsRefused() throws Exception {
        MobileApplication app = startLoggedOn("callerid", "");
        app.getSharedPreferences("anonymous_callerid", 0).edit().putBoolean("Allowed", false).commit();
        BaseActivity main = BaseActivity.currentActivity;

        // With anonymous calls refused, the call is not placed. The alert carries the
        // anonymous-call message, and neither a call screen nor an active call follows.
        assertFalse(app.callManager.startCall("Dialer", R.id.fab_voip_type, "+31203333333", "Carl", main));
        idle();

        assertEquals(app.getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCallAnonymous), lastAlert(app).message);
        assertNull(nextStarted(main, CallActivity.class));
        assertFalse(app.appControl.isCallActive());
    }
}
