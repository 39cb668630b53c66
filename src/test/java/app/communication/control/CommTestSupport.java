package app.communication.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import JavaVoipCommonCodebaseItf.Engine;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.activities.CallActivity;

/**
 * Starts the app from its launcher intent with the engine's test account and logs on, so the
 * calls run through the controls as the program joins them.
 */
public final class CommTestSupport {

    private CommTestSupport() {
    }

    /** Launches the app; the account settings may be changed before (key, value pairs). */
    static MobileApplication startLoggedOn(String... settings) throws Exception {
        // Resets first, so settings from an earlier test class never leak into this start.
        resetEngine(settings);
        // the user allowed the phone state (busy while a phone call is on) at an earlier start
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        launchApp();
        MobileApplication app = MobileApplication.instance;
        // startSignIn returning 0 is the expected result; idle lets the sign-in finish on the main
        // looper before the state is checked.
        assertTrue(app.appUserControl.setUserAccount("demo", "demo1234", null, null, 0, null, 0));
        assertEquals(0, app.appUserControl.startSignIn("demo"));
        idle();
        assertEquals(IUserAccount.UserState.LoggedOn, app.appUserControl.getUserState());
        return app;
    }

    /**
     * A fresh engine (logged off, no calls) with the test account, changed by the key, value pairs.
     * The engine outlives a test, so each test class also calls this when it ends.
     */
    public static void resetEngine(String... settings) throws Exception {
        // The settings file is read again on every reset, so overrides apply to a fresh copy. If
        // the file is missing from the classpath, the stream is null and load throws.
        Properties account = new Properties();
        try (InputStream in = Engine.class.getClassLoader().getResourceAsStream(Engine.SETTINGS_FILE)) {
            account.load(in);
        }
        // Settings come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key. No settings leaves the test account as it is.
        for (int i = 0; i < settings.length; i += 2) {
            account.setProperty(settings[i], settings[i + 1]);
        }
        Engine.setAccount(account);
    }

    /** The launcher activity that the last start opened. */
    static ActivityController<? extends Activity> main;

    /** Starts the launcher activity from the launcher intent, as the system does. */
    @SuppressWarnings("unchecked")
    private static void launchApp() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Throws if no launcher activity resolves; the first match is taken.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() runs create, start and resume; tests later pause and resume this controller.
        main = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launcher.activityInfo.name), intent).setup();
        idle();
    }

    static void idle() {
        // Runs only tasks due now; delayed ones need idleFor, which moves the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Opens the call screen as BaseActivity.launchCallActivity does. */
    static CallActivity openCallActivity(int callType, String number, String name, String callbackNumber) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, CallActivity.class)
                .putExtra("MobibleVoipCallActivity_Call_Type", callType)
                .putExtra("MobibleVoipCallActivity_Phone_Number", number)
                .putExtra("MobibleVoipCallActivity_CallBack_Number", callbackNumber)
                .putExtra("MobibleVoipCallActivity_Name", name);
        CallActivity activity = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The next activity started from this one with the given class, skipping others (null if none). */
    static Intent nextStarted(Activity from, Class<?> activityClass) {
        Intent intent;
        // Each read consumes the started intent, so skipped activities are gone for later calls.
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && activityClass.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Holds every broadcast sent so far in this test, in order.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    static Intent last(List<Intent> intents) {
        // Fails the test when nothing matched, rather than throwing on get(-1).
        assertFalse("no broadcast", intents.isEmpty());
        return intents.get(intents.size() - 1);
    }

    /** The call states broadcast so far, in order. */
    static List<CallStates.CallState> callStates() {
        List<CallStates.CallState> states = new ArrayList<>();
        for (Intent intent : broadcasts("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE")) {
            states.add(CallStates.CallState.fromValue(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", -1)));
        }
        return states;
    }
}
