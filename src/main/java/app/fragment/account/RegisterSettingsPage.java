/*
 * Collects a user name, password and e-mail and asks appUserControl.createMvUser to create the
 * account, but only when the CreateUser action is permitted. The country code is read from the
 * shared UserAccount while holding the CLock lock; the remaining numeric arguments are zero and
 * the remaining string argument is empty. The page learns the outcome only through two broadcasts.
 * CREATION reports the Creating state, and REGISTRATION reports success or an error header and
 * text. Both are written into statusText.
 */
package app.fragment.account;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.communication.control.AccountSettingsModels;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import shared.MobileVoip.BroadcastRegistry;
import shared.MobileVoip.BroadcastSubscription;

/**
 * New user: user name, password and e-mail go to createMvUser (country of the account, no region,
 * salutation or language). The progress (CREATION) and the result (REGISTRATION) come back as
 * broadcasts and are shown on the page.
 */
public class RegisterSettingsPage extends BaseFragment {

    private EditText userNameInput;
    private EditText passwordInput;
    private EditText emailInput;
    private TextView statusText;

    public RegisterSettingsPage() {
        mTitle = "Register";
    }

    public static int getLayoutIds() {
        return R.layout.fragment_register;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutIds(), container, false);
        userNameInput = v.findViewById(R.id.register_username);
        passwordInput = v.findViewById(R.id.register_password);
        emailInput = v.findViewById(R.id.register_email);
        statusText = v.findViewById(R.id.register_status);
        v.findViewById(R.id.register_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createUser();
            }
        });
        return v;
    }

    private void createUser() {
        // An action that is not permitted returns silently: nothing is sent and the status text
        // keeps what it showed before.
        if (!getApp().appUserControl.isPermitted(AccountSettingsModels.PermissionAction.CreateUser)) {
            return;
        }
        int country;
        // myUnlock sits in finally, so the lock is released even if reading the country code
        // throws.
        CLock.getInstance().myLock();
        try {
            country = UserAccount.getInstance().GetCurrentCountryCode();
        } finally {
            CLock.getInstance().myUnlock();
        }
        // Clears the previous attempt's message before this attempt's broadcasts arrive.
        statusText.setText("");
        // User name and e-mail are trimmed; the password is passed exactly as typed, so spaces in
        // it count.
        getApp().appUserControl.createMvUser(country, 0, 0, "", emailInput.getText().toString().trim(), 0,
                userNameInput.getText().toString().trim(), passwordInput.getText().toString());
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        super.registerBroadcastReceivers(subscription);
        subscription.subscribe("solredor.MobileVoip.BroadCastId.CREATION", new BroadcastRegistry.BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                // A missing extra reads as -1. Only the Creating state changes the text; any other
                // value leaves it as it is.
                int state = intent.getIntExtra("solredor.MobileVoip.Value.CREATION_TO_STATE", -1);
                if (state == AccountSettingsModels.CreationState.Creating.getValue()) {
                    statusText.setText(R.string.Register_Creating);
                }
            }
        });
        subscription.subscribe("solredor.Scydo.BroadCastId.REGISTRATION", new BroadcastRegistry.BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                // A missing result extra counts as failure.
                if (intent.getBooleanExtra("solredor.Scydo.Value.REGISTRATION_RESULT", false)) {
                    statusText.setText(R.string.Register_Success);
                } else {
                    // Example: header "Error" and string "Name taken" show as "Error: Name taken";
                    // a missing extra appears as the text null.
                    statusText.setText(intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER") + ": "
                            + intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING"));
                }
            }
        });
    }
}
