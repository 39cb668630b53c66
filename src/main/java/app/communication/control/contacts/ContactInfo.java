package app.communication.control.contacts;

import android.graphics.Bitmap;

/** The address-book pictures of the contact a number belongs to; null where there is none. */
public class ContactInfo {
    public Bitmap smallAvatar;
    /**
     * The full-size photo when one is stored, otherwise the thumbnail.
     */
    public Bitmap largeAvatar;
}
