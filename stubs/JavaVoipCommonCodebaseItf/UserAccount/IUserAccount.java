/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * Callbacks of the user account: the engine calls them on the main looper.
 */
package JavaVoipCommonCodebaseItf.UserAccount;

public interface IUserAccount {

    enum UserState {
        Unknown(0), StartCalibrating(1), ReadyCalibrating(2), LoggingOn(3), LogonRequest(4), Connecting(5),
        Connected(6), Disconnected(7), LoggedOff(8), LoggedOnFailed(9), LoggedOn(10), NoInternet(11);

        private final int id;

        UserState(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static UserState parse(int id) {
            for (UserState state : values()) {
                if (state.id == id) {
                    return state;
                }
            }
            return Unknown;
        }

        public String toUserFriendlyString() {
            switch (this) {
                case LoggingOn:
                case LogonRequest:
                    return "Logging on";
                case Connecting:
                    return "Connecting";
                case Connected:
                    return "Connected";
                case Disconnected:
                    return "Disconnected";
                case LoggedOff:
                    return "Logged off";
                case LoggedOnFailed:
                    return "Log on failed";
                case LoggedOn:
                    return "Logged on";
                case NoInternet:
                    return "No internet";
                default:
                    return "";
            }
        }
    }

    enum OutboxStatus {
        New(0), Unread(1), Opened(2);

        private final int id;

        OutboxStatus(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static OutboxStatus parse(int id) {
            for (OutboxStatus status : values()) {
                if (status.id == id) {
                    return status;
                }
            }
            return New;
        }
    }

    enum ConnectionType {
        TCP
    }

    class UserAccountInfo {
        public String sUserName;
        public String sPassword;
        public String SIPProviderName;
        public String RegistrarHost;
        public String ProxyHost;
        public int ProxyPort = -1;
    }

    class WxxProduct {
        public int wxxProductNr;
    }

    class LocationResult {
    }

    class RegistrationResult {
        public boolean mCreating;
        public boolean mSuccess;
    }

    void IUserAccountAllowedInAppProductsResult(int requestId, boolean fOK, String[] saProductIds, int[] naValues);

    void IUserAccountAutoVerificationRequestFailed(int iSystemReference, int iResultCode);

    void IUserAccountAutoVerificationRequestSuccess(int iSystemReference, String sVerifiedPhonenumber);

    void IUserAccountBannerHide();

    void IUserAccountBannerShowContent(String name, String url);

    void IUserAccountBannerThirdParty(String[] keys, String[] values);

    void IUserAccountCallEndAutoVerificationRequestFailed(int iSystemReference, String sVerifiedPhonenumber, int iResultCode);

    void IUserAccountCallEndAutoVerificationRequestSuccess(int iSystemReference, String sVerifiedPhonenumber);

    void IUserAccountCallRegistrationUrl(String sUrl);

    void IUserAccountCancelAutoVerificationRequestFailed(int iSystemReference, int iResultCode);

    void IUserAccountCancelAutoVerificationRequestSuccess(int iSystemReference);

    void IUserAccountCancelGetLocation(int id);

    void IUserAccountCreateAccountResult(ConnectionType connectionType, boolean fSuccess, int iError, int iErrorCode);

    void IUserAccountGetAllowedAnonymousCallerIdRequestFailed(int iSystemReference, int iResultCode);

    void IUserAccountGetAllowedAnonymousCallerIdRequestSuccess(int iSystemReference, boolean bAllowed);

    void IUserAccountGetAllowedVerificationTypesRequestFailed(int iSystemReference, int iResultCode);

    void IUserAccountGetAllowedVerificationTypesRequestSuccess(int iSystemReference, int iAllowedTypesCount, VerificationType[] sAllowedVerificationTypes);

    void IUserAccountGetAutoLoginUrlResult(int requestId, int iResult, String strUrl);

    int IUserAccountGetConnectionType();

    void IUserAccountGetContactList();

    String IUserAccountGetDeviceIdentifier();

    boolean IUserAccountGetLocation(int requestId, LocationResult locationResult);

    String IUserAccountGetNativeCellularNetworkType();

    void IUserAccountGetPushToken();

    int IUserAccountGetWxxProductNumber();

    void IUserAccountNarratorVerificationRequestFailed(int iSystemReference, int iResultCode);

    void IUserAccountNarratorVerificationRequestSuccess(int iSystemReference);

    void IUserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType);

    void IUserAccountNotificationConfirmation(String[] saNotifications);

    void IUserAccountPhoneNumberListUpdated();

    void IUserAccountProviderListResult(int dwRequestId, int iProviderListCount, int[] daProviderIds, int[] daProviderTypes, int[] daProviderFlags, String[] saProviderNames);

    void IUserAccountRegistrationFailed(int iError, int iErrorCode);

    void IUserAccountSIPProviderListResult(int dwRequestId, String[] saSIPProviderNames);

    void IUserAccountSendFeedbackError(int requestId, int error);

    void IUserAccountSendFeedbackOk(int requestId);

    void IUserAccountSmsVerificationRequestFailed(int requestId, int error);

    void IUserAccountSmsVerificationRequestSuccess(int requestId, String smsPattern);

    void IUserAccountUserBalanceInformationString(float fBalance, String sBalance, String sBalanceInMsg);

    void IUserAccountUserLogonResult(ConnectionType connectionType, UserState state, int iError, String sError);

    void IUserAccountValidatePhoneNrVerificationCode(int id, int type, String reserved);

    void IUserAccountValidatePhoneNrVerificationCodeResult(int requestId, String code, boolean fPinValid, int errorCode, String errorText);

    void IUserAccountValidatePhoneNrVerificationError(int requestId, String code, int errorCode, String errorText);

    void IUserAccountValidateVerificationCodeResult(ConnectionType connectionType, boolean fSuccess, int iError, int iErrorCode);

    void IUserAccountVerificationValidationRequestFailed(int iSystemReference, int iResultCode);

    void IUserAccountVerificationValidationRequestSuccess(int iSystemReference);

    void IUserAccountVoipClientContact(String AccountLogon, String FirstName, String LastName, String VoipNr, int ContactPrivacy, String[] NetNames, int[] NetValues);
}
