/*
 * Checks that the phone book is read from the Contacts provider off the main thread, and that a
 * failed read is not kept while a successful one is. The same ContactsSource singleton serves
 * three requests, and the results reach the test through a callback run on the main looper. The
 * first request fails because the provider refuses access. The second succeeds, and the third
 * returns the list that was kept. The test then logs on through MainActivity and AppUserControl,
 * and uses the VoipEngine log to show that the kept two-entry list was handed to the engine.
 */
package contacts.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

import app.communication.control.AppUserControl;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.activities.MainActivity;

/**
 * The phone book is read from the Contacts provider in the background, kept once it could be read,
 * and handed to the engine when it asks at log-on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ContactsSourceTest {

    /**
     * Content provider registered under the Contacts authority: it refuses every query until
     * granted is set, and after that it always returns the same three rows.
     */
    public static class PhoneBook extends ContentProvider {
        /**
         * Static, so it outlives provider instances; the test starts with it false and sets it
         * true between the first and the second request.
         */
        static boolean granted = false;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (!granted) {
                throw new SecurityException("READ_CONTACTS not granted");
            }
            // The rows assume the caller's projection has two columns, name first and number
            // second; with a different projection addRow would not match the column count.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Of these rows, only the ones with a non-empty number are expected in the list: the
            // "No Number" row is dropped, and the row with a null name is expected to come back
            // with the name "".
            cursor.addRow(new Object[]{"Alice", "+31611111111"});
            cursor.addRow(new Object[]{"No Number", ""});
            cursor.addRow(new Object[]{null, "+31622222222"});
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
     * Polls at most 200 times with a 10 ms sleep each, so about 2 seconds in all, and idles the
     * main looper on every pass so a callback posted there can run; it fails if no list arrived.
     */
    private static ContactList waitFor(ContactList[] loaded) throws InterruptedException {
        for (int i = 0; i < 200 && loaded[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("the callback got no list", loaded[0]);
        return loaded[0];
    }

    @Test
    public void thePhoneBookIsReadInTheBackgroundKeptOnceItCouldBeReadAndGoesToTheEngineAtLogOn() throws Exception {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        // A one-slot array, so the anonymous callback can store the list it gets.
        final ContactList[] loaded = new ContactList[1];
        ContactListCallback callback = new ContactListCallback() {
            @Override
            public void onContactsLoaded(ContactList contacts) {
                loaded[0] = contacts;
            }
        };
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> numbers = new ArrayList<>();

        // not readable yet: an empty answer, and the next request reads again
        assertNull(ContactsSource.getInstance().requestContacts(callback, context));
        // The query threw SecurityException, so nothing is kept: the request returns null and the
        // callback still gets a list, with 0 entries.
        assertEquals(0, waitFor(loaded).getContacts(names, numbers));

        PhoneBook.granted = true;
        // Clears the slot; otherwise waitFor would return the empty list from the first round at
        // once.
        loaded[0] = null;
        assertNull(ContactsSource.getInstance().requestContacts(callback, context));
        ContactList list = waitFor(loaded);

        // getContacts fills both lists in step and returns the count: Alice and the nameless row
        // give 2 entries, with "" in place of the null name.
        assertEquals(2, list.getContacts(names, numbers));
        assertEquals("Alice", names.get(0));
        assertEquals("", names.get(1));
        assertEquals("+31611111111", numbers.get(0));
        assertEquals("+31622222222", numbers.get(1));
        // The third request reads nothing and returns the kept instance directly, so assertSame
        // holds.
        assertSame(list, ContactsSource.getInstance().requestContacts(callback, context));

        // at log-on the engine asks for the phone book, and the app hands it over
        Robolectric.buildActivity(MainActivity.class).setup();
        AppUserControl userControl = MobileApplication.instance.appUserControl;
        userControl.setUserAccount("demo", "demo1234", null, null, 0, null, 0);
        userControl.startSignIn("demo");
        shadowOf(Looper.getMainLooper()).idle();
        boolean handedOver = false;
        // The engine's handover is seen only through its log, as a message starting "contact list
        // of 2 entries".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VoipEngine")) {
            handedOver |= item.msg.startsWith("contact list of 2 entries");
        }
        assertTrue(handedOver);
    }
}
