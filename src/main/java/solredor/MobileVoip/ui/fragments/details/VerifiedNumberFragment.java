/*
 * Keeps the number under verification (pendingNumber, set by verify) and the type to store it
 * with, and uses them across the steps. submit adds the number and asks for an SMS code, the
 * buttons ask for a call or send the typed code, and broadcasts open the code pane, retry the SMS
 * or finish. On success the number becomes the caller ID and a parent caller ID settings page is
 * refreshed. setPhoneNumberInfo picks the number to display; it may run before the view exists,
 * and the number is shown once the view does.
 */
package solredor.MobileVoip.ui.fragments.details;

import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.communication.control.AccountSettingsModels;
import app.communication.logging.DebugLog;
import app.fragment.account.CallerIdSettingsPage;
import app.ui.callerid.enter.CallerIdEntryFragment;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import shared.MobileVoip.BroadcastRegistry;
import shared.MobileVoip.BroadcastSubscription;

/**
 * The verified number of the account and the verification of a new one. The entry form
 * (CallerIdEntryFragment) hands over number and type; submit() adds the number to the account and
 * asks for a verification code by SMS (or by a call). The code is validated through the user
 * account, and a verified number becomes the caller ID.
 */
public class VerifiedNumberFragment extends BaseFragment {

    private static final String EXTRA_PHONENUMBER = "MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber";
    /**
     * An update carrying this extra neither opens the code pane nor finishes the verification.
     */
    private static final String EXTRA_RESULT_CODE = "solredor.MobileVoip.Value.VERIFICATION_RESULT_CODE";

    private String verifiedNumber = null;
    /**
     * Null until verify is called; submit, both buttons, the retry and the fallback of
     * onNumberVerified all use it.
     */
    private String pendingNumber = null;
    /**
     * Passed to addPhoneNumber in submit; Unspecified until setPhoneNumberType is called.
     */
    private UserAccount.PhoneNumberType phoneNumberType = UserAccount.PhoneNumberType.Unspecified;
    /**
     * The type of the number shown, null when no verified number is known.
     */
    private UserAccount.PhoneNumberType callerIdType = null;

    private TextView verifiedNumberText;
    private View codePane;
    private EditText codeInput;

    public static int getLayoutIds() {
        return R.layout.fragment_verified_number;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutIds(), container, false);
        verifiedNumberText = (TextView) v.findViewById(R.id.verified_number);
        codePane = v.findViewById(R.id.verification_code_pane);
        codeInput = (EditText) v.findViewById(R.id.verification_code);

        v.findViewById(R.id.button_validate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trimmed code goes with the pending number; the answer comes as
                // VALIDATION_REQUEST_UPDATE.
                getApp().appUserControl.requestValidation(pendingNumber, codeInput.getText().toString().trim());
            }
        });
        v.findViewById(R.id.button_call_me).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for the code by a call; the code pane opens on the same update as after an
                // SMS.
                getApp().appUserControl.requestNarratorVerification(pendingNumber);
            }
        });

        // Added only when the container is empty, so a re-created page keeps its restored entry
        // form instead of getting a second one.
        if (getChildFragmentManager().findFragmentById(R.id.verified_entry_container) == null) {
            CallerIdEntryFragment entry = new CallerIdEntryFragment();
            entry.setPrefillEnabled(true);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.verified_entry_container, entry, CallerIdEntryFragment.class.getName())
                    .commit();
        }
        // setPhoneNumberInfo may have run before the view existed, so the kept value is shown now.
        showVerifiedNumber();
        return v;
    }

    /** Takes the account's phone numbers; the caller ID, or else the first verified number, is shown. */
    public void setPhoneNumberInfo(UserAccount.PhoneNumberInfo info) {
        String callerId = getApp().appUserControl.getCallerIdNumber();
        UserAccount.PhoneVerifyInfo shown = null;
        if (info != null && info.phoneVerifyInfoList != null) {
            for (UserAccount.PhoneVerifyInfo pvi : info.phoneVerifyInfoList) {
                // The first verified number is taken, and a later verified one replaces it only
                // when it is the caller ID. With A, B and C verified and B the caller ID, B is
                // shown; with no match, A is shown.
                if (pvi.verified && (shown == null || pvi.phoneInfo.phoneNr.equals(callerId))) {
                    shown = pvi;
                }
            }
        }
        // Both stay null when no number is verified, and the page then shows the none text.
        verifiedNumber = (shown != null) ? shown.phoneInfo.phoneNr : null;
        callerIdType = (shown != null) ? shown.phoneInfo.phoneNrType : null;
        showVerifiedNumber();
    }

    public String getPhoneNumber() {
        return verifiedNumber;
    }

    /** The number to verify (prefix and digits) and its prefix alone. */
    public void verify(String phoneNumber, String prefix) {
        DebugLog.log(this, "verify %s (prefix %s)", phoneNumber, prefix);
        // The prefix is only logged.
        pendingNumber = phoneNumber;
    }

    public void setPhoneNumberType(UserAccount.PhoneNumberType phoneNumberType) {
        this.phoneNumberType = phoneNumberType;
    }

    /** Adds the number to the account and requests its verification code by SMS. */
    public void submit() {
        // Without the ManageCallerId permission nothing is added or requested.
        if (!getApp().appUserControl.isPermitted(AccountSettingsModels.PermissionAction.ManageCallerId)) {
            return;
        }
        // The number is added to the account before its code is requested.
        getApp().appUserControl.addPhoneNumber(phoneNumberType, pendingNumber);
        getApp().appUserControl.requestSmsVerification(pendingNumber);
    }

    public UserAccount.PhoneNumberType getCallerIdType() {
        return callerIdType;
    }

    private void showVerifiedNumber() {
        // Before onCreateView there is no text view; the value is kept and shown there.
        if (verifiedNumberText == null) {
            return;
        }
        if (verifiedNumber != null) {
            verifiedNumberText.setText(verifiedNumber);
        } else {
            verifiedNumberText.setText(R.string.VerifiedNumber_None);
        }
    }

    /** A verified number becomes the caller ID, and the page shows it. */
    private void onNumberVerified(String number) {
        // The broadcasts may carry no number; the pending one is used then.
        if (number == null) {
            number = pendingNumber;
        }
        // The pane is hidden and the code cleared so the next verification starts blank.
        codePane.setVisibility(View.GONE);
        codeInput.setText("");
        getApp().appUserControl.setCli(number, false);
        getApp().appUserControl.showPopupToast(String.format(getBaseResources().getString(R.string.VerifiedNumber_Done), number), Toast.LENGTH_LONG, Gravity.CENTER);
        if (getParentFragment() instanceof CallerIdSettingsPage) {
            ((CallerIdSettingsPage) getParentFragment()).updateVerifiedNumber();
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        super.registerBroadcastReceivers(subscription);
        subscription.subscribe("solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE", new BroadcastRegistry.BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                // A retry asks again by SMS, for the same pending number.
                if (intent.getBooleanExtra("solredor.MobileVoip.Value.VERIFICATION_RETRY", false)) {
                    getApp().appUserControl.requestSmsVerification(pendingNumber);
                } else if (!intent.hasExtra(EXTRA_RESULT_CODE)) {
                    // The code was sent (SMS or call): it can be entered now.
                    codePane.setVisibility(View.VISIBLE);
                }
            }
        });
        subscription.subscribe("solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE", new BroadcastRegistry.BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                if (!intent.hasExtra(EXTRA_RESULT_CODE)) {
                    onNumberVerified(intent.getStringExtra(EXTRA_PHONENUMBER));
                }
            }
        });
        // Unlike the validation update, this one finishes the verification without checking for a
        // result code.
        subscription.subscribe("MobibleVoipApplication_Broadcast_Verification_Done", new BroadcastRegistry.BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                onNumberVerified(intent.getStringExtra(EXTRA_PHONENUMBER));
            }
        });
    }
}
