package contacts.phonebook;

/**
 * After a failed read the list is empty and not kept, so the next request reads the phone book
 * again.
 */
public interface ContactListCallback {
    /** Called on the main thread once the phone book has been read. */
    void onContactsLoaded(ContactList contacts);
}
