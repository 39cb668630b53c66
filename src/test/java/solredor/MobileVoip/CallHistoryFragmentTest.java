/*
 * Exercises the Recent tab (CallHistoryFragment) against CallLogService. The first test grants the
 * call-log permissions before launch. It adds two calls, and the CALL_LOG_CHANGED broadcast makes
 * the tab reload. The test then opens a call's detail in the tab's child detail pane and removes
 * calls through the context menu until the empty text returns. The second test launches without
 * the permissions and checks the request with code 9. Granting the permissions between pause and
 * resume leads to a CALL_LOG_CHANGED broadcast.
 */
package solredor.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import app.communication.control.CallLogService;
import app.fragment.topup.CallHistoryFragment;
import shared.MobileVoip.MobileApplication;
import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.fragments.details.ContactDetailFragment;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CallHistoryFragmentTest {

    /**
     * The same array is used for granting and for the permission result, so the names and their
     * order match the request checked below.
     */
    private static final String CALL_LOG_PERMISSIONS[] = {Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG};

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * At launch the Recent tab is the fragment held in fragment_container.
     */
    private static CallHistoryFragment recentTab(Activity activity) {
        Fragment tab = ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(tab instanceof CallHistoryFragment);
        return (CallHistoryFragment) tab;
    }

    /**
     * Builds a fresh row from the adapter, with no view to reuse, so it reads what the adapter
     * produces for that position rather than what is on screen.
     */
    private static String rowName(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.history_name)).getText().toString();
    }

    @Test
    public void recentTabListsTheEndedCallsOpensTheirDetailAndRemovesOne() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CALL_LOG_PERMISSIONS);
        Activity activity = StartApp.launch();
        CallHistoryFragment tab = recentTab(activity);
        ListView list = tab.getView().findViewById(R.id.ListViewHistory);
        View emptyText = tab.getView().findViewById(R.id.empty_history_list);
        // Before any call is added the empty text is shown.
        assertEquals(View.VISIBLE, emptyText.getVisibility());

        CallLogService callLog = MobileApplication.instance.callLogService;
        // The second call is dated 600000 ms, 10 minutes, after the first, so it is newer and
        // sorts to row 0. Its name is null, so that row shows its fourth argument, +31301234567.
        callLog.addCallLog(new Date(1700000000000L), 2, "+31612345678", "+31201112222", "Alice", 2000000L, 65000L);
        callLog.addCallLog(new Date(1700000600000L), 1, "+31612345678", "+31301234567", null, null, 5000L);
        idle();

        // CALL_LOG_CHANGED made the tab reload: newest first, a call without name shows its number
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, emptyText.getVisibility());
        assertEquals("+31301234567", rowName(list, 0));
        assertEquals("Alice", rowName(list, 1));

        // tapping a call opens its detail in the tab's detail pane
        shadowOf(list).populateItems();
        // Position 1 is the older call, Alice's, so the detail gets her name and +31201112222.
        shadowOf(list).performItemClick(1);
        idle();
        Fragment detail = tab.getChildFragmentManager().findFragmentById(R.id.detail_pane);
        assertTrue(detail instanceof ContactDetailFragment);
        assertEquals("Alice", detail.getArguments().getString("ContactName"));
        assertEquals("+31201112222", detail.getArguments().getString("ContactNumber"));

        // the context menu removes the call from the log and closes its detail
        list.showContextMenuForChild(list.getChildAt(1));
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The menu holds one item, whose label ends with the number of the pressed row.
        assertEquals(1, menu.getListView().getAdapter().getCount());
        assertTrue(menu.getListView().getAdapter().getItem(0).toString().endsWith(": +31201112222"));
        shadowOf(menu.getListView()).performItemClick(0);
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("+31301234567", rowName(list, 0));
        // Removing the call whose detail is open also removes the detail from the pane.
        assertNull(tab.getChildFragmentManager().findFragmentById(R.id.detail_pane));

        // removing the last call empties the list and shows the empty text
        list.showContextMenuForChild(list.getChildAt(0));
        idle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        idle();
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, emptyText.getVisibility());
    }

    @Test
    public void recentTabAsksForTheCallLogWithCode9AndReloadsWhenGranted() throws Exception {
        // No permissions are granted here, so the launch itself asks for them.
        ActivityController<? extends Activity> controller = StartApp.launchController();
        Activity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(9, request.requestCode);
        assertEquals(2, request.requestedPermissions.length);
        assertEquals(Manifest.permission.READ_CALL_LOG, request.requestedPermissions[0]);
        assertEquals(Manifest.permission.WRITE_CALL_LOG, request.requestedPermissions[1]);

        // the user grants them: the activity is paused by the dialog, gets the result, resumes
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CALL_LOG_PERMISSIONS);
        // Drops earlier broadcasts, so only a broadcast sent after the grant can set reloaded.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // Pause, result, then resume follows the order in which the activity gets a real
        // permission dialog's answer.
        controller.pause();
        activity.onRequestPermissionsResult(9, CALL_LOG_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        controller.resume();
        idle();
        boolean reloaded = false;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            reloaded |= CallLogService.CALL_LOG_CHANGED.equals(intent.getAction());
        }
        assertTrue(reloaded);
    }
}
