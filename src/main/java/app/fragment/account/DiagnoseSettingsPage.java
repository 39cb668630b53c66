/*
 * Starts a diagnose report from a button once RECORD_AUDIO is held. Without it, the page asks for
 * the permission with request code 6. Before asking, it stores itself as the base activity's
 * currentFragment. onPermissionGranted sends the Diagnose event through MobileApplication and
 * shows a started note.
 */
package app.fragment.account;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import shared.MobileVoip.MobileApplication;

/**
 * Diagnose: on request the app records a diagnose report (MobileApplication.reportEvent). It needs
 * the microphone (RECORD_AUDIO, request code 6).
 */
public class DiagnoseSettingsPage extends BaseFragment {

    private TextView statusText;

    public DiagnoseSettingsPage() {
        mTitle = "Diagnose";
    }

    public static int getLayoutIds() {
        return R.layout.fragment_diagnose;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutIds(), container, false);
        statusText = v.findViewById(R.id.diagnose_status);
        v.findViewById(R.id.diagnose_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the permission already held, the report starts at once and no dialog is
                // shown.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted();
                } else {
                    getBaseActivity().currentFragment = DiagnoseSettingsPage.this;
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 6);
                }
            }
        });
        return v;
    }

    /** RECORD_AUDIO is granted: the report is recorded. */
    public void onPermissionGranted() {
        MobileApplication.instance.reportEvent("Diagnose", null, true, null);
        // statusText is null until the view exists, so a grant without a view still sends the
        // event but shows nothing.
        if (statusText != null) {
            statusText.setText(R.string.Diagnose_Started);
        }
    }
}
