/*
 * Tests the dial pad's call-type picker, which is opened from the Recent tab's dial-pad button
 * into main_pane. A type is chosen through the FAB menu, the accept text of a type's info bottom
 * sheet, or a spinner that lists the types CallTypeBuilder allows. Each choice is read back as the
 * int "iCalltype" from MainActivity's private preferences, which holds the chosen view id. The
 * spinner test needs a logged-on user and resets the engine itself at the end.
 */
package solredor.MobileVoip;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import app.fragment.topup.CallHistoryFragment;
import app.fragment.topup.CallTypeFragment;
import shared.MobileVoip.MobileApplication;
import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.NonWidgets.CallTypeBuilder;
import solredor.MobileVoip.NonWidgets.CallTypeItem;
import solredor.MobileVoip.ui.activities.MainActivity;
import app.communication.control.CommTestSupport;

/**
 * The call-type picker of the dial pad: the Recent tab's dial-pad button opens the dial pad, its
 * type button opens the FAB menu, a type chosen there (or accepted in the info sheet) is saved as
 * "iCalltype" in MainActivity's preferences, where MainActivity.dispatchCall reads it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CallTypePickerTest {

    /**
     * Idling after the click lets the fragment transaction commit before main_pane is looked up.
     */
    static CallTypeFragment openDialPad(MainActivity main) {
        Fragment recent = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(recent instanceof CallHistoryFragment);
        recent.getView().findViewById(R.id.fab_dialpad).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialPad = main.getSupportFragmentManager().findFragmentById(R.id.main_pane);
        assertTrue(dialPad instanceof CallTypeFragment);
        return (CallTypeFragment) dialPad;
    }

    @Test
    public void theChosenCallTypeIsSavedWhereMainActivityReadsIt() throws Exception {
        MainActivity main = (MainActivity) StartApp.launch();
        View dialPad = openDialPad(main).getView();
        View menu = dialPad.findViewById(R.id.calltype_fab_holder);
        // The FAB menu starts hidden and opens only from the type button.
        assertEquals(View.INVISIBLE, menu.getVisibility());

        dialPad.findViewById(R.id.fab_select_call_type).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        // the menu offers to log in unless the user is logged on
        boolean loggedOn = MobileApplication.instance.appUserControl.getUserState() == IUserAccount.UserState.LoggedOn;
        // The expected login button visibility follows the user state read just above, so the test
        // holds whether or not startup logged on.
        assertEquals(loggedOn ? View.GONE : View.VISIBLE, dialPad.findViewById(R.id.fab_login).getVisibility());

        dialPad.findViewById(R.id.fab_call_back_type).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, menu.getVisibility());
        // The stored value is the chosen button's view id; the default 0 passed to getInt would
        // show that nothing was stored.
        assertEquals(R.id.fab_call_back_type, main.getPreferences(MODE_PRIVATE).getInt("iCalltype", 0));

        // the info sheet of a type: its accept text chooses it as well
        dialPad.findViewById(R.id.fab_local_access_type_info).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = dialPad.findViewById(R.id.bottom_sheet_call_type);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).getState());
        assertEquals(main.getString(R.string.fab_call_type_local_access), ((TextView) dialPad.findViewById(R.id.txtCurrentType)).getText().toString());
        dialPad.findViewById(R.id.textAcceptCallType).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(sheet).getState());
        assertEquals(R.id.fab_local_access_type, main.getPreferences(MODE_PRIVATE).getInt("iCalltype", 0));
    }

    @Test
    public void theSpinnerOffersTheAllowedTypesAndSavesTheChoice() throws Exception {
        // logged on, as the rights and features allow more than one type then
        MainActivity main = VoipCallScreenTest.startLoggedOn().get();
        View dialPad = openDialPad(main).getView();
        Spinner spinner = dialPad.findViewById(R.id.spinner_call_type);
        // The spinner is expected to list exactly these items, with the same count and names in
        // the same order.
        java.util.List<CallTypeItem> allowed = CallTypeBuilder.getInstance().buildCallTypes(main, true);
        assertTrue(allowed.size() > 1);
        assertEquals(allowed.size(), spinner.getCount());
        for (int i = 0; i < allowed.size(); i++)
            assertEquals(allowed.get(i).getName(), ((CallTypeItem) spinner.getItemAtPosition(i)).getName());
        // Before any choice the spinner shows the VoIP type.
        assertEquals(R.id.fab_voip_type, ((CallTypeItem) spinner.getSelectedItem()).getViewId());

        // Idling lets the selection listener run; it stores the view id of the last allowed type.
        spinner.setSelection(allowed.size() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(allowed.get(allowed.size() - 1).getViewId(), main.getPreferences(MODE_PRIVATE).getInt("iCalltype", 0));
        // This class has no @After, so the logged-on engine is reset here.
        CommTestSupport.resetEngine();
    }
}
