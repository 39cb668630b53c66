/*
 * Reads user name and password from the page, checks them and the log-on permission, stores them
 * in the user account and only then starts the sign-in. The user name of the current account is
 * filled in when the view is built; the password never is. The outcome arrives later through the
 * user state broadcast. That broadcast either writes the error header and text into the status
 * line or, while the page is in front, leaves the page through the back action.
 */
package solredor.MobileVoip.ui.fragments.details;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.communication.control.AccountSettingsModels;
import app.communication.control.AppUserControl;
import app.communication.logging.AppLogger;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import shared.MobileVoip.BroadcastRegistry;
import shared.MobileVoip.BroadcastSubscription;

/**
 * Log-in page: user name and password go to the user account, then the sign-in starts. The result
 * comes back as a user state broadcast: a failure is shown on the page, a log-on closes it.
 */
public class LoginFragment extends BaseFragment {

    private static final String TAG = "LOGIN";

    private EditText userNameInput;
    private EditText passwordInput;
    private TextView statusText;

    public LoginFragment() {
        mTitle = "Log In";
    }

    public static int getLayoutIds() {
        return R.layout.fragment_login;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutIds(), container, false);
        userNameInput = (EditText) v.findViewById(R.id.login_username);
        passwordInput = (EditText) v.findViewById(R.id.login_password);
        statusText = (TextView) v.findViewById(R.id.login_status);

        // The account or its sUserName may be null, for example before any account was set; then
        // the field stays empty.
        IUserAccount.UserAccountInfo account = getApp().appUserControl.getCurrentAccountInfo();
        if (account != null && account.sUserName != null) {
            userNameInput.setText(account.sUserName);
        }

        Button loginButton = (Button) v.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
        return v;
    }

    private void signIn() {
        // The name is trimmed but the password is not, so spaces inside or around a password
        // count.
        String userName = userNameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        AppUserControl userControl = getApp().appUserControl;

        // A name of only spaces counts as empty after the trim.
        if (userName.isEmpty() || password.isEmpty()) {
            userControl.showPopupToast(getBaseResources().getString(R.string.Login_EmptyFields), Toast.LENGTH_LONG, Gravity.CENTER);
            return;
        }
        // Without the LogIn permission the attempt stops here and the page stays as it is.
        if (!userControl.isPermitted(AccountSettingsModels.PermissionAction.LogIn)) {
            return;
        }
        // Cleared so an earlier failure text does not stand while the new attempt runs.
        statusText.setText("");
        // Only name and password are given. The sign-in starts only when the account accepts them,
        // and its return value is just logged because the outcome comes by broadcast.
        if (userControl.setUserAccount(userName, password, null, null, 0, null, 0)) {
            int result = userControl.startSignIn(userName);
            AppLogger.info(TAG, "startSignIn(%s) = %d", userName, result);
        } else {
            statusText.setText(R.string.Login_Failed);
        }
    }

    /**
     * The SIP provider list arrived. This page logs on without choosing a provider, so there is
     * nothing to refresh (asking getSipProviders() here would request the list again).
     */
    public void refreshProviderList() {
        AppLogger.debug(TAG, "refreshProviderList: no provider choice on this page");
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        super.registerBroadcastReceivers(subscription);
        subscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new BroadcastRegistry.BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                // A missing extra is passed to parse as -1.
                IUserAccount.UserState state = IUserAccount.UserState.parse(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1));
                if (state == IUserAccount.UserState.LoggedOnFailed) {
                    String header = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER");
                    String text = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING");
                    // Either part may be missing: header Error with no text shows "Error: ", and a
                    // text alone shows just that text.
                    statusText.setText((header != null ? header + ": " : "") + (text != null ? text : ""));
                } else if (state == IUserAccount.UserState.LoggedOn && isResumed()) {
                    getActivity().onBackPressed();
                }
            }
        });
    }
}
