/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * App-to-app (P2P) sessions.
 */
package JavaVoipCommonCodebaseItf.P2P;

public interface IP2P {

    enum SessionType {
        sessionTypeCall(0);

        private final int id;

        SessionType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    enum SessionResult {
        Accepted, AcceptedOtherDevice, Missed, Reject
    }

    enum CallResult {
        callResultBusy
    }

    void IP2PCallStatistics(SessionType eSessionType, String sOtherParty, String sOtherPartyName, SessionResult eSessionResult);

    void IP2PEndSession(int iSystemReference, SessionType eSessionType, String sOtherParty, SessionResult eSessionResult, String sInformation);

    void IP2PIncommingSession(int iSystemReference, SessionType eSessionType, String sOtherParty, String sOtherPartyName, String sInformation);

    void IP2PSessionAccepted(int iSystemReference, SessionType eSessionType, String sOtherParty, String sInformation);

    void IP2PSessionAlerting(int iSystemReference, SessionType eSessionType, String sOtherParty, String sInformation);

    void IP2PSessionError(int iSystemReference, SessionType eSessionType, String sOtherParty, int iError, String sErrorString);

    void IP2PSessionServerInformation(int iSystemReference, SessionType eSessionType, String sOtherParty, String sInformation);
}
