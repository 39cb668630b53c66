/*
 * Tests AppUserControl's account operations after starting the app through MainActivity under
 * Robolectric, as the program itself starts. Before each test, CommTestSupport.resetEngine() runs.
 * Each test drives the control and then runs the main looper with idle(), so posted engine
 * results, broadcasts and dialogs take effect. It then checks the user state, the broadcasts the
 * application shadow recorded, the latest dialog or toast, or the activity that was started.
 * logIn, broadcasts, last and dialogTitle share this setup across the tests.
 */
package app.communication.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import JavaVoipCommonCodebaseItf.Engine;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import shared.MobileVoip.MobileApplication;
import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.activities.MainActivity;

/**
 * The account jobs of AppUserControl against the engine stand-in, with the app started from its
 * main activity (so the controls are joined as the program joins them and the app is in front).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppUserControlTest {

    private Application app;
    private AppUserControl userControl;

    /**
     * The engine is reset before the activity is built so the app starts from a fresh account.
     * setup() takes MainActivity through its start-up lifecycle, and idle() then runs the work it
     * posted. Only after that is the user control read from the application.
     */
    @Before
    public void startApp() throws Exception {
        CommTestSupport.resetEngine();
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        app = RuntimeEnvironment.getApplication();
        userControl = MobileApplication.instance.appUserControl;
    }

    private static void idle() {
        // Engine results are delivered through the main looper, so assertions about their effects
        // are made only after this has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void logIn(String password) {
        // Both calls only start the sign-in, so they succeed even with a wrong password. The
        // outcome shows in the user state only after idle().
        assertTrue(userControl.setUserAccount("demo", password, null, null, 0, null, 0));
        assertEquals(0, userControl.startSignIn("demo"));
        idle();
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Looks through every broadcast the application has sent in this test, in the order sent,
        // and keeps those with the given action.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private static Intent last(List<Intent> intents) {
        // Fails with "no broadcast" on an empty list instead of an index error. Otherwise it
        // returns the most recent broadcast.
        assertFalse("no broadcast", intents.isEmpty());
        return intents.get(intents.size() - 1);
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        assertTrue(dialog.isShowing());
        // Reads the title from the custom layout's title view, after asserting that the dialog is
        // still showing.
        return ((TextView) dialog.findViewById(R.id.CustomDialog_Title)).getText().toString();
    }

    @Test
    public void logInReportsTheStateTheUserNameAndTheBalance() {
        logIn("demo1234");

        assertEquals(IUserAccount.UserState.LoggedOn, userControl.getUserState());
        assertEquals("demo", userControl.getUserName());
        Intent changed = last(broadcasts("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED"));
        assertEquals(IUserAccount.UserState.LoggedOn.getId(), changed.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1));
        // The account's default balance is reported as "EUR 5.00", which is not low.
        assertEquals("EUR 5.00", userControl.getBalanceInfo().balance);
        assertFalse(userControl.getBalanceInfo().lowBalance);
        assertEquals("EUR 5.00", last(broadcasts("solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN"))
                .getStringExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION"));
    }

    @Test
    public void aLowBalanceIsReportedAsLow() {
        // The balance is kept in millionths of the currency unit: 1500000 / 1000000 = 1.50, shown
        // as "EUR 1.50".
        Engine.getInstance().account.balance = 1500000L; // 1.50
        logIn("demo1234");

        assertEquals("EUR 1.50", userControl.getBalanceInfo().balance);
        // Together with the previous test, this places the low-balance threshold above 1.50 and no
        // higher than 5.00.
        assertTrue(userControl.getBalanceInfo().lowBalance);
    }

    @Test
    public void aWrongPasswordShowsTheFailure() {
        logIn("wrong");

        assertEquals(IUserAccount.UserState.LoggedOnFailed, userControl.getUserState());
        // A failed logon is reported on the CURRENT_USER_STATE broadcast. The success case uses
        // CURRENT_USER_STATE_CHANGED instead. The error text and header travel as extras of that
        // broadcast.
        Intent state = last(broadcasts("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE"));
        assertEquals(IUserAccount.UserState.LoggedOnFailed.getId(), state.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1));
        assertEquals("The user name or password is wrong.", state.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING"));
        assertEquals("Error (1)", state.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER"));
    }

    @Test
    public void signOutLogsOffAndClearsTheBalance() {
        logIn("demo1234");

        userControl.signOut();
        idle();

        assertEquals(IUserAccount.UserState.LoggedOff, userControl.getUserState());
        // Signing out clears the balance to an empty string and removes permission to buy credit.
        assertEquals("", userControl.getBalanceInfo().balance);
        assertFalse(userControl.isPermitted(AccountSettingsModels.PermissionAction.BuyCredit));
    }

    @Test
    public void signOutWhileLoggedOffIsRefusedWithTheNotPermittedDialog() {
        // Lets start-up work finish first, so the refusal is not mixed up with anything the
        // start-up posted.
        idle();
        userControl.signOut();
        idle();

        // A refused sign-out leaves the state at LoggedOff and reports the reason only through the
        // custom dialog.
        assertEquals(IUserAccount.UserState.LoggedOff, userControl.getUserState());
        assertEquals("Not possible now", dialogTitle());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("You cannot log out now: you are not logged in.\n\nLog in first.",
                ((TextView) dialog.findViewById(R.id.CustomDialog_Message)).getText().toString());
    }

    @Test
    public void checkPermissionFillsTheReasonWithoutADialog() {
        idle();
        AccountSettingsModels.PermissionMessage message = new AccountSettingsModels.PermissionMessage();

        // The check fills in both the reason and the suggestion text. The null latest dialog
        // confirms that no dialog was shown.
        assertFalse(userControl.checkPermission(AccountSettingsModels.PermissionAction.CallVoip, message));

        assertEquals("you are not logged in.", message.reason);
        assertEquals("Log in first.", message.suggestion);
        assertNull(ShadowDialog.getLatestDialog());
        logIn("demo1234");
        // After logging on, the same action is permitted. A fresh message object is passed so
        // nothing is left over from the refusal.
        assertTrue(userControl.checkPermission(AccountSettingsModels.PermissionAction.CallVoip, new AccountSettingsModels.PermissionMessage()));
    }

    @Test
    public void buyCreditEndsOnTheAccountWebsite() {
        logIn("demo1234");
        // Clears activities started during start-up so the next one read is the one caused by
        // buying credit.
        shadowOf(app).clearNextStartedActivities();

        userControl.startBuyCredit();
        idle();

        AccountSettingsModels.BuyCredit flow = userControl.getBuyCreditFlow();
        // In-app billing is not possible here, so the flow ends in InAppBillingNotPossible and
        // opens the account website in a browser view.
        assertEquals(AccountSettingsModels.BuyCredit.BuyCreditState.InAppBillingNotPossible, flow.getState());
        assertTrue("MainActivity handled the flow", flow.isStateUnchanged());
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertNotNull("no website opened", browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith("https://myaccount.voip-provider.example"));
    }

    @Test
    public void theAccountAndTopUpUrlsReachTheirListener() {
        logIn("demo1234");
        final List<String> urls = new ArrayList<>();
        AccountSettingsModels.UrlListener listener = new AccountSettingsModels.UrlListener() {
            @Override
            public void onUrlReceived(String url) {
                urls.add(url);
            }

            @Override
            public void onUrlFailed() {
                urls.add("failed");
            }
        };

        // Each request returns an id of zero or more. Both URLs arrive only when the looper is
        // idled, and they are recorded in request order.
        assertTrue(userControl.requestAutoLoginUrl(listener) >= 0);
        assertTrue(userControl.requestTopUpUrl(listener, "+31612345678") >= 0);
        idle();

        assertEquals(2, urls.size());
        assertTrue(urls.get(0), urls.get(0).startsWith("https://myaccount.voip-provider.example"));
        assertTrue(urls.get(1), urls.get(1).startsWith("https://myaccount.voip-provider.example"));
    }

    @Test
    public void aCancelledUrlRequestIsNotAnswered() {
        logIn("demo1234");
        final List<String> urls = new ArrayList<>();
        int request = userControl.requestAutoLoginUrl(new AccountSettingsModels.UrlListener() {
            @Override
            public void onUrlReceived(String url) {
                urls.add(url);
            }

            @Override
            public void onUrlFailed() {
                urls.add("failed");
            }
        });

        // Cancelled before idle(), so the answer has not been delivered yet. Once cancelled, it
        // must never reach the listener.
        userControl.cancelUrlRequest(request);
        idle();

        assertTrue(urls.isEmpty());
    }

    @Test
    public void smsVerificationAndTheCodeVerifyTheNumberWhichBecomesTheCallerId() {
        logIn("demo1234");
        String number = "+31611112222";

        // The result object is returned at once and only completes when idle() runs the engine's
        // answer.
        AccountSettingsModels.VerificationResult sms = userControl.requestSmsVerification(number);
        idle();
        assertTrue(sms.isFinished());
        assertTrue(sms.isSuccess());
        assertEquals(number, last(broadcasts("solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE"))
                .getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber"));

        // Validating the code sent by SMS verifies the number. It then appears among the verified
        // numbers, and setCli returns 0 when it is chosen as caller id.
        AccountSettingsModels.VerificationResult validation = userControl.requestValidation(number, "4321");
        idle();
        assertTrue(validation.isSuccess());
        assertEquals(number, last(broadcasts("solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE"))
                .getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber"));
        assertTrue(userControl.getVerifiedNumbers().contains(number));
        assertEquals(0, userControl.setCli(number, false));
        assertEquals(number, userControl.getCallerIdNumber());
    }

    @Test
    public void aWrongCodeShowsTheFailureWithRetry() {
        logIn("demo1234");
        String number = "+31611113333";
        // Starts a voice verification so that a validation is pending for this number.
        userControl.requestNarratorVerification(number);
        idle();

        // A wrong code ends with rcUnknown and the verification dialog, and the number stays
        // unverified.
        AccountSettingsModels.VerificationResult validation = userControl.requestValidation(number, "0000");
        idle();

        assertFalse(validation.isSuccess());
        assertEquals(AccountSettingsModels.VerificationResult.VerificationResultCode.rcUnknown, validation.getResultCode());
        assertEquals("Phone number verification", dialogTitle());
        assertFalse(userControl.getVerifiedNumbers().contains(number));
    }

    @Test
    public void aFailedCallEndVerificationIsReportedAsFailed() {
        logIn("demo1234");

        // Verification at call end fails for this number with rcSystemError.
        AccountSettingsModels.VerificationResult result = userControl.requestCallEndVerify("+31200000000");
        idle();

        assertTrue(result.isFinished());
        assertFalse(result.isSuccess());
        assertEquals(AccountSettingsModels.VerificationResult.VerificationResultCode.rcSystemError, result.getResultCode());
        // The default passed to getBoolean is true, so reading false proves the failure was
        // written to the "Success" preference.
        assertFalse(app.getSharedPreferences("autoverify_prefs", 0).getBoolean("Success", true));
    }

    @Test
    public void createMvUserStartsTheCreationAndReportsTheResult() {
        idle();

        // Called while logged off. The CREATION broadcast reports the move from Idle to Creating,
        // and the REGISTRATION broadcast carries the engine's result.
        userControl.createMvUser(528, 0, 0, "1000AA", "new@example.com", 0, "newuser", "secret12");
        idle();

        Intent creation = last(broadcasts("solredor.MobileVoip.BroadCastId.CREATION"));
        assertEquals(AccountSettingsModels.CreationState.Creating.getValue(), creation.getIntExtra("solredor.MobileVoip.Value.CREATION_TO_STATE", -1));
        assertEquals(AccountSettingsModels.CreationState.Idle.getValue(), creation.getIntExtra("solredor.MobileVoip.Value.CREATION_FROM_STATE", -1));
        Intent registration = last(broadcasts("solredor.Scydo.BroadCastId.REGISTRATION"));
        assertTrue(registration.getBooleanExtra("solredor.Scydo.Value.REGISTRATION_RESULT", false));
        assertTrue(userControl.getRegistrationResult().mSuccess);
    }

    @Test
    public void feedbackIsSubmitted() {
        logIn("demo1234");

        userControl.submitFeedback("Demo", "demo@example.com", UserAccount.EIssueType.values()[0], "It works.");
        // The state becomes WaitResponse as soon as the call returns. It moves to Submitted only
        // after idle() delivers the engine's answer.
        assertEquals(AccountSettingsModels.FeedbackState.WaitResponse, userControl.getFeedback().getState());
        idle();

        assertEquals(AccountSettingsModels.FeedbackState.Submitted, userControl.getFeedback().getState());
        assertFalse(broadcasts("solredor.MobileVoip.BroadCastId.SUBMIT_FEEDBACK_UPDATE").isEmpty());
    }

    @Test
    public void aPopupToastShowsInTheCurrentActivity() {
        // The toast uses the app's own layout, so the text is read from its R.id.message view and
        // not from a standard toast.
        userControl.showPopupToast("Hello there", Toast.LENGTH_SHORT, Gravity.CENTER);
        idle();

        Toast toast = ShadowToast.getLatestToast();
        assertNotNull(toast);
        assertEquals("Hello there", ((TextView) toast.getView().findViewById(R.id.message)).getText().toString());
    }
}
