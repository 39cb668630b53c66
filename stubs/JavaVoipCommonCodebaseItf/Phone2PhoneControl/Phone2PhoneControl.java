/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * Callback (phone-to-phone) calls: the A side (the account's caller ID) is dialled and answers,
 * then the B side; each step, and each second of a connected call, is reported with
 * IPhone2PhoneControlCallUpdate. Both legs are charged at the account's tariff when the call ends;
 * the ended call's information stays readable.
 */
package JavaVoipCommonCodebaseItf.Phone2PhoneControl;

import android.os.SystemClock;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.Engine;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl.CallInformation;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl.CallInformation.PhoneState;

public class Phone2PhoneControl {

    public static final long RING_DELAY_MS = 1000;
    public static final long ANSWER_DELAY_MS = 3000;

    private static final int REFUSED = 1;

    private static Phone2PhoneControl instance;

    private final Engine engine;
    private final Engine.Account account;
    private int callReference;
    private int lastReference;
    private CallInformation information;
    private long aConnectedAt;
    private long bConnectedAt;
    private long endedAt;

    private Phone2PhoneControl(Engine engine) {
        this.engine = engine;
        account = engine.account;
    }

    public static synchronized Phone2PhoneControl getInstance() {
        Engine engine = Engine.getInstance();
        if (instance == null || instance.engine != engine) {
            instance = new Phone2PhoneControl(engine);
        }
        return instance;
    }

    public boolean IsPhone2PhoneAllowed() {
        return account.features.contains("callback");
    }

    /** One callback at a time, only when logged on and with a caller ID to ring first. */
    public int StartCall(int[] references, String sPhoneNumber, String sName) {
        CLock.getInstance().myLock();
        try {
            if (!engine.isLoggedOn() || callReference != 0 || !Engine.isPhoneNumber(account.callerId)) {
                return REFUSED;
            }
            final int ref = callReference = lastReference = references[0] = engine.openRequest();
            information = new CallInformation();
            information.ASideInfo.Nr = account.callerId;
            information.ASideInfo.Charge = tariff();
            information.BSideInfo.Nr = sPhoneNumber;
            information.BSideInfo.Charge = tariff();
            aConnectedAt = 0;
            bConnectedAt = 0;
            endedAt = 0;
            if (!Engine.isPhoneNumber(sPhoneNumber)) {
                endLater(ref, IPhone2PhoneControl.EndCause.InvalidNumber);
            } else if (account.balance < 2 * (account.setupCharge + account.tariff)) {
                endLater(ref, IPhone2PhoneControl.EndCause.BalanceTooLow);
            } else {
                step(ref, 0, information.ASideInfo, PhoneState.psDialing);
                step(ref, RING_DELAY_MS, information.ASideInfo, PhoneState.psRinging);
                step(ref, ANSWER_DELAY_MS, information.ASideInfo, PhoneState.psConnected);
                step(ref, ANSWER_DELAY_MS, information.BSideInfo, PhoneState.psDialing);
                step(ref, ANSWER_DELAY_MS + RING_DELAY_MS, information.BSideInfo, PhoneState.psRinging);
                step(ref, 2 * ANSWER_DELAY_MS, information.BSideInfo, PhoneState.psConnected);
            }
            return 0;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    public int EndCall(int iSystemReference) {
        return end(iSystemReference, IPhone2PhoneControl.EndCause.Normal, IPhone2PhoneControl.EndLocation.User);
    }

    /** The call as it is now (or ended), or null for an unknown reference. */
    public CallInformation GetInformation(int iSystemReference) {
        CLock.getInstance().myLock();
        try {
            return iSystemReference != 0 && iSystemReference == lastReference ? snapshot() : null;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    private CallInformation.ChargeInfo tariff() {
        CallInformation.ChargeInfo charge = new CallInformation.ChargeInfo();
        charge.SetupCharge = account.setupCharge;
        charge.Tariff = account.tariff;
        charge.Interval = account.interval;
        return charge;
    }

    private void step(final int ref, long delayMs, final CallInformation.SideInfo side, final PhoneState state) {
        engine.post(ref, delayMs, new Runnable() {
            @Override
            public void run() {
                side.State = state;
                if (state == PhoneState.psConnected) {
                    if (side == information.ASideInfo) {
                        aConnectedAt = SystemClock.uptimeMillis();
                        tick(ref);
                    } else {
                        bConnectedAt = SystemClock.uptimeMillis();
                    }
                }
                if (engine.phone2PhoneControl != null) {
                    engine.phone2PhoneControl.IPhone2PhoneControlCallUpdate(ref, snapshot());
                }
            }
        });
    }

    /** While the call lasts, its legs' connected time is reported each second. */
    private void tick(final int ref) {
        engine.post(ref, 1000, new Runnable() {
            @Override
            public void run() {
                if (engine.phone2PhoneControl != null) {
                    engine.phone2PhoneControl.IPhone2PhoneControlCallUpdate(ref, snapshot());
                }
                tick(ref);
            }
        });
    }

    private CallInformation snapshot() {
        CallInformation copy = new CallInformation();
        copy.ASideInfo = copy(information.ASideInfo, aConnectedAt);
        copy.BSideInfo = copy(information.BSideInfo, bConnectedAt);
        return copy;
    }

    private CallInformation.SideInfo copy(CallInformation.SideInfo side, long connectedAt) {
        CallInformation.SideInfo copy = new CallInformation.SideInfo();
        copy.Nr = side.Nr;
        copy.State = side.State;
        copy.Charge = side.Charge;
        copy.ConnectedSecs = connectedAt != 0 ? (int) (((endedAt != 0 ? endedAt : SystemClock.uptimeMillis()) - connectedAt) / 1000) : 0;
        return copy;
    }

    private void endLater(final int ref, final IPhone2PhoneControl.EndCause cause) {
        engine.post(ref, 0, new Runnable() {
            @Override
            public void run() {
                end(ref, cause, IPhone2PhoneControl.EndLocation.Network);
            }
        });
    }

    private int end(final int ref, final IPhone2PhoneControl.EndCause cause, final IPhone2PhoneControl.EndLocation location) {
        CLock.getInstance().myLock();
        try {
            if (ref == 0 || ref != callReference || !engine.close(ref)) {
                return REFUSED;
            }
            long now = SystemClock.uptimeMillis();
            long cost = account.costOf(aConnectedAt != 0 ? now - aConnectedAt : 0)
                    + account.costOf(bConnectedAt != 0 ? now - bConnectedAt : 0);
            callReference = 0;
            endedAt = now;
            engine.post(0, new Runnable() {
                @Override
                public void run() {
                    if (engine.phone2PhoneControl != null) {
                        engine.phone2PhoneControl.IPhone2PhoneControlCallEnd(ref, cause, location);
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
