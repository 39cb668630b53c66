package app.fragment.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.fragments.details.VerifiedNumberFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import shared.MobileVoip.BroadcastRegistry;
import shared.MobileVoip.BroadcastSubscription;

/**
 * Caller ID page: shows the current caller ID and hosts the verified-number part, which hands new
 * numbers to verification. Whenever the account's phone numbers change, the activity passes the
 * new list to that part (OnUpdateVerifiedNumberListener).
 */
public class CallerIdSettingsPage extends BaseFragment {

    private TextView callerIdText;

    public CallerIdSettingsPage() {
        mTitle = "Caller ID";
    }

    public static int getLayoutIds() {
        return R.layout.fragment_callerid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutIds(), container, false);
        callerIdText = v.findViewById(R.id.callerid_current);
        // Add the child only when the container is empty. After re-creation the child fragment
        // manager restores the old one, and adding again would stack a second copy.
        if (getChildFragmentManager().findFragmentById(R.id.callerid_container) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.callerid_container, new VerifiedNumberFragment(), VerifiedNumberFragment.class.getName())
                    .commit();
        }
        return v;
    }

    @Override
    public void refreshPage(boolean bVisible) {
        super.refreshPage(bVisible);
        // A hidden page is not updated; it catches up the next time it becomes visible.
        if (bVisible) {
            updateVerifiedNumber();
        }
    }

    /** Shows the current caller ID and passes the account's phone numbers to the verified-number part. */
    public void updateVerifiedNumber() {
        // Before onCreateView there is no view, so a broadcast or refresh that early does nothing.
        if (callerIdText == null) {
            return;
        }
        callerIdText.setText(getApp().appUserControl.getCallerIdNumber());
        // An activity that does not implement the listener gets no number list; the caller ID is
        // still shown.
        if (getActivity() instanceof OnUpdateVerifiedNumberListener) {
            ((OnUpdateVerifiedNumberListener) getActivity()).onUpdateVerifiedNumber(this, getApp().appUserControl.getPhoneNumberInfo());
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        super.registerBroadcastReceivers(subscription);
        subscription.subscribe("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE", new BroadcastRegistry.BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                updateVerifiedNumber();
            }
        });
    }
}
