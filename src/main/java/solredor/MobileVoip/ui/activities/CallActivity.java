package solredor.MobileVoip.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.communication.control.CallManager;
import app.communication.logging.AppLogger;

import shared.MobileVoip.BroadcastRegistry.BroadcastCallback;
import shared.MobileVoip.BroadcastSubscription;
import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment2;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Hosts the screen of the call in progress: ActiveCallFragment for a VoIP call,
 * ActiveCallFragment2 for a call back. Opened by BaseActivity.launchCallActivity with a new call,
 * which it hands to CallManager, or by openCallActivity and the call notification to show the
 * running call again.
 */
public class CallActivity extends BaseActivity {

    /** The call screen while it exists (set in onCreate, cleared in onDestroy). */
    public static CallActivity activeInstance = null;

    /** The call fragment shown last. */
    public Fragment lastShownFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared in onDestroy only if it still points here, so an older screen's destroy cannot
        // clear a newer one.
        activeInstance = this;
        setContentView(R.layout.activity_call);
        // When the activity is re-created, the fragment manager restores the call fragment.
        // Handling the intent again would start the call a second time.
        if (savedInstanceState == null)
            handleCallIntent(getIntent());
        else
            lastShownFragment = getSupportFragmentManager().findFragmentById(R.id.detail_pane);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that a later getIntent() returns this intent rather than the one that created
        // the activity.
        setIntent(intent);
        handleCallIntent(intent);
    }

    /**
     * With a phone number the call is handed to CallManager, and its screen is shown when it has
     * started; without one the screen of the running call is shown unless one is shown already.
     */
    private void handleCallIntent(Intent intent) {
        String number = intent.getStringExtra("MobibleVoipCallActivity_Phone_Number");
        if (number != null) {
            // Without a type extra the call is a VoIP call.
            int callType = intent.getIntExtra("MobibleVoipCallActivity_Call_Type", R.id.fab_voip_type);
            String name = intent.getStringExtra("MobibleVoipCallActivity_Name");
            AppLogger.info("CALLACTIVITY", "new call, type: " + callType + ", number: " + number);
            // When CallManager does not start the call, the screen closes without showing a
            // fragment.
            if (!CallManager.getInstance().startCall("CallActivity", callType, number, name, this)) {
                finish();
                return;
            }
            // Only the call-back type gets ActiveCallFragment2; every other type gets
            // ActiveCallFragment.
            showCallFragment(callType == R.id.fab_call_back_type ? new ActiveCallFragment2() : new ActiveCallFragment());
        } else if (getSupportFragmentManager().findFragmentById(R.id.detail_pane) == null) {
            // A running call that has Phone2Phone info is shown as a call back.
            showCallFragment(getApp().appControl.getPhone2PhoneInfo() != null ? new ActiveCallFragment2() : new ActiveCallFragment());
        }
    }

    private void showCallFragment(BaseFragment fragment) {
        // replace drops any call fragment shown before. The class-name tag lets the fragment be
        // looked up by its type.
        getSupportFragmentManager().beginTransaction().replace(R.id.detail_pane, fragment, fragment.getClass().getName()).commit();
        lastShownFragment = fragment;
    }

    /** The call type the user chose is kept in MainActivity's preferences. */
    @Override
    public SharedPreferences getPreferences(int mode) {
        // Falls back to this activity's own preferences while MainActivity does not exist.
        return MainActivity.instance != null ? MainActivity.instance.getPreferences(mode) : super.getPreferences(mode);
    }

    /** Views switched to from the call screen (the volume screen) while MainActivity is paused. */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        super.registerBroadcastReceivers(subscription);
        final BaseActivity callActivity = this;
        subscription.subscribe("solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW", new BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                handleDetailsBroadcast(callActivity, intent);
            }
        });
    }

    @Override
    protected void onResume() {
        currentActivity = this;
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Cleared only while it still points here, so another activity that has already resumed
        // keeps it.
        if (currentActivity == this)
            currentActivity = null;
        super.onPause();
    }

    /** Back closes a view shown over the call screen, else minimises the call (it goes on). */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else
            finish();
    }

    @Override
    protected void onDestroy() {
        if (activeInstance == this)
            activeInstance = null;
        super.onDestroy();
    }
}
