/*
 * Calls back a history entry from the contact detail: the detail is opened in the Recent tab's
 * child pane with History arguments. The FAB menu's "Call Back" choice stores the type and then
 * asks for a caller ID from a dialog. The picked caller ID, the entry's number and name, and the
 * call type go into the intent that starts CallActivity. ActiveCallFragment2 then shows one leg
 * for each number with running durations, until the end button clears the Phone2Phone call and
 * finishes the screen.
 */
package solredor.MobileVoip;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import JavaVoipCommonCodebaseItf.Phone2PhoneControl.Phone2PhoneControl;
import shared.MobileVoip.MobileApplication;
import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.enums.ContactDetailType;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment2;
import solredor.MobileVoip.ui.fragments.details.ContactDetailFragment;
import app.communication.control.CommTestSupport;

/**
 * A history entry opened in the contact detail is called back: the detail shows name and number,
 * its call button opens the call-type menu, "Call Back" asks for the caller ID to be called back,
 * and the call screen (ActiveCallFragment2) shows both legs until the call is ended.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ContactDetailCallBackTest {

    /**
     * Each test changes the engine's state, so it is reset after every test.
     */
    @After
    public void resetEngine() throws Exception {
        CommTestSupport.resetEngine();
    }

    @Test
    public void theEntryIsCalledBackAndTheCallScreenShowsBothLegs() throws Exception {
        // The engine is reset with the arguments "verified" and a comma-separated pair of numbers;
        // the second number, +31687654321, is the one offered at position 1 of the caller ID
        // dialog below.
        CommTestSupport.resetEngine("verified", "+31612345678,+31687654321");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<MainActivity> controller = VoipCallScreenTest.startLoggedOn();
        MainActivity main = controller.get();

        // as the Recent tab does for a tapped entry
        Fragment recent = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // These are the arguments the Recent tab builds for a tapped entry; both type keys carry
        // the History value.
        Bundle arguments = new Bundle();
        arguments.putString("ContactName", "Bert");
        arguments.putString("ContactNumber", "+31202222222");
        arguments.putInt("ContactDetailType", ContactDetailType.History.getValue());
        arguments.putInt("Contact", ContactDetailType.History.getValue());
        // The Recent fragment is passed as host, so the detail lands in its child detail_pane,
        // where it is looked up below.
        main.onDisplayDetailFragment(arguments, (solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment) recent, new ContactDetailFragment(), null, true);
        VoipCallScreenTest.idle(0);
        Fragment detail = recent.getChildFragmentManager().findFragmentById(R.id.detail_pane);
        assertTrue(detail instanceof ContactDetailFragment);
        View view = detail.getView();
        assertEquals("Bert", ((TextView) view.findViewById(R.id.contact_detail_name)).getText().toString());
        assertEquals("+31202222222", ((TextView) view.findViewById(R.id.contact_detail_number)).getText().toString());

        // The call button opens the call-type FAB menu, with the call-back choice visible.
        view.findViewById(R.id.fab_contact_call).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.calltype_fab_holder).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.fab_call_back_type).getVisibility());
        view.findViewById(R.id.fab_call_back_type).performClick();
        VoipCallScreenTest.idle(0);
        // The type is stored before the caller ID is chosen, so the dialog shown next belongs to
        // the call-back flow.
        assertEquals(R.id.fab_call_back_type, main.getPreferences(MODE_PRIVATE).getInt("iCalltype", 0));

        // the caller ID (the phone to call back) is chosen from the verified numbers
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("+31687654321", choice.getListView().getAdapter().getItem(1));
        shadowOf(choice.getListView()).performItemClick(1);
        VoipCallScreenTest.idle(0);
        // Starting the call screen is only recorded here, so the test builds CallActivity itself
        // from this intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(R.id.fab_call_back_type, started.getIntExtra("MobibleVoipCallActivity_Call_Type", 0));
        assertEquals("+31202222222", started.getStringExtra("MobibleVoipCallActivity_Phone_Number"));
        assertEquals("Bert", started.getStringExtra("MobibleVoipCallActivity_Name"));
        assertEquals("+31687654321", started.getStringExtra("MobibleVoipCallActivity_CallBack_Number"));

        CallActivity screen = Robolectric.buildActivity(CallActivity.class, started).setup().get();
        // Waits two answer delays so both legs can be answered before the states are read.
        VoipCallScreenTest.idle(2 * Phone2PhoneControl.ANSWER_DELAY_MS);
        ActiveCallFragment2 call = (ActiveCallFragment2) screen.getSupportFragmentManager().findFragmentByTag(ActiveCallFragment2.class.getName());
        View legs = call.getView();
        assertEquals("+31687654321", ((TextView) legs.findViewById(R.id.textviewtelephonenumberPh2PhA)).getText().toString());
        assertEquals("+31202222222", ((TextView) legs.findViewById(R.id.textviewtelephonenumberPh2PhB)).getText().toString());
        assertEquals("Connected", ((TextView) legs.findViewById(R.id.textviewcallstatePh2PhB)).getText().toString());
        // each leg's connected time grows with the clock
        VoipCallScreenTest.idle(5000);
        // Leg A was connected 3 seconds longer than leg B: after the extra 5000 ms, A reads 8
        // seconds and B reads 5.
        assertEquals("0:00:08", ((TextView) legs.findViewById(R.id.textviewdurationPh2PhA)).getText().toString());
        assertEquals("0:00:05", ((TextView) legs.findViewById(R.id.textviewdurationPh2PhB)).getText().toString());

        legs.findViewById(R.id.fab_end_call).performClick();
        // The extra 2000 ms lets the hang-up finish, after which the Phone2Phone info is null and
        // the screen is finishing.
        VoipCallScreenTest.idle(2000);
        assertNull(MobileApplication.instance.appControl.getPhone2PhoneInfo());
        assertTrue(screen.isFinishing());
    }
}
