/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * App-to-app sessions come from other devices through the provider. The stand-in has no provider,
 * so it plays the other device: IncomingSession makes a session arrive while the user is logged on
 * and OtherPartyEndsSession hangs it up from that side (missed). EndSession ends a session from this
 * phone. Answers go to the app's IP2P callbacks on the main looper, as the engine does.
 */
package JavaVoipCommonCodebaseItf.P2P;

import java.util.HashMap;
import java.util.Map;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.Engine;

public class P2P {

    private static final int UNKNOWN_SESSION = 1;

    private static P2P instance;

    private final Engine engine;
    // open sessions: reference -> other party's number and name
    private final Map<Integer, String[]> sessions = new HashMap<Integer, String[]>();

    private P2P(Engine engine) {
        this.engine = engine;
    }

    public static synchronized P2P getInstance() {
        Engine engine = Engine.getInstance();
        if (instance == null || instance.engine != engine) {
            instance = new P2P(engine);
        }
        return instance;
    }

    /** The other device calls this phone; returns the session's reference (0 while logged off). */
    public int IncomingSession(final String sOtherParty, final String sOtherPartyName) {
        CLock.getInstance().myLock();
        try {
            if (!engine.isLoggedOn()) {
                return 0;
            }
            final int ref = engine.openRequest();
            sessions.put(ref, new String[] {sOtherParty, sOtherPartyName});
            engine.post(ref, 0, new Runnable() {
                @Override
                public void run() {
                    if (engine.p2p != null) {
                        engine.p2p.IP2PIncommingSession(ref, IP2P.SessionType.sessionTypeCall, sOtherParty, sOtherPartyName, "");
                    }
                }
            });
            return ref;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /** The other device hangs up before the session is answered: it is missed. */
    public int OtherPartyEndsSession(int iSystemReference) {
        CLock.getInstance().myLock();
        try {
            final String[] party = sessions.get(iSystemReference);
            if (end(iSystemReference, IP2P.SessionResult.Missed) != 0) {
                return UNKNOWN_SESSION;
            }
            engine.post(0, new Runnable() {
                @Override
                public void run() {
                    if (engine.p2p != null) {
                        engine.p2p.IP2PCallStatistics(IP2P.SessionType.sessionTypeCall, party[0], party[1], IP2P.SessionResult.Missed);
                    }
                }
            });
            return 0;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /** Ends the session (e.g. on exit or when the phone goes off hook). */
    public int EndSession(int iSystemReference, String sInformation) {
        return end(iSystemReference, IP2P.SessionResult.Reject);
    }

    /** Refuses an incoming session with a result for the caller (busy). */
    public int EndSession(int iSystemReference, IP2P.CallResult eCallResult, String sInformation) {
        return end(iSystemReference, IP2P.SessionResult.Reject);
    }

    /** Ends a known session and reports it to the app; the information is for the other device. */
    private int end(final int ref, final IP2P.SessionResult result) {
        CLock.getInstance().myLock();
        try {
            final String[] party = sessions.remove(ref);
            if (party == null) {
                return UNKNOWN_SESSION;
            }
            engine.close(ref);
            engine.post(0, new Runnable() {
                @Override
                public void run() {
                    if (engine.p2p != null) {
                        engine.p2p.IP2PEndSession(ref, IP2P.SessionType.sessionTypeCall, party[0], result, "");
                    }
                }
            });
            return 0;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }
}
