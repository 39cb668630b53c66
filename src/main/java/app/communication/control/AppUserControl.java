/*
 * Receives every callback from the native user-account layer (logon results, balance,
 * verification, provider lists, URLs, feedback, banners) and turns them into app state and Android
 * broadcasts that screens listen for. Several small state machines keep a state field each and
 * broadcast on change: SIP login, account creation, buy credit, feedback and the provider list.
 * Verification requests share two slots, currentRequest and validationRequest, and every native
 * result is matched against the slot's request id before it is applied. The constructor must be
 * followed by setControllers before native callbacks arrive, because logon, permission and
 * provider handling read the injected controllers and the application type it sets. Many methods
 * take the global CLock around native calls and shared fields.
 */
package app.communication.control;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.ErrorServerInfo.ErrorServerInfo;
import JavaVoipCommonCodebaseItf.LocalAccess.LocalAccess;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.Phone2PhoneControl;
import JavaVoipCommonCodebaseItf.Sms.Sms;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.VerificationType;
import JavaVoipCommonCodebaseItf.VCCBException;
import JavaVoipCommonCodebaseItf.WakeUp.IWakeUp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import app.communication.control.AccountSettingsModels.VerificationResult.VerificationResultCode;
import app.communication.logging.AppLogger;
import app.communication.logging.DebugLog;
import app.communication.tasks.FingerprintTask;
import app.communication.tasks.PushMessagesTask;
import app.fragment.topup.CallTypeFragment;
import app.fragment.account.CallerIdSettingsPage;
import contacts.phonebook.ContactList;
import contacts.phonebook.ContactListCallback;
import contacts.phonebook.ContactsSource;
import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.NonWidgets.webrequest.WebRequestCallback;
import solredor.MobileVoip.NonWidgets.webrequest.WebRequestManager;
import solredor.MobileVoip.services.ServiceLog;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.LoginFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shared.MobileVoip.CallHistory;
import shared.MobileVoip.Diagnostics;
import shared.MobileVoip.Diagnostics.DiagnosticCategory;
import shared.MobileVoip.ErrorCode;
import shared.MobileVoip.MobileApplication;

/**
 * Acts as the contact-list, web-request and call-history listener and as the AccountSettingsModels
 * implementation. Callbacks named IUserAccount... come from the native layer. Public request...
 * methods start work whose answers come back through those callbacks.
 */
public class AppUserControl implements
        ContactListCallback,
        WebRequestCallback,
        CallHistory.CallHistoryListener,
        AccountSettingsModels {


    /**
     * Holds the MobileApplication passed to the constructor. It is used for resources and
     * sendBroadcast, and BuyCreditFlow casts it back to MobileApplication to read access rights.
     */
    private Context context;
    private int appType;


    /**
     * Feedback moves Idle -> WaitResponse after the native layer accepts the send. The reply moves
     * it to Submitted or Error, and a refused send goes straight to Error. Each change broadcasts
     * SUBMIT_FEEDBACK_UPDATE so the screen can re-read getState.
     */
    private class FeedbackSender implements Feedback {
        /**
         * The UI calls acknowledgeState after drawing a state. isStateUnchanged compares state
         * with previousState so a screen can tell whether anything new happened since it last
         * looked.
         */
        private FeedbackState state = FeedbackState.Idle;
        private FeedbackState previousState = FeedbackState.Idle;

        private String name;
        private String email;
        private String text;

        private UserAccount.EIssueType issueType;
        /**
         * Filled from the native out-parameter. Replies carrying any other id are ignored by
         * feedbackOk and feedbackError.
         */
        private int requestId;

        /**
         * The native call writes the new request id into the one-element array and returns 0 when
         * it accepted the send. Any other return goes straight to Error without an id.
         */
        private void sendFeedbackRequest() {
            int[] dwRequestId = new int[1];
            if (UserAccount.getInstance().SendFeedBack(dwRequestId, name, email, issueType, text) == 0) {
                requestId = dwRequestId[0];
                setFeedbackState(FeedbackState.WaitResponse);
            } else {
                setFeedbackState(FeedbackState.Error);
            }
        }

        private void broadcastFeedbackUpdate() {
            Intent broadCast = new Intent("solredor.MobileVoip.BroadCastId.SUBMIT_FEEDBACK_UPDATE");
            context.sendBroadcast(broadCast);
        }

        /**
         * Clearing previousState to null, rather than copying state, makes isStateUnchanged false
         * even when the new state equals the old one. For example, Error followed by another Error
         * after a resubmit is still seen as new.
         */
        private void setFeedbackState(FeedbackState newState) {
            state = newState;
            previousState = null;
            broadcastFeedbackUpdate();
        }

        @Override
        public void cancel() {
            // Only a pending send has a native request to cancel. Submitted and Error are left as
            // they are, so the screen keeps showing the outcome.
            if (state == FeedbackState.WaitResponse) {
                UserAccount.getInstance().CancelSendFeedback(requestId);
                setFeedbackState(FeedbackState.Idle);
            }
        }

        @Override
        public void acknowledgeState() {
            previousState = state;
        }

        @Override
        public boolean isStateUnchanged() {
            return (state == previousState);
        }

        @Override
        public FeedbackState getState() {
            return state;
        }

        public void feedbackOk(int requestId) {
            // The id check drops stale replies. For example, submit gets id 5 and a resubmit gets
            // id 6; a late OK for 5 no longer changes the state, because requestId is now 6.
            if (state == FeedbackState.WaitResponse && this.requestId == requestId) {
                setFeedbackState(FeedbackState.Submitted);
            }
        }

        /**
         * errorCode is not used; any error for the matching pending request ends in Error.
         */
        public void feedbackError(int requestId, int errorCode) {
            if (state == FeedbackState.WaitResponse && this.requestId == requestId) {
                setFeedbackState(FeedbackState.Error);
            }
        }

        /**
         * The fields are stored before sending so sendFeedbackRequest sends the new values. A send
         * still pending is cancelled first, so only the newest request id can complete the flow.
         */
        public void submitFeedback(String sName, String sEmail, UserAccount.EIssueType issueType, String sText) {
            name = sName;
            email = sEmail;
            text = sText;
            this.issueType = issueType;
            if (state == FeedbackState.WaitResponse) {
                UserAccount.getInstance().CancelSendFeedback(requestId);
            }
            sendFeedbackRequest();
        }
    }

    /**
     * Wraps one boolean in an object so the final field can still be changed. requestProductsList
     * reads it; while it is false the flow goes straight to InAppBillingNotPossible.
     */
    private class InAppBillingFlag {
        boolean enabled = false;
    }

    /**
     * One purchase attempt. It moves Idle -> RequestingProductsList -> SelectProduct,
     * InAppBillingNotPossible or Error, and cancel moves any state to Cancelled. startBuyCredit
     * and the buy-credit prompt create a fresh instance for every attempt and cancel the old one.
     */
    private class BuyCreditFlow implements BuyCredit {
        /**
         * Same acknowledge scheme as feedback, except that state changes here do not reset
         * previousState. isStateUnchanged is true whenever the current state equals the last
         * acknowledged one.
         */
        private BuyCreditState state = BuyCreditState.Idle;
        private BuyCreditState previousState = BuyCreditState.Idle;

        /**
         * Built from the allowed-products answer, one entry per product id, in the order the
         * native layer returned them.
         */
        private BuyCreditItem[] items = null;
        private BuyCreditItem selectedItem = null;

        private String errorText = null;
        private Long purchaseRef = null;

        /**
         * Null means no native request is outstanding. cancel only calls the native cancel when an
         * id is held.
         */
        private Integer requestId = null;

        private BuyCreditFlow() {
        }

        /**
         * Sets the state without broadcasting; the callers broadcast once they have finished
         * changing state.
         */
        private void setError(String errorText) {
            this.errorText = errorText;
            state = BuyCreditState.Error;
        }

        /**
         * Starts the native allowed-products query when billing is enabled. On acceptance it
         * records the id and enters RequestingProductsList. A refused query becomes Error with the
         * purchase-failed text, and disabled billing becomes InAppBillingNotPossible.
         */
        private void requestProductsList() {
            if (inAppBillingFlag.enabled) {
                int dwRequestId[] = new int[1];
                if (UserAccount.getInstance().GetAllowedInAppProducts(dwRequestId) == 0) {
                    requestId = dwRequestId[0];
                    state = BuyCreditState.RequestingProductsList;
                } else {
                    setError(context.getResources().getString(R.string.AppUserControl_BuyCreditRequest_RequestPurchaseFailed));
                }
            } else {
                state = BuyCreditState.InAppBillingNotPossible;
            }
        }

        /**
         * Handles the answer for both a product-list request and a product check. In any other
         * state, for example after cancel set Cancelled, a late answer is ignored and nothing is
         * broadcast. requestId is cleared first because the native request has completed.
         */
        public void onAllowedProductsResult(boolean fOK, String[] saProductIds, int[] naValues) {
            if (state == BuyCreditState.RequestingProductsList || state == BuyCreditState.CheckingProductAllowed) {
                requestId = null;
                if (fOK) {
                    if (state == BuyCreditState.RequestingProductsList) {
                        // The two arrays are parallel: naValues[i] belongs to saProductIds[i], so
                        // naValues must be at least as long as saProductIds.
                        if (saProductIds != null && saProductIds.length > 0) {
                            items = new BuyCreditItem[saProductIds.length];
                            for (int i = 0; i < saProductIds.length; ++i) {
                                // Example: ids {"a","b"} with values {5,10} give two items,
                                // ("a",5) and ("b",10).
                                items[i] = new BuyCreditProduct(saProductIds[i], naValues[i]);
                            }
                            state = BuyCreditState.SelectProduct;
                        } else {
                            // A null or empty list means there is nothing the user may buy.
                            state = BuyCreditState.InAppBillingNotPossible;
                        }
                    } else if (state == BuyCreditState.CheckingProductAllowed) {
                        // Scans the returned ids for the product the user picked. It relies on
                        // selectedItem being set by the time the flow is in
                        // CheckingProductAllowed.
                        boolean fAllowed = false;
                        if (saProductIds != null) {
                            for (String productId : saProductIds) {
                                if (!fAllowed && productId.contentEquals(selectedItem.getProductId())) {
                                    fAllowed = true;
                                }
                            }
                        }
                        // A product found in the list ends in Error with the purchase-failed text.
                        // A product missing from the list ends in PurchaseFailed with the
                        // product-not-allowed text.
                        if (fAllowed) {
                            setError(context.getResources().getString(R.string.AppUserControl_BuyCreditRequest_RequestPurchaseFailed));
                        } else {
                            state = BuyCreditState.PurchaseFailed;
                            errorText = context.getResources().getString(R.string.AppUserControl_BuyCreditRequest_ProductNotAllowed);
                        }
                    }
                } else {
                    setError(context.getResources().getString(R.string.AppUserControl_BuyCreditRequest_GetAllowedProductsFailed));
                }
                // One broadcast covers every outcome of the answer, including the failure branch.
                broadcastBuyCreditUpdate();
            }
        }

        @Override
        public void acknowledgeState() {
            previousState = state;
        }

        @Override
        public boolean isStateUnchanged() {
            return state == previousState;
        }

        @Override
        public BuyCreditState getState() {
            return state;
        }

        @Override
        public String getErrorText() {
            return errorText;
        }

        @Override
        public boolean isCancelled() {
            return state == BuyCreditState.Cancelled;
        }

        @Override
        public boolean isInAppBillingNotPossible() {
            return state == BuyCreditState.InAppBillingNotPossible;
        }

        /**
         * These are the states that wait on an outstanding request.
         */
        @Override
        public boolean isBusy() {
            return (state == BuyCreditState.ResolvingBillingSupported || state == BuyCreditState.RequestingProductsList ||
                    state == BuyCreditState.CheckingProductAllowed || state == BuyCreditState.RequestingPurchase);
        }

        /**
         * Only the two request states can have a native query outstanding, so only they call the
         * native cancel. Every state, Idle included, ends as Cancelled, and no broadcast is sent.
         */
        public void cancel() {
            switch (state) {
                case RequestingProductsList:
                case CheckingProductAllowed:
                    if (requestId != null) {
                        UserAccount.getInstance().CancelGetAllowedInAppProducts(requestId);
                        requestId = null;
                    }
                    break;
                default:
                    break;
            }
            state = BuyCreditState.Cancelled;
        }

        /**
         * Acts only from Idle, so calling it twice does not send a second query. When the
         * inapp_billing access right is denied, the state becomes InAppBillingNotPossible without
         * a broadcast.
         */
        public void start() {
            if (state == BuyCreditState.Idle) {
                if (((MobileApplication) context).accessRights.isAllowed(AccessRights.SettingKey.inapp_billing)) {
                    requestProductsList();
                    broadcastBuyCreditUpdate();
                } else {
                    state = BuyCreditState.InAppBillingNotPossible;
                }
            }
        }

        /**
         * An offered product. The value is stored, but only the product id is exposed through
         * BuyCreditItem.
         */
        private class BuyCreditProduct implements BuyCreditItem {
            private String productId;
            private int value;

            public BuyCreditProduct(String productId, int value) {
                this.productId = productId;
                this.value = value;
            }

            @Override
            public String getProductId() {
                return productId;
            }
        }
    }


    /**
     * Null until startBuyCredit or the buy-credit prompt creates a flow, so getBuyCreditFlow can
     * return null.
     */
    private BuyCreditFlow buyCreditFlow;

    /**
     * These six controllers are injected by setControllers and are null before it runs. Logon
     * handling, permission checks and contact updates dereference them.
     */
    private CallStates nativeControl;
    private PhoneCountry configStorage;
    private ConnectionsCallback connectionInfo;
    private WakeUpControl wakeUpControl;
    private ContactControl contactControl;
    private CallHistoryModels mobileNetworkInfo;

    /**
     * Read from the configuration storage in setControllers. It chooses the product URL and
     * whether sign-out goes through the SIP login state machine. A switch on it throws
     * NullPointerException if setControllers has not run.
     */
    private IConfigurationStorage.ApplicationType applicationType;

    /**
     * The verification type last reported by the native layer. setCreationState sends it with
     * every move into Asking_Validate_Code.
     */
    private int validationType;

    /**
     * userState is the last state applied by setCurrentUserState. previousUserState is the one
     * before it, and both are sent in the user-state broadcasts.
     */
    private IUserAccount.UserState userState = IUserAccount.UserState.Unknown;
    private IUserAccount.UserState previousUserState = IUserAccount.UserState.Unknown;

    /**
     * Null until the first balance callback, and reset to null on logoff or disconnect. While it
     * is null, no credit-increase toast can fire.
     */
    private Float lastBalance = null;

    /**
     * Becomes true the first time the native layer asks for contacts. Only after that does
     * onContactsLoaded push asynchronously loaded contacts down.
     */
    private boolean contactListRequested = false;

    /**
     * Non-null while openWebsite's own auto-login URL request is outstanding. It blocks a second
     * request and tells the URL callback to open a browser itself.
     */
    private int[] autoLoginUrlRequestId = null;

    /**
     * The provider list is filled by the provider-list callback. Its state guards against
     * overlapping requests, and the one-element array receives each request id.
     */
    private ArrayList<ProviderEntry> providerList = new ArrayList<ProviderEntry>();
    private ProviderListState providerListState = ProviderListState.Idle;
    private int[] providerListRequestId = new int[1];
    /**
     * Counts fast reconnects after NoInternet. At most 3 are requested, and the count is reset
     * when a foreground LoggedOn is applied.
     */
    private long noInternetRetries = 0;

    /**
     * Whether the last new-validation-code request succeeded. It is sent with the creation
     * broadcast when the Wait state returns to Asking_Validate_Code.
     */
    private boolean newValidateCodeResult = false;

    /**
     * Written and read under synchronized(this) so getRegistrationResult sees a matching pair.
     */
    private boolean registrationCreating = false;
    private boolean registrationSuccess = false;

    /**
     * Validation requests use their own slot. cancelRequests clears both slots before any new
     * request, so after any begin... call exactly one slot holds a request.
     */
    private ValidateVerificationRequest validationRequest = null;
    private VerificationRequest currentRequest = null;

    private final InAppBillingFlag inAppBillingFlag = new InAppBillingFlag();

    /**
     * Cached SIP provider names, null until the first answer. sipProviderRequestId is non-null
     * while a request is outstanding.
     */
    private String[] sipProviders = null;
    private Integer sipProviderRequestId = null;

    private BannerControl bannerControl = new BannerControl();
    private BannerControl secondBannerControl = new BannerControl();

    /**
     * Set when a purchase starts from the app. The next balance callback uses it to log an in-app
     * rather than a web purchase, then clears it.
     */
    private boolean buyCreditPending = false;

    /**
     * The transport last reported in a logon result. It is recorded even when that result is
     * otherwise ignored as a duplicate.
     */
    private IUserAccount.ConnectionType connectionType = IUserAccount.ConnectionType.TCP;

    /**
     * Map a native URL request id to the listener waiting for it. An entry is removed when its
     * result arrives or when cancelUrlRequest is called.
     */
    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, UrlListener> topUpUrlRequests = new HashMap<Integer, UrlListener>();
    private final HashMap<Integer, UrlListener> autoLoginUrlRequests = new HashMap<Integer, UrlListener>();

    /**
     * Account-creation state, changed only through handleCreationEvent and setCreationState.
     */
    private CreationState creationState = CreationState.Idle;

    /**
     * A pull-model copy of the last balance text and low flag, updated by broadcastBalance before
     * it sends its intents.
     */
    public BalanceInfo balanceInfo = new BalanceInfo(new BalanceInfo.BalanceListener() {
    });
    /**
     * alertId counts up with each alert, so the first alert gets 0. Only the newest alert is kept
     * in pendingAlert, and getPendingAlert returns it only for the matching id.
     */
    private int alertId = -1;
    private AlertInfo pendingAlert = null;

    /**
     * The single listener passed to every verification request. Completions are routed into
     * sendVerificationResult, which decides on broadcasts and dialogs.
     */
    VerificationCallback verificationListener = new VerificationCallback() {
        @Override
        public void onVerificationResult(VerificationResult result) {
            sendVerificationResult(result);
        }
    };

    private MobileApplication mobileApp;

    private final PermissionChecker permissionChecker;
    private FeedbackSender feedbackSender;
    private SipLoginStateMachine sipLoginStateMachine;

    /**
     * Drives SIP login (used for the SipGo application type) over six states. Events come from
     * user logon and logoff and from the native user state. In the two busy states a user event is
     * deferred in pendingEvent and replayed once a final native transition arrives. Every dispatch
     * ends by rebuilding uiState and broadcasting UI_STATE.
     */
    public static class SipLoginStateMachine {

        /**
         * vccbFinal... events come from final native user states. vccbNonFinalStateTransition
         * covers every in-between native state, and user... events come from the UI.
         */
        public enum SipLoginEvent {
            vccbFinalStateTransitionLoggedOn,
            vccbFinalStateTransitionLoggedOff,
            vccbFinalStateTransitionLogonFailed,

            vccbFinalStateTransitionNoInternet,

            vccbNonFinalStateTransition,
            userLogon,
            userLogoff,
        }

        /**
         * The ...Busy states mean the native layer is in an in-between state while the machine is
         * logged off or logged on.
         */
        private enum SipLoginState {
            loggedOff,
            loggedOffBusy,
            loggingOn,
            loggedOn,
            loggedOnBusy,
            loggingOff,
        }

        /**
         * A snapshot of the last logon request. handleLoggedOffEvent reads it, including when a
         * deferred logon is replayed later.
         */
        private class SipAccountData {
            public String username;
            public String password;
            public String providerName;
            public String serverHost;
            public String proxyHost;
            public int port;

            SipAccountData(String _username, String _password, String _providerName, String _serverHost, String _proxyHost, int _port) {
                username = _username;
                password = _password;
                providerName = _providerName;
                serverHost = _serverHost;
                proxyHost = _proxyHost;
                port = _port;
            }
        }

        /**
         * Holds a single deferred event. A second deferral before replay replaces the first.
         */
        class PendingEvent {
            private SipLoginEvent event;

            PendingEvent(SipLoginEvent loginEvent) {
                event = loginEvent;
            }

            SipLoginEvent getEvent() {
                return event;
            }
        }

        /**
         * The values the login screen reads after a UI_STATE broadcast. errorFlag is only ever set
         * true in the handlers, while hasError is cleared at the start of each handler and set
         * again on errors.
         */
        private class SipUiState {

            public boolean errorFlag = true;

            public UiScreen screen = UiScreen.LoginScreen;
            public String statusText = "";

            public String errorText = "";
            public boolean hasError = true;

            public String username = "";
            public String password = "";
            public String providerName = "";
            public String registrar = "";
            public String proxy = "";
            /**
             * 5060 is used when the stored account has no proxy port (-1).
             */
            public int port = 5060;
        }

        SipUiState uiState = new SipUiState();
        private Context context;
        private AppUserControl owner;

        private SipLoginState loginState = SipLoginState.loggedOff;
        private PendingEvent pendingEvent = null;
        private SipAccountData accountData = null;

        SipLoginStateMachine(Context context, AppUserControl userControl) {
            this.context = context;
            owner = userControl;
        }

        /**
         * Rebuilds uiState from the SIP account stored in the native layer rather than from
         * accountData, so the screen shows what was actually saved. The state decides which fields
         * are refreshed and which screen is shown. The method then broadcasts UI_STATE, even when
         * setLoginState already broadcast during the same dispatch.
         */
        private void updateUiState() {


            AppLogger.debug("UserControl", "[AppUserControl::calculateNewUIState] mState: " + loginState + ", mUIDrawState: " + uiState);

            IUserAccount.UserAccountInfo ua = new IUserAccount.UserAccountInfo();
            UserAccount.getInstance().GetSIPUserAccount(ua);


            uiState.statusText = "";
            String userName = ua.sUserName != null ? ua.sUserName : "";
            // A saved password is shown as five spaces and never in clear. handleLoggedOffEvent
            // treats the same five spaces as "unchanged", so an unedited form restarts login with
            // StartLogin instead of overwriting the stored account.
            String password = (ua.sPassword != null && ua.sPassword.compareTo("") != 0) ? "     " : "";
            String providerName = ua.SIPProviderName != null ? ua.SIPProviderName : "";
            String serverHost = ua.RegistrarHost != null ? ua.RegistrarHost : "";
            String proxyHost = ua.ProxyHost != null ? ua.ProxyHost : "";

            // A proxy equal to the registrar, compared ignoring case, is blanked. For example,
            // registrar "sip.host" and proxy "SIP.HOST" give an empty proxy field.
            if (serverHost.compareToIgnoreCase(proxyHost) == 0) {
                proxyHost = "";
            }
            int proxyPort = ua.ProxyPort != -1 ? ua.ProxyPort : 5060;


            switch (loginState) {
                case loggedOffBusy:
                // Falls through on purpose: the busy and logging-on states add a status line, then
                // fill the login form exactly as loggedOff does.
                case loggingOn:
                    uiState.statusText = owner.getUserState().toUserFriendlyString();
                case loggedOff:
                    uiState.username = userName;
                    uiState.password = password;
                    uiState.providerName = providerName;
                    uiState.registrar = serverHost;
                    uiState.proxy = proxyHost;
                    uiState.port = proxyPort;
                    uiState.screen = UiScreen.LoginScreen;
                    break;
                case loggingOff:
                    uiState.username = userName;
                    uiState.password = password;
                    uiState.providerName = providerName;
                    uiState.registrar = serverHost;
                    uiState.proxy = proxyHost;
                    uiState.port = proxyPort;
                    uiState.screen = UiScreen.LoginScreen;
                    uiState.statusText = owner.getUserState().toUserFriendlyString();
                    break;
                // The logged-on states only switch screens; the account fields keep whatever the
                // last logged-off refresh put there.
                case loggedOnBusy:
                    uiState.screen = UiScreen.NotifyingInFullApp;
                    uiState.statusText = owner.getUserState().toUserFriendlyString();
                    break;
                case loggedOn:
                    uiState.screen = UiScreen.FullApp;
                    break;
                default: {
                    break;
                }
            }

            Intent broadCast = new Intent("solredor.MobileVoip.BroadCastId.UI_STATE");
            context.sendBroadcast(broadCast);
        }

        /**
         * Logs with the password masked, stores the data first because the handler reads it, then
         * dispatches.
         */
        private void userLogon(String username, String password, String providerName, String serverHost, String sProxy, int port) {
            Diagnostics.instance.write(DiagnosticCategory.User, "New account: " + username);

            DebugLog.log("SIPUserLogin - username=%s, password=%s, SIPProviderName=%s, SIPServer=%s, SIPProxy=%s, SIPPort=%d", username, "*****", providerName, serverHost, sProxy, port);
            accountData = new SipAccountData(username, password, providerName, serverHost, sProxy, port);
            dispatchLoginEvent(SipLoginEvent.userLogon);
        }

        private void userLogoff() {
            dispatchLoginEvent(SipLoginEvent.userLogoff);
        }

        /**
         * Translates the native user state, read through owner.getUserState, into an event. All
         * in-between states map to the single non-final event. Connected and any unlisted state
         * send nothing, so no UI refresh happens for them.
         */
        void onVccbUserStateChanged() {
            DebugLog.log(this, "SipLoginStateMachine::vccbUserStateChanged() VCCB->UserState{%s}", owner.getUserState().toString());
            switch (owner.getUserState()) {

                case StartCalibrating:
                case ReadyCalibrating:
                case LoggingOn:
                case LogonRequest:
                case Connecting:
                case Disconnected:
                    dispatchLoginEvent(SipLoginEvent.vccbNonFinalStateTransition);
                    break;

                case LoggedOff:
                    dispatchLoginEvent(SipLoginEvent.vccbFinalStateTransitionLoggedOff);
                    break;

                case LoggedOnFailed:
                    dispatchLoginEvent(SipLoginEvent.vccbFinalStateTransitionLogonFailed);
                    break;
                case Connected:
                    //ignore
                    break;
                case LoggedOn:
                    dispatchLoginEvent(SipLoginEvent.vccbFinalStateTransitionLoggedOn);
                    break;
                case NoInternet:
                    dispatchLoginEvent(SipLoginEvent.vccbFinalStateTransitionNoInternet);
                    break;
                default:
                    break;
            }
        }

        /**
         * While logging on, only native events count; user logon and logoff fall to default and
         * are dropped. Each failure sets hasError and, where known, an error text. LoggedOff gives
         * no text.
         */
        void handleLoggingOnEvent(SipLoginEvent event) {
            uiState.hasError = false;

            switch (event) {
                case vccbFinalStateTransitionLoggedOff:
                    setLoginState(SipLoginState.loggedOff);
                    uiState.errorFlag = true;
                    uiState.hasError = true;
                    break;
                case vccbFinalStateTransitionLoggedOn:
                    setLoginState(SipLoginState.loggedOn);
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    setLoginState(SipLoginState.loggedOff);
                    uiState.errorFlag = true;
                    uiState.errorText = "The given username or password was incorrect";
                    uiState.hasError = true;
                    break;
                case vccbNonFinalStateTransition:
                    setLoginState(SipLoginState.loggingOn);
                    break;
                case vccbFinalStateTransitionNoInternet:
                    setLoginState(SipLoginState.loggedOff);
                    uiState.errorFlag = true;
                    uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
                    uiState.hasError = true;
                    break;
                default: {
                    break;
                }
            }
        }

        /**
         * userLogoff enters loggingOff before calling LogOff, so native callbacks caused by the
         * logoff are handled by handleLoggingOffEvent rather than here.
         */
        void handleLoggedOnEvent(SipLoginEvent event) {
            uiState.hasError = false;

            switch (event) {
                case vccbFinalStateTransitionLoggedOff:
                    uiState.errorFlag = true;
                    uiState.hasError = true;
                    setLoginState(SipLoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionLoggedOn:
                    setLoginState(SipLoginState.loggedOn);
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    uiState.errorFlag = true;
                    uiState.errorText = "The given username or password was incorrect";
                    uiState.hasError = true;
                    setLoginState(SipLoginState.loggedOff);
                    break;
                case vccbNonFinalStateTransition:
                    setLoginState(SipLoginState.loggedOnBusy);
                    break;
                case userLogoff:
                    setLoginState(SipLoginState.loggingOff);
                    UserAccount.getInstance().LogOff();
                    break;
                case vccbFinalStateTransitionNoInternet:
                    uiState.errorFlag = true;
                    uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
                    uiState.hasError = true;
                    setLoginState(SipLoginState.loggedOff);
                    break;
                default: {
                    break;
                }
            }
        }

        /**
         * A logoff requested while busy is deferred and the state stays loggedOnBusy. When a final
         * transition arrives, the new state is set first and then the deferred event is replayed,
         * so the new state's handler takes it. Example: a deferred userLogoff followed by LoggedOn
         * becomes loggedOn, then the replay runs handleLoggedOnEvent, which moves to loggingOff
         * and calls LogOff.
         */
        void handleLoggedOnBusyEvent(SipLoginEvent event) {

            uiState.hasError = false;

            switch (event) {
                case userLogoff:
                    pendingEvent = new PendingEvent(event);
                    setLoginState(SipLoginState.loggedOnBusy);
                    break;
                case vccbFinalStateTransitionLoggedOff:
                    setLoginState(SipLoginState.loggedOff);
                    uiState.errorFlag = true;
                    uiState.hasError = true;

                    // The replay runs through dispatchLoginEvent, which also calls updateUiState,
                    // so one native event here can broadcast the UI state more than once.
                    // pendingEvent still holds the old value while the replayed handler runs and
                    // is cleared only afterwards.
                    if (pendingEvent != null) {
                        dispatchLoginEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                    }
                    break;
                case vccbFinalStateTransitionLoggedOn:
                    setLoginState(SipLoginState.loggedOn);
                    if (pendingEvent != null) {
                        dispatchLoginEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                    }
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    setLoginState(SipLoginState.loggedOff);
                    uiState.errorFlag = true;
                    uiState.errorText = "The given username or password was incorrect";
                    uiState.hasError = true;
                    if (pendingEvent != null) {
                        dispatchLoginEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                    }
                    break;
                case vccbNonFinalStateTransition:
                    setLoginState(SipLoginState.loggedOnBusy);
                    break;
                case vccbFinalStateTransitionNoInternet:
                    setLoginState(SipLoginState.loggedOff);
                    uiState.errorFlag = true;
                    uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
                    uiState.hasError = true;
                    if (pendingEvent != null) {
                        dispatchLoginEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                    }
                    break;
                default: {
                    break;
                }
            }
        }


        /**
         * Only native events are handled while logging off; user events are dropped. A LoggedOn
         * answer puts the machine back in loggedOn.
         */
        void handleLoggingOffEvent(SipLoginEvent event) {
            uiState.hasError = false;

            switch (event) {
                case vccbFinalStateTransitionLoggedOff:
                    setLoginState(SipLoginState.loggedOff);
                    uiState.errorFlag = true;
                    uiState.hasError = true;
                    break;
                case vccbFinalStateTransitionLoggedOn:
                    setLoginState(SipLoginState.loggedOn);
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    setLoginState(SipLoginState.loggedOff);
                    uiState.errorFlag = true;
                    uiState.errorText = "The given username or password was incorrect";
                    uiState.hasError = true;
                    break;
                case vccbFinalStateTransitionNoInternet:
                    setLoginState(SipLoginState.loggedOff);
                    uiState.errorFlag = true;
                    uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
                    uiState.hasError = true;
                    break;
                case vccbNonFinalStateTransition:
                    uiState.errorFlag = true;
                    setLoginState(SipLoginState.loggingOff);
                    break;
                default: {
                    break;
                }
            }
        }

        /**
         * Mirror of the logged-on busy handler for logon: a user logon while busy is stored and
         * replayed after the next final native transition. The userLogon branch ends with hasError
         * true.
         */
        void handleLoggedOffBusyEvent(SipLoginEvent event) {
            uiState.hasError = false;

            switch (event) {
                case userLogon:
                    pendingEvent = new PendingEvent(event);
                    uiState.hasError = false;
                    uiState.hasError = true;
                    setLoginState(SipLoginState.loggedOffBusy);
                    break;
                case vccbFinalStateTransitionLoggedOff:
                    setLoginState(SipLoginState.loggedOff);
                    uiState.hasError = true;
                    if (pendingEvent != null) {
                        dispatchLoginEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                    }
                    break;
                case vccbFinalStateTransitionLoggedOn:
                    setLoginState(SipLoginState.loggedOn);
                    if (pendingEvent != null) {
                        dispatchLoginEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                    }
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    setLoginState(SipLoginState.loggedOff);
                    uiState.errorText = "The given username or password was incorrect";
                    uiState.hasError = true;
                    if (pendingEvent != null) {
                        dispatchLoginEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                    }
                    break;
                case vccbFinalStateTransitionNoInternet:
                    setLoginState(SipLoginState.loggedOff);
                    uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
                    uiState.hasError = true;
                    if (pendingEvent != null) {
                        dispatchLoginEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                    }
                    break;
                case vccbNonFinalStateTransition:
                    uiState.hasError = true;
                    setLoginState(SipLoginState.loggedOffBusy);
                    break;
                default: {
                    break;
                }
            }
        }

        /**
         * From logged off, a user logon either restarts the stored account or stores new settings,
         * and both paths enter loggingOn first. A non-zero native return goes back to loggedOff
         * with "Invalid account settings". accountData is non-null here because userLogon stores
         * it before dispatching.
         */
        void handleLoggedOffEvent(SipLoginEvent event) {
            uiState.hasError = false;
            switch (event) {
                case userLogon:
                    // The five-space placeholder from updateUiState means the password was not
                    // edited, so login restarts for the stored username only.
                    if (accountData.password.compareTo("     ") == 0) {
                        setLoginState(SipLoginState.loggingOn);
                        if (UserAccount.getInstance().StartLogin(accountData.username) != 0) {
                            uiState.hasError = true;
                            setLoginState(SipLoginState.loggedOff);
                            uiState.errorText = "Invalid account settings";
                        }
                    } else {
                        setLoginState(SipLoginState.loggingOn);

                        String sServerHost = (accountData.serverHost != null ? accountData.serverHost : "");
                        // An empty proxy falls back to the registrar. For example, serverHost
                        // "reg" with proxyHost "" sends "reg" as the proxy.
                        String sProxy = (accountData.proxyHost != null && !accountData.proxyHost.contentEquals("") ? accountData.proxyHost : sServerHost);
                        // Argument order is username, password, provider, proxy, port, registrar,
                        // port; the same port is passed for both hosts. Null fields become "".
                        if (UserAccount.getInstance().SetSIPUserAccount((accountData.username != null ? accountData.username : ""), (accountData.password != null ? accountData.password : ""),
                                (accountData.providerName != null ? accountData.providerName : ""), sProxy,
                                accountData.port,
                                sServerHost, accountData.port) != 0) {
                            uiState.hasError = true;
                            setLoginState(SipLoginState.loggedOff);
                            uiState.errorText = "Invalid account settings";
                        }
                    }
                    break;
                case vccbFinalStateTransitionLoggedOn:
                    setLoginState(SipLoginState.loggedOn);
                    break;
                case vccbFinalStateTransitionLoggedOff:
                    uiState.hasError = true;
                    setLoginState(SipLoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    uiState.hasError = true;
                    uiState.errorText = "The given username or password was incorrect";
                    setLoginState(SipLoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionNoInternet:
                    uiState.hasError = true;
                    setLoginState(SipLoginState.loggedOff);
                    break;
                case vccbNonFinalStateTransition:
                    uiState.hasError = true;
                    setLoginState(SipLoginState.loggedOffBusy);
                    break;
                // A logoff while already logged off still asks the native layer to log off, so a
                // half-open native session is closed too.
                case userLogoff:
                    uiState.hasError = true;
                    UserAccount.getInstance().LogOff();
                    setLoginState(SipLoginState.loggedOff);
                    break;
                default: {
                    break;
                }
            }
        }

        /**
         * Broadcasts UI_STATE only when the state actually changes. Repeated setLoginState calls
         * with the same state do nothing beyond logging.
         */
        void setLoginState(SipLoginState newState) {
            DebugLog.log(this, "SipLoginStateMachine::setState() statetransition from state{%s} to state{%s}", loginState.toString(), newState.toString());

            if (loginState != newState) {
                loginState = newState;

                Intent broadCast = new Intent("solredor.MobileVoip.BroadCastId.UI_STATE");
                context.sendBroadcast(broadCast);
            }
        }

        /**
         * Routes the event to the handler for the current state, then refreshes the UI model even
         * if the handler ignored the event.
         */
        void dispatchLoginEvent(SipLoginEvent event) {
            DebugLog.log(this, "SipLoginStateMachine::stateMachine() Received event{%s} in state{%s}", event.toString(), loginState.toString());

            switch (loginState) {
                case loggedOff:
                    handleLoggedOffEvent(event);
                    break;
                case loggedOffBusy:
                    handleLoggedOffBusyEvent(event);
                    break;
                case loggingOn:
                    handleLoggingOnEvent(event);
                    break;
                case loggedOn:
                    handleLoggedOnEvent(event);
                    break;
                case loggedOnBusy:
                    handleLoggedOnBusyEvent(event);
                    break;
                case loggingOff:
                    handleLoggingOffEvent(event);
                    break;
                default: {
                    break;
                }
            }
            updateUiState();
        }

    }


    /**
     * Builds the helpers that need only the context. setControllers must still be called before
     * native callbacks or permission checks use the injected controllers.
     */
    public AppUserControl(MobileApplication mobileApp, int appType) {
        this.context = mobileApp;
        this.mobileApp = mobileApp;
        this.appType = appType;
        permissionChecker = new PermissionChecker(mobileApp);
        feedbackSender = new FeedbackSender();
        sipLoginStateMachine = new SipLoginStateMachine(context, this);
    }


    /**
     * Called before every new verification request. It cancels and drops both the current request
     * and the validation request.
     */
    private void cancelRequests() {
        cancelAutoVerifyRequest();
        cancelValidationRequest();
    }

    /**
     * A finished request is not cancelled, only dropped, so its stored result is left intact.
     */
    private void cancelValidationRequest() {
        if (validationRequest != null) {
            if (!validationRequest.isFinished()) {
                validationRequest.cancel();
            }
            validationRequest = null;
        }
    }

    private void cancelAutoVerifyRequest() {
        if (currentRequest != null) {
            if (!currentRequest.isFinished()) {
                currentRequest.cancel();
            }
            currentRequest = null;
        }
    }

    /**
     * Picks the fallback account URL used when no auto-login URL can be obtained. For two
     * application types the product number is added when the native layer supplies one; for
     * example product 42 gives "...myaccount.php?product=42". Locale.US keeps the digits ASCII.
     */
    private String getProductUrl() {
        String sUrl = null;
        IUserAccount.WxxProduct product = new IUserAccount.WxxProduct();
        switch (applicationType) {
            case MobileVoip:
                if (UserAccount.getInstance().GetWxxProductNr(product)) {
                    sUrl = String.format(Locale.US,
                            "https://www.voice-app-a.example/portal/myaccount.php?product=%d",
                            product.wxxProductNr);
                } else {
                    sUrl = "http://www.voice-app-a.example/portal/";
                }
                break;
            case Scydo:
            case ScydoTest:
                sUrl = "http://www.voice-app-b.example/";
                break;
            case SipGo:
                sUrl = "http://www.voice-app-c.example/";
                break;
            case YourDialer:
                sUrl = "http://www.voice-app-d.example/";
                break;
            case SoftDialer:
                sUrl = "http://www.voice-app-e.example/";
                break;
            case MobiCalls:
                if (UserAccount.getInstance().GetWxxProductNr(product)) {
                    sUrl = String.format(Locale.US,
                            "https://www.voice-app-f.example/portal/myaccount.php?product=%d",
                            product.wxxProductNr);
                } else {
                    sUrl = "http://www.voice-app-f.example/";
                }
                break;
            default:
                sUrl = "http://www.vendor.example/";
                break;
        }
        return sUrl;
    }

    /**
     * Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context,
     * and context here is the application.
     */
    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    /**
     * Collects numbers from the native phone-number info. allowed puts the VoIP-in number first
     * when it is non-empty. verified drops unverified entries, and types keeps only the listed
     * kinds, with null meaning any kind. Example: with verified=true and types={Mobile}, a
     * verified landline and an unverified mobile are both skipped.
     */
    private ArrayList<String> getPhoneNumbers(boolean allowed, boolean verified, UserAccount.PhoneNumberType[] types) {
        ArrayList<String> result = new ArrayList<String>();
        // The lock covers only the native fetch; the returned object is read after unlocking.
        CLock.getInstance().myLock();
        UserAccount.PhoneNumberInfo pni = getPhoneNumberInfo();
        CLock.getInstance().myUnlock();
        if (pni != null) {
            if (allowed && pni.VoipInNr != null && !pni.VoipInNr.contentEquals("")) {
                result.add(pni.VoipInNr);
            }
            for (UserAccount.PhoneVerifyInfo pvi : pni.phoneVerifyInfoList) {
                boolean fOk = true;

                if (verified && !pvi.verified) {
                    fOk = false;
                }

                if (fOk) {
                    if (types != null) {
                        fOk = false;
                        for (UserAccount.PhoneNumberType type : types) {
                            if (fOk == false &&
                                    type == pvi.phoneInfo.phoneNrType) {
                                fOk = true;
                            }
                        }
                    }

                    if (fOk) {
                        result.add(pvi.phoneInfo.phoneNr);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Account-creation transition table. An event not listed for the current state is ignored.
     * Created has no case at all, so once Created, no event moves the state. The method is
     * synchronized so native callbacks and UI calls cannot interleave transitions.
     */
    private synchronized void handleCreationEvent(CreationEvent creationEvent) {

        DebugLog.log(this, "onCreationEvent - creationEvent=%s, mCreationState=%s", creationEvent, creationState);

        switch (creationState) {
            case Idle:
                switch (creationEvent) {
                    case create_requested:
                        setCreationState(CreationState.Creating);
                        break;
                    default:
                        // ignore
                        break;
                }
                break;
            case Creating:
                switch (creationEvent) {
                    case disconnected:
                    case create_failed:
                        setCreationState(CreationState.Idle);
                        break;
                    case ask_validation:
                        setCreationState(CreationState.Asking_Validate_Code);
                        break;
                    default:
                        // ignore
                        break;
                }
                break;
            case Asking_Validate_Code:
                switch (creationEvent) {
                    case disconnected:
                    case create_failed:
                    case validation_cancelled:
                        setCreationState(CreationState.Idle);
                        break;
                    case validation_requested:
                        setCreationState(CreationState.Validating);
                        break;
                    case request_new_validate_code:
                        setCreationState(CreationState.Wait_Request_New_Validate_Code_Result);
                        break;
                    default:
                        // ignore
                        break;
                }
                break;
            case Validating:
                switch (creationEvent) {
                    case validation_ok:
                        setCreationState(CreationState.Created);
                        break;
                    case validation_wrong:
                        setCreationState(CreationState.Asking_Validate_Code);
                        break;
                    case disconnected:
                        setCreationState(CreationState.Idle);
                        break;
                    default:
                        // ignore
                        break;
                }
                break;
            case Wait_Request_New_Validate_Code_Result:
                switch (creationEvent) {
                    case request_new_validate_code_result:
                        setCreationState(CreationState.Asking_Validate_Code);
                        break;
                    default:
                        // ignore
                        break;
                }
                break;
            default:
                // ignore
                break;
        }
    }

    /**
     * Sends a user-state analytics event when the application instance exists. LoggedOn and
     * LoggedOnFailed also log a login event. States without their own text use the default action
     * with the state name appended.
     */
    private void sendUserStateAnalytics(IUserAccount.UserState state) {
        String eventAction = "";
        if (MobileApplication.instance != null) {
            switch (state) {
                case NoInternet:
                    eventAction = context.getResources().getString(R.string.AnalyticsEventAction_UserStateNoInternet);
                    break;
                case LoggedOn:
                    eventAction = context.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOn);
                    MobileApplication.instance.getAnalytics().logEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_LogIn), eventAction);

                    break;
                case LoggedOff:
                    eventAction = context.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOff);
                    break;
                case LoggedOnFailed:
                    eventAction = context.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOnFailed);
                    MobileApplication.instance.getAnalytics().logEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_LogIn), eventAction);
                    break;
                case Disconnected:
                    eventAction = context.getResources().getString(R.string.AnalyticsEventAction_UserStateDisconnected);
                    break;
                default:
                    eventAction = context.getResources().getString(R.string.AnalyticsEventAction_UserStateDefault) + state;
                    break;

            }
            MobileApplication.instance.getAnalytics().sendEvent(
                    context.getResources().getString(R.string.AnalyticsCategories_UserControl),
                    eventAction,
                    context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                    1L);
        }
    }

    /**
     * Turns a finished verification request into broadcasts or dialogs. Anonymous caller-id and
     * allowed-types requests are skipped entirely, because their results go to shared preferences
     * instead. A validation result gets its own broadcast action.
     */
    private void sendVerificationResult(VerificationResult result) {
        if (!(result instanceof AllowedVerificationTypesRequest || result instanceof AnonymousCallerIdRequest)) {
            String sBroadCastId = "solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE";

            if (result instanceof ValidateVerificationRequest) {
                sBroadCastId = "solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE";
            }

            Intent broadCast;
            String sAlert;
            String sTitle;


            // Looks up a string resource named after the result code. Every result code that
            // reaches this point needs a matching resource, because getString with id 0 throws
            // Resources.NotFoundException.
            int verificationCodeResultId = context.getResources().getIdentifier("PhoneNumbersActivity_Errorcode_" + result.getResultCode().toString(), "string",
                    context.getPackageName());

            sAlert = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(verificationCodeResultId));
            sTitle = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.PhoneNumbersActivity_Errorcode_TitleMessage));

            AppLogger.info("CLI", "[AppUserControl] sendVerificationResult, VALUE_VERIFICATION_RESULT_CODE: " + result.getResultCode().toString() + ", message: " + sAlert);


            // On success, the verification kind value is sent under both the phone-number-type and
            // the verification-type keys.
            if (result.getResultCode() == VerificationResultCode.rcSuccess) {
                broadCast = new Intent(sBroadCastId);
                broadCast.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", result.getPhoneNumber());
                broadCast.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", result.getVerificationKind().getValue());
                broadCast.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", result.getVerificationKind().getValue());

            } else if (result.getResultCode() == VerificationResultCode.rcAlreadyVerified) {
                // Already-verified is reported with the "verification done" action instead of the
                // update action, plus a success flag and the verifying-info header as title.
                sBroadCastId = "MobibleVoipApplication_Broadcast_Verification_Done";
                broadCast = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
                broadCast.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", true);
                broadCast.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", result.getPhoneNumber());
                broadCast.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", result.getVerificationKind().getValue());
                broadCast.putExtra("solredor.MobileVoip.Value.VERIFICATION_RESULT_CODE", result.getResultCode().getValue());

                String sAlertDone = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.PhoneNumbersActivity_ShowProgressVerifyingCodeInfo));
                broadCast.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert", sAlert);
                broadCast.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title", sAlertDone);
            } else {
                // Failures are sent in one of three ways and then return early, so the shared send
                // at the end is skipped. Auto-verify limits show an OK dialog and broadcast at
                // once. Velocity errors only broadcast. Other failures show Retry/Cancel and
                // broadcast only when Retry is pressed.
                final Intent failedBroadCast = new Intent(sBroadCastId);
                failedBroadCast.putExtra("solredor.MobileVoip.Value.VERIFICATION_PHONENR", result.getPhoneNumber());
                failedBroadCast.putExtra("solredor.MobileVoip.Value.VERIFICATION_PHONENR_TYPE", result.getVerificationKind().getValue());
                failedBroadCast.putExtra("solredor.MobileVoip.Value.VERIFICATION_RESULT_CODE", result.getResultCode().getValue());
                failedBroadCast.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert", sAlert);
                failedBroadCast.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title", sTitle);
                failedBroadCast.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", result.getVerificationKind().getValue());

                AppLogger.info("CLI", "[AppUserControl] ShowAlertDialog + sTitle: " + sTitle + ", VALUE_VERIFICATION_RESULT_CODE: " + result.getResultCode());

                VerificationResultCode rc = result.getResultCode();
                if (rc == VerificationResultCode.rcAutoverifyMaxAttemptsExceeded ||
                        rc == VerificationResultCode.rcAutoverifyNoFreeLinenumber ||
                        rc == VerificationResultCode.rcAutoverifyNoFreeCode) {

                    // For the auto-verify limit codes, the phone type extra is overwritten with
                    // the Mobile id, replacing the kind value put earlier.
                    failedBroadCast.putExtra("solredor.MobileVoip.Value.VERIFICATION_PHONENR_TYPE", UserAccount.PhoneNumberType.Mobile.getId());

                    showAlertDialog(
                            sTitle,
                            sAlert,
                            new AlertInfo.AlertButton(
                                    context.getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    final String sActiveFragmentTag = BaseActivity.currentActivity.getCurrentFragmentTag();
                                    if (sActiveFragmentTag != null &&
                                            sActiveFragmentTag.contentEquals(CallerIdSettingsPage.class.getName())) {

                                        // The captured Intent was already sent once below.
                                        // Clicking OK while the caller-id page is showing sends it
                                        // again with the retry-later flag added.
                                        failedBroadCast.putExtra("solredor.MobileVoip.Value.VERIFICATION_RETRY_LATER", true);
                                        context.sendBroadcast(failedBroadCast);
                                    }
                                }
                            }),
                            null);
                    context.sendBroadcast(failedBroadCast);
                } else if (rc == VerificationResultCode.rcAccountUsernameVelocityExceeded) {

                    context.sendBroadcast(failedBroadCast);

                } else {
                    showAlertDialog(
                            sTitle,
                            sAlert,
                            new AlertInfo.AlertButton(
                                    context.getResources().getString(R.string.Global_ButtonTextRetry), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    // Pressing Retry is the only path that broadcasts this
                                    // failure; Cancel has no listener and sends nothing.
                                    failedBroadCast.putExtra("solredor.MobileVoip.Value.VERIFICATION_RETRY", true);
                                    context.sendBroadcast(failedBroadCast);
                                }
                            }),
                            new AlertInfo.AlertButton(
                                    context.getResources().getString(R.string.Global_ButtonTextCancel), null));
                }
                return;
            }

            AppLogger.info("CLI", "[AppUserControl] SendBroadcast <" + sBroadCastId + ">, VALUE_VERIFICATION_RESULT_CODE: " + result.getResultCode());
            context.sendBroadcast(broadCast);
        }
    }

    /**
     * Broadcasts every call, even when the state does not change, with both the from and to
     * values. The validation type is added when entering Asking_Validate_Code. The new-code result
     * is added only for the Wait -> Asking transition, so the screen can tell a resend answer from
     * a first prompt.
     */
    private void setCreationState(CreationState newState) {
        Diagnostics.instance.write(DiagnosticCategory.Creation, "Creation is " + newState.toString());
        CreationState oldState = creationState;
        creationState = newState;
        Intent broadCast = new Intent("solredor.MobileVoip.BroadCastId.CREATION");
        broadCast.putExtra("solredor.MobileVoip.Value.CREATION_TO_STATE", newState.getValue());
        broadCast.putExtra("solredor.MobileVoip.Value.CREATION_FROM_STATE", oldState.getValue());
        if (newState == CreationState.Asking_Validate_Code) {
            broadCast.putExtra("solredor.MobileVoip.Value.VALIDATION_TYPE", validationType);
        }
        if (oldState == CreationState.Wait_Request_New_Validate_Code_Result && newState == CreationState.Asking_Validate_Code) {
            broadCast.putExtra("solredor.MobileVoip.Value.VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT", newValidateCodeResult);
        }
        DebugLog.log(this, "setCreationState - from: %s to: %s", oldState, newState);
        context.sendBroadcast(broadCast);
    }

    /**
     * Updates balanceInfo first so a reader pulling it after any broadcast sees the new value. It
     * then sends the same extras under three separate actions, one per screen that shows the
     * balance.
     */
    private void broadcastBalance(String balance, boolean lowBalance) {
        balanceInfo.balance = balance;
        balanceInfo.lowBalance = lowBalance;

        Intent broadCast = new Intent("solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN");
        broadCast.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", balance);
        broadCast.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        context.sendBroadcast(broadCast);

        broadCast = new Intent("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER");
        broadCast.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", balance);
        broadCast.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        context.sendBroadcast(broadCast);

        broadCast = new Intent("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_LOGIN");
        broadCast.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", balance);
        broadCast.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        context.sendBroadcast(broadCast);
    }

    /**
     * The field changes at once on the calling thread, but the broadcast is posted to the UI
     * thread through MainActivity.instance, which must be non-null here.
     */
    private void setProviderListState(ProviderListState newState) {
        providerListState = newState;
        final Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PROVIDER_LIST_STATE");
        intent.putExtra("solredor.MobileVoip.Value.PROVIDER_LIST_STATE", newState.getValue());

        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Reads the field when the runnable runs, so the log can show a later state than
                // the one broadcast.
                DebugLog.log(this, "setProviderListState - to: %s", providerListState.toString());
                context.sendBroadcast(intent);
            }
        });
    }

    private void notifyRegistrationFailed(int error) {
        broadcastRegistration(false, false, error);
    }

    /**
     * The flags are set under the object lock that getRegistrationResult also uses. The intent
     * then carries the error header and text looked up for the native error value.
     */
    private void broadcastRegistration(boolean fCreating, boolean fSuccess, int error) {
        synchronized (this) {
            registrationCreating = fCreating;
            registrationSuccess = fSuccess;
        }
        String sError = ErrorCode.getHeader(ErrorCode.fromValue(error), context);
        String sErrorString = ErrorCode.getText(ErrorCode.fromValue(error), context);

        Intent broadCast = new Intent("solredor.Scydo.BroadCastId.REGISTRATION");
        broadCast.putExtra("solredor.Scydo.Value.REGISTRATION_RESULT", registrationSuccess);
        broadCast.putExtra("solredor.Scydo.Value.REGISTRATION_STATE", registrationCreating);
        broadCast.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR", error);
        broadCast.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING", sErrorString);
        broadCast.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER", sError);
        context.sendBroadcast(broadCast);
    }


    private void notifyRegistrationSuccess() {
        broadcastRegistration(false, true, 0);
    }

    /**
     * The refresh runs on the UI thread and reaches the login fragment only when it is currently
     * added. sipProviders must be non-null when the runnable runs, because its log line calls
     * toString on it.
     */
    private void refreshSipProviderList() {
        //send refresh request to GUI
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DebugLog.log(this, "setSIPProviderListState - to: %s", sipProviders.toString());
                LoginFragment frag = ((LoginFragment) MainActivity.instance.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName()));
                if (frag != null) {
                    frag.refreshProviderList();
                }
            }
        });
    }

    /**
     * The begin... and start... helpers share one pattern: clear both slots, create the request,
     * start it, then store it. If the native start is refused, start finishes the request with
     * rcSystemError without notifying, so the stored request is already finished and no broadcast
     * follows.
     */
    private VerificationResult beginAutoVerify(VerificationCallback listener) {
        cancelRequests();
        AutoVerificationRequest request = new AutoVerificationRequest(listener);
        request.start();
        currentRequest = request;
        return request;
    }

    /**
     * The pending verify id comes from the caller and is handed to the native call-end
     * verification.
     */
    private VerificationResult beginCallEndVerify(String pendingVerifyRequestId, VerificationCallback listener) {
        cancelRequests();
        CallEndVerificationRequest request = new CallEndVerificationRequest(listener);
        request.start(pendingVerifyRequestId);
        currentRequest = request;
        return request;
    }

    /**
     * The id of the verification to cancel is kept in the request's resultNumber until the native
     * answer completes it.
     */
    private VerificationResult beginCancelAutoVerify(String currentVerifiedRequestId, VerificationCallback listener) {
        cancelRequests();
        CancelAutoVerificationRequest request = new CancelAutoVerificationRequest(listener);
        request.start(currentVerifiedRequestId);
        currentRequest = request;
        return request;
    }

    private VerificationResult startAnonymousCallerIdRequest(VerificationCallback listener) {
        cancelRequests();
        AnonymousCallerIdRequest request = new AnonymousCallerIdRequest(listener);
        request.start();
        currentRequest = request;
        return request;
    }

    private VerificationResult startAllowedVerificationTypes(String sPhoneNr, VerificationCallback listener) {
        cancelRequests();
        AllowedVerificationTypesRequest request = new AllowedVerificationTypesRequest(listener);
        request.start(sPhoneNr);
        currentRequest = request;
        return request;
    }

    private VerificationResult startNarratorVerification(String sPhoneNr, VerificationCallback listener) {
        cancelRequests();
        NarratorVerificationRequest request = new NarratorVerificationRequest(listener);
        request.start(sPhoneNr);
        currentRequest = request;
        return request;
    }

    private VerificationResult beginSmsVerification(String sPhoneNr, VerificationCallback listener) {
        cancelRequests();
        SmsVerificationRequest request = new SmsVerificationRequest(listener);
        request.start(sPhoneNr);
        currentRequest = request;
        return request;
    }

    /**
     * Stored in the validation slot instead of currentRequest. cancelRequests has just emptied
     * both slots, so any SMS or call request that led here is dropped.
     */
    private VerificationResult beginValidateVerification(String phoneNr, String verificationCode, VerificationCallback listener) {
        cancelRequests();
        ValidateVerificationRequest request = new ValidateVerificationRequest(listener);
        request.start(phoneNr, verificationCode);
        validationRequest = request;
        return request;
    }

    /**
     * Carries the current user-state id so listeners can decide whether buying is possible without
     * querying back.
     */
    private void broadcastBuyCreditUpdate() {
        final Intent intent = new Intent("solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE");
        intent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", getUserState().getId());
        context.sendBroadcast(intent);
    }

    private void broadcastPhoneVerificationUpdate() {
        DebugLog.enter();
        try {
            final Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE");
            context.sendBroadcast(intent);
        } finally {
            DebugLog.exit();
        }
    }

    public VerificationResult requestAllowedVerificationTypes(String sPhoneNr) {
        return startAllowedVerificationTypes(sPhoneNr, verificationListener);
    }


    public BuyCredit getBuyCreditFlow() {
        return buyCreditFlow;
    }

    public String getUserName() {

        AppLogger.debug("UserControl", "[AppUserControl::GetUserName]");

        return UserAccount.getInstance().GetCurrentUserName();
    }


    /**
     * Unlike showPopupToast, no extra text is logged; the title is added too. The intent is never
     * broadcast: it is handed to the current activity, or else the shared one, on its UI thread.
     * The toast is dropped when neither exists or the activity is finishing.
     */
    @Override
    public void showPopupToastWithTitle(String sTitle, String sText, int iDuration, int iGravity) {
        AppLogger.verbose("CONTROL", "PopupToast - sTitle=\"" + sTitle + "\", sText=\"" + sText + "\", iDuration=\"" + Integer.toString(iDuration) + "\", iGravity=\"" + Integer.toString(iGravity) + "\"");
        final Intent broadCast = new Intent("solredor.MobileApplication.Value.POPUP_TOAST");
        broadCast.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TITLE", sTitle);
        broadCast.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT", sText);
        broadCast.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", iDuration);
        broadCast.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY", iGravity);

        final BaseActivity target = BaseActivity.currentActivity != null ? BaseActivity.currentActivity : BaseActivity.sharedActivity;
        if (target != null) {
            target.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!target.isFinishing()) {
                        target.showPopupToast(broadCast);
                    }
                }
            });
        }
    }

    public int getDefaultProviderId() {
        IConfigurationStorage.CApplicationInfo applicationInfo = new IConfigurationStorage.CApplicationInfo();
        this.configStorage.IConfigurationStorageGetApplicationInfo(applicationInfo);

        applicationInfo.sApplicationName.contains("MobileVOIP");

        return 0;
    }

    /**
     * Returns the list only in Received. A forced reload resets to Idle first. Idle starts a
     * request and returns null, calling stopProviderRequest if the request is refused. Receiving
     * returns null. The returned list is the live field, which the next result clears and refills.
     */
    public ArrayList<ProviderEntry> getProviderList(boolean fForceReload) {
        if (fForceReload) {
            providerListState = ProviderListState.Idle;
        }

        switch (providerListState) {
            case Idle:
                if (requestProviderList() != 0) {
                    stopProviderRequest();
                }
                return null;
            case Received:
                return providerList;
            default:
                return null;
        }
    }

    public Feedback getFeedback() {
        return feedbackSender;
    }

    public String getLabelName() {

        return UserAccount.getInstance().GetLabelName();
    }

    /**
     * Returns null when the native lookup fails, so callers must null-check.
     */
    @Override
    public IUserAccount.UserAccountInfo getCurrentAccountInfo() {
        AppLogger.debug("UserControl", "[AppUserControl::GetCurrentAccountInfo]");
        IUserAccount.UserAccountInfo userAccountInfo = new IUserAccount.UserAccountInfo();
        if (UserAccount.getInstance().GetSIPUserAccount(userAccountInfo) == 0) {
            return userAccountInfo;
        }

        return null;
    }

    public VerificationResult getValidationRequest() {
        return validationRequest;
    }

    public VerificationResult getCurrentRequest() {
        return currentRequest;
    }

    /**
     * Only an SMS verification request consumes incoming SMS text; otherwise the text is dropped.
     * The lock keeps currentRequest from being swapped mid-call.
     */
    public void onSmsTextReceived(String sText) {
        CLock.getInstance().myLock();
        try {
            if (currentRequest != null && currentRequest instanceof SmsVerificationRequest) {
                ((SmsVerificationRequest) currentRequest).onSmsTextReceived(sText);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The native request id is not checked here; the flow's own state decides whether the answer
     * is still wanted.
     */
    @Override
    public void IUserAccountAllowedInAppProductsResult(int requestId, boolean fOK, String[] saProductIds, int[] naValues) {
        if (buyCreditFlow != null) {
            buyCreditFlow.onAllowedProductsResult(fOK, saProductIds, naValues);
        }
    }

    /**
     * The native auto-verify callbacks pass through showAutoVerifyResult, which applies the result
     * only when the request id and type match currentRequest.
     */
    @Override
    public void IUserAccountAutoVerificationRequestFailed(int iSystemReference, int iResultCode) {
        AppLogger.info("USRCTRL", "[" + AppUserControl.class.getName() + ":IUserAccountAutoVerificationRequestFailed] resultCode: " + iResultCode);
        showAutoVerifyResult(iSystemReference, false, iResultCode, "");
    }

    @Override
    public void IUserAccountAutoVerificationRequestSuccess(int iSystemReference, String sVerifiedPhonenumber) {
        AppLogger.info("USRCTRL", "[" + AppUserControl.class.getName() + ":IUserAccountAutoVerificationRequestSuccess] autoVerifyNumber: " + sVerifiedPhonenumber);
        showAutoVerifyResult(iSystemReference, true, VerificationResultCode.rcSuccess.getValue(), sVerifiedPhonenumber);
    }

    @Override
    public void IUserAccountBannerHide() {
        bannerControl.hideBannerContent();
    }

    @Override
    public void IUserAccountBannerShowContent(String name, String url) {
        bannerControl.showWebBanner(name, url);
    }

    @Override
    public void IUserAccountBannerThirdParty(String[] keys, String[] values) {
        bannerControl.showThirdPartyBanner(keys, values);
    }

    @Override
    public void IUserAccountCallEndAutoVerificationRequestFailed(int iSystemReference, String sVerifiedPhonenumber, int iResultCode) {
        AppLogger.info("USRCTRL", "[" + AppUserControl.class.getName() + ":IUserAccountCallEndAutoVerificationRequestFailed] sVerifiedPhonenumber: " + sVerifiedPhonenumber + " resultCode: " + iResultCode);
        showCallEndVerifyResult(iSystemReference, false, iResultCode, sVerifiedPhonenumber);
    }

    @Override
    public void IUserAccountCallEndAutoVerificationRequestSuccess(int iSystemReference, String sVerifiedPhonenumber) {
        AppLogger.info("USRCTRL", "[" + AppUserControl.class.getName() + ":IUserAccountCallEndAutoVerificationRequestSuccess] sVerifiedPhonenumber: " + sVerifiedPhonenumber);
        showCallEndVerifyResult(iSystemReference, true, VerificationResultCode.rcSuccess.getValue(), sVerifiedPhonenumber);

    }

    /**
     * Hands the URL to the web request manager with request type 0. The answer comes back through
     * onResult and is passed to the native RegistrationResult.
     */
    @Override
    public void IUserAccountCallRegistrationUrl(String sUrl) {
        DebugLog.log(this, "IUserAccountCallRegistrationUrl - sUrl=%s", sUrl);
        Diagnostics.instance.write(DiagnosticCategory.VCCB, "IUserAccountCallRegistrationUrl");
        WebRequestManager.getInstance().start(0, sUrl, this);
    }

    @Override
    public void IUserAccountCancelAutoVerificationRequestFailed(int iSystemReference, int iResultCode) {
        AppLogger.info("USRCTRL", "[" + AppUserControl.class.getName() + ":IUserAccountCancelAutoVerificationRequestSuccess] iSystemReference:" + iSystemReference + " resultCode: " + iResultCode);
        showCancelAutoVerifyResult(iSystemReference, false, iResultCode);
    }

    @Override
    public void IUserAccountCancelAutoVerificationRequestSuccess(int iSystemReference) {
        AppLogger.info("USRCTRL", "[" + AppUserControl.class.getName() + ":IUserAccountCancelAutoVerificationRequestSuccess] iSystemReference:" + iSystemReference);
        showCancelAutoVerifyResult(iSystemReference, true, VerificationResultCode.rcSuccess.getValue());

    }

    @Override
    public void IUserAccountCancelGetLocation(int id) {

    }

    /**
     * Success only broadcasts; the creation state then waits for a validation prompt. Failure
     * broadcasts and then returns the creation machine to Idle from Creating or
     * Asking_Validate_Code.
     */
    @Override
    public void IUserAccountCreateAccountResult(IUserAccount.ConnectionType connectionType, boolean fSuccess, int iError, int iErrorCode) {
        DebugLog.log(this, "IUserAccountCreateAccountResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d", connectionType.toString(), fSuccess ? "true" : "false", iError, iErrorCode);

        Diagnostics.instance.write(DiagnosticCategory.VCCB, "IUserAccountCreateAccountResult");

        if (fSuccess) {
            notifyRegistrationSuccess();
        } else {
            notifyRegistrationFailed(iError);
            handleCreationEvent(CreationEvent.create_failed);
        }

    }

    @Override
    public void IUserAccountGetAllowedAnonymousCallerIdRequestFailed(int iSystemReference, int iResultCode) {
        AppLogger.info("USRCTRL", "[" + AppUserControl.class.getName() + ":IUserAccountGetAllowedAnonymousCallerIdRequestFailed] -- TODO -- iSystemReference:" + iSystemReference + " resultCode: " + iResultCode);

    }

    @Override
    public void IUserAccountGetAllowedAnonymousCallerIdRequestSuccess(int iSystemReference, boolean bAllowed) {
        AppLogger.info("USRCTRL", "[" + AppUserControl.class.getName() + ":IUserAccountGetAllowedAnonymousCallerIdRequestSuccess] iSystemReference:" + iSystemReference + " bAllowed: " + bAllowed);
        notifyAnonymousCallerId(iSystemReference, bAllowed);

    }

    @Override
    public void IUserAccountGetAllowedVerificationTypesRequestFailed(int iSystemReference, int iResultCode) {
        AppLogger.info("USRCTRL", "[" + AppUserControl.class.getName() + ":IUserAccountGetAllowedVerificationTypesRequestFailed] -- TODO -- iSystemReference:" + iSystemReference + " resultCode: " + iResultCode);

    }

    @Override
    public void IUserAccountGetAllowedVerificationTypesRequestSuccess(int iSystemReference, int iAllowedTypesCount, VerificationType[] sAllowedVerificationTypes) {
        AppLogger.info("USRCTRL", "[" + AppUserControl.class.getName() + ":IUserAccountGetAllowedVerificationTypesRequestSuccess] iSystemReference:" + iSystemReference + " iAllowedTypesCount: " + iAllowedTypesCount);
        notifyAllowedVerificationTypes(iSystemReference, iAllowedTypesCount, sAllowedVerificationTypes);
    }

    /**
     * Results are matched in a fixed order. openWebsite's own request opens a browser, falling
     * back to the product URL when iResult is non-zero. Then come top-up listeners, then
     * auto-login listeners, each removed when used. An unknown id is ignored.
     */
    @Override
    public void IUserAccountGetAutoLoginUrlResult(int requestId, int iResult, String strUrl) {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try {
            if (autoLoginUrlRequestId != null && autoLoginUrlRequestId[0] == requestId) {
                autoLoginUrlRequestId = null;
                if(iResult != 0){
                    openUrl(getProductUrl());
                }else openUrl(strUrl);
            }else if(topUpUrlRequests.containsKey(requestId)){
                AccountSettingsModels.UrlListener listener = topUpUrlRequests.remove(requestId);
                if(iResult == 0){
                    listener.onUrlReceived(strUrl);
                }else listener.onUrlFailed();
            }else if(autoLoginUrlRequests.containsKey(requestId)){
                AccountSettingsModels.UrlListener listener = autoLoginUrlRequests.remove(requestId);
                if(iResult == 0){
                    listener.onUrlReceived(strUrl);
                }else {
                    listener.onUrlFailed();
                }
            }
        }finally {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }

    }

    @Override
    public int IUserAccountGetConnectionType() {
        DebugLog.log(this, "IUserAccountGetConnectionType");
        return connectionInfo.getConnectionType().getValue();
    }

    /**
     * If the contact source already holds the contacts they are pushed at once. Otherwise the flag
     * set here lets onContactsLoaded push them when loading finishes.
     */
    @Override
    public void IUserAccountGetContactList() {
        DebugLog.log(this, "IUserAccountGetContactList");
        contactListRequested = true;
        Diagnostics.instance.write(DiagnosticCategory.VCCB, "IUserAccountGetContactList");

        ContactList pContactList =
                ContactsSource.getInstance().requestContacts(this, context);

        if (null != pContactList) {
            ArrayList<String> alNames = new ArrayList<String>();
            ArrayList<String> alNumbers = new ArrayList<String>();
            int iContactCount = pContactList.getContacts(alNames, alNumbers);

            // The arrays are sized by the count the contact list reports, so names and numbers
            // stay index-aligned.
            String saNames[] = alNames.toArray(new String[iContactCount]);
            String saPhoneNumbers[] = alNumbers.toArray(new String[iContactCount]);

            UserAccount.getInstance().SetContactList(
                    saNames,
                    saPhoneNumbers,
                    iContactCount);
            Diagnostics.instance.write(DiagnosticCategory.VCCB, "SetContactList (Sync)");
        }

    }

    /**
     * Returns "" when the configuration storage has no unique number.
     */
    @Override
    public String IUserAccountGetDeviceIdentifier() {

        String sIdentifier = "";
        IConfigurationStorage.CUniqueNr cUniqueNr = new IConfigurationStorage.CUniqueNr();

        if (configStorage.IConfigurationStorageGetUniqueNr(cUniqueNr)) {
            sIdentifier = cUniqueNr.sNumber;
        }

        return sIdentifier;
    }

    @Override
    public boolean IUserAccountGetLocation(int requestId, IUserAccount.LocationResult locationResult) {
        return false;
    }

    @Override
    public String IUserAccountGetNativeCellularNetworkType() {
        DebugLog.log(this, "IUserAccountGetNativeCellularNetworkType");
        return connectionInfo.getCellularNetworkType();
    }

    /**
     * Does nothing until a wake-up controller is injected. When an id is available, a thread runs
     * WakeUpTask, which only logs the id.
     */
    @Override
    public void IUserAccountGetPushToken() {
        DebugLog.log(this, "IUserAccountGetPushToken");
        if (wakeUpControl == null) {
            return;
        }
        IWakeUp.WakeUpIdentifier wakeUpId = new IWakeUp.WakeUpIdentifier();
        if (wakeUpControl.IWakeUpGetWakeUpId(wakeUpId)) {
            (new Thread(new WakeUpTask(wakeUpId))).start();
        }
    }

    @Override
    public int IUserAccountGetWxxProductNumber() {
        return UserAccount.getInstance().GetWxxProductNumber();
    }

    @Override
    public void IUserAccountNarratorVerificationRequestFailed(int iSystemReference, int iResultCode) {
        notifyNarratorVerification(iSystemReference, false, iResultCode);

    }

    @Override
    public void IUserAccountNarratorVerificationRequestSuccess(int iSystemReference) {

        notifyNarratorVerification(iSystemReference, true, VerificationResultCode.rcSuccess.getValue());

    }

    /**
     * The type and result flag are stored before the event because setCreationState reads both
     * while building its broadcast.
     */
    @Override
    public void IUserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType) {
        DebugLog.log(this, "IUserAccountNewVerificationCodeResult - iError=%d iErrorCode=%d iVerificationType=%d", iError, iErrorCode, iVerificationType);

        Diagnostics.instance.write(DiagnosticCategory.VCCB, "IUserAccountNewVerificationCodeResult");

        validationType = iVerificationType;
        newValidateCodeResult = iError == 0;
        handleCreationEvent(CreationEvent.request_new_validate_code_result);
    }

    @Override
    public void IUserAccountNotificationConfirmation(String[] saNotifications) {

    }

    @Override
    public void IUserAccountPhoneNumberListUpdated() {
        DebugLog.enter();
        try {
            broadcastPhoneVerificationUpdate();
        } finally {
            DebugLog.exit();
        }
    }

    /**
     * The name, id, type and flag arrays are parallel and must each hold at least
     * iProviderListCount entries. The list is cleared first, so a failed or empty answer leaves it
     * empty. The whole rebuild runs under CLock.
     */
    @Override
    public void IUserAccountProviderListResult(int dwRequestId, int iProviderListCount, int[] daProviderIds, int[] daProviderTypes, int[] daProviderFlags, String[] saProviderNames) {
        DebugLog.log(this, "IUserAccountProviderListResult - iSystemReference=%d iProviderListCount=%d", dwRequestId, iProviderListCount);

        Diagnostics.instance.write(DiagnosticCategory.VCCB, "IUserAccountProviderListResult");
        CLock.getInstance().myLock();
        try {
        providerList.clear();
        if (iProviderListCount > 0) {
            // getDefaultProviderId returns 0 here, so the entry with provider id 0, if any, is the
            // one moved to the front.
            int dwDefaultProviderId = getDefaultProviderId();
            ProviderEntry defaultEntry = new ProviderEntry();

            for (int i = 0; i < iProviderListCount; i++) {

                ProviderEntry entry = new ProviderEntry();
                entry.providerId = daProviderIds[i];
                entry.providerType = daProviderTypes[i];
                entry.providerFlags = daProviderFlags[i];
                entry.providerName = saProviderNames[i];
                providerList.add(entry);
                if (daProviderIds[i] == dwDefaultProviderId) {
                    defaultEntry = entry;
                }
            }

            // Sorts with ProviderEntry's own ordering, then moves the default entry to index 0.
            // defaultEntry starts as a fresh object that was never added, so it is replaced only
            // when some id matches.
            Collections.sort(providerList);

            if (providerList.remove(defaultEntry)) {
                providerList.add(0, defaultEntry);
            }

        } else {
            // An empty answer shows a connection-down alert. The state still becomes Received, so
            // getProviderList then returns an empty list rather than retrying.
            String sTitle = context.getResources().getString(R.string.AppUserControl_PermissionDialogTitle);
            String sMessage = context.getResources().getString(R.string.VCCBError_userAccountConnectionDown);

            showAlertDialog(
                    sTitle,
                    sMessage,
                    new AlertInfo.AlertButton(context.getResources().getString(R.string.Global_ButtonTextOk), null),
                    null);
        }
        setProviderListState(ProviderListState.Received);
        } finally {
        CLock.getInstance().myUnlock();
        }
    }

    /**
     * The creation machine moves before the broadcast, so receivers read the new creation state.
     */
    @Override
    public void IUserAccountRegistrationFailed(int iError, int iErrorCode) {
        DebugLog.log(this, "IUserAccountRegistrationFailed - iError=%d iErrorCode=%d", iError, iErrorCode);

        Diagnostics.instance.write(DiagnosticCategory.VCCB, "IUserAccountRegistrationFailed");

        handleCreationEvent(CreationEvent.create_failed);
        notifyRegistrationFailed(iError);
    }

    @Override
    public void IUserAccountSIPProviderListResult(int dwRequestId, String[] saSIPProviderNames) {

        // Applies the answer only for the outstanding request id. sipProviderRequestId must be
        // non-null here because intValue is called on it.
        if (sipProviderRequestId.intValue() == dwRequestId) {
            sipProviderRequestId = null;
            sipProviders = saSIPProviderNames;
            AppLogger.debug("SIP", "[" + AppUserControl.class.getName() + "] IUserAccountSIPProviderListResult > provider list: " + sipProviders + ")");
            refreshSipProviderList();

        }
    }

    @Override
    public void IUserAccountSendFeedbackError(int requestId, int error) {
        feedbackSender.feedbackError(requestId, error);

    }

    @Override
    public void IUserAccountSendFeedbackOk(int requestId) {
        feedbackSender.feedbackOk(requestId);

    }

    @Override
    public void IUserAccountSmsVerificationRequestFailed(int requestId, int error) {
        notifySmsVerification(requestId, false, error, null);

    }

    @Override
    public void IUserAccountSmsVerificationRequestSuccess(int requestId, String smsPattern) {
        notifySmsVerification(requestId, true, VerificationResultCode.rcSuccess.getValue(), smsPattern);

    }

    /**
     * The low-balance flag is set below 2.01; for example 2.00 is low and 2.50 is not. A rise of
     * at least 0.01 over the previous balance shows a credit toast and logs a purchase. The very
     * first callback, with lastBalance null, never does.
     */
    @Override
    public void IUserAccountUserBalanceInformationString(float fBalance, String sBalance, String sBalanceInMsg) {
        DebugLog.log(this, "IUserAccountUserBalanceInformationString - sUserBalanceInformationString=%s", sBalanceInMsg);

        Diagnostics.instance.write(DiagnosticCategory.VCCB, sBalanceInMsg);
        broadcastBalance(sBalanceInMsg, fBalance < 2.01);
        if (lastBalance != null && fBalance - lastBalance >= 0.01) {
            showPopupToast(context.getResources().getString(R.string.AppUserControl_Credit_Increased), Toast.LENGTH_LONG, Gravity.CENTER);

            // buyCreditPending separates an in-app purchase from a top-up made on the web; both
            // log the purchase info from the application.
            if (buyCreditPending) {
                MobileApplication application =
                        MobileApplication.instance;
                if (application != null) {

                    application.getAnalytics().sendEvent(
                            context.getResources().getString(R.string.AnalyticsCategories_BuyCredit),
                            context.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkApp),
                            context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1L);


                    String purchaseInfo = mobileApp.getPurchaseInfo();

                    MobileApplication.instance.getAnalytics().trackEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_BuyCredits),
                            context.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkApp),
                            purchaseInfo);
                }
            } else {
                MobileApplication application = MobileApplication.instance;
                if (application != null) {
                    application.getAnalytics().sendEvent(
                            context.getResources().getString(R.string.AnalyticsCategories_BuyCredit),
                            context.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkWeb),
                            context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1L);

                    String purchaseInfo = mobileApp.getPurchaseInfo();

                    MobileApplication.instance.getAnalytics().trackEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_BuyCredits),
                            context.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkWeb),
                            purchaseInfo);
                }
            }
        }
        // Always updated, and the pending flag is always cleared, so only the first balance after
        // a purchase is counted.
        lastBalance = fBalance;
        buyCreditPending = false;
    }

    /**
     * Records the transport, then ignores a state equal to the current one. Otherwise it applies
     * the state and runs follow-up work for Connected and LoggedOn.
     */
    @Override
    public void IUserAccountUserLogonResult(IUserAccount.ConnectionType connectionType, IUserAccount.UserState state, int iError, String sError) {
        DebugLog.log(this, "IUserAccountUserLogonResult - connectionType=%s, state=%s iError=%d sError=%s", connectionType.toString(), state.toString(), iError, sError);

        Diagnostics.instance.write(DiagnosticCategory.VCCB, String.format(Locale.US, "IUserAccountUserLogonResult for %s", connectionType.toString()));
        this.connectionType = connectionType;



        if (userState == state) {
            AppLogger.debug("UserControl", "[AppUserControl::IUserAccountUserLogonResult] - State is allready set, state: " + state + ", connectionType: " + connectionType + ", nothing to do -> return!!");
            return;
        }

        // Error value 3007 additionally shows the "Invalid proxy details" toast.
        if (iError == 3007) {

            showPopupToast("Invalid proxy details", Toast.LENGTH_LONG, Gravity.CENTER);

        }

        String error = ErrorCode.getHeader(ErrorCode.fromValue(iError), context);
        String errorText = ErrorCode.getText(ErrorCode.fromValue(iError), context);
        setCurrentUserState(state, iError, errorText, error);

        // Runs after setCurrentUserState so getUserState, which the state machine reads, already
        // returns the new state.
        if (applicationType == IConfigurationStorage.ApplicationType.SipGo) {
            sipLoginStateMachine.onVccbUserStateChanged();
        }


        String sLogOnString = String.format(Locale.US, "LogonResult = %s", state.toString());
        AppLogger.info("DF", sLogOnString);

        // Push messages are fetched only when no activity is active; failures are logged and do
        // not stop logon handling.
        if (state == IUserAccount.UserState.Connected) {
            try {

                if (!BaseActivity.isActive()) {
                    PushMessagesTask pushMessage = new PushMessagesTask(mobileApp);
                    pushMessage.execute();
                } else {
                    AppLogger.info("APPUSERCONTROL", "CONNECTED: isCallActive -> YES, Skip getting pushnotifications");
                }
            } catch (Exception e) {
                AppLogger.error("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] PushMessages Task error: " + e.getMessage());
            }
        }

        if (state == IUserAccount.UserState.LoggedOn) {

            // Asking for the anonymous caller-id right goes through cancelRequests, so every logon
            // drops any verification request still in progress.
            requestAnonymousCallerIdAllowed();

            AppLogger.info("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] Starting Fingerprint Task");
            try {
                FingerprintTask fingerPrint = new FingerprintTask(mobileApp);
                fingerPrint.execute();

            } catch (Exception e) {
                AppLogger.error("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] Fingerprint Task error: " + e.getMessage());
            }


            AppLogger.info("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] (LoggedOn) Check for postponed DynamicTest Run.");
            // A non-empty stored request means a test was postponed while the app was inactive. It
            // is reported now and the setting is cleared so it runs only once.
            String postponedReq = configStorage.getString("PostponedDycoloTest", "");
            if (!postponedReq.isEmpty()) {
                AppLogger.info("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] Starting DynamicTest Run -> Reason: Postponed, app was not active. Original request: " + postponedReq);
                MobileApplication.instance.reportEvent("Postponed " + postponedReq, null, false, null);
                configStorage.setString("PostponedDycoloTest", "");//Reset the storage setting
            }
        }
    }

    /**
     * Kept only to satisfy the callback interface; the three old validation callbacks just write a
     * diagnostics line.
     */
    @Override
    public void IUserAccountValidatePhoneNrVerificationCode(int id, int type, String reserved) {
        Diagnostics.instance.write(DiagnosticCategory.User, String.format(Locale.US, "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationCode %s", reserved));

    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationCodeResult(int requestId, String code, boolean fPinValid, int errorCode, String errorText) {
        Diagnostics.instance.write(DiagnosticCategory.User, String.format(Locale.US, "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationCodeResult %s/%d/%s", fPinValid, errorCode, errorText));

    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationError(int requestId, String code, int errorCode, String errorText) {
        Diagnostics.instance.write(DiagnosticCategory.User, String.format(Locale.US, "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationError %d/%s", errorCode, errorText));

    }

    /**
     * Native validation results feed the creation machine, which acts on them only in Validating.
     */
    @Override
    public void IUserAccountValidateVerificationCodeResult(IUserAccount.ConnectionType connectionType, boolean fSuccess, int iError, int iErrorCode) {
        DebugLog.log(this, "IUserAccountValidateVerificationCodeResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d", connectionType.toString(), fSuccess ? "true" : "false", iError, iErrorCode);

        Diagnostics.instance.write(DiagnosticCategory.VCCB, "IUserAccountValidateVerificationCodeResult");

        if (fSuccess) {
            handleCreationEvent(CreationEvent.validation_ok);
        } else {
            handleCreationEvent(CreationEvent.validation_wrong);
        }

    }

    @Override
    public void IUserAccountVerificationValidationRequestFailed(int iSystemReference, int iResultCode) {
        notifyValidationResult(iSystemReference, false, iResultCode);

    }

    @Override
    public void IUserAccountVerificationValidationRequestSuccess(int iSystemReference) {
        notifyValidationResult(iSystemReference, true, VerificationResultCode.rcSuccess.getValue());

    }

    @Override
    public void IUserAccountVoipClientContact(String AccountLogon, String FirstName, String LastName, String VoipNr, int ContactPrivacy, String[] NetNames, int[] NetValues) {
        contactControl.addVoipContact(AccountLogon, FirstName, LastName, VoipNr, ContactPrivacy, NetNames, NetValues);

    }

    @Override
    public void IUserAlertAlert(String text) {
        DebugLog.log(this, "IUserAlertAlert - %s", text);
    }

    @Override
    public void IUserAlertStatus(String text) {
        DebugLog.log(this, "IUserAlertAlert - %s", text);
    }

    /**
     * The native layer asks for a code: store the type for the broadcast, then move Creating to
     * Asking_Validate_Code.
     */
    @Override
    public void IValidateVerificationCode(int eVerificationType) {
        DebugLog.log(this, "IValidateVerificationCode");

        Diagnostics.instance.write(DiagnosticCategory.VCCB, "IValidateVerificationCode");

        validationType = eVerificationType;
        handleCreationEvent(CreationEvent.ask_validation);
    }

    @Override
    public void onCallLogResolved(CallHistory.CallLogQuery query, CallHistory.CallLogEntry[] callHistory) {
        if (callHistory.length > 0) {
            AppLogger.debug("AppUserControl", "[CallLogResolved] Total calls found: " + callHistory.length + ", last call: " + callHistory[0].name + ", number: " + callHistory[0].number + ", time: " + callHistory[0].date.getTime());
        }
    }

    @Override
    public void onCallLogResult(CallHistory.CallLogResult callLogResult, int i) {

    }

    /**
     * Contacts loaded before the native layer asked are not pushed; they are sent when
     * IUserAccountGetContactList runs.
     */
    @Override
    public void onContactsLoaded(ContactList contacts) {

        if (contactListRequested) {
            ArrayList<String> alNames = new ArrayList<String>();
            ArrayList<String> alNumbers = new ArrayList<String>();
            int iContactCount = contacts.getContacts(alNames, alNumbers);

            String saNames[] = alNames.toArray(new String[iContactCount]);
            String saPhoneNumbers[] = alNumbers.toArray(new String[iContactCount]);

            UserAccount.getInstance().SetContactList(
                    saNames,
                    saPhoneNumbers,
                    iContactCount);
            Diagnostics.instance.write(DiagnosticCategory.VCCB, "SetContactList (Async)");
        }
    }

    /**
     * Every web answer is passed on unchanged; only the registration URL request uses this manager
     * in this class.
     */
    @Override
    public void onResult(int requestType, int iResult, byte[] data, int iDataLength, String sUrl) {
        UserAccount.getInstance().RegistrationResult(iResult, data, iDataLength);
    }

    /**
     * The public request... methods all share verificationListener, so every completion ends in
     * sendVerificationResult.
     */
    public VerificationResult requestCancelAutoVerify(String currentVerifiedRequestId) {
        return beginCancelAutoVerify(currentVerifiedRequestId, verificationListener);
    }

    public VerificationResult requestAutoVerify() {
        return beginAutoVerify(verificationListener);
    }

    @Override
    public VerificationResult requestCallEndVerify(String pendingVerifyRequestId) {
        return beginCallEndVerify(pendingVerifyRequestId, verificationListener);
    }

    public VerificationResult requestNarratorVerification(String sPhoneNr) {
        return startNarratorVerification(sPhoneNr, verificationListener);
    }

    public VerificationResult requestSmsVerification(String sPhoneNr) {
        return beginSmsVerification(sPhoneNr, verificationListener);
    }

    public VerificationResult requestValidation(String sPhoneNr, String sVerificationCode) {
        return beginValidateVerification(sPhoneNr, sVerificationCode, verificationListener);
    }

    public VerificationResult requestAnonymousCallerIdAllowed() {
        return startAnonymousCallerIdRequest(verificationListener);
    }

    /**
     * The SMS verification is requested only after the retriever has started, so the code SMS can
     * be caught. If starting fails, only an error is logged and no verification is requested.
     */
    public void startSmsRetriever(final String sPhoneNr) {
        Task<Void> task = SmsRetriever.getClient(context).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                AppLogger.info("CLI", "Successfully started retriever");
                requestSmsVerification(sPhoneNr);
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                AppLogger.error("CLI", "Failed to start retriever");
            }
        });
    }

    /**
     * The request id from the native callback must equal currentRequest's id, and the request must
     * be of the matching type. Callbacks for replaced requests are dropped this way.
     */
    public void showAutoVerifyResult(int iSystemReference, boolean fSuccess, int iResultCode, String sVerifiedPhonenumber) {
        VerificationRequest request = currentRequest;
        if (request != null && request.getRequestId().intValue() == iSystemReference) {
            if (currentRequest instanceof AutoVerificationRequest) {
                ((AutoVerificationRequest) currentRequest).onResult(fSuccess, VerificationResultCode.fromValue(iResultCode), sVerifiedPhonenumber);
            }
        }
    }

    public void showCallEndVerifyResult(int iSystemReference, boolean fSuccess, int iResultCode, String sVerifiedPhonenumber) {
        VerificationRequest request = currentRequest;
        if (request != null && request.getRequestId().intValue() == iSystemReference) {
            if (currentRequest instanceof CallEndVerificationRequest) {
                ((CallEndVerificationRequest) currentRequest).onResult(fSuccess, VerificationResultCode.fromValue(iResultCode), sVerifiedPhonenumber);
            }
        }
    }

    public void showCancelAutoVerifyResult(int iSystemReference, boolean fSuccess, int iResultCode) {
        VerificationRequest request = currentRequest;
        if (request != null && request.getRequestId().intValue() == iSystemReference) {
            if (currentRequest instanceof CancelAutoVerificationRequest) {
                ((CancelAutoVerificationRequest) currentRequest).complete(fSuccess, VerificationResultCode.fromValue(iResultCode));
            }
        }
    }

    public void notifyAnonymousCallerId(int iSystemReference, boolean bAllowed) {
        VerificationRequest request = currentRequest;
        if (request != null && request.getRequestId().intValue() == iSystemReference) {
            if (currentRequest instanceof AnonymousCallerIdRequest) {
                ((AnonymousCallerIdRequest) currentRequest).onResult(bAllowed);
            }
        }
    }

    public void notifyAllowedVerificationTypes(int iSystemReference, int iAllowedTypesCount, VerificationType[] allowedTypes) {
        VerificationRequest request = currentRequest;
        if (request != null && request.getRequestId().intValue() == iSystemReference) {
            if (currentRequest instanceof AllowedVerificationTypesRequest) {
                ((AllowedVerificationTypesRequest) currentRequest).onResult(iAllowedTypesCount, allowedTypes);
            }
        }
    }

    /**
     * Call-based verification has no extra data, so the base complete is used directly.
     */
    public void notifyNarratorVerification(int iSystemReference, boolean fSuccess, int iResultCode) {
        VerificationRequest request = currentRequest;
        if (request != null && request.getRequestId().intValue() == iSystemReference) {
            if (currentRequest instanceof NarratorVerificationRequest) {
                currentRequest.complete(fSuccess, VerificationResultCode.fromValue(iResultCode));
            }
        }
    }

    public void notifySmsVerification(int iSystemReference, boolean fSuccess, int iResultCode, String smsPattern) {
        VerificationRequest request = currentRequest;
        if (request != null && request.getRequestId().intValue() == iSystemReference) {
            if (currentRequest instanceof SmsVerificationRequest) {
                ((SmsVerificationRequest) currentRequest).onResult(fSuccess, VerificationResultCode.fromValue(iResultCode), smsPattern);
            }
        }
    }

    /**
     * Checks the validation slot, not currentRequest, because validation requests are stored
     * apart.
     */
    public void notifyValidationResult(int iSystemReference, boolean fSuccess, int iResultCode) {
        VerificationRequest request = validationRequest;
        if (request != null && request.getRequestId().intValue() == iSystemReference) {
            validationRequest.complete(fSuccess, VerificationResultCode.fromValue(iResultCode));
        }
    }

    /**
     * The intent is handed straight to the activity on its UI thread instead of being broadcast;
     * it is dropped when no activity exists or the one found is finishing.
     */
    @Override
    public void showPopupToast(String sText, int iDuration, int iGravity) {
        AppLogger.verbose("CONTROL", "PopupToast - sText=\"" + sText + "\", iDuration=\"" + Integer.toString(iDuration) + "\", iGravity=\"" + Integer.toString(iGravity) + "\"");
        final Intent broadCast = new Intent("solredor.MobileApplication.Value.POPUP_TOAST");
        broadCast.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT", sText);
        broadCast.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", iDuration);
        broadCast.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY", iGravity);

        final BaseActivity target = BaseActivity.currentActivity != null ? BaseActivity.currentActivity : BaseActivity.sharedActivity;
        if (target != null) {
            target.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!target.isFinishing()) {
                        target.showPopupToast(broadCast);
                    }
                }
            });
        }
    }

    /**
     * The broadcast carries only the new id; the receiver fetches the text and buttons through
     * getPendingAlert. A newer alert replaces the older one, so a slow receiver asking with the
     * old id gets null. The % escaping changes only the logged copies, while pendingAlert keeps
     * the originals.
     */
    @Override
    public void showAlertDialog(String sTitle, String sMessage, AlertInfo.AlertButton buttonPositive, AlertInfo.AlertButton buttonNegative) {
        int alertIdLocal = ++alertId;
        pendingAlert = new AlertInfo(sTitle, sMessage, buttonPositive, buttonNegative);
        sTitle = sTitle.replace("%", "%%");
        sMessage = sMessage.replace("%", "%%");
        AppLogger.info("APPUSERCTRL", "[ShowAlertDialog] title: " + sTitle + ", message: " + sMessage);
        Intent broadCast = new Intent("solredor.MobileApplication.Value.ALERTDIALOG");
        broadCast.putExtra("solredor.MobileApplication.Value.ALERTDIALOG_ID", alertIdLocal);
        context.sendBroadcast(broadCast);

    }

    /**
     * Returns the native request id, or -1 when the payment method is null or the native call is
     * refused. On success the listener waits in topUpUrlRequests for the URL callback.
     */
    public int requestTopUpUrl(UrlListener listener, String sPaymentMethod) {
        int iResult = -1;
        CLock.getInstance().myLock();
        DebugLog.enter();
        try {
            int[] dwMobileTopUpUrlRequest = new int[1];
            if (sPaymentMethod != null && UserAccount.getInstance().GetMobileTopUpUrl(sPaymentMethod, dwMobileTopUpUrlRequest) == 0){
                topUpUrlRequests.put(dwMobileTopUpUrlRequest[0], listener);
                iResult = dwMobileTopUpUrlRequest[0];
            }
        }finally {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
        return iResult;
    }

    public UserAccount.PhoneNumberInfo getPhoneNumberInfo() {
        return UserAccount.getInstance().GetPhoneNumberInfo();
    }

    /**
     * Same contract as the top-up request, but the listener waits in autoLoginUrlRequests.
     * openWebsite uses its own request id instead.
     */
    public int requestAutoLoginUrl(UrlListener listener) {
        int urlRequestId = -1;

        CLock.getInstance().myLock();
        DebugLog.enter();
        try {
            int[]dwLoginUrlRequest = new int[1];
            if (UserAccount.getInstance().GetAutoLoginUrl(dwLoginUrlRequest) != 0) {
                urlRequestId = -1;
            } else {
                autoLoginUrlRequests.put(dwLoginUrlRequest[0], listener);
                urlRequestId = dwLoginUrlRequest[0];
            }
        } finally {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
        return urlRequestId;
    }

    /**
     * A new request starts only from Idle or Received. While Receiving, nothing is sent and 0 is
     * returned, which looks the same as success to callers. The id array is reused, so only the
     * newest request id is kept.
     */
    public int requestProviderList() {
        int iResult = 0;

        CLock.getInstance().myLock();
        switch (providerListState) {
            case Idle:
                iResult = UserAccount.getInstance().GetProviderList(providerListRequestId);
                if (iResult == 0) {
                    setProviderListState(ProviderListState.Receiving);
                }
                break;
            case Received:
                iResult = UserAccount.getInstance().GetProviderList(providerListRequestId);
                if (iResult == 0) {
                    setProviderListState(ProviderListState.Receiving);
                }
                break;
            default:
                break;
        }
        CLock.getInstance().myUnlock();

        return iResult;
    }

    /**
     * Returns a copy taken under the lock, so both flags come from the same broadcastRegistration
     * call.
     */
    public IUserAccount.RegistrationResult getRegistrationResult() {
        IUserAccount.RegistrationResult result = new IUserAccount.RegistrationResult();
        synchronized (this) {
            result.mCreating = registrationCreating;
            result.mSuccess = registrationSuccess;
        }
        return result;
    }

    /**
     * Returns the cached names at once, null before the first answer, and starts a request if none
     * is outstanding. The newer list arrives later through the callback, which refreshes the login
     * fragment.
     */
    public String[] getSipProviders() {
        DebugLog.log(this, "AppUserControl::GetSIPProviders() entry");

        try {
            CLock.getInstance().myLock();
            if (sipProviderRequestId == null) {
                int dwRequestId[] = new int[1];
                if (UserAccount.getInstance().GetSIPProviderList(dwRequestId) == 0) {
                    sipProviderRequestId = dwRequestId[0];
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }

        DebugLog.log(this, "AppUserControl::GetSIPProviders() exit: lastReceivedSIPProviders=%s", sipProviders == null ? "null" : Integer.toString(sipProviders.length));
        return sipProviders;
    }

    public BalanceInfo getBalanceInfo() {
        return balanceInfo;
    }

    /**
     * With dialogInfo, a denial fills it with reason, suggestion and action instead of showing an
     * alert.
     */
    public boolean checkPermission(PermissionAction action, AccountSettingsModels.PermissionMessage dialogInfo) {
        return permissionChecker.checkAndShowPermission(action, dialogInfo);
    }

    public void showOpenWebsiteMessage() {
        openWebsite(context.getResources().getString(R.string.AppUserControl_OpenWebsiteMessage));
    }

    /**
     * Repeat calls while openWebsite's URL request is pending only show a wait toast. Otherwise a
     * request is started, and if the native layer refuses it, the product URL is opened directly.
     * The message toast is shown in both cases.
     */
    public void openWebsite(String sMessage) {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try {
            if (autoLoginUrlRequestId != null) {
                String sWaitFor = context.getResources().getString(R.string.AppUserControl_OpenWebsiteWaitFor);
                showPopupToast(sWaitFor, Toast.LENGTH_SHORT, Gravity.CENTER);
            } else {
                autoLoginUrlRequestId = new int[1];
                if (UserAccount.getInstance().GetAutoLoginUrl(autoLoginUrlRequestId) != 0) {
                    autoLoginUrlRequestId = null;
                    openUrl(getProductUrl());
                }
                showPopupToast(sMessage, Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        } finally {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void sipUserLogon(String sUsername, String sPassword, String sProviderName, String sServerHost, String sProxy, int iPort) {
        sipLoginStateMachine.userLogon(sUsername, sPassword, sProviderName, sServerHost, sProxy, iPort);
    }

    @Override
    public ArrayList<String> getVerifiedNumbers() {
        return getPhoneNumbers(true, true, null);
    }

    public int setCli(String sCli, boolean fAutomaticCallerIdEnabled) {
        return UserAccount.getInstance().SetCli(sCli, fAutomaticCallerIdEnabled);
    }

    /**
     * Null provider, proxy and alias become "" before the native call. On success the sign-out
     * block is cleared, so permission checks stop answering "should log in" before the new logon
     * completes.
     */
    public boolean setUserAccount(String sUsername, String sPassword, String sSIPProvider, String sSIPProxy, int iSIPPort, String sUserAlias, int dwFlags) {
        Diagnostics.instance.write(DiagnosticCategory.User, "New account: " + sUsername);

        DebugLog.log(this, "SetChangedUserAccount - sUsername=%s, sPassword=%s, SIPProvider=%s", sUsername, "*****", sSIPProvider);

        CLock.getInstance().myLock();
        int iResult = UserAccount.getInstance().SetSIPUserAccount(sUsername, sPassword, sSIPProvider != null ? sSIPProvider : "",
                sSIPProxy != null ? sSIPProxy : "", iSIPPort, sUserAlias != null ? sUserAlias : "", dwFlags);
        CLock.getInstance().myUnlock();

        if (iResult == 0) {
            permissionChecker.clearBlock();
            return true;
        }

        return false;
    }

    /**
     * Applies a new user state. A repeat of the current state only copies userState into
     * previousUserState and returns. Otherwise it reports and logs errors, updates analytics and
     * the permission block, feeds the creation machine, and, only in the foreground, broadcasts
     * and updates call blocking, balance and contacts.
     */
    public void setCurrentUserState(IUserAccount.UserState state, int iError, String errorText, String errorTextShort) {

        AppLogger.info("MobileVoip", "[AppUserControl::SetCurrentUserState] User is " + state);
        Diagnostics.instance.write(DiagnosticCategory.User, "User state: " + state.toString());
        if (userState == state) {
            AppLogger.info("MobileVoip", "[AppUserControl::SetCurrentUserState] UserState is allready set to: " + state);
            previousUserState = userState;
            return;
        }

        boolean fReportToDycolo = false;

        // Decides whether to report the drop as a lost connection. LoggedOnFailed is reported
        // unless the header is null or contains (133) or (113). Disconnected is skipped only when
        // the device has no internet and the error is connection-lost. NoInternet is reported only
        // while the device still has a connection type.
        switch (state) {
            case LoggedOnFailed:
                //113 is used as warning when the account is already logged in
                if (errorTextShort != null &&
                        !errorTextShort.contains("(133)") &&
                        !errorTextShort.contains("(113)")) {
                    fReportToDycolo = true;
                }
                break;
            case Disconnected:
                if (connectionInfo.getConnectionType() == shared.MobileVoip.ConnectionType.connectionTypeNoInternet &&
                        iError == ErrorCode.connectionLostError.getValue()) {
                } else {
                    fReportToDycolo = true;
                }
                break;
            case NoInternet:
                if (connectionInfo.getConnectionType() != shared.MobileVoip.ConnectionType.connectionTypeNoInternet) {
                    fReportToDycolo = true;
                }
                break;
            default:
                AppLogger.info("MobileVoip", "Should we start dynamic test? -> eCurrentUserState: " + state);
                break;
        }

        if (fReportToDycolo)
            MobileApplication.instance.reportEvent("Connection Lost (" + state + ")", null, false, null);


        if (state == IUserAccount.UserState.LoggedOnFailed ||
                state == IUserAccount.UserState.Disconnected ||
                state == IUserAccount.UserState.NoInternet) {
            Diagnostics.instance.write(DiagnosticCategory.User, "Error: " + errorTextShort + " - " + errorText);

        }

        sendUserStateAnalytics(state);

        permissionChecker.updateBlock(state);

        if (state == IUserAccount.UserState.Disconnected) {
            handleCreationEvent(CreationEvent.disconnected);
        }

        // At most three fast reconnects are requested; the counter is reset only by a LoggedOn
        // applied in the foreground.
        if (state == IUserAccount.UserState.NoInternet &&
                noInternetRetries < 3) {
            connectionInfo.requestFastReconnect();
            ++noInternetRetries;
        }

        // The user name is fetched for every state, but is used only on LoggedOn to tag the
        // service log and refresh tabs.
        String username = getUserName();
        if (username != null && state == IUserAccount.UserState.LoggedOn) {
            ServiceLog.setUserName(username);
            BaseActivity currentActivity = BaseActivity.currentActivity;
            if (currentActivity != null) {
                currentActivity.updateTabs();
            }
        }

        // previousUserState must be captured before userState is overwritten; both broadcasts send
        // it.
        previousUserState = userState;


        userState = state;

        AppLogger.info("MobileVoip", "[AppUserControl::SetCurrentUserState] >>>>>>>>>>>>>>>>>>>> Current User state: " + userState + " , previous: " + previousUserState + " <<<<<<<<<<<<");


        // In the background the state is recorded, but nothing is broadcast and call blocking,
        // balance and contacts are left unchanged.
        if (!MobileApplication.instance.isInBackground()) {


            final Intent broadCast = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE");
            broadCast.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", state.getId());
            broadCast.putExtra("solredor.MobileVoip.Value.PREVIOUS_USER_STATE", previousUserState.getId());

            broadCast.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING", errorText);
            broadCast.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER", errorTextShort);

            context.sendBroadcast(broadCast);

            if (userState != previousUserState) {
                Intent changedBroadCast = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED");
                changedBroadCast.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", state.getId());
                changedBroadCast.putExtra("solredor.MobileVoip.Value.PREVIOUS_USER_STATE", previousUserState.getId());
                context.sendBroadcast(changedBroadCast);
            } else {
                AppLogger.info("MobileVoip", "[AppUserControl::SetCurrentUserState] >>> BROADCASTID_CURRENT_USER_STATE_CHANGED -> SKIPPED State is not changed (" + state + ") !!<<<");
            }

            // Logon unblocks calls. Logoff or disconnect blocks calls, resets the phone-to-phone
            // state, clears the shown balance and the VoIP contacts, and forgets lastBalance so
            // the next balance is not counted as an increase.
            if (state == IUserAccount.UserState.LoggedOn) {
                noInternetRetries = 0;

                AppLogger.debug("mv", "User was logged on");

                nativeControl.setCallBlocked(false);

            } else if (state == IUserAccount.UserState.LoggedOff ||
                    state == IUserAccount.UserState.Disconnected) {

                lastBalance = null;

                nativeControl.setCallBlocked(true);

                nativeControl.resetP2PState();

                broadcastBalance("", false);

                contactControl.clear();
            }

            // The call-type fragment is told about transitions that enter or leave LoggedOn, and
            // about the first change away from Unknown.
            if (previousUserState == IUserAccount.UserState.LoggedOn ||
                    userState == IUserAccount.UserState.LoggedOn ||
                    previousUserState == IUserAccount.UserState.Unknown) {
                CallTypeFragment.onUserStateChanged(MainActivity.instance, userState, previousUserState);
            }

        }
    }

    /**
     * Must run before native callbacks: it injects the controllers and reads the application type,
     * which sign-out, the product URL and logon handling depend on.
     */
    public void setControllers(CallStates nativeControl, PhoneCountry configStorage, ConnectionsCallback connectionInfo, WakeUpControl wakeUpControl, ContactControl contactControl, CallHistoryModels mobileNetworkInfo) {
        this.nativeControl = nativeControl;
        this.configStorage = configStorage;
        this.connectionInfo = connectionInfo;
        this.wakeUpControl = wakeUpControl;
        this.contactControl = contactControl;
        this.mobileNetworkInfo = mobileNetworkInfo;

        IConfigurationStorage.CApplicationInfo applicationInfo = new IConfigurationStorage.CApplicationInfo();
        this.configStorage.IConfigurationStorageGetApplicationInfo(applicationInfo);
        applicationType = applicationInfo.eApplicationType;
    }

    /**
     * Splits the PhoneInfo array into parallel type-id and number arrays for the native call. With
     * fSkipTfaa nothing is sent and the no-error value is returned.
     */
    public int setPhoneNumbers(UserAccount.PhoneInfo[] phoneList, boolean fSkipTfaa) {
        int dwResult = ErrorCode.eNoError.getValue();
        int regNumberIndex = 0;

        int[] phoneTypes = new int[phoneList.length];
        String[] phoneNrs = new String[phoneList.length];
        for (UserAccount.PhoneInfo phoneInfo : phoneList) {
            phoneTypes[regNumberIndex] = phoneInfo.phoneNrType.getId();
            phoneNrs[regNumberIndex] = phoneInfo.phoneNr;
            ++regNumberIndex;
        }

        if (!fSkipTfaa) {
            dwResult = UserAccount.getInstance().SetPhoneNrInfo(phoneList.length, phoneTypes, phoneNrs);
        }

        return dwResult;
    }

    public void signOut() {
        DebugLog.log(this, "SignOut");

        Diagnostics.instance.write(DiagnosticCategory.VCCB, "SignOut requested");

        // Signing out needs the LogOut permission, which means being logged in; if it is missing,
        // the user sees the permission alert and nothing else happens. The block is set before
        // logging off so permission checks report "should log in" at once.
        if (isPermitted(PermissionAction.LogOut)) {
            permissionChecker.setBlock();

            // SipGo goes through the login state machine so its UI states follow the logoff; other
            // types call the native LogOff directly.
            switch (applicationType) {
                case SipGo:
                    sipUserLogoff();
                    break;

                default:
                    UserAccount.getInstance().LogOff();
                    break;

            }


        }
    }

    public void sipUserLogoff() {
        sipLoginStateMachine.userLogoff();
    }

    /**
     * A successful start clears the sign-out block; the result value is also written to
     * diagnostics.
     */
    public int startSignIn(String sUsername) {
        DebugLog.log(this, "StartSignIn - %s", sUsername);
        int iResult = UserAccount.getInstance().StartLogin(sUsername);
        if (iResult == 0) {
            permissionChecker.clearBlock();
        }
        Diagnostics.instance.write(DiagnosticCategory.VCCB,
                String.format(Locale.US, "StartSignIn for '%s' result=%d", sUsername, Integer.valueOf(iResult)));
        return iResult;
    }

    /**
     * Any earlier flow is cancelled so its late answers are ignored. The new flow starts only from
     * Idle, which a fresh instance always is.
     */
    @Override
    public void startBuyCredit() {
        if (buyCreditFlow != null) {
            buyCreditFlow.cancel();
        }
        buyCreditPending = true;
        (buyCreditFlow = new BuyCreditFlow()).start();
    }

    @Override
    public IUserAccount.UserState getUserState() {
        return userState;
    }

    public void submitFeedback(String sName, String sEmail, UserAccount.EIssueType issueType, String sText) {
        feedbackSender.submitFeedback(sName, sEmail, issueType, sText);
    }

    /**
     * Drops any listener waiting on this id in either map, so no result is delivered, then asks
     * the native layer to cancel the URL request.
     */
    public void cancelUrlRequest(int dwRequestReference) {
        DebugLog.enter();
        try {
            if (topUpUrlRequests.containsKey(dwRequestReference)) {
                topUpUrlRequests.remove(dwRequestReference);
            }

            if (autoLoginUrlRequests.containsKey(dwRequestReference)) {
                autoLoginUrlRequests.remove(dwRequestReference);
            }

            ServiceLog.log(
                    getClass().getName() + ".CancelGetUrl() > use MobileTopUpUrlReferences: " +
                            dwRequestReference);
            UserAccount.getInstance().CancelGetUrl(dwRequestReference);

        } finally {
            DebugLog.exit();
        }


    }

    /**
     * Cancels only while Receiving; in Idle or Received the call does nothing.
     */
    public void stopProviderRequest() {
        CLock.getInstance().myLock();
        switch (providerListState) {
            case Receiving:
                UserAccount.getInstance().CancelGetProviderList(providerListRequestId[0]);
                setProviderListState(ProviderListState.Idle);
                break;
            default:
                break;
        }
        CLock.getInstance().myUnlock();
    }

    /**
     * The creation event runs before the native call, so Creating is already set when the native
     * result or a validation prompt arrives.
     */
    public void createMvUser(int iCountry, int iRegion, int iSalutation, String sZipcode, String sEmail, int iLanguge, String sUsername, String sPassword) {
        handleCreationEvent(CreationEvent.create_requested);
        CLock.getInstance().myLock();

        UserAccount.getInstance().CreateMVUser(iCountry, iRegion, iSalutation, sZipcode, sEmail, iLanguge, sUsername, sPassword);

        CLock.getInstance().myUnlock();
    }

    /**
     * Returns "" when the native layer has no caller id or throws VCCBException.
     */
    @Override
    public String getCallerIdNumber() {
        String sNumber = "";
        try {
            UserAccount.Cli pCallerId = UserAccount.getInstance().GetCallerId();
            if (pCallerId != null) {
                sNumber = pCallerId.phoneNr;
            }
        } catch (VCCBException ex) {
            DebugLog.log(this, "GetCallerId() -> Exception caught: %s", ex);
        }
        return sNumber;
    }

    /**
     * Logs the calling stack, one frame per line, before shutting down. Calls are aborted only
     * while an activity is active. The exit flag is set before resources are released, all under
     * CLock.
     */
    public void exit() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String sStack = Arrays.toString(stackTrace).replace(",", ",\n");//Make this stacktrace readable by adding a NL to make it multilinetext
            AppLogger.info("APPUSERCTRL", "Exit() -> Stack trace: " + sStack);
        } catch (Exception e) {
        }

        CLock.getInstance().myLock();

        try {
            BaseActivity.setExitRequested(true);

            if (BaseActivity.isActive()) {
                nativeControl.abortAllCalls();
                nativeControl.setCallNumbers("", null);
            }

            mobileApp.releaseResources();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Returns the alert only when the id is the newest one issued by showAlertDialog.
     */
    public AlertInfo getPendingAlert(int alertId) {
        AlertInfo alert = null;
        if (alertId == this.alertId) {
            alert = pendingAlert;
        }
        return alert;
    }

    /**
     * Returns whether the prompt was shown, which needs the buy_credit access right. The Buy
     * button acts only while logged on. It cancels any earlier flow under CLock, creates a new one
     * and, if in-app billing is allowed, requests products directly instead of calling start, then
     * asks the main activity to open the purchase screen.
     */
    @Override
    public boolean showBuyCreditPrompt() {
        boolean shouldShow = false;
        if (mobileApp.accessRights.isAllowed(AccessRights.SettingKey.buy_credit)) {
            shouldShow = true;
            String sTitle =
                    ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle));
            String sMessage =
                    ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogBuyMessage));

            showAlertDialog(
                    sTitle,
                    sMessage,
                    new AlertInfo.AlertButton(
                            context.getResources().getString(R.string.LayoutSettings_ButtonTextBuyCredit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (getUserState() == IUserAccount.UserState.LoggedOn) {
                                // make sure that any old buy credit flow is cancelled
                                if (buyCreditFlow != null) {
                                    CLock.getInstance().myLock();
                                    buyCreditFlow.cancel();
                                    CLock.getInstance().myUnlock();
                                }
                                buyCreditFlow = new BuyCreditFlow();
                                // A freshly created flow is always Idle, so only the inapp_billing
                                // right decides this condition.
                                if (buyCreditFlow.getState() == BuyCredit.BuyCreditState.Idle
                                        && ((MobileApplication) context).accessRights.isAllowed(AccessRights.SettingKey.inapp_billing)) {
                                    buyCreditPending = true;
                                    buyCreditFlow.requestProductsList();
                                    MainActivity.instance.requestBuyCredit();
                                }
                            }
                        }
                    }),
                    new AlertInfo.AlertButton(context.getResources().getString(R.string.close), null));

        }
        return shouldShow;
    }

    /**
     * The native layer takes the whole list, so existing numbers are copied and the new one is
     * appended last. Example: two stored numbers give an array of three, with the new number at
     * index 2. The native phone-number info must be non-null.
     */
    public void addPhoneNumber(UserAccount.PhoneNumberType phoneNrType, String sPhoneNr) {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try {
            UserAccount.PhoneNumberInfo phoneNrInfo = getPhoneNumberInfo();
            int dwRegSize = phoneNrInfo.phoneVerifyInfoList.size() + 1;


            UserAccount.PhoneInfo[] regNumbers = new UserAccount.PhoneInfo[dwRegSize];
            int regNumberIndex = 0;
            for (regNumberIndex = 0; regNumberIndex < dwRegSize; ++regNumberIndex) {
                if (regNumberIndex == dwRegSize - 1) {
                    regNumbers[regNumberIndex] = new UserAccount.PhoneInfo(phoneNrType, sPhoneNr);
                } else {
                    regNumbers[regNumberIndex] = phoneNrInfo.phoneVerifyInfoList.get(regNumberIndex).phoneInfo;
                }
            }

            // The post-decrement logs the array size and then indexes the last slot, so the log
            // shows the newly added number.
            AppLogger.debug("USERCTRL", "[UserAccountControl::addPhoneNumber] call -> SetPhoneNumbers()" + "[" + dwRegSize-- + "]" + ", number[0]: " + regNumbers[dwRegSize].phoneNr);
            setPhoneNumbers(regNumbers, false);
        } finally {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }

    }

    /**
     * Shows the permission alert itself when the action is denied.
     */
    @Override
    public boolean isPermitted(PermissionAction action) {
        return permissionChecker.checkAndShowPermission(action, null);
    }

    /**
     * Returns false only when a username and password are stored and the state is not LoggedOff,
     * LoggedOnFailed or NoInternet. Without stored credentials it returns true.
     */
    public boolean canLogIn() {
        IUserAccount.UserAccountInfo ua = getCurrentAccountInfo();
        if (ua != null && ua.sUserName != null && ua.sUserName.compareToIgnoreCase("") != 0 &&
                ua.sPassword != null && ua.sPassword.compareToIgnoreCase("") != 0) {
            IUserAccount.UserState state = userState;
            if (state != IUserAccount.UserState.LoggedOff &&
                    state != IUserAccount.UserState.LoggedOnFailed &&
                    state != IUserAccount.UserState.NoInternet) {
                return false;
            }
        }
        DebugLog.log(this, "m_cUserAccountInfo=%s, m_eCurrentUserState=%s",
                ua, userState);

        return true;
    }

    @Override
    public IConfigurationStorage.ApplicationType getApplicationType() {
        return applicationType;
    }

    /**
     * Holds one banner at a time: none, a web banner or third-party values. Every change clears
     * the other kind's data and broadcasts BANNER_CONTROL_UPDATE.
     */
    private class BannerControl {
        private BannerType type = BannerType.None;
        private WebBanner webBanner = null;
        private HashMap<String, String> thirdPartyValues = new HashMap<>();

        private void broadcastBannerUpdate() {
            context.sendBroadcast(new Intent("solredor.MobileVoip.BANNER_CONTROL_UPDATE"));
        }

        public void hideBannerContent() {
            type = BannerType.None;
            webBanner = null;
            thirdPartyValues.clear();
            broadcastBannerUpdate();
        }

        public void showWebBanner(String name, String url) {
            type = BannerType.WebClient;
            webBanner = new WebBanner(name, url);
            thirdPartyValues.clear();
            broadcastBannerUpdate();
        }

        /**
         * keys and values are parallel arrays; values must be at least as long as keys, and a
         * repeated key keeps the last value.
         */
        public void showThirdPartyBanner(String[] keys, String[] values) {
            type = BannerType.ThirdParty;
            webBanner = null;
            thirdPartyValues.clear();
            int index = 0;
            for (String key : keys) {
                thirdPartyValues.put(key, values[index]);
                index++;
            }
            broadcastBannerUpdate();
        }

        private class WebBanner {
            private String name;
            private String url;

            public WebBanner(String name, String url) {
                this.name = name;
                this.url = url;
            }
        }
    }

    /**
     * Asks whether anonymous caller id is allowed and stores the answer under "Allowed" in shared
     * preferences. Completion notifies the listener, but sendVerificationResult ignores this type,
     * so no broadcast or dialog follows.
     */
    private class AnonymousCallerIdRequest extends VerificationRequest {
        public AnonymousCallerIdRequest(VerificationCallback listener) {
            super(listener);
        }

        private void storeResult(boolean bAllowed) {
            AppLogger.info("APPUSERCTRL",
                    new StringBuilder()
                            .append("[AppUserControl::AllowedAnonymousCallerIdRequest::storeResult] bAnonymousCallAllowed: ")
                            .append(bAllowed ? "YES" : "NO").toString());
            SharedPreferences.Editor editor = context.getSharedPreferences("anonymous_callerid", Context.MODE_PRIVATE).edit();
            editor.putBoolean("Allowed", bAllowed);
            editor.commit();
        }

        @Override
        public VerificationKind getVerificationKind() {
            return VerificationKind.Unspecified;
        }

        @Override
        public void cancel() {
            // With a native id the native request is cancelled but the request is not marked
            // finished. Without one it is finished silently with rcUnknown.
            if (requestId != null) {
                UserAccount.getInstance().cancelGetAllowedAnonymousCallerIdRequest(requestId);
            } else {
                finishWithUnknownResult(false, false);
            }
        }

        public void start() {
            int[] dwRequestId = new int[1];
            if (UserAccount.getInstance().startGetAllowedAnonymousCallerIdRequest(dwRequestId) == 0) {
                requestId = dwRequestId[0];
            } else {
                finish(false, false, VerificationResultCode.rcSystemError);
            }
        }

        public void onResult(boolean bAllowed) {
            storeResult(bAllowed);
            super.complete(true, VerificationResultCode.rcSuccess);
        }
    }

    private class AllowedVerificationTypesRequest extends VerificationRequest {
        public AllowedVerificationTypesRequest(VerificationCallback listener) {
            super(listener);
        }

        /**
         * Writes one boolean per known verification type, keyed by the type name. Unknown types
         * are skipped. commit writes synchronously before the listener is notified.
         */
        private void storeResult(int iAllowedTypesCount, VerificationType[] allowedTypes) {
            AppLogger.info("APPUSERCTRL",
                    "[AppUserControl::AllowedVerificationTypesRequest::storeResult] iAllowedTypesCount: " + iAllowedTypesCount);
            SharedPreferences.Editor editor = context.getSharedPreferences("allowed_types", Context.MODE_PRIVATE).edit();
            for (int i = 0; i < iAllowedTypesCount; i++) {
                VerificationType.VerifyType type = VerificationType.VerifyType.parse(allowedTypes[i].eVerificationType);
                if (type != VerificationType.VerifyType.tpUnknown) {
                    editor.putBoolean(type.toString(), allowedTypes[i].bAllowed);
                }
            }
            editor.commit();
        }

        @Override
        public VerificationKind getVerificationKind() {
            return VerificationKind.Unspecified;
        }

        @Override
        public void cancel() {
            if (requestId != null) {
                UserAccount.getInstance().cancelGetAllowedVerificationTypesRequest(requestId);
            } else {
                finishWithUnknownResult(false, false);
            }
        }

        public void start(String sPhoneNr) {
            int[] dwRequestId = new int[1];
            phoneNumber = sPhoneNr;
            if (UserAccount.getInstance().startGetAllowedVerificationTypesRequest(dwRequestId, sPhoneNr) == 0) {
                requestId = dwRequestId[0];
            } else {
                finish(false, false, VerificationResultCode.rcSystemError);
            }
        }

        public void onResult(int iAllowedTypesCount, VerificationType[] allowedTypes) {
            storeResult(iAllowedTypesCount, allowedTypes);
            super.complete(true, VerificationResultCode.rcSuccess);
        }
    }

    /**
     * resultNumber holds the id being cancelled while the request runs; complete clears it to ""
     * before notifying.
     */
    private class CancelAutoVerificationRequest extends VerificationRequest {
        public CancelAutoVerificationRequest(VerificationCallback listener) {
            super(listener);
        }

        @Override
        public VerificationKind getVerificationKind() {
            return VerificationKind.Unspecified;
        }

        @Override
        public void cancel() {
            if (requestId != null) {
                UserAccount.getInstance().cancelCancelAutoVerificationRequest(requestId);
            } else {
                finishWithUnknownResult(false, false);
            }
        }

        @Override
        public void complete(boolean fSuccess, VerificationResultCode code) {
            resultNumber = "";
            super.complete(fSuccess, code);
        }

        public void start(String currentVerifiedRequestId) {
            int[] dwRequestId = new int[1];
            resultNumber = currentVerifiedRequestId;
            if (UserAccount.getInstance().startCancelAutoVerificationRequest(dwRequestId, currentVerifiedRequestId) == 0) {
                requestId = dwRequestId[0];
            } else {
                finish(false, false, VerificationResultCode.rcSystemError);
            }
        }
    }

    /**
     * A call-end verification stores its whole outcome in shared preferences. On success or
     * already-verified it also adds the verified number to the account as a Mobile number.
     */
    private class CallEndVerificationRequest extends VerificationRequest {
        public CallEndVerificationRequest(VerificationCallback listener) {
            super(listener);
        }

        private void storeResult(boolean fSuccess, VerificationResultCode code, String sAutoVerifyNumber) {
            AppLogger.info("APPUSERCTRL", "[AppUserControl::storeResult] autoVerifyNumber: " + sAutoVerifyNumber);
            SharedPreferences.Editor editor = context.getSharedPreferences("autoverify_prefs", Context.MODE_PRIVATE).edit();
            editor.putBoolean("Available", true);
            editor.putBoolean("Success", fSuccess);
            editor.putInt("ResultCode", code.getValue());
            editor.putString("AutoVerifyNumber", sAutoVerifyNumber);
            UserAccount.PhoneNumberType type = UserAccount.PhoneNumberType.Mobile;
            editor.putInt("PhoneType", type.getId());
            // Uses the same resource naming rule as sendVerificationResult, so each result code
            // needs a matching string.
            int identifier = context.getResources()
                    .getIdentifier("PhoneNumbersActivity_Errorcode_" + code.toString(), "string",
                            context.getPackageName());
            String sAlert = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(identifier));
            String sTitle = ErrorServerInfo.getInstance()
                    .GetHeader(context.getResources()
                            .getString(R.string.PhoneNumbersActivity_ShowProgressVerifyingCodeInfo));
            editor.putString("Alert", sAlert);
            editor.putString("Title", sTitle);
            editor.commit();
            // addPhoneNumber takes CLock itself, so storing the result also rewrites the native
            // phone list for these two codes.
            if (code == VerificationResultCode.rcSuccess || code == VerificationResultCode.rcAlreadyVerified) {
                addPhoneNumber(type, sAutoVerifyNumber);
            }
        }

        @Override
        public VerificationKind getVerificationKind() {
            return VerificationKind.Unspecified;
        }

        @Override
        public String getPhoneNumber() {
            return resultNumber;
        }

        @Override
        public void cancel() {
            if (requestId != null) {
                UserAccount.getInstance().cancelCallEndAutoVerificationRequest(requestId);
            } else {
                finishWithUnknownResult(false, false);
            }
        }

        public void start(String pendingVerifyRequestId) {
            int[] dwRequestId = new int[1];
            if (UserAccount.getInstance().startCallEndAutoVerificationRequest(dwRequestId, pendingVerifyRequestId) == 0) {
                requestId = dwRequestId[0];
            } else {
                finish(false, false, VerificationResultCode.rcSystemError);
            }
        }

        /**
         * resultNumber is set before storing and completing, so getPhoneNumber already returns the
         * verified number when the listener runs.
         */
        public void onResult(boolean fSuccess, VerificationResultCode code, String sVerifiedPhonenumber) {
            resultNumber = sVerifiedPhonenumber;
            storeResult(fSuccess, code, sVerifiedPhonenumber);
            super.complete(fSuccess, code);
        }
    }

    /**
     * Auto-verify takes no phone number; the verified number comes back with the result and is
     * exposed through getPhoneNumber.
     */
    private class AutoVerificationRequest extends VerificationRequest {
        public AutoVerificationRequest(VerificationCallback listener) {
            super(listener);
        }

        @Override
        public VerificationKind getVerificationKind() {
            return VerificationKind.AutoVerify;
        }

        @Override
        public String getPhoneNumber() {
            return resultNumber;
        }

        @Override
        public void cancel() {
            if (requestId != null) {
                UserAccount.getInstance().cancelAutoVerificationRequest(requestId);
            }
            // The request is always marked finished on cancel, with or without a native id, and
            // the listener is not notified.
            finishWithUnknownResult(false, false);
        }

        public void start() {
            int[] dwRequestId = new int[1];
            if (UserAccount.getInstance().startAutoVerificationRequest(dwRequestId) == 0) {
                requestId = dwRequestId[0];
            } else {
                finish(false, false, VerificationResultCode.rcSystemError);
            }
        }

        public void onResult(boolean fSuccess, VerificationResultCode code, String sVerifiedPhonenumber) {
            resultNumber = sVerifiedPhonenumber;
            super.complete(fSuccess, code);
        }
    }

    /**
     * Validates a received code for a number. Its result goes through notifyValidationResult, and
     * sendVerificationResult sends it under the validation action.
     */
    private class ValidateVerificationRequest extends VerificationRequest {
        public ValidateVerificationRequest(VerificationCallback listener) {
            super(listener);
        }

        @Override
        public VerificationKind getVerificationKind() {
            return VerificationKind.Validate;
        }

        @Override
        public void cancel() {
            if (requestId != null) {
                UserAccount.getInstance().cancelValidateVerificationRequest(requestId);
            }
            finishWithUnknownResult(false, false);
        }

        public void start(String sPhoneNr, String sVerificationCode) {
            phoneNumber = sPhoneNr;
            int[] dwRequestId = new int[1];
            if (UserAccount.getInstance().startValidateVerificationRequest(dwRequestId, sPhoneNr, sVerificationCode) == 0) {
                requestId = dwRequestId[0];
            } else {
                finish(false, false, VerificationResultCode.rcSystemError);
            }
        }
    }

    /**
     * The SMS text and the server's extraction pattern can arrive in either order. Text that
     * arrives before the pattern is buffered in pendingSmsText and parsed when onResult supplies
     * the pattern. Text that arrives after completion is parsed at once, but only if the request
     * succeeded.
     */
    private class SmsVerificationRequest extends VerificationRequest {
        private String smsPattern = null;
        private String pendingSmsText = null;

        public SmsVerificationRequest(VerificationCallback listener) {
            super(listener);
        }

        // extracts the verification code from the SMS text with the pattern received from the server
        private void parseSmsText(String sText) {
            String pattern = smsPattern;
            if (pattern != null) {
                String sCode = null;
                try {
                    // Group 1 of the first match is the code; for example, pattern "code (\\d+)"
                    // on "Your code 1234" yields "1234". A bad pattern, or one without a group,
                    // throws, and the exception is caught by the outer handler, so no code is
                    // found.
                    Matcher matcher = Pattern.compile(pattern).matcher(sText);
                    try {
                        if (matcher.find()) {
                            sCode = matcher.group(1);
                        }
                    } catch (IllegalStateException e) {
                        AppLogger.error("Pattern matcher", e.toString());
                    }
                } catch (Throwable e) {
                    AppLogger.error("parseSmsText", e.toString());
                }
                // Starting validation runs cancelRequests, so this SMS request leaves
                // currentRequest and the code is checked in the validation slot.
                if (sCode != null) {
                    beginValidateVerification(phoneNumber, sCode, verificationListener);
                }
            }
        }

        @Override
        public VerificationKind getVerificationKind() {
            return VerificationKind.Text;
        }

        @Override
        public void cancel() {
            if (requestId != null) {
                UserAccount.getInstance().cancelSmsVerificationRequest(requestId);
            }
            finishWithUnknownResult(false, false);
        }

        public void start(String sPhoneNr) {
            phoneNumber = sPhoneNr;
            int[] dwRequestId = new int[1];
            if (UserAccount.getInstance().startSmsVerificationRequest(dwRequestId, sPhoneNr) == 0) {
                requestId = dwRequestId[0];
            } else {
                finish(false, false, VerificationResultCode.rcSystemError);
            }
        }

        public void onResult(boolean fSuccess, VerificationResultCode code, String sSmsPattern) {
            smsPattern = sSmsPattern;
            String sText = pendingSmsText;
            // The buffered text is parsed before complete runs, so the validation starts while
            // this request is still unfinished.
            if (sText != null) {
                parseSmsText(sText);
            }
            super.complete(fSuccess, code);
        }

        public void onSmsTextReceived(String sText) {
            if (sText != null) {
                // Text arriving after a failed request is dropped; text arriving before any result
                // is kept, and newer text replaces older text.
                if (isFinished()) {
                    if (isSuccess()) {
                        parseSmsText(sText);
                    }
                } else {
                    pendingSmsText = sText;
                }
            }
        }
    }

    /**
     * Verification by phone call: it stores the number and completes through
     * notifyNarratorVerification without extra data.
     */
    private class NarratorVerificationRequest extends VerificationRequest {
        public NarratorVerificationRequest(VerificationCallback listener) {
            super(listener);
        }

        @Override
        public VerificationKind getVerificationKind() {
            return VerificationKind.PhoneCall;
        }

        @Override
        public void cancel() {
            if (requestId != null) {
                UserAccount.getInstance().cancelNarratorVerificationRequest(requestId);
            }
            finishWithUnknownResult(false, false);
        }

        public void start(String sPhoneNr) {
            phoneNumber = sPhoneNr;
            int[] dwRequestId = new int[1];
            if (UserAccount.getInstance().startNarratorVerificationRequest(dwRequestId, sPhoneNr) == 0) {
                requestId = dwRequestId[0];
            } else {
                finish(false, false, VerificationResultCode.rcSystemError);
            }
        }
    }

    /**
     * Shared state for all verification requests. requestId is set only when the native start is
     * accepted. finish records the outcome and notifies the listener only when asked; complete
     * always notifies, and cancel paths never do.
     */
    public abstract class VerificationRequest implements VerificationResult {
        protected String phoneNumber;
        protected String resultNumber;
        protected Integer requestId = null;
        /**
         * Defaults to rcSuccess with success false; both are meaningful only after finished
         * becomes true.
         */
        protected VerificationResultCode resultCode = VerificationResultCode.rcSuccess;
        protected boolean success = false;
        protected boolean finished = false;
        protected VerificationCallback listener;

        public VerificationRequest(VerificationCallback listener) {
            this.listener = listener;
        }

        @Override
        public boolean isFinished() {
            return finished;
        }

        @Override
        public String getPhoneNumber() {
            return phoneNumber;
        }

        @Override
        public boolean isSuccess() {
            return success;
        }

        @Override
        public VerificationResultCode getResultCode() {
            return resultCode;
        }

        /**
         * Used on cancel and failed-start paths to finish with rcUnknown without a real result.
         */
        protected void finishWithUnknownResult(boolean fNotify, boolean fSuccess) {
            finish(fNotify, fSuccess, VerificationResultCode.rcUnknown);
        }

        protected void finish(boolean fNotify, boolean fSuccess, VerificationResultCode code) {
            success = fSuccess;
            resultCode = code;
            finished = true;
            if (fNotify) {
                VerificationCallback callback = listener;
                if (callback != null) {
                    callback.onVerificationResult(this);
                }
            }
        }

        public Integer getRequestId() {
            return requestId;
        }

        public void complete(boolean fSuccess, VerificationResultCode code) {
            finish(true, fSuccess, code);
        }

        public abstract void cancel();
    }

    /**
     * Decides whether a user action is allowed from the user state, the sign-out block and native
     * feature switches. Denials carry a reason, an optional suggestion and an optional action,
     * built once from resources.
     */
    private class PermissionChecker {
        private boolean blocked = false;
        private Context context;
        /**
         * allowed has a null message, which is what isAllowed tests. The other Permission objects
         * each hold a message, and callers may compare them by identity.
         */
        private final Permission allowed;
        private final Permission undefined;
        private final Permission shouldProvideCredentials;
        private final Permission shouldLogin;
        private final Permission shouldLogout;
        private final Permission notYetLoggedOut;
        private final Permission temporarilyNotAuthorised;
        private final Permission noInternet;
        private final Permission noPhoneCountry;
        private final Permission noMobileNetwork;
        private final Permission roaming;
        private final Permission notAllowed;
        private final Permission noCallerId;
        private final Permission noValidOperator;
        private final String descriptionBuyCredit;
        private final String descriptionCallBack;
        private final String descriptionCallVoip;
        private final String descriptionCreateUser;
        private final String descriptionForgotPassword;
        private final String descriptionLocalAccess;
        private final String descriptionLogIn;
        private final String descriptionLogOut;
        private final String descriptionManageCallerId;
        private final String descriptionSendMessage;
        private final String descriptionViewVoipContacts;
        private final String descriptionInvitation;

        public PermissionChecker(Context context) {
            this.context = context;
            allowed = new Permission();
            undefined = new Permission(null,
                    context.getResources().getString(R.string.AppUserControl_PermissionUndefinedReason),
                    context.getResources().getString(R.string.AppUserControl_PermissionUndefinedSuggestion));
            shouldProvideCredentials = new Permission(null,
                    context.getResources().getString(R.string.AppUserControl_PermissionShouldProvideCredentialsReason),
                    context.getResources().getString(R.string.AppUserControl_PermissionShouldProvideCredentialsSuggestion));
            shouldLogin = new Permission(null,
                    context.getResources().getString(R.string.AppUserControl_PermissionShouldLoginReason),
                    context.getResources().getString(R.string.AppUserControl_PermissionShouldLoginSuggestion));
            shouldLogout = new Permission(null,
                    context.getResources().getString(R.string.AppUserControl_PermissionShouldLogoutReason),
                    context.getResources().getString(R.string.AppUserControl_PermissionShouldLogoutSuggestion));
            notYetLoggedOut = new Permission(context.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutAction),
                    context.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutReason),
                    context.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutSuggestion));
            temporarilyNotAuthorised = new Permission(context.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedAction),
                    context.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedReason),
                    context.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedSuggestion));
            noInternet = new Permission(null,
                    context.getResources().getString(R.string.AppUserControl_PermissionNoInternetReason),
                    context.getResources().getString(R.string.AppUserControl_PermissionNoInternetSuggestion));
            noPhoneCountry = new Permission(null,
                    context.getResources().getString(R.string.AppUserControl_PermissionNoPhoneCountryReason), null);
            noMobileNetwork = new Permission(null,
                    context.getResources().getString(R.string.AppUserControl_PermissionNoMobileNetworkReason), null);
            roaming = new Permission(null,
                    context.getResources().getString(R.string.AppUserControl_PermissionRoamingReason), null);
            notAllowed = new Permission(null,
                    context.getResources().getString(R.string.AppUserControl_PermissionNotAllowedReason), null);
            noCallerId = new Permission(null,
                    context.getResources().getString(R.string.AppUserControl_PermissionNoCallerIdReason),
                    context.getResources().getString(R.string.AppUserControl_PermissionNoCallerIdSuggestion));
            noValidOperator = new Permission(null,
                    context.getResources().getString(R.string.AppUserControl_PermissionNoMobileNetworkReason), null);
            descriptionBuyCredit = context.getResources().getString(R.string.AppUserControl_DescriptionBuyCredit);
            descriptionCallBack = context.getResources().getString(R.string.AppUserControl_DescriptionCallBack);
            descriptionCallVoip = context.getResources().getString(R.string.AppUserControl_DescriptionCallVoip);
            descriptionCreateUser = context.getResources().getString(R.string.AppUserControl_DescriptionCreateUser);
            descriptionForgotPassword = context.getResources().getString(R.string.AppUserControl_DescriptionForgotPassword);
            descriptionLocalAccess = context.getResources().getString(R.string.AppUserControl_DescriptionLocalAccess);
            descriptionLogIn = context.getResources().getString(R.string.AppUserControl_DescriptionLogIn);
            descriptionLogOut = context.getResources().getString(R.string.AppUserControl_DescriptionLogOut);
            descriptionManageCallerId = context.getResources().getString(R.string.AppUserControl_DescriptionManangeCallerId);
            descriptionSendMessage = context.getResources().getString(R.string.AppUserControl_DescriptionSendMessage);
            descriptionViewVoipContacts = context.getResources().getString(R.string.AppUserControl_DescriptionViewVOIPContacts);
            descriptionInvitation = context.getResources().getString(R.string.AppUserControl_DescriptionInvitation);
        }

        /**
         * Call-back needs a logged-in user and the native phone-to-phone switch; otherwise the
         * login denial is passed through.
         */
        private Permission checkCallBack() {
            Permission permission = checkLoggedIn();
            if (permission.isAllowed()) {
                if (!Phone2PhoneControl.getInstance().IsPhone2PhoneAllowed()) {
                    return notAllowed;
                }
                permission = allowed;
            }
            return permission;
        }

        /**
         * Invitations also need a caller id; an empty or null number gives the no-caller-id
         * denial.
         */
        private Permission checkSendInvitations() {
            Permission permission = checkLoggedIn();
            if (permission.isAllowed()) {
                String sCallerId = getCallerIdNumber();
                if (sCallerId != null && sCallerId.length() != 0) {
                    return allowed;
                }
                permission = noCallerId;
            }
            return permission;
        }

        /**
         * Local access needs a logged-in user, the native switch, a known phone country (-1 means
         * unknown) and a usable mobile network. Roaming is allowed, and so is any network status
         * without its own case.
         */
        private Permission checkLocalAccess() {
            Permission permission = checkLoggedIn();
            if (permission.isAllowed()) {
                if (!LocalAccess.getInstance().IsLocalAccessAllowed()) {
                    return notAllowed;
                }
                if (mobileNetworkInfo.getPhoneCountry() == -1) {
                    return noPhoneCountry;
                }
                switch (mobileNetworkInfo.getNetworkStatus()) {
                    case roaming:
                        permission = allowed;
                        break;
                    case no_mobile_network:
                        return noMobileNetwork;
                    case no_valid_Operator:
                        return noValidOperator;
                    default:
                        return allowed;
                }
            }
            return permission;
        }

        /**
         * The sign-out block overrides every state and answers "should log in" until a logon or a
         * successful account change clears it.
         */
        private Permission checkLoggedIn() {
            if (blocked) {
                return shouldLogin;
            }
            switch (userState) {
                case LoggedOnFailed:
                    return shouldProvideCredentials;
                case Disconnected:
                case LoggingOn:
                case Connected:
                    return temporarilyNotAuthorised;
                case NoInternet:
                    return noInternet;
                case LoggedOff:
                    return shouldLogin;
                case LoggedOn:
                    return allowed;
                default:
                    // States without their own case, such as Unknown or Connecting, count as
                    // temporary when credentials are stored; otherwise the user is asked for
                    // credentials.
                    if (hasCredentials()) {
                        return temporarilyNotAuthorised;
                    }
                    return shouldProvideCredentials;
            }
        }

        /**
         * Password or username recovery is offered only while not logged on; while logged on the
         * user is told to log out first.
         */
        private Permission checkForgotCredentials() {
            switch (userState) {
                case LoggedOnFailed:
                case NoInternet:
                case LoggedOff:
                    return allowed;
                case LoggedOn:
                    return shouldLogout;
                default:
                    return notYetLoggedOut;
            }
        }

        /**
         * Same as the forgot check, except that NoInternet is denied; creating a user also uses
         * this check.
         */
        private Permission checkLogIn() {
            switch (userState) {
                case LoggedOnFailed:
                case LoggedOff:
                    return allowed;
                case NoInternet:
                    return noInternet;
                case LoggedOn:
                    return shouldLogout;
                default:
                    return notYetLoggedOut;
            }
        }

        /**
         * Top-up needs LoggedOn plus native feature 6.
         */
        private Permission checkMobileTopUp() {
            if (userState == IUserAccount.UserState.LoggedOn && UserAccount.getInstance().IsFeatureEnabled(6)) {
                return allowed;
            }
            return notAllowed;
        }

        private Permission checkSmsAllowed() {
            DebugLog.enter();
            try {
                if (Sms.getInstance().IsSmsAllowed()) {
                    DebugLog.log(this, "Allowed");
                    return allowed;
                }
                DebugLog.log(this, "Not Allowed");
                return notAllowed;
            } finally {
                DebugLog.exit();
            }
        }

        /**
         * The SMS switch is checked first under CLock; only when it allows does the login check
         * decide. The result is compared by identity with allowed.
         */
        private Permission checkSendMessage() {
            CLock.getInstance().myLock();
            DebugLog.enter();
            Permission permission;
            try {
                permission = checkSmsAllowed();
                if (permission == allowed) {
                    DebugLog.log(this, "Allowed");
                    permission = checkLoggedIn();
                }
            } finally {
                DebugLog.exit();
                CLock.getInstance().myUnlock();
            }
            return permission;
        }

        /**
         * A logged-in user is still denied when the native layer disallows VoIP calls; any other
         * denial is returned unchanged.
         */
        private Permission checkCallVoip() {
            Permission permission = checkLoggedIn();
            return permission.isAllowed() && !CallControl.getInstance().IsVoipCallAllowed() ? notAllowed : permission;
        }

        private boolean hasCredentials() {
            IUserAccount.UserAccountInfo ua = getCurrentAccountInfo();
            if (ua != null) {
                String sUserName = ua.sUserName;
                if (sUserName != null && !sUserName.contentEquals("")) {
                    String sPassword = ua.sPassword;
                    if (sPassword != null && !sPassword.contentEquals("")) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Text naming the action inside permission dialogs; actions without their own text fall
         * back to the enum name.
         */
        public String getDescription(PermissionAction action) {
            switch (action) {
                case BuyCredit:
                    return descriptionBuyCredit;
                case CallBack:
                    return descriptionCallBack;
                case CallVoip:
                    return descriptionCallVoip;
                case CreateUser:
                    return descriptionCreateUser;
                case ForgotPassword:
                    return descriptionForgotPassword;
                case LocalAccess:
                    return descriptionLocalAccess;
                case LogIn:
                    return descriptionLogIn;
                case LogOut:
                    return descriptionLogOut;
                case ManageCallerId:
                    return descriptionManageCallerId;
                case SendMessage:
                    return descriptionSendMessage;
                case ViewVOIPContacts:
                    return descriptionViewVoipContacts;
                case SendInvitations:
                    return descriptionInvitation;
                default:
                    return action.toString();
            }
        }

        /**
         * Maps each action to its check. Actions without a case get the undefined denial, which
         * has a reason and a suggestion.
         */
        public Permission getPermission(PermissionAction action) {
            switch (action) {
                case BuyCredit:
                case LogOut:
                case ManageCallerId:
                case ViewVOIPContacts:
                    return checkLoggedIn();
                case CallBack:
                    return checkCallBack();
                case CallVoip:
                    return checkCallVoip();
                case CreateUser:
                case LogIn:
                    return checkLogIn();
                case ForgotPassword:
                case ForgotUsername:
                    return checkForgotCredentials();
                case LocalAccess:
                    return checkLocalAccess();
                case SendMessage:
                    return checkSendMessage();
                case SendInvitations:
                    return checkSendInvitations();
                case MobileTopUp:
                    return checkMobileTopUp();
                default:
                    return undefined;
            }
        }

        /**
         * Returns true when allowed. When denied, it either copies the message into dialogInfo for
         * the caller to show, or builds the text itself and raises an OK alert through
         * showAlertDialog.
         */
        public boolean checkAndShowPermission(PermissionAction action, AccountSettingsModels.PermissionMessage dialogInfo) {
            Permission permission = getPermission(action);
            if (!permission.isAllowed()) {
                if (dialogInfo != null) {
                    AccountSettingsModels.PermissionMessage message = permission.message;
                    dialogInfo.reason = message.reason;
                    dialogInfo.suggestion = message.suggestion;
                    dialogInfo.action = message.action;
                } else {
                    String sMessage;
                    if (permission.message.action != null) {
                        // The action variant formats four values: the greeting resource, the
                        // denial's action, the action description and the reason.
                        sMessage = String.format(Locale.US,
                                context.getResources().getString(R.string.AppUserControl_PermissionDialogMessageAction),
                                context.getResources().getString(R.string.hello), permission.message.action, getDescription(action),
                                permission.message.reason);
                    } else {
                        sMessage = String.format(Locale.US,
                                context.getResources().getString(R.string.AppUserControl_PermissionDialogMessageReason),
                                getDescription(action), permission.message.reason);
                    }
                    // The suggestion sentence is appended only when the denial has one.
                    String sFullMessage = permission.message.suggestion != null
                            ? sMessage + String.format(Locale.US,
                            context.getResources().getString(R.string.AppUserControl_PermissionDialogMessageSuggestion),
                            permission.message.suggestion) : sMessage;
                    showAlertDialog(context.getResources().getString(R.string.AppUserControl_PermissionDialogTitle), sFullMessage,
                            new AlertInfo.AlertButton(context.getResources().getString(R.string.Global_ButtonTextOk), null), null);
                }
                return false;
            }
            return true;
        }

        public void clearBlock() {
            blocked = false;
        }

        public void setBlock() {
            blocked = true;
        }

        /**
         * Only clears the block, never sets it. LoggedOn clears it, and so does Connecting when
         * credentials are stored; setBlock is the only way to block.
         */
        public void updateBlock(IUserAccount.UserState state) {
            if (state == IUserAccount.UserState.LoggedOn) {
                blocked = false;
            } else if (state == IUserAccount.UserState.Connecting && hasCredentials()) {
                blocked = false;
            }
        }

        /**
         * A null message means allowed; any message means denied with that text.
         */
        private class Permission {
            AccountSettingsModels.PermissionMessage message;

            public Permission() {
                message = null;
            }

            public boolean isAllowed() {
                return message == null;
            }

            public Permission(String sAction, String sReason, String sSuggestion) {
                message = new AccountSettingsModels.PermissionMessage(sAction, sReason, sSuggestion);
            }
        }
    }

    /**
     * Inputs to handleCreationEvent, raised by native callbacks and UI calls.
     */
    enum CreationEvent {
        disconnected,
        create_requested,
        create_failed,
        ask_validation,
        validation_requested,
        validation_ok,
        validation_wrong,
        validation_cancelled,
        request_new_validate_code,
        request_new_validate_code_result
    }

    /**
     * Runs on its own thread from IUserAccountGetPushToken and only logs the wake-up id it was
     * given.
     */
    class WakeUpTask implements Runnable {
        IWakeUp.WakeUpIdentifier wakeUpId;

        public WakeUpTask(IWakeUp.WakeUpIdentifier wakeUpId) {
            this.wakeUpId = wakeUpId;
        }

        @Override
        public void run() {
            IWakeUp.WakeUpIdentifier id = wakeUpId;
            if (id != null) {
                DebugLog.log(this, "wakeUpId=%s", id);
            }
        }
    }
}
