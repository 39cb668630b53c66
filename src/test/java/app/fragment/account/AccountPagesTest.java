/*
 * Exercises three account pages from the main activity. The log-in page is tried with empty
 * fields, a wrong password and the right one. The account tile opens its page only for some
 * product values. The top-up page gets a phone number through navigation arguments. Each test
 * starts from an engine reset with a chosen product value and reuses the tile, toast and log-on
 * helpers of SettingsSheetTest. A last test hands late URLs to pages after MainActivity.instance
 * is cleared.
 */
package app.fragment.account;

import static app.fragment.account.SettingsSheetTest.clickTile;
import static app.fragment.account.SettingsSheetTest.idle;
import static app.fragment.account.SettingsSheetTest.lastToast;
import static app.fragment.account.SettingsSheetTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import app.fragment.topup.MobileTopUpFragment;
import shared.MobileVoip.MobileApplication;
import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.LoginFragment;
import app.communication.control.CommTestSupport;

/**
 * The account pages of issue 6: log-in page, account page (behind the product-number gate) and the
 * mobile top-up page with a number handed to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AccountPagesTest {

    /**
     * Resets the engine with the given product value before the activity is built, then idles so
     * start-up work posted to the main looper has run before the test acts.
     */
    private MainActivity start(String product) throws Exception {
        CommTestSupport.resetEngine("product", product);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private static IUserAccount.UserState state() {
        return MobileApplication.instance.appUserControl.getUserState();
    }

    @Test
    public void loginPageRefusesEmptyFieldsShowsAWrongPasswordAndLogsOn() throws Exception {
        MainActivity main = start("0");
        main.showFragment(LoginFragment.class, null, null, "Log In", null);
        idle();
        View v = main.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName()).getView();

        // With both fields empty the button only shows the empty-fields toast, and the state stays
        // LoggedOff.
        v.findViewById(R.id.login_button).performClick();
        idle();
        assertEquals(main.getString(R.string.Login_EmptyFields), lastToast());
        assertEquals(IUserAccount.UserState.LoggedOff, state());

        ((EditText) v.findViewById(R.id.login_username)).setText("demo");
        ((EditText) v.findViewById(R.id.login_password)).setText("wrong");
        // A wrong password fails: the state becomes LoggedOnFailed, and the page writes a
        // non-empty status message.
        v.findViewById(R.id.login_button).performClick();
        idle();
        assertEquals(IUserAccount.UserState.LoggedOnFailed, state());
        assertTrue(((TextView) v.findViewById(R.id.login_status)).getText().length() > 0);

        ((EditText) v.findViewById(R.id.login_password)).setText("demo1234");
        // The right password logs on, and the log-in page removes itself, so its tag is no longer
        // found.
        v.findViewById(R.id.login_button).performClick();
        idle();
        assertEquals(IUserAccount.UserState.LoggedOn, state());
        assertNull(main.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName()));
    }

    @Test
    public void accountTileOpensTheAccountPageOnlyPastTheProductGate() throws Exception {
        // Product 0 leaves the account page closed, and so does 606 below; only 100 opens it.
        MainActivity main = start("0");
        logIn();
        clickTile(main, "Account");
        assertNull(main.getSupportFragmentManager().findFragmentByTag(AccountFragment.class.getName()));

        // start is called again within the same test, resetting the engine and building a new
        // activity, so each product value is tried from a fresh log-on.
        main = start("606");
        logIn();
        clickTile(main, "Account");
        assertNull(main.getSupportFragmentManager().findFragmentByTag(AccountFragment.class.getName()));

        main = start("100");
        logIn();
        clickTile(main, "Account");
        // Past the gate, the page is a WebView whose URL must begin with the account site's
        // address.
        Fragment page = main.getSupportFragmentManager().findFragmentByTag(AccountFragment.class.getName());
        String url = ((WebView) page.getView().findViewById(R.id.WebViewAccount)).getUrl();
        assertTrue(url, url.startsWith("https://myaccount.voip-provider.example/"));
    }

    @Test
    public void topUpPageLoadsTheUrlForTheNumberHandedToIt() throws Exception {
        MainActivity main = start("0");
        logIn();
        Bundle params = new Bundle();
        // The number is passed in the phonenumber argument; in the URL its leading plus sign is
        // percent-encoded as %2B.
        params.putString("phonenumber", "+31698765432");
        main.navigateTo(R.id.nav_topup, params);
        idle();
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(page instanceof MobileTopUpFragment);
        String url = ((WebView) page.getView().findViewById(R.id.WebView)).getUrl();
        assertTrue(url, url.contains("%2B31698765432"));
        // Once the page has loaded, the TopUp_PhoneNumber setting is stored as an empty string
        // rather than missing.
        assertEquals("", MobileApplication.instance.settings.getString("TopUp_PhoneNumber", null));
    }

    @Test
    public void aUrlThatArrivesOnceTheMainActivityIsGoneIsIgnored() throws Exception {
        MainActivity main = start("100");
        logIn();
        clickTile(main, "Account");
        // The account page is looked up before navigating away, and the test keeps the reference
        // so a late URL can still be handed to it.
        AccountFragment account = (AccountFragment) main.getSupportFragmentManager().findFragmentByTag(AccountFragment.class.getName());
        main.navigateTo(R.id.nav_topup, null);
        idle();
        MobileTopUpFragment topUp = (MobileTopUpFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // With MainActivity.instance null, both onUrlReceived calls must return without throwing,
        // and that is all the test checks. The finally block puts the instance back for later
        // tests even if a call throws.
        MainActivity.instance = null;
        try {
            topUp.onUrlReceived("https://myaccount.voip-provider.example/late");
            account.onUrlReceived("https://myaccount.voip-provider.example/late");
        } finally {
            MainActivity.instance = main;
        }
    }
}
