/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * VoIP calls: a call is charged (Charge), rings, is answered (Connected) and ends with a cause
 * (End, then TotalCharge) when the app ends it, when the audio fails or when the balance runs
 * out. The account's tariff is charged per started interval and taken off its balance.
 */
package JavaVoipCommonCodebaseItf.CallControl;

import android.os.SystemClock;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.Engine;

public class CallControl {

    // End causes (iEndCause of ICallControl.End).
    public static final int END_NORMAL = 1;
    public static final int END_SYSTEM_FAILURE = 4;
    public static final int END_BALANCE_TOO_LOW = 7;
    public static final int END_INVALID_NUMBER = 8;

    public static final long RING_DELAY_MS = 1000;
    public static final long ANSWER_DELAY_MS = 3000;

    private static final int REFUSED = 1;

    private static CallControl instance;

    private final Engine engine;
    private final Engine.Account account;
    private int callReference;
    private long connectedAt;

    private CallControl(Engine engine) {
        this.engine = engine;
        account = engine.account;
    }

    public static synchronized CallControl getInstance() {
        Engine engine = Engine.getInstance();
        if (instance == null || instance.engine != engine) {
            instance = new CallControl(engine);
        }
        return instance;
    }

    public boolean IsVoipCallAllowed() {
        return account.features.contains("voip");
    }

    /** One call at a time, only when logged on. */
    public int StartCall(int[] references, String sNumber) {
        CLock.getInstance().myLock();
        try {
            if (!engine.isLoggedOn() || callReference != 0) {
                return REFUSED;
            }
            final int ref = callReference = references[0] = engine.openRequest();
            if (!Engine.isPhoneNumber(sNumber)) {
                endLater(ref, END_INVALID_NUMBER);
            } else if (account.balance < account.setupCharge + account.tariff) {
                endLater(ref, END_BALANCE_TOO_LOW);
            } else {
                engine.post(ref, 0, new Runnable() {
                    @Override
                    public void run() {
                        if (engine.callControl != null) {
                            engine.callControl.Charge(ref, account.setupCharge, account.tariff, account.interval);
                        }
                    }
                });
                engine.post(ref, RING_DELAY_MS, new Runnable() {
                    @Override
                    public void run() {
                        if (engine.callControl != null) {
                            engine.callControl.Ringing(ref);
                        }
                    }
                });
                engine.post(ref, ANSWER_DELAY_MS, new Runnable() {
                    @Override
                    public void run() {
                        connectedAt = SystemClock.uptimeMillis();
                        if (account.tariff > 0) {
                            long intervals = (account.balance - account.setupCharge) / account.tariff;
                            engine.post(ref, intervals * account.interval * 1000L, new Runnable() {
                                @Override
                                public void run() {
                                    end(ref, END_BALANCE_TOO_LOW);
                                }
                            });
                        }
                        if (engine.callControl != null) {
                            engine.callControl.Connected(ref);
                        }
                    }
                });
            }
            return 0;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    public int EndCall(int iSystemReference) {
        return end(iSystemReference, END_NORMAL);
    }

    /** The app's audio device failed: the call ends. */
    public void AudioDeviceStopped(int iSystemReference, String sError) {
        end(iSystemReference, END_SYSTEM_FAILURE);
    }

    public int SendDtmf(int iSystemReference, String sDtmf) {
        CLock.getInstance().myLock();
        try {
            return iSystemReference == callReference && connectedAt != 0 ? 0 : REFUSED;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    private void endLater(final int ref, final int cause) {
        engine.post(ref, 0, new Runnable() {
            @Override
            public void run() {
                end(ref, cause);
            }
        });
    }

    private int end(final int ref, final int cause) {
        CLock.getInstance().myLock();
        try {
            if (ref == 0 || ref != callReference || !engine.close(ref)) {
                return REFUSED;
            }
            final long durationMs = connectedAt != 0 ? SystemClock.uptimeMillis() - connectedAt : 0;
            final long cost = account.costOf(durationMs);
            callReference = 0;
            connectedAt = 0;
            engine.post(0, new Runnable() {
                @Override
                public void run() {
                    if (engine.callControl != null) {
                        engine.callControl.End(ref, cause, "");
                        engine.callControl.TotalCharge(ref, true, cost, (int) durationMs);
                    }
                }
            });
            if (cost > 0) {
                engine.charge(cost);
            }
            return 0;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }
}
