package solredor.MobileVoip.enums;

/**
 * The view a push message opens (its numeric "viewtype"); VtpProxies and DynamicTest are silent
 * pushes for the app itself.
 */
public enum PushNotificationViewType {
    Unknown(0),
    Login(1),
    Register(2),
    Contacts(3),
    CallerId(4),
    Dialpad(5),
    History(6),
    Rates(7),
    Url(8),
    Diagnose(9),
    Feedback(10),
    Notibox(11),
    BuyCredit(12),
    TopUp(13),
    /**
     * Numbers are not in declaration order: VtpProxies is 50 and DynamicTest is 15.
     */
    VtpProxies(50),
    DynamicTest(15);

    private final int numericType;

    PushNotificationViewType(int numericType) {
        this.numericType = numericType;
    }

    public int getNumericType() {
        return numericType;
    }

    /** The type with this number, Unknown for any other number. */
    public static PushNotificationViewType fromInt(int numericType) {
        for (PushNotificationViewType type : values()) {
            if (type.numericType == numericType) {
                return type;
            }
        }
        // Any unlisted number, such as 14 or 16, maps here, just like 0 does.
        return Unknown;
    }
}
