/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * The user account: log-on against the stand-in's account, balance, numbers and caller ID,
 * verification of numbers against a code the stand-in keeps, web-site URLs. Requests return 0 when
 * taken (the answer follows through IUserAccount on the main looper) and 1 when refused.
 */
package JavaVoipCommonCodebaseItf.UserAccount;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.Engine;
import JavaVoipCommonCodebaseItf.LocalAccess.LocalAccess;
import JavaVoipCommonCodebaseItf.VCCBException;

public class UserAccount {

    public enum EIssueType {
        Question, Problem, Suggestion
    }

    public enum PhoneNumberType {
        Unspecified(0), Mobile(1);

        private final int id;

        PhoneNumberType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public static class PhoneInfo {
        public PhoneNumberType phoneNrType;
        public String phoneNr;

        public PhoneInfo(PhoneNumberType phoneNrType, String phoneNr) {
            this.phoneNrType = phoneNrType;
            this.phoneNr = phoneNr;
        }
    }

    public static class PhoneVerifyInfo {
        public boolean verified;
        public PhoneInfo phoneInfo;

        public PhoneVerifyInfo(PhoneInfo phoneInfo, boolean verified) {
            this.phoneInfo = phoneInfo;
            this.verified = verified;
        }
    }

    public static class PhoneNumberInfo {
        public String VoipInNr = "";
        public List<PhoneVerifyInfo> phoneVerifyInfoList = new ArrayList<PhoneVerifyInfo>();
    }

    public static class Cli {
        public String phoneNr;
    }

    // Log-on errors (iError of IUserAccountUserLogonResult) and request refusal.
    public static final int ERROR_WRONG_CREDENTIALS = 1;
    public static final int ERROR_NO_INTERNET = 2;
    public static final int ERROR_USER_EXISTS = 3;
    public static final int ERROR_INVALID_ACCOUNT = 4;
    // Result codes of the verification requests.
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_ALREADY_VERIFIED = 1;
    public static final int RESULT_NO_FREE_LINENUMBER = 3;
    public static final int RESULT_SYSTEM_ERROR = 6;
    public static final int RESULT_CODE_REJECTED = 7;

    private static final int REFUSED = 1;
    private static final String SMS_PATTERN = "Verification code: ([0-9]+)";
    private static final String TAG = "VoipEngine";

    private static UserAccount instance;

    private final Engine engine;
    private final Engine.Account account;
    private IUserAccount.UserAccountInfo credentials;
    private int logOnReference;
    private final Map<String, String> sentCodes = new HashMap<String, String>();
    private String autoVerifyLine;

    private UserAccount(Engine engine) {
        this.engine = engine;
        account = engine.account;
    }

    public static synchronized UserAccount getInstance() {
        Engine engine = Engine.getInstance();
        if (instance == null || instance.engine != engine) {
            instance = new UserAccount(engine);
        }
        return instance;
    }

    // ---- account and log-on ----

    public int SetSIPUserAccount(String sUserName, String sPassword, String sSIPProvider, String sProxy, int iPort,
                                 String sRegistrar, int iFlags) {
        CLock.getInstance().myLock();
        try {
            if (sUserName == null || sUserName.isEmpty()) {
                return REFUSED;
            }
            credentials = new IUserAccount.UserAccountInfo();
            credentials.sUserName = sUserName;
            credentials.sPassword = sPassword;
            credentials.SIPProviderName = sSIPProvider;
            credentials.ProxyHost = sProxy;
            credentials.ProxyPort = iPort;
            credentials.RegistrarHost = sRegistrar;
            // A new account is logged on at once, as the engine does when its account changes.
            return StartLogin(sUserName);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    public int GetSIPUserAccount(IUserAccount.UserAccountInfo ua) {
        CLock.getInstance().myLock();
        try {
            if (credentials == null) {
                return REFUSED;
            }
            ua.sUserName = credentials.sUserName;
            ua.sPassword = credentials.sPassword;
            ua.SIPProviderName = credentials.SIPProviderName;
            ua.RegistrarHost = credentials.RegistrarHost;
            ua.ProxyHost = credentials.ProxyHost;
            ua.ProxyPort = credentials.ProxyPort;
            return 0;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Logs on with the password given for this user through SetSIPUserAccount: LoggingOn,
     * Connecting, Connected, then LoggedOn or LoggedOnFailed (NoInternet when the app's transport
     * reports no data connection).
     */
    public int StartLogin(final String sUserName) {
        CLock.getInstance().myLock();
        try {
            if (credentials == null || sUserName == null || sUserName.isEmpty()) {
                return REFUSED;
            }
            engine.close(logOnReference);
            final int reference = logOnReference = engine.openRequest();
            final String password = sUserName.equals(credentials.sUserName) ? credentials.sPassword : null;
            engine.post(reference, 0, new Runnable() {
                @Override
                public void run() {
                    engine.setUserState(IUserAccount.UserState.LoggingOn, 0, "");
                    if (engine.connections != null && !engine.connections.IConnectionsIsDataConnectionAvailable()) {
                        engine.close(reference);
                        engine.setUserState(IUserAccount.UserState.NoInternet, ERROR_NO_INTERNET, "No internet connection");
                        return;
                    }
                    engine.setUserState(IUserAccount.UserState.Connecting, 0, "");
                    engine.setUserState(IUserAccount.UserState.Connected, 0, "");
                }
            });
            engine.post(reference, 0, new Runnable() {
                @Override
                public void run() {
                    engine.close(reference);
                    if (sUserName.equals(account.user) && !account.password.isEmpty() && account.password.equals(password)) {
                        engine.setUserState(IUserAccount.UserState.LoggedOn, 0, "");
                        engine.reportBalance();
                        if (engine.userAccount != null) {
                            engine.userAccount.IUserAccountPhoneNumberListUpdated();
                            // The engine looks for VoIP users among the phone book.
                            engine.userAccount.IUserAccountGetContactList();
                        }
                    } else {
                        engine.setUserState(IUserAccount.UserState.LoggedOnFailed, ERROR_WRONG_CREDENTIALS,
                                "Wrong user name or password");
                    }
                }
            });
            return 0;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    public void LogOff() {
        CLock.getInstance().myLock();
        try {
            engine.close(logOnReference);
            engine.post(0, new Runnable() {
                @Override
                public void run() {
                    engine.setUserState(IUserAccount.UserState.LoggedOff, 0, "");
                }
            });
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    public String GetCurrentUserName() {
        CLock.getInstance().myLock();
        try {
            return credentials != null ? credentials.sUserName : "";
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    public String GetLabelName() {
        return account.label;
    }

    public String GetCurrency() {
        return account.currency;
    }

    public int GetCurrentCountryCode() {
        return account.country;
    }

    public boolean GetWxxProductNr(IUserAccount.WxxProduct product) {
        if (account.product <= 0) {
            return false;
        }
        product.wxxProductNr = account.product;
        return true;
    }

    public int GetWxxProductNumber() {
        return account.product;
    }

    public boolean IsFeatureEnabled(int iFeature) {
        return account.features.contains(Integer.toString(iFeature));
    }

    /** A created user becomes the log-on of the stand-in's one account. */
    public void CreateMVUser(int iCountry, int iRegion, int iSalutation, String sZipcode, String sEmail, int iLanguage,
                             final String sUsername, final String sPassword) {
        engine.post(0, new Runnable() {
            @Override
            public void run() {
                int error = 0;
                if (sUsername == null || sUsername.isEmpty() || sPassword == null || sPassword.isEmpty()) {
                    error = ERROR_INVALID_ACCOUNT;
                } else if (sUsername.equalsIgnoreCase(account.user)) {
                    error = ERROR_USER_EXISTS;
                } else {
                    account.user = sUsername;
                    account.password = sPassword;
                }
                if (engine.userAccount != null) {
                    engine.userAccount.IUserAccountCreateAccountResult(IUserAccount.ConnectionType.TCP, error == 0, error, error);
                }
            }
        });
    }

    /** The stand-in never asks the app to fetch a registration URL, so no result is awaited. */
    public void RegistrationResult(int iResult, byte[] data, int iDataLength) {
        Log.w(TAG, "RegistrationResult without a registration request, result " + iResult);
    }

    /** The engine matches the phone book against the provider's users; the stand-in has none. */
    public void SetContactList(String[] saNames, String[] saPhoneNumbers, int iCount) {
        Log.i(TAG, "contact list of " + iCount + " entries, no VoIP users among them");
    }

    public int SendFeedBack(int[] reference, String sName, final String sEmail, EIssueType issueType, String sText) {
        if (sText == null || sText.isEmpty()) {
            return REFUSED;
        }
        return answer(reference, new Answer() {
            @Override
            public void run(int ref) {
                if (engine.userAccount != null) {
                    if (sEmail != null && sEmail.contains("@")) {
                        engine.userAccount.IUserAccountSendFeedbackOk(ref);
                    } else {
                        engine.userAccount.IUserAccountSendFeedbackError(ref, REFUSED);
                    }
                }
            }
        });
    }

    public void CancelSendFeedback(int reference) {
        engine.close(reference);
    }

    /** The stand-in's account offers no in-app products. */
    public int GetAllowedInAppProducts(int[] reference) {
        return answer(reference, new Answer() {
            @Override
            public void run(int ref) {
                if (engine.userAccount != null) {
                    engine.userAccount.IUserAccountAllowedInAppProductsResult(ref, engine.isLoggedOn(), new String[0], new int[0]);
                }
            }
        });
    }

    public void CancelGetAllowedInAppProducts(int reference) {
        engine.close(reference);
    }

    public int GetProviderList(int[] reference) {
        return answer(reference, new Answer() {
            @Override
            public void run(int ref) {
                if (engine.userAccount != null) {
                    engine.userAccount.IUserAccountProviderListResult(ref, 1, new int[]{account.product}, new int[]{0},
                            new int[]{0}, new String[]{account.label});
                }
            }
        });
    }

    public void CancelGetProviderList(int reference) {
        engine.close(reference);
    }

    public int GetSIPProviderList(int[] reference) {
        return answer(reference, new Answer() {
            @Override
            public void run(int ref) {
                if (engine.userAccount != null) {
                    engine.userAccount.IUserAccountSIPProviderListResult(ref, new String[]{account.label});
                }
            }
        });
    }

    // ---- URLs on the account's site ----

    public int GetAutoLoginUrl(int[] reference) {
        if (!engine.isLoggedOn() || account.site.isEmpty()) {
            return REFUSED;
        }
        return answerUrl(reference, account.site + "/autologin?user=" + Uri.encode(account.user));
    }

    public int GetMobileTopUpUrl(String sPaymentMethod, int[] reference) {
        if (!engine.isLoggedOn() || account.site.isEmpty()) {
            return REFUSED;
        }
        return answerUrl(reference, account.site + "/mobiletopup?user=" + Uri.encode(account.user)
                + "&method=" + Uri.encode(sPaymentMethod));
    }

    public void CancelGetUrl(int reference) {
        engine.close(reference);
    }

    private int answerUrl(int[] reference, final String url) {
        return answer(reference, new Answer() {
            @Override
            public void run(int ref) {
                if (engine.userAccount != null) {
                    engine.userAccount.IUserAccountGetAutoLoginUrlResult(ref, 0, url);
                }
            }
        });
    }

    // ---- numbers and caller ID ----

    public PhoneNumberInfo GetPhoneNumberInfo() {
        CLock.getInstance().myLock();
        try {
            if (!engine.isLoggedOn()) {
                return null;
            }
            PhoneNumberInfo info = new PhoneNumberInfo();
            for (PhoneInfo number : account.numbers) {
                info.phoneVerifyInfoList.add(new PhoneVerifyInfo(new PhoneInfo(number.phoneNrType, number.phoneNr),
                        account.verified.contains(number.phoneNr)));
            }
            return info;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /** Replaces the account's number list; a number stays verified once verified. */
    public int SetPhoneNrInfo(int iCount, int[] naTypes, String[] saNumbers) {
        CLock.getInstance().myLock();
        try {
            if (!engine.isLoggedOn()) {
                return REFUSED;
            }
            account.numbers.clear();
            for (int i = 0; i < iCount; i++) {
                PhoneNumberType type = naTypes[i] == PhoneNumberType.Mobile.getId() ? PhoneNumberType.Mobile : PhoneNumberType.Unspecified;
                account.numbers.add(new PhoneInfo(type, saNumbers[i]));
            }
            postNumbersUpdated();
            return 0;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /** An empty caller ID is anonymous (if the account allows it); otherwise it must be verified. */
    public int SetCli(String sCli, boolean fAutomaticCallerIdEnabled) {
        CLock.getInstance().myLock();
        try {
            String cli = sCli != null ? sCli : "";
            if (!engine.isLoggedOn() || (cli.isEmpty() ? !account.features.contains("anonymous") : !account.verified.contains(cli))) {
                return REFUSED;
            }
            account.callerId = cli;
            return 0;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    public Cli GetCallerId() throws VCCBException {
        CLock.getInstance().myLock();
        try {
            if (!engine.isLoggedOn()) {
                throw new VCCBException("Not logged on");
            }
            Cli cli = new Cli();
            cli.phoneNr = account.callerId;
            return cli;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    // ---- verification of numbers ----

    public int startGetAllowedVerificationTypesRequest(int[] reference, final String sPhoneNr) {
        return answerLater(reference, new Answer() {
            @Override
            public void run(int ref) {
                boolean valid = Engine.isPhoneNumber(sPhoneNr);
                VerificationType[] types = {
                        new VerificationType(VerificationType.VerifyType.tpAutoVerify, !account.autoVerifyLine.isEmpty()),
                        new VerificationType(VerificationType.VerifyType.tpSms, valid),
                        new VerificationType(VerificationType.VerifyType.tpNarrator, valid)};
                if (engine.userAccount != null) {
                    engine.userAccount.IUserAccountGetAllowedVerificationTypesRequestSuccess(ref, types.length, types);
                }
            }
        });
    }

    public void cancelGetAllowedVerificationTypesRequest(int reference) {
        engine.close(reference);
    }

    public int startGetAllowedAnonymousCallerIdRequest(int[] reference) {
        return answerLater(reference, new Answer() {
            @Override
            public void run(int ref) {
                if (engine.userAccount != null) {
                    engine.userAccount.IUserAccountGetAllowedAnonymousCallerIdRequestSuccess(ref, account.features.contains("anonymous"));
                }
            }
        });
    }

    public void cancelGetAllowedAnonymousCallerIdRequest(int reference) {
        engine.close(reference);
    }

    /** Sends the code by SMS; the answer carries the pattern that finds the code in the SMS. */
    public int startSmsVerificationRequest(int[] reference, final String sPhoneNr) {
        return sendCode(reference, sPhoneNr, true);
    }

    public void cancelSmsVerificationRequest(int reference) {
        engine.close(reference);
    }

    /** Calls the number and reads the code out. */
    public int startNarratorVerificationRequest(int[] reference, final String sPhoneNr) {
        return sendCode(reference, sPhoneNr, false);
    }

    public void cancelNarratorVerificationRequest(int reference) {
        engine.close(reference);
    }

    private int sendCode(int[] reference, final String sPhoneNr, final boolean bySms) {
        return answerLater(reference, new Answer() {
            @Override
            public void run(int ref) {
                int result = RESULT_SUCCESS;
                if (!Engine.isPhoneNumber(sPhoneNr)) {
                    result = RESULT_SYSTEM_ERROR;
                } else if (account.verified.contains(sPhoneNr)) {
                    result = RESULT_ALREADY_VERIFIED;
                } else {
                    sentCodes.put(sPhoneNr, account.verificationCode);
                    Log.i(TAG, (bySms ? "SMS to " : "call to ") + sPhoneNr + ": Verification code: " + account.verificationCode);
                }
                if (engine.userAccount == null) {
                    return;
                }
                if (bySms && result == RESULT_SUCCESS) {
                    engine.userAccount.IUserAccountSmsVerificationRequestSuccess(ref, SMS_PATTERN);
                } else if (bySms) {
                    engine.userAccount.IUserAccountSmsVerificationRequestFailed(ref, result);
                } else if (result == RESULT_SUCCESS) {
                    engine.userAccount.IUserAccountNarratorVerificationRequestSuccess(ref);
                } else {
                    engine.userAccount.IUserAccountNarratorVerificationRequestFailed(ref, result);
                }
            }
        });
    }

    /** Verifies the number when the code is the one sent to it. */
    public int startValidateVerificationRequest(int[] reference, final String sPhoneNr, final String sVerificationCode) {
        return answerLater(reference, new Answer() {
            @Override
            public void run(int ref) {
                String code = sentCodes.get(sPhoneNr);
                boolean valid = code != null && code.equals(sVerificationCode);
                if (valid) {
                    sentCodes.remove(sPhoneNr);
                    verify(sPhoneNr);
                }
                if (engine.userAccount != null) {
                    if (valid) {
                        engine.userAccount.IUserAccountVerificationValidationRequestSuccess(ref);
                    } else {
                        engine.userAccount.IUserAccountVerificationValidationRequestFailed(ref, RESULT_CODE_REJECTED);
                    }
                }
            }
        });
    }

    public void cancelValidateVerificationRequest(int reference) {
        engine.close(reference);
    }

    /** Hands out the line the phone calls to be verified by its caller ID. */
    public int startAutoVerificationRequest(int[] reference) {
        return answerLater(reference, new Answer() {
            @Override
            public void run(int ref) {
                if (account.autoVerifyLine.isEmpty()) {
                    if (engine.userAccount != null) {
                        engine.userAccount.IUserAccountAutoVerificationRequestFailed(ref, RESULT_NO_FREE_LINENUMBER);
                    }
                    return;
                }
                autoVerifyLine = account.autoVerifyLine;
                if (engine.userAccount != null) {
                    engine.userAccount.IUserAccountAutoVerificationRequestSuccess(ref, autoVerifyLine);
                }
            }
        });
    }

    public void cancelAutoVerificationRequest(int reference) {
        engine.close(reference);
    }

    /**
     * After the phone called the line handed out: the number it called from (the own number the
     * app gave LocalAccess) is verified.
     */
    public int startCallEndAutoVerificationRequest(int[] reference, final String sCalledLine) {
        return answerLater(reference, new Answer() {
            @Override
            public void run(int ref) {
                String own = LocalAccess.getInstance().GetOwnNumber();
                int result = RESULT_SUCCESS;
                if (autoVerifyLine == null || !autoVerifyLine.equals(sCalledLine) || !Engine.isPhoneNumber(own)) {
                    result = RESULT_SYSTEM_ERROR;
                    own = "";
                } else if (account.verified.contains(own)) {
                    result = RESULT_ALREADY_VERIFIED;
                } else {
                    verify(own);
                }
                autoVerifyLine = null;
                if (engine.userAccount != null) {
                    if (result == RESULT_SUCCESS) {
                        engine.userAccount.IUserAccountCallEndAutoVerificationRequestSuccess(ref, own);
                    } else {
                        engine.userAccount.IUserAccountCallEndAutoVerificationRequestFailed(ref, own, result);
                    }
                }
            }
        });
    }

    public void cancelCallEndAutoVerificationRequest(int reference) {
        engine.close(reference);
    }

    /** Gives back the line handed out by startAutoVerificationRequest. */
    public int startCancelAutoVerificationRequest(int[] reference, final String sLine) {
        return answerLater(reference, new Answer() {
            @Override
            public void run(int ref) {
                boolean handedOut = autoVerifyLine != null && autoVerifyLine.equals(sLine);
                if (handedOut) {
                    autoVerifyLine = null;
                }
                if (engine.userAccount != null) {
                    if (handedOut) {
                        engine.userAccount.IUserAccountCancelAutoVerificationRequestSuccess(ref);
                    } else {
                        engine.userAccount.IUserAccountCancelAutoVerificationRequestFailed(ref, RESULT_SYSTEM_ERROR);
                    }
                }
            }
        });
    }

    public void cancelCancelAutoVerificationRequest(int reference) {
        engine.close(reference);
    }

    /** The answer of a request, run on the main looper once the request is closed. */
    private interface Answer {
        void run(int ref);
    }

    /** Opens a request when logged on and posts its answer; returns 0 when taken, 1 when refused. */
    private int answerLater(int[] reference, final Answer answer) {
        if (!engine.isLoggedOn()) {
            return REFUSED;
        }
        return answer(reference, answer);
    }

    /** Opens a request and posts its answer; the reference is closed before the answer runs. */
    private int answer(int[] reference, final Answer answer) {
        final int ref = reference[0] = engine.openRequest();
        engine.post(ref, 0, new Runnable() {
            @Override
            public void run() {
                engine.close(ref);
                answer.run(ref);
            }
        });
        return 0;
    }

    /** Called from a posted step: the number becomes verified (and joins the list). */
    private void verify(String number) {
        account.verified.add(number);
        boolean listed = false;
        for (PhoneInfo info : account.numbers) {
            listed |= info.phoneNr.equals(number);
        }
        if (!listed) {
            account.numbers.add(new PhoneInfo(PhoneNumberType.Mobile, number));
        }
        postNumbersUpdated();
    }

    private void postNumbersUpdated() {
        engine.post(0, new Runnable() {
            @Override
            public void run() {
                if (engine.userAccount != null) {
                    engine.userAccount.IUserAccountPhoneNumberListUpdated();
                }
            }
        });
    }
}
