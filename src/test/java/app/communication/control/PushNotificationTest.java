/*
 * Sends a push broadcast to the logged-on app and checks that it becomes a pending alert dialog
 * with the push's title, content and button text. Pressing the button broadcasts a view switch and
 * opens the notifications fragment in the current activity. All push fields, the view type
 * included, travel as string extras.
 */
package app.communication.control;

import static app.communication.control.CommTestSupport.broadcasts;
import static app.communication.control.CommTestSupport.idle;
import static app.communication.control.CommTestSupport.last;
import static app.communication.control.CommTestSupport.startLoggedOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.communication.ui.fragment.account.NotificationsFragment;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * Push message dialog: the push is shown as a dialog, and its button opens the view the push
 * names (here the notification box).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PushNotificationTest {

    @After
    public void logOff() throws Exception {
        CommTestSupport.resetEngine();
    }

    @Test
    public void thePushDialogOpensTheViewThePushNames() throws Exception {
        MobileApplication app = startLoggedOn();
        // ViewType is sent as a string; 11 is the value that names the notification box in this
        // test.
        Intent push = new Intent("MobibleVoipApplication_Broadcast_Push_Notification")
                .putExtra("Title", "New rates")
                .putExtra("Content", "Calls to Spain are cheaper now")
                .putExtra("Button", "Show")
                .putExtra("ViewType", "11");

        // idle() lets the receiver run and raise the alert-dialog broadcast before it is read.
        app.sendBroadcast(push);
        idle();

        Intent shown = last(broadcasts("solredor.MobileApplication.Value.ALERTDIALOG"));
        AccountSettingsModels.AlertInfo alert = app.appUserControl.getPendingAlert(shown.getIntExtra("solredor.MobileApplication.Value.ALERTDIALOG_ID", 0));
        assertEquals("New rates", alert.title);
        assertEquals("Calls to Spain are cheaper now", alert.message);
        assertEquals("Show", alert.positive.text);

        // The listener is called directly, with a null dialog and index 0, as if the button had
        // been pressed.
        alert.positive.listener.onClick(null, 0);
        idle();

        assertEquals("11", last(broadcasts("MobibleVoipApplication_Broadcast_Switch_to_View")).getStringExtra("ViewType"));
        // After the switch, the fragment is found in the current activity under its class name as
        // tag.
        assertNotNull(BaseActivity.currentActivity.getSupportFragmentManager().findFragmentByTag(NotificationsFragment.class.getName()));
    }
}
