/*
 * Checks the local-access call type through the logged-on app. The SIM and network operator are
 * set, the setup wizard is completed, and CallManager.startCall is called with the local-access
 * type. The outcome is either an ACTION_CALL intent to the engine's local number, or a toast
 * carrying the engine's error when no local number exists. phoneCanDial prepares the package
 * manager and the CALL_PHONE permission so that a dialing intent can be resolved and started.
 */
package app.communication.control;

import static app.communication.control.CommTestSupport.idle;
import static app.communication.control.CommTestSupport.startLoggedOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import shared.MobileVoip.MobileApplication;
import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * Local-access call: the engine hands out a local number for the SIM's country and the phone
 * dials it (ACTION_CALL); an unknown SIM gets the engine's error as a message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LocalAccessCallTest {

    @After
    public void logOff() throws Exception {
        CommTestSupport.resetEngine();
    }

    /**
     * Registers a dialer activity for an ACTION_CALL intent to the expected local number and
     * grants CALL_PHONE, so the app can find and start an activity that places the phone call.
     */
    private static void phoneCanDial(MobileApplication app) {
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.phone";
        dialer.activityInfo.name = "Dialer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CALL, Uri.parse("tel:+31201234567")), dialer);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    @Test
    public void thePhoneDialsTheLocalNumberTheEngineHandsOut() throws Exception {
        MobileApplication app = startLoggedOn();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Gives the SIM a country, from which the engine picks the local number.
        shadowOf(telephony).setSimOperator("20404");
        shadowOf(telephony).setNetworkOperator("20404");
        phoneCanDial(app);
        app.appControl.completeWizard();

        app.callManager.startCall("Dialer", R.id.fab_local_access_type, "+31204444444", "Dora", BaseActivity.currentActivity);
        idle();

        // The dial intent is read from the application's shadow, which records activities started
        // through the application.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertNotNull(call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+31201234567", call.getDataString());
        // The call leaves the app for the phone's own dialer, so no VoIP call stays active.
        assertFalse(app.appControl.isCallActive());
    }

    @Test
    public void withoutALocalNumberTheEngineErrorIsShown() throws Exception {
        // the account has no local number for this area
        MobileApplication app = startLoggedOn("localaccess", "");
        // The empty localaccess setting leaves the engine without a number to hand out.
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimOperator("20404");
        shadowOf(telephony).setNetworkOperator("20404");
        phoneCanDial(app);
        app.appControl.completeWizard();

        app.callManager.startCall("Dialer", R.id.fab_local_access_type, "+31204444444", "Dora", BaseActivity.currentActivity);
        idle();

        // The error toast uses its own view, so its text is read from the R.id.message view inside
        // it.
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        assertEquals(app.getString(R.string.AppCommunicationControl_LocalAccessMessageNoGeoNumber), message.getText().toString());
        Intent started = shadowOf(app).getNextStartedActivity();
        // Another activity may have been started, but none of them may be a phone call.
        assertTrue(started == null || !Intent.ACTION_CALL.equals(started.getAction()));
    }
}
