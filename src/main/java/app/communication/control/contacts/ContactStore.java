/*
 * Stores the last dialed number in its own preferences file and looks up a phone number in the
 * address book to fetch that contact's thumbnail and full-size photos. findContact resolves the
 * number through PhoneLookup, takes the first matching contact and loads both photos. Any failure
 * along the way yields null instead of an exception.
 */
package app.communication.control.contacts;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import java.io.InputStream;

import app.communication.logging.AppLogger;

/**
 * The numbers the user dials and the address-book contacts they belong to.
 */
public class ContactStore {

    private final Context context;

    public ContactStore(Context context) {
        this.context = context;
    }

    /** Keeps the number being dialed (key "DialedNumber" of the preferences "contact_store"). */
    public void saveDialedNumber(String number) {
        // apply writes in the background, and each call replaces the number stored before.
        context.getSharedPreferences("contact_store", Context.MODE_PRIVATE).edit().putString("DialedNumber", number).apply();
    }

    /**
     * @return the pictures of the contact that has this phone number, or null when no contact has
     * it or READ_CONTACTS is not granted
     */
    public ContactInfo findContact(String number) {
        if (number == null || number.isEmpty()
                || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return null;
        ContentResolver resolver = context.getContentResolver();
        // Uri.encode escapes characters such as + or # so the number stays a single path segment.
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        // Only the contact id is queried; try-with-resources closes the cursor and skips closing
        // when the query returns null.
        try (Cursor cursor = resolver.query(lookup, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst())
                return null;
            Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
            ContactInfo info = new ContactInfo();
            info.smallAvatar = loadPhoto(resolver, contact, false);
            info.largeAvatar = loadPhoto(resolver, contact, true);
            return info;
        } catch (RuntimeException e) {
            AppLogger.error("CONTACTS", "findContact failed", e);
            return null;
        }
    }

    private static Bitmap loadPhoto(ContentResolver resolver, Uri contact, boolean large) {
        // The last argument asks for the high-resolution photo and false gives the thumbnail. A
        // contact without a photo gives a null stream and so a null bitmap, and a decode or I/O
        // failure also becomes null.
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contact, large)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
