/*
 * Drives the More tab's settings sheet from the main activity. It checks which tiles a logged-off
 * and a logged-on user see, how the sheet closes, and the page or action behind each tile. Each
 * test resets the engine, sets up a fresh MainActivity, opens the sheet through the bottom
 * navigation, lays out its grid so every tile has a view, and clicks a tile by its title.
 * Permission flows are finished by granting the permission, delivering the result with the app's
 * request code, and then pausing and resuming. The static helpers are shared with
 * AccountPagesTest.
 */
package app.fragment.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import JavaVoipCommonCodebaseItf.LocalAccess.LocalAccess;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import app.communication.config.AppConfig;
import shared.MobileVoip.MobileApplication;
import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.VolumeControlFragment;
import solredor.MobileVoip.ui.widgets.CountryTextView;
import app.communication.control.CommTestSupport;

/**
 * The "More" tab (issue 7): the settings sheet and its pages, from the main activity against the
 * engine stand-in (account of engine-account.properties).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingsSheetTest {

    /**
     * Kept so the permission tests can pause and resume this same activity after a grant.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void startApp() throws Exception {
        // The engine is reset before the activity is built, so each test starts logged off, which
        // the first sheet test relies on.
        CommTestSupport.resetEngine();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
    }

    /**
     * Runs everything queued on the main looper; fragment changes and the log-on result only show
     * after it, so most steps are followed by a call to it.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Setting the account is enough to start log-on here. The idle lets the result arrive, and the
     * assertion stops the calling test early if log-on did not succeed.
     */
    static void logIn() {
        MobileApplication.instance.appUserControl.setUserAccount("demo", "demo1234", null, null, 0, null, 0);
        idle();
        assertEquals(IUserAccount.UserState.LoggedOn, MobileApplication.instance.appUserControl.getUserState());
    }

    /**
     * Reads the text of the message view inside the latest toast's view, and returns null when no
     * toast has been shown.
     */
    static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.message)).getText().toString();
    }

    /** Opens the More tab and returns its grid, laid out so that every tile is a child view. */
    static RecyclerView openSheet(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_settings);
        idle();
        Fragment sheet = main.getSupportFragmentManager().findFragmentById(R.id.bottom_sheet_pane);
        assertTrue(sheet instanceof SettingsBottomSheetFragment);
        RecyclerView grid = sheet.getView().findViewById(R.id.settingsList);
        // A fixed measure and layout, 1080 pixels wide and up to 4000 high, gives the grid room to
        // bind a child view for every tile; tiles and clickTile read those children instead of the
        // adapter.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 1080, 4000);
        return grid;
    }

    static List<String> tiles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.gridText)).getText().toString());
        }
        return titles;
    }

    static void clickTile(MainActivity main, String title) {
        RecyclerView grid = openSheet(main);
        // Child index matches tile position because every tile was laid out, so the title's index
        // is the child to click; a missing title fails with the full list of titles.
        int index = tiles(grid).indexOf(title);
        assertTrue(title + " in " + tiles(grid), index >= 0);
        grid.getChildAt(index).performClick();
        idle();
    }

    /**
     * Pages are added with their class name as tag; the cast rejects a fragment of another type,
     * and a missing page gives null.
     */
    private <T extends Fragment> T page(Class<T> pageClass) {
        return pageClass.cast(main.getSupportFragmentManager().findFragmentByTag(pageClass.getName()));
    }

    @Test
    public void sheetShowsTheTilesOfTheUserStateAndClosesToTheLastTab() {
        // Logged off, the sheet shows exactly these seven tiles, in this order.
        assertEquals(Arrays.asList("New User", "Forgot Username", "Forgot Password", "Volume Control",
                "Proximity Sensor", "Diagnose", "Customer Service"), tiles(openSheet(main)));
        // The toggle removes the sheet and returns the bottom navigation to the history tab.
        main.findViewById(R.id.toggleBottomSheet).performClick();
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.bottom_sheet_pane));
        assertEquals(R.id.nav_history, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());

        // Once logged on, the reopened sheet adds the account tiles and drops the new-user and
        // forgot-password tiles.
        logIn();
        List<String> loggedOn = tiles(openSheet(main));
        assertTrue(loggedOn.toString(), loggedOn.containsAll(Arrays.asList("Account", "Caller ID")));
        assertFalse(loggedOn.contains("New User"));
        assertFalse(loggedOn.contains("Forgot Password"));
    }

    @Test
    public void forgotPasswordTileOpensItsWebsiteInTheBrowser() {
        // Registering an activity for this view intent lets it resolve, so the tile's start is
        // recorded; the started intent must carry the same action and data.
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.netphone.example/mobile/forgotpassword/index.php"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(browser, info);

        clickTile(main, "Forgot Password");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(browser.getData(), started.getData());
    }

    @Test
    public void callerIdVerifiesANewNumberWhichBecomesTheCallerId() {
        logIn();
        clickTile(main, "Caller ID");
        View v = page(CallerIdSettingsPage.class).getView();
        // The current caller ID and its country prefix are filled in from the logged-on account.
        assertEquals("+31612345678", ((TextView) v.findViewById(R.id.callerid_current)).getText().toString());
        assertEquals("+31", ((TextView) v.findViewById(R.id.CallerIDPhoneNumberPrefix)).getText().toString());

        ((EditText) v.findViewById(R.id.phone_number)).setText("");
        // An empty number is refused with a toast asking for the phone number, before any
        // verification starts.
        v.findViewById(R.id.button_verify).performClick();
        idle();
        assertEquals(main.getString(R.string.RegistrationActivity_CheckParametersAskForPhoneNumber), lastToast());

        // another country: the prefilled token goes, typing part of a name offers the country
        CountryTextView country = v.findViewById(R.id.textview_callerid_country);
        // The prefilled country token is removed so the typed text stands alone. Idling lets the
        // filter's results arrive before performCompletion picks the offered country, and its
        // prefix then replaces the shown one.
        country.removeObjectSync(country.getObjects().get(0));
        country.append("kingd");
        idle();
        country.performCompletion();
        idle();
        assertEquals("+44", ((TextView) v.findViewById(R.id.CallerIDPhoneNumberPrefix)).getText().toString());

        ((EditText) v.findViewById(R.id.phone_number)).setText("7700900123");
        ((Spinner) v.findViewById(R.id.spinner_callerid_type)).setSelection(0);
        // Verifying a complete number shows the pane for the code; the code entered there is then
        // validated.
        v.findViewById(R.id.button_verify).performClick();
        idle();
        assertEquals(View.VISIBLE, v.findViewById(R.id.verification_code_pane).getVisibility());
        ((EditText) v.findViewById(R.id.verification_code)).setText("4321");
        v.findViewById(R.id.button_validate).performClick();
        idle();
        // The verified caller ID is the prefix followed by the typed digits, with +44 at the
        // front. It is stored by user control and shown in both the verified field and the current
        // field.
        assertEquals("+447700900123", MobileApplication.instance.appUserControl.getCallerIdNumber());
        assertEquals("+447700900123", ((TextView) v.findViewById(R.id.verified_number)).getText().toString());
        assertEquals("+447700900123", ((TextView) v.findViewById(R.id.callerid_current)).getText().toString());
    }

    @Test
    public void newUserCreatesTheAccount() {
        clickTile(main, "New User");
        View v = page(RegisterSettingsPage.class).getView();
        ((EditText) v.findViewById(R.id.register_username)).setText("newbie");
        ((EditText) v.findViewById(R.id.register_password)).setText("pw123456");
        ((EditText) v.findViewById(R.id.register_email)).setText("newbie@mail.example");
        v.findViewById(R.id.register_create).performClick();
        idle();
        assertEquals(main.getString(R.string.Register_Success), ((TextView) v.findViewById(R.id.register_status)).getText().toString());
    }

    @Test
    public void customerServiceSendsTheFeedbackOrShowsTheError() {
        clickTile(main, "Customer Service");
        View v = page(CustomerServicePage.class).getView();
        ((EditText) v.findViewById(R.id.feedback_text)).setText("Hello");
        ((EditText) v.findViewById(R.id.feedback_email)).setText("no address");
        // An e-mail field without an address form gives the error status; the same feedback with a
        // proper address is then submitted.
        v.findViewById(R.id.feedback_submit).performClick();
        idle();
        assertEquals(main.getString(R.string.Feedback_Error), ((TextView) v.findViewById(R.id.feedback_status)).getText().toString());
        ((EditText) v.findViewById(R.id.feedback_email)).setText("me@mail.example");
        v.findViewById(R.id.feedback_submit).performClick();
        idle();
        assertEquals(main.getString(R.string.Feedback_Submitted), ((TextView) v.findViewById(R.id.feedback_status)).getText().toString());
    }

    @Test
    public void localAccessWizardCompletesOnceCallPhoneIsGranted() {
        // local access needs a SIM and a mobile network
        TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        // Both operators are set to the same value before log-on, so the Local Access tile is
        // present when the sheet opens.
        shadowOf(phone).setSimOperator("20404");
        shadowOf(phone).setNetworkOperator("20404");
        logIn();
        clickTile(main, "Local Access");
        View v = page(LocalAccessSettingsPage.class).getView();
        ((EditText) v.findViewById(R.id.localaccess_own_number)).setText("+31611111111");
        // Finishing stores the own number at once, but asks for the call permission with request
        // code 7 and leaves the wizard incomplete until that permission is granted.
        v.findViewById(R.id.localaccess_finish).performClick();
        idle();
        assertEquals("+31611111111", MobileApplication.instance.appControl.getOwnNumber());
        assertEquals(7, shadowOf(main).getLastRequestedPermission().requestCode);
        assertFalse(LocalAccess.getInstance().GetWizardCompleted());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The permission is granted in the application first, so a check made while the result is
        // handled sees it; 0 in the results array is the granted value. The pause and resume run
        // before the wizard is expected to be complete.
        main.onRequestPermissionsResult(7, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        controller.pause().resume();
        idle();
        assertTrue(LocalAccess.getInstance().GetWizardCompleted());
    }

    @Test
    public void volumeControlSetsTheCallVolume() {
        clickTile(main, "Volume Control");
        View v = page(VolumeControlFragment.class).getView();
        SeekBar bar = v.findViewById(R.id.volume_seekbar);
        // Calls the bar's listener directly as a user change to level 5. The raw volume then reads
        // 5, and the label shows getStreamVolume(true) followed by a percent sign.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5, true);
        assertEquals(5, AppConfig.getInstance().getStreamVolume(false));
        assertEquals(AppConfig.getInstance().getStreamVolume(true) + "%", ((TextView) v.findViewById(R.id.volume_value)).getText().toString());
    }

    @Test
    public void diagnoseAsksForTheMicrophoneAndStarts() {
        clickTile(main, "Diagnose");
        View v = page(DiagnoseSettingsPage.class).getView();
        v.findViewById(R.id.diagnose_start).performClick();
        idle();
        // Starting asks for the microphone with request code 6. After the grant, the result for
        // that code, and a pause and resume, the status shows the started text.
        assertEquals(6, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.onRequestPermissionsResult(6, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        controller.pause().resume();
        idle();
        assertEquals(main.getString(R.string.Diagnose_Started), ((TextView) v.findViewById(R.id.diagnose_status)).getText().toString());
    }

    @Test
    public void proximityTileTogglesTheSetting() {
        boolean before = AppConfig.getInstance().isProximitySensorEnabled();
        clickTile(main, "Proximity Sensor");
        assertEquals(!before, AppConfig.getInstance().isProximitySensorEnabled());
        // The toast names the new state: a sensor that was enabled before is reported as disabled,
        // and the other way round.
        assertEquals("Proximity Sensor is " + (before ? "disabled" : "enabled"), lastToast());
        // Reopening the sheet after the toggle must still find the settings sheet fragment; tiles
        // never returns null, so the check rests on openSheet's own assertion.
        assertNotNull(tiles(openSheet(main)));
    }
}
