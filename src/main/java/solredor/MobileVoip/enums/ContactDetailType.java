package solredor.MobileVoip.enums;

/** What a contact detail page was opened from; passed as int in its arguments. */
public enum ContactDetailType {
    /**
     * Arguments carry getValue(), which starts at 1 and is not the ordinal.
     */
    History(1);

    private final int value;

    ContactDetailType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
