package app.fragment.account;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Local access wizard: the user's own mobile number is stored, and the wizard is completed once
 * the app may place phone calls (CALL_PHONE, request code 7), since local access dials out over
 * the mobile network. When a local access call opened the wizard (arguments phonenumber, name),
 * that call goes on once the wizard is complete.
 */
public class LocalAccessSettingsPage extends BaseFragment {

    private EditText ownNumberInput;

    public LocalAccessSettingsPage() {
        mTitle = "Local Access";
    }

    public static int getLayoutIds() {
        return R.layout.fragment_localaccess_wizard;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutIds(), container, false);
        ownNumberInput = v.findViewById(R.id.localaccess_own_number);
        ownNumberInput.setText(getApp().appControl.getOwnNumber());
        v.findViewById(R.id.localaccess_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWizard();
            }
        });
        return v;
    }

    private void finishWizard() {
        // The own number is stored before the permission check, so it is kept even if CALL_PHONE
        // is refused.
        getApp().appControl.setOwnNumber(ownNumberInput.getText().toString().trim());
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted();
        } else {
            // Marks this page as the one waiting for request 7, so a grant completes this wizard.
            getBaseActivity().currentFragment = this;
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 7);
        }
    }

    /** CALL_PHONE is granted: the wizard is complete. */
    public void onPermissionGranted() {
        // The wizard counts as complete only once CALL_PHONE is granted.
        getApp().appControl.completeWizard();
        getApp().appUserControl.showPopupToast(getBaseResources().getString(R.string.LocalAccess_Completed), Toast.LENGTH_LONG, Gravity.CENTER);
        Bundle arguments = getArguments();
        // A call goes on only when a call opened the wizard with a phonenumber argument; name may
        // be missing.
        if (arguments != null && arguments.getString("phonenumber") != null) {
            getApp().appControl.startLocalAccessIfAllowed(getActivity(), arguments.getString("phonenumber"), arguments.getString("name"));
        }
    }
}
