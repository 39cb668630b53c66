package contacts.phonebook;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone numbers of the phone book, each with the name of its contact.
 */
public class ContactList {
    private final List<String> names;
    private final List<String> numbers;

    /**
     * The lists are kept as given. names and numbers are paired by index and have the same length.
     */
    ContactList(List<String> names, List<String> numbers) {
        this.names = names;
        this.numbers = numbers;
    }

    /** Adds the names and numbers (same order) to the given lists and returns how many there are. */
    public int getContacts(ArrayList<String> names, ArrayList<String> numbers) {
        names.addAll(this.names);
        numbers.addAll(this.numbers);
        // The count covers only this list's entries; the given lists may already have held others.
        return this.numbers.size();
    }
}
