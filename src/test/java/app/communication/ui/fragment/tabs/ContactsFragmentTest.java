/*
 * Checks the Contacts tab of the main activity against a contacts provider that the test registers
 * under the contacts authority, so the app reads a fixed three-number phone book. The tab fills
 * its list on another thread, so the test pumps the main looper until the rows appear. It then
 * uses the filter sheet to narrow the list to the one starred entry and checks that this choice is
 * stored in the call history models. Finally it opens a filter sheet for a button near the bottom
 * of the screen and checks where the window is placed.
 */
package app.communication.ui.fragment.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.communication.control.CallHistoryModels;
import shared.MobileVoip.MobileApplication;
import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.widgets.ContactFilterSheet;

/**
 * The Contacts tab lists the phone book of a contacts provider the test registers in place of the
 * phone's, and the filter sheet narrows it to the favourites.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ContactsFragmentTest {

    /** A phone book of three numbers; Bea is a favourite. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Columns follow whatever projection the caller asks for, so the cursor fits any
            // query; columns other than name, number and starred stay null.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Each row is a name, a number and a starred flag; only the second row is starred, so
            // a favourites-only list keeps just that row.
            Object[][] rows = {{"Anna", "+31201234567", 0}, {"Bea", "+31207654321", 1}, {"Carl", "+4930123456", 0}};
            // Every query returns all three rows whatever its uri, selection or sort order, so any
            // narrowing to favourites has to happen in the app.
            for (Object[] row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    if (projection[i].equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) values[i] = row[0];
                    else if (projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER)) values[i] = row[1];
                    else if (projection[i].equals(ContactsContract.CommonDataKinds.Phone.STARRED)) values[i] = row[2];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Reads the first text line of each adapter row by building its view fresh, so it works
     * whether or not the list has been laid out.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1);
            names.add(row.getText().toString());
        }
        return names;
    }

    /** Runs the main looper until the list has the expected number of rows (it is read on a thread). */
    private static void waitForRows(ListView list, int rows) throws InterruptedException {
        // Polls at most 100 times with 50 ms sleeps, about five seconds in all, idling the main
        // looper each time so posted results can land. The adapter may still be null before the
        // first load. On timeout the method returns quietly, and the caller's assertion reports
        // the miss.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() != rows); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void contactsTabListsThePhoneBookAndTheFilterSheetShowsTheFavourites() throws Exception {
        // The permission is granted and the provider registered before the activity is built, so
        // the tab's first read already goes to the test phone book.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setting the filter back to all makes the list start unfiltered, whatever filter the app
        // held before.
        MobileApplication.instance.callHistoryModels.setContactFilter(CallHistoryModels.Filter.all);

        BottomNavigationView bottomNavigation = main.findViewById(R.id.bottom_navigation);
        bottomNavigation.setSelectedItemId(R.id.nav_contacts);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(String.valueOf(tab), tab instanceof ContactsFragment);

        ListView list = tab.getView().findViewById(R.id.contacts_list);
        waitForRows(list, 3);
        assertEquals("[Anna, Bea, Carl]", names(list).toString());

        // the filter button opens the sheet; picking "Favorites" filters the list
        tab.getView().findViewById(R.id.contacts_filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView filters = sheet.findViewById(R.id.contact_filter_list);
        // The favourites entry is at position 3 of the filter list. The label assertion guards
        // that index before the entry is clicked with the same value as both position and id.
        int favourites = 3;
        assertEquals("Favorites", filters.getAdapter().getItem(favourites).toString());
        filters.performItemClick(filters.getAdapter().getView(favourites, null, filters), favourites, favourites);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[Bea]", names(list).toString());
        assertEquals(CallHistoryModels.Filter.favorites, MobileApplication.instance.callHistoryModels.getContactFilter());

        // a button low on the screen: the sheet does not fit below it and opens just above it
        int buttonTop = main.getResources().getDisplayMetrics().heightPixels - 60;
        // Opens a new sheet for a button whose top is 60 pixels above the bottom of the screen;
        // the next line reads the window attributes of that latest dialog.
        ContactFilterSheet.create(main).showAt(48, 160, buttonTop, 0);
        WindowManager.LayoutParams at = ShadowDialog.getLatestDialog().getWindow().getAttributes();
        // Sheet height is one spinner line per filter entry, and the float product is cut to an
        // int here.
        int sheetHeight = (int) (main.getResources().getDimension(R.dimen.spinner_line_height) * filters.getAdapter().getCount());
        // The expected top is one sheet height above the button. For example, a 2000-pixel screen
        // puts the button at 1940, and five 48-pixel lines give a y of 1700. The tolerance of 1
        // absorbs rounding of a fractional line height.
        assertEquals(buttonTop - sheetHeight, at.y, 1);
    }
}
