/*
 * Supplies the phone-number contact source to ContactsProviderBase: the column names of the
 * platform phone data table, type labels, photo loading and change observation. setContext stores
 * the instance context used by loadPhoto and registerObserver. The static appContext is filled
 * only by getPhoneTypeLabel. openDisplayPhotoStream and the permission check in registerObserver
 * depend on appContext, so until a label lookup has happened, thumbnails come back null and, on
 * Android M and later, no observer is registered.
 */
package solredor.MobileVoip.NonWidgets;

import JavaVoipCommonCodebaseItf.CLock;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import androidx.core.content.ContextCompat;

import app.communication.logging.AppLogger;
import app.communication.logging.DebugLog;

import solredor.GlobalFreeCall.R;

import java.io.IOException;
import java.io.InputStream;

public class PhoneContactsProvider extends ContactsProviderBase {

	private Context context;

	/**
	 * Loads the contact's small photo through the platform helper, returning null when the contact
	 * has none.
	 */
	private Bitmap loadContactPhoto(ContentResolver cr, long id) throws IOException {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
		if (input == null) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeStream(input);
		input.close();
		return bitmap;
	}

	/**
	 * Reads the full-size display photo through the static appContext; it returns null when
	 * appContext is unset, when no photo can be opened or when an I/O error occurs.
	 */
	private InputStream openDisplayPhotoStream(long contactId) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR &&
					(appContext != null))

			{
				AssetFileDescriptor fd =
						appContext.getContentResolver()
								  .openAssetFileDescriptor(Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO), "r");
				if(fd != null)
					return fd.createInputStream();
			}
		}
		catch (IOException ioe)
		{
		}
		return null;

	}

	@Override
	public boolean isDefaultType(int type) {
		// Only TYPE_CUSTOM counts as the default type.
		return type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
	}

	private static Context appContext;

	/**
	 * Also records context_p in the static appContext that other methods need. The label lookup
	 * passes an empty string for custom types; on any error the localized unspecified text is
	 * returned instead.
	 */
	@Override
	public String getPhoneTypeLabel(int type, Context context_p) {
		appContext = context_p;
		try {
			return Phone.getTypeLabel(context_p.getResources(), type, "").toString();
		}
		catch (Throwable tr)
		{
			CLock.getInstance().myLock();
			try
			{
				DebugLog.log(this, "%s", tr);
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
			AppLogger.error("MobileVoip","",tr);
		}
		return appContext.getResources()
						 .getString(R.string.CManagedContactQueryNew_UNSPECIFIED);
	}

	@Override
	public Uri getContentUri() {
		return ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	}

	@Override
	public Bitmap loadPhoto(String id) {
		if (id == null || (id.isEmpty())) return null;
		try {
			return loadContactPhoto(context.getContentResolver(), Long.parseLong(id));
		}
		catch (Throwable t)
		{
			AppLogger.error("mobilevoip","",t);
		}
		return null;
	}

	@Override
	public Bitmap loadThumbnail(String id) {
		Bitmap b = null;
		try {
			// Any failure, including a non-numeric id or a missing photo, yields null. A decoded
			// photo is scaled to 256x256 without filtering, regardless of its aspect ratio.
			InputStream input = openDisplayPhotoStream(Long.valueOf(id));
			if (input != null) {
				b = BitmapFactory.decodeStream(input);
				// Closed before scaling, so a bitmap that failed to decode does not leak it.
				input.close();
				b = Bitmap.createScaledBitmap(b, 256, 256, false);
			}
		}
		catch (Exception ex)
		{
		}
		return b;
	}

	@Override
	public String getStarredColumn() {
		return ContactsContract.CommonDataKinds.Phone.STARRED;
	}

	@Override
	public String getContactIdColumn() {
		return ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
	}


	@Override
	public String getDisplayNameColumn() {
		return ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
	}
	

	@Override
	public String getData1Column() {
		return ContactsContract.CommonDataKinds.Phone.NUMBER;
	}

	@Override
	public String getData2Column() {
		return ContactsContract.CommonDataKinds.Phone.TYPE;
	}

	@Override
	public String getData3Column() {
		return ContactsContract.CommonDataKinds.Phone.LABEL;
	}
	

	@Override
	public void registerObserver(ContentObserver observer) {
		boolean permissionNotGranted = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(appContext == null || (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)) {
                permissionNotGranted = true;
                AppLogger.error("PERMISSION", "["+PhoneContactsProvider.class.getName()+"] registerContentObserver() -> We've not been granted the READ_CONTACTS permission");
            }
        }

		// Watches raw contacts with descendants included, so a change to any individual raw
		// contact notifies the observer.
		if(!permissionNotGranted) {
            context.getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true, observer);
        }
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

}
