package app.communication.control;

import java.util.ArrayList;
import java.util.List;

/**
 * The VoIP contacts of the logged-on account, as the engine reports them one by one
 * (IUserAccountVoipClientContact); cleared when the user logs off or is disconnected.
 */
public class ContactControl {

    /**
     * Immutable once made, and only this package can create one.
     */
    public static class VoipContact {
        public final String accountLogon;
        public final String firstName;
        public final String lastName;
        public final String voipNr;
        public final int privacy;

        VoipContact(String accountLogon, String firstName, String lastName, String voipNr, int privacy) {
            this.accountLogon = accountLogon;
            this.firstName = firstName;
            this.lastName = lastName;
            this.voipNr = voipNr;
            this.privacy = privacy;
        }
    }

    /**
     * Guarded by this object: every method that touches the list is synchronized.
     */
    private final List<VoipContact> contacts = new ArrayList<VoipContact>();

    /** Adds a contact; the networks it is on (netNames / netValues) are not kept. */
    public synchronized void addVoipContact(String accountLogon, String firstName, String lastName, String voipNr,
                                            int privacy, String[] netNames, int[] netValues) {
        // No duplicate check, so a contact reported twice is listed twice.
        contacts.add(new VoipContact(accountLogon, firstName, lastName, voipNr, privacy));
    }

    public synchronized void clear() {
        contacts.clear();
    }

    /** A copy of the VoIP contacts, in the order they came. */
    public synchronized List<VoipContact> getVoipContacts() {
        // Callers get a copy so they can iterate without the lock while more contacts arrive.
        return new ArrayList<VoipContact>(contacts);
    }
}
