/*
 * Reads phone-book names and numbers once on a background thread and caches the result for later
 * requestContacts calls. A caller that asks while nothing is cached gets null and is queued. Only
 * one load thread runs at a time, and when it finishes every queued callback receives the list on
 * the main thread. A load that got no cursor or threw still answers its waiters, but its result is
 * not cached, so the next request reads again. contactList, loading and waiting are guarded by the
 * instance's monitor.
 */
package contacts.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import app.communication.logging.AppLogger;
import solredor.MobileVoip.NonWidgets.PhoneContactsProvider;

/**
 * Reads the phone book (names and numbers) from the Contacts provider and keeps it once it
 * could be read.
 */
public class ContactsSource {
    private static ContactsSource instance = null;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Callbacks waiting for the running load. The contains check means a callback that asks twice
     * during one load is called only once.
     */
    private final List<ContactListCallback> waiting = new ArrayList<ContactListCallback>();
    private ContactList contactList = null;
    private boolean loading = false;

    public static synchronized ContactsSource getInstance() {
        if (instance == null) {
            instance = new ContactsSource();
        }
        return instance;
    }

    /**
     * Returns the phone book when it has been read already. Otherwise returns null, reads it in
     * the background and hands it to the callback when done.
     */
    public synchronized ContactList requestContacts(ContactListCallback callback, Context context) {
        if (contactList != null) {
            return contactList;
        }
        if (!waiting.contains(callback)) {
            waiting.add(callback);
        }
        if (!loading) {
            loading = true;
            // Only the application context is handed to the thread, so the load does not hold on
            // to the calling component.
            final Context appContext = context.getApplicationContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    load(appContext);
                }
            }, "ContactsSource").start();
        }
        return null;
    }

    private void load(Context context) {
        List<String> names = new ArrayList<String>();
        List<String> numbers = new ArrayList<String>();
        boolean read = false;
        PhoneContactsProvider provider = new PhoneContactsProvider();
        provider.setContext(context);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(provider.getContentUri(),
                    new String[]{provider.getDisplayNameColumn(), provider.getData1Column()}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Column 1 is the number and column 0 the name, in projection order. Rows
                    // without a number are dropped and a null name becomes an empty string, so
                    // both lists stay the same length.
                    String number = cursor.getString(1);
                    if (number != null && !number.isEmpty()) {
                        String name = cursor.getString(0);
                        names.add(name != null ? name : "");
                        numbers.add(number);
                    }
                }
                // Set whenever a cursor was obtained, even one with no rows, so an empty but
                // readable phone book is cached too.
                read = true;
            }
        } catch (RuntimeException e) {
            // without READ_CONTACTS the query throws a SecurityException: this answer is empty and
            // the next request reads again
            AppLogger.error("CONTACTS", "[ContactsSource] reading the phone book failed: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Called outside the try, so waiters are answered after a failure as well.
        loaded(new ContactList(names, numbers), read);
    }

    private void loaded(final ContactList list, boolean keep) {
        final List<ContactListCallback> callbacks;
        synchronized (this) {
            // The three fields change together under the lock. The callbacks are copied so they
            // can run later without holding it.
            contactList = keep ? list : null;
            loading = false;
            callbacks = new ArrayList<ContactListCallback>(waiting);
            waiting.clear();
        }
        // Posting to the main looper is what makes onContactsLoaded run on the main thread, as
        // ContactListCallback states.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ContactListCallback callback : callbacks) {
                    callback.onContactsLoaded(list);
                }
            }
        });
    }
}
