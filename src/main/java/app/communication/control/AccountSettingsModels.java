/*
 * Declares the account contract as one interface that joins the engine's account, alert and
 * verification callbacks with app-level requests. It also groups the value types those requests
 * use: enums whose int codes come from getValue, result and flow interfaces for verification,
 * feedback and buying credit, and small data holders for providers, balance, alerts and permission
 * messages. Nested classes and enums here are implicitly public and static, so they are used as
 * AccountSettingsModels.AlertInfo and the like without an outer instance.
 */
package app.communication.control;

import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.IValidateVerificationCode;
import JavaVoipCommonCodebaseItf.UserAlert.IUserAlert;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * The account side of the app as the other controls and the screens see it: the engine's user
 * account callbacks plus the requests, messages and data types of the account (AppUserControl
 * implements it).
 */
public interface AccountSettingsModels extends IUserAccount, IUserAlert, IValidateVerificationCode {

    void showPopupToastWithTitle(String sTitle, String sText, int iDuration, int iGravity);

    void showPopupToast(String sText, int iDuration, int iGravity);

    /**
     * Each button pairs its label with the click listener to run; the AlertButton type below
     * carries both.
     */
    void showAlertDialog(String sTitle, String sMessage, AlertInfo.AlertButton buttonPositive, AlertInfo.AlertButton buttonNegative);

    IUserAccount.UserAccountInfo getCurrentAccountInfo();

    VerificationResult requestCallEndVerify(String pendingVerifyRequestId);

    ArrayList<String> getVerifiedNumbers();

    void startBuyCredit();

    IUserAccount.UserState getUserState();

    String getCallerIdNumber();

    boolean showBuyCreditPrompt();

    boolean isPermitted(PermissionAction action);

    IConfigurationStorage.ApplicationType getApplicationType();

    /**
     * getValue gives the int code of each kind; the codes run 0 to 4 in declaration order.
     */
    enum VerificationKind {
        Unspecified(0),
        AutoVerify(1),
        Validate(2),
        Text(3),
        PhoneCall(4);

        private final int value;

        VerificationKind(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    interface VerificationResult {
        enum VerificationResultCode {
            rcSuccess(0),
            rcAlreadyVerified(1),
            rcAutoverifyMaxAttemptsExceeded(2),
            rcAutoverifyNoFreeLinenumber(3),
            rcAutoverifyNoFreeCode(4),
            rcAccountUsernameVelocityExceeded(5),
            rcSystemError(6),
            rcUnknown(7);

            private final int value;

            VerificationResultCode(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }

            /**
             * Maps an int code back to its constant by a linear scan. Any code without a match,
             * such as 8 or -1, yields rcUnknown rather than null or an exception, so callers need
             * no null check.
             */
            public static VerificationResultCode fromValue(int value) {
                for (VerificationResultCode code : values()) {
                    if (code.value == value) {
                        return code;
                    }
                }
                return rcUnknown;
            }
        }

        VerificationResultCode getResultCode();

        String getPhoneNumber();

        VerificationKind getVerificationKind();

        boolean isFinished();

        boolean isSuccess();
    }

    interface VerificationCallback {
        void onVerificationResult(VerificationResult result);
    }

    enum FeedbackState {
        Idle,
        WaitResponse,
        Error,
        Submitted
    }

    interface Feedback {
        void cancel();

        void acknowledgeState();

        boolean isStateUnchanged();

        FeedbackState getState();
    }

    interface BuyCreditItem {
        String getProductId();
    }

    /** The buy-credit flow that getBuyCreditFlow() hands out (MainActivity.requestBuyCredit reads it). */
    interface BuyCredit {
        enum BuyCreditState {
            Idle,
            ResolvingBillingSupported,
            RequestingProductsList,
            CheckingProductAllowed,
            SelectProduct,
            RequestingPurchase,
            PurchaseOk,
            PurchaseFailed,
            InAppBillingNotPossible,
            Error,
            Cancelled
        }

        /** Marks the current state as handled. */
        void acknowledgeState();

        /** True when the current state has already been handled. */
        boolean isStateUnchanged();

        BuyCreditState getState();

        String getErrorText();

        boolean isCancelled();

        /** True when credit can only be bought on the website. */
        boolean isInAppBillingNotPossible();

        boolean isBusy();

        void cancel();
    }

    /**
     * Providers sort by name alone, ignoring case; ids, types and flags play no part, so two
     * entries with the same name compare equal.
     */
    class ProviderEntry implements Comparable<ProviderEntry> {
        public int providerId;
        public int providerType;
        public int providerFlags;
        public String providerName;

        @Override
        public int compareTo(ProviderEntry other) {
            // A null name sorts as the empty string, so unnamed entries come before named ones:
            // comparing null with Alpha gives a negative value, and Alpha against alpha gives 0.
            String sName = providerName != null ? providerName : "";
            String sOther = other.providerName != null ? other.providerName : "";
            return sName.compareToIgnoreCase(sOther);
        }
    }

    /**
     * getValue gives codes 0 to 2 in declaration order.
     */
    enum ProviderListState {
        Idle(0),
        Receiving(1),
        Received(2);

        private final int value;

        ProviderListState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    interface UrlListener {
        void onUrlReceived(String url);

        void onUrlFailed();
    }

    /**
     * The codes are given explicitly, so reordering the constants does not change them, but a new
     * constant needs its own unused code.
     */
    enum CreationState {
        Idle(0),
        Creating(1),
        Asking_Validate_Code(2),
        Validating(3),
        Created(4),
        Wait_Request_New_Validate_Code_Result(5);

        private final int value;

        CreationState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The last balance the engine reported: the text to show and whether it is low. */
    class BalanceInfo {
        public interface BalanceListener {
        }

        /**
         * Both fields start empty, balance null and lowBalance false. The holder has no setters,
         * so writers assign the public fields directly.
         */
        public String balance = null;
        public boolean lowBalance = false;
        /**
         * The listener is fixed at construction; BalanceListener declares no methods.
         */
        private final BalanceListener listener;

        public BalanceInfo(BalanceListener listener) {
            this.listener = listener;
        }
    }

    /** An alert waiting to be shown by the current activity (see AppUserControl.getPendingAlert). */
    class AlertInfo {
        /**
         * An AlertButton cannot change once built. Its listener is a plain DialogInterface click
         * listener, so it can be passed to an AlertDialog builder.
         */
        public static class AlertButton {
            public final String text;
            public final DialogInterface.OnClickListener listener;

            public AlertButton(String text, DialogInterface.OnClickListener listener) {
                this.text = text;
                this.listener = listener;
            }
        }

        /**
         * All four fields are final. The constructor stores the buttons unchecked, so either may
         * be null as far as this class is concerned.
         */
        public final String title;
        public final String message;
        public final AlertButton positive;
        public final AlertButton negative;

        public AlertInfo(String title, String message, AlertButton positive, AlertButton negative) {
            this.title = title;
            this.message = message;
            this.positive = positive;
            this.negative = negative;
        }
    }

    enum PermissionAction {
        LogIn,
        LogOut,
        BuyCredit,
        CallBack,
        CallVoip,
        CreateUser,
        ForgotPassword,
        ForgotUsername,
        LocalAccess,
        ManageCallerId,
        SendMessage,
        ViewVOIPContacts,
        SendInvitations,
        MobileTopUp
    }

    /** Why an action is not permitted: filled in by checkPermission, or built by the checker. */
    class PermissionMessage {
        public String action;
        public String reason;
        public String suggestion;

        /**
         * The empty form leaves all three fields null until they are assigned.
         */
        public PermissionMessage() {
        }

        public PermissionMessage(String action, String reason, String suggestion) {
            this.action = action;
            this.reason = reason;
            this.suggestion = suggestion;
        }
    }

    enum UiScreen {
        LoginScreen,
        NotifyingInFullApp,
        FullApp
    }

    enum BannerType {
        None,
        WebClient,
        ThirdParty
    }
}
