/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * SMS: each part costs the account's SMS price; a message the balance can't pay fails with
 * BalanceTooLow.
 */
package JavaVoipCommonCodebaseItf.Sms;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.Engine;

public class Sms {

    private static final int REFUSED = 1;

    private static Sms instance;

    private final Engine engine;
    private final Engine.Account account;

    private Sms(Engine engine) {
        this.engine = engine;
        account = engine.account;
    }

    public static synchronized Sms getInstance() {
        Engine engine = Engine.getInstance();
        if (instance == null || instance.engine != engine) {
            instance = new Sms(engine);
        }
        return instance;
    }

    public boolean IsSmsAllowed() {
        return account.features.contains("sms");
    }

    public int SendSms(int[] references, final String sPhoneNumber, String sText) {
        CLock.getInstance().myLock();
        try {
            if (!engine.isLoggedOn()) {
                return REFUSED;
            }
            int[] parts = new int[1];
            SmsInfo(sText, parts, new int[1], new int[1], new int[1]);
            final long price = parts[0] * account.smsPrice;
            final int ref = references[0] = engine.openRequest();
            engine.post(ref, 0, new Runnable() {
                @Override
                public void run() {
                    engine.close(ref);
                    ISms.SmsResult result = ISms.SmsResult.Success;
                    if (!Engine.isPhoneNumber(sPhoneNumber)) {
                        result = ISms.SmsResult.Failed;
                    } else if (account.balance < price) {
                        result = ISms.SmsResult.BalanceTooLow;
                    } else if (price > 0) {
                        engine.charge(price);
                    }
                    if (engine.sms != null) {
                        engine.sms.ISmsResult(ref, result, "");
                    }
                }
            });
            return 0;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /** Parts, characters per part and characters left in the last part; encoding 0 = GSM 7-bit, 1 = UCS-2. */
    public void SmsInfo(String sText, int[] parts, int[] charsPerPart, int[] charsRemaining, int[] encoding) {
        String text = sText != null ? sText : "";
        boolean gsm = text.matches("[\\x20-\\x7e\\r\\n]*");
        int single = gsm ? 160 : 70;
        int perPart = text.length() <= single ? single : (gsm ? 153 : 67);
        parts[0] = Math.max(1, (text.length() + perPart - 1) / perPart);
        charsPerPart[0] = perPart;
        charsRemaining[0] = parts[0] * perPart - text.length();
        encoding[0] = gsm ? 0 : 1;
    }
}
