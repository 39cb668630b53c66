/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * Answers to a local-access request: the local number to dial, or why there is none.
 */
package JavaVoipCommonCodebaseItf.LocalAccess;

public interface ILocalAccess {

    enum ELocalAccessResult {
        Unknown, Unspecified, AllGeoNumbersInUseForThisSource, DestinationNotSupported, LowBalance,
        GeoCallServerNotAvailable, GeoCallServerRespTimeout, LoginFailed, QueryServerTimeout, DecodeError,
        DecodeErrorFromQs, EncodeErrorToQs, MissingIE, MissingMessageType, NoQueryServerAvailable,
        UnsupportedMessageType, GeoNumberNotRecognized, InvalidNumber, MaxFreeCallsReached, MaxTariffReached,
        NotFree, Blocked, ConditionRed, NoGeoNumberForThisArea, ServiceNotAllowdForThisLabel
    }

    void ILocalAccessResultError(int iSystemReference, ELocalAccessResult eLocalAccessResult, String sLocalAccessResultDescription);

    void ILocalAccessResultOk(int iSystemReference, String sLocalAccessNumberToUse);
}
