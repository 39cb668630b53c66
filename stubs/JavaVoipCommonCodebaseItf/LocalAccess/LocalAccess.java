/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * Local access: for a destination, the engine answers a local number that the phone dials as a
 * normal call (the account's local-access number), or why it can't.
 */
package JavaVoipCommonCodebaseItf.LocalAccess;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.Engine;

public class LocalAccess {

    /** RequestLocalAccessNumber refused: not logged on. */
    public static final int REFUSED = 9000;

    private static LocalAccess instance;

    private final Engine engine;
    private final Engine.Account account;
    private String ownNumber = "";
    private boolean wizardCompleted;
    private int simImsiOperatorCode = -1;

    private LocalAccess(Engine engine) {
        this.engine = engine;
        account = engine.account;
    }

    public static synchronized LocalAccess getInstance() {
        Engine engine = Engine.getInstance();
        if (instance == null || instance.engine != engine) {
            instance = new LocalAccess(engine);
        }
        return instance;
    }

    public boolean IsLocalAccessAllowed() {
        return account.features.contains("localaccess");
    }

    public int RequestLocalAccessNumber(int[] results, final String sPhoneNumber, int iAccessRight, final int iSimImsi) {
        CLock.getInstance().myLock();
        try {
            if (!engine.isLoggedOn()) {
                return REFUSED;
            }
            final int ref = results[0] = engine.openRequest();
            engine.post(ref, 0, new Runnable() {
                @Override
                public void run() {
                    engine.close(ref);
                    if (engine.localAccess == null) {
                        return;
                    }
                    if (!Engine.isPhoneNumber(sPhoneNumber)) {
                        engine.localAccess.ILocalAccessResultError(ref, ILocalAccess.ELocalAccessResult.InvalidNumber, "Invalid number");
                    } else if (account.balance <= 0) {
                        engine.localAccess.ILocalAccessResultError(ref, ILocalAccess.ELocalAccessResult.LowBalance, "Balance too low");
                    } else if (account.localAccessNumber.isEmpty() || iSimImsi == -1) {
                        engine.localAccess.ILocalAccessResultError(ref, ILocalAccess.ELocalAccessResult.NoGeoNumberForThisArea,
                                "No local number for this area");
                    } else {
                        engine.localAccess.ILocalAccessResultOk(ref, account.localAccessNumber);
                    }
                }
            });
            return 0;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    public void CancelRequest(int iSystemReference) {
        engine.close(iSystemReference);
    }

    public synchronized void SetSIMImsiOperatorCode(int iSimImsi) {
        simImsiOperatorCode = iSimImsi;
    }

    public synchronized void SetOwnNumber(String sNumber) {
        ownNumber = sNumber != null ? sNumber : "";
    }

    public synchronized String GetOwnNumber() {
        return ownNumber;
    }

    public synchronized boolean GetWizardCompleted() {
        return wizardCompleted;
    }

    public synchronized void SetWizardCompleted() {
        wizardCompleted = true;
    }

    /** Country code of the calls' country: the stand-in's account has one country. */
    public int GetCallIsoCountryCode() {
        return account.country;
    }

    public int GetSIMIsoCountryCode() {
        return account.country;
    }
}
