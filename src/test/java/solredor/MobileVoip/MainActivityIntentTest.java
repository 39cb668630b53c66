/*
 * Drives MainActivity under Robolectric with tel: and smsto: links and checks what the user would
 * see or what gets started. Without a logon, a tel link leads to a postponed-call dialog. An smsto
 * link opens a compose screen that carries its number and body. A postponed call starts
 * CallActivity once a later sign-in succeeds. After acting, each test idles the main looper so
 * that posted UI work has run before the assertions. StartApp.visibleViews turns the window into
 * text lines that the tests search with contains.
 */
package solredor.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import app.communication.control.CommTestSupport;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MainActivityIntentTest {

    @After
    public void logOff() throws Exception {
        // Runs after every test. The third test also calls it at its start, so it begins from the
        // reset engine whatever ran before it.
        CommTestSupport.resetEngine();
    }

    @Test
    public void telLinkWhileNotLoggedOnIsPostponedWithItsInternationalPrefix() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+31201234567"));
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Work posted by the activity, such as showing the postponed-call dialog, only runs once
        // the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // the postponed-call dialog names the number with its "+" (URLDecoder would make it a space)
        String shown = StartApp.visibleViews(dialog.getWindow().getDecorView()).toString();
        // The dump of visible views is the assertion message, so a failure prints everything that
        // was on screen.
        assertTrue(shown, shown.contains("The call to +31201234567 starts"));
    }

    @Test
    public void smsLinkOpensTheComposeScreenWithItsNumberAndText() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+31201234567"));
        // "sms_body" is the standard extra that carries the message text of an SMS link.
        intent.putExtra("sms_body", "See you at eight");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        String shown = StartApp.visibleViews(activity.getWindow().getDecorView()).toString();
        assertTrue(shown, shown.contains("+31201234567"));
        assertTrue(shown, shown.contains("See you at eight"));
    }

    @Test
    public void telLinkWhileLoggedOffIsPostponedAndPlacedOnceLoggedOn() throws Exception {
        CommTestSupport.resetEngine();
        // The activity is built without a link. A wrong password first moves the user state to
        // LoggedOnFailed, so the later link arrives while not logged on.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MobileApplication app = MobileApplication.instance;
        app.appUserControl.setUserAccount("demo", "wrong", null, null, 0, null, 0);
        app.appUserControl.startSignIn("demo");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IUserAccount.UserState.LoggedOnFailed, app.appUserControl.getUserState());

        // newIntent hands the link to the already running activity, as a second tap on a tel link
        // would.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+4930901820")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // With the right password the sign-in succeeds, and the postponed number is expected to be
        // dialled without further input. The started CallActivity intent is read back from the
        // activity's shadow.
        app.appUserControl.setUserAccount("demo", "demo1234", null, null, 0, null, 0);
        app.appUserControl.startSignIn("demo");
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // The extra key is spelt as the app defines it, and the "+" of the number must survive.
        assertEquals("+4930901820", call.getStringExtra("MobibleVoipCallActivity_Phone_Number"));
    }
}
