/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * One verification type and whether the account may use it for a number.
 */
package JavaVoipCommonCodebaseItf.UserAccount;

public class VerificationType {

    public enum VerifyType {
        tpUnknown(0), tpAutoVerify(1), tpSms(2), tpNarrator(3);

        private final int id;

        VerifyType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static VerifyType parse(int id) {
            for (VerifyType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return tpUnknown;
        }
    }

    public int eVerificationType;
    public boolean bAllowed;

    public VerificationType(VerifyType type, boolean allowed) {
        eVerificationType = type.getId();
        bAllowed = allowed;
    }
}
