package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * A source of contact phone numbers: the table to query, its column names, the contact photos and
 * change notification.
 */
public abstract class ContactsProviderBase {

	/** @return whether the phone type is the provider's default (custom) type */
	public abstract boolean isDefaultType(int type);

	/**
	 * The text shown for a phone type; the context supplies the string resources.
	 */
	public abstract String getPhoneTypeLabel(int type, Context context);

	/**
	 * The table queried; the column getters below name its columns.
	 */
	public abstract Uri getContentUri();

	/**
	 * Looked up by the contact id; loadThumbnail is the small version.
	 */
	public abstract Bitmap loadPhoto(String id);

	public abstract Bitmap loadThumbnail(String id);

	public abstract String getStarredColumn();

	public abstract String getContactIdColumn();

	public abstract String getDisplayNameColumn();

	/** @return the column of the phone number */
	public abstract String getData1Column();

	/** @return the column of the phone type */
	public abstract String getData2Column();

	/** @return the column of the custom type label */
	public abstract String getData3Column();

	/**
	 * The observer is notified when the contact data changes.
	 */
	public abstract void registerObserver(ContentObserver observer);

	public abstract void setContext(Context context);
}
