/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * App-to-app sessions come from other devices through the provider. The stand-in has no provider,
 * so it never has a session and every reference is unknown.
 */
package JavaVoipCommonCodebaseItf.P2P;

public class P2P {

    private static final int UNKNOWN_SESSION = 1;

    private static final P2P instance = new P2P();

    public static P2P getInstance() {
        return instance;
    }

    /** Ends the session (e.g. on exit or when the phone goes off hook). */
    public int EndSession(int iSystemReference, String sInformation) {
        return UNKNOWN_SESSION;
    }

    /** Refuses an incoming session with a result for the caller (busy). */
    public int EndSession(int iSystemReference, IP2P.CallResult eCallResult, String sInformation) {
        return UNKNOWN_SESSION;
    }
}
