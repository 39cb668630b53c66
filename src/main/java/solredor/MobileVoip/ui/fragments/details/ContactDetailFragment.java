package solredor.MobileVoip.ui.fragments.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.NonWidgets.CallTypeFabManager;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Shows a call-history entry (arguments ContactName, ContactNumber, ContactDetailType and Contact)
 * and calls its number with the call type picked from the call-type buttons.
 */
public class ContactDetailFragment extends BaseFragment {

    private String contactName;
    private String contactNumber;
    private CallTypeFabManager callTypeSwitcher;

    /**
     * The framework re-creates fragments through this empty constructor.
     */
    public ContactDetailFragment() {
    }

    public static int getLayoutIds() {
        return R.layout.fragment_contact_detail;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);
        Bundle arguments = getArguments();
        // Without arguments name and number stay null. The name row falls back to the number when
        // the name is missing or empty.
        if (arguments != null) {
            contactName = arguments.getString("ContactName");
            contactNumber = arguments.getString("ContactNumber");
        }
        ((TextView) view.findViewById(R.id.contact_detail_name)).setText(contactName != null && !contactName.isEmpty() ? contactName : contactNumber);
        ((TextView) view.findViewById(R.id.contact_detail_number)).setText(contactNumber);

        callTypeSwitcher = new CallTypeFabManager(this);
        callTypeSwitcher.bindFabs(view);
        callTypeSwitcher.bindBottomSheet(view);
        view.findViewById(R.id.fab_contact_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call button only opens the type menu; the call itself comes from
                // onCallTypeSelected.
                callTypeSwitcher.toggleMenu();
            }
        });
        return view;
    }

    /** A call type was picked: the entry's number is called with it. */
    public void onCallTypeSelected(int callType) {
        // Without a number, picking a type does nothing.
        if (contactNumber != null && !contactNumber.isEmpty())
            callTypeSwitcher.placeCall(callType, contactNumber, contactName);
    }

    /** RECORD_AUDIO (request 2) or CALL_PHONE (request 7) was granted: the waiting call is placed. */
    public void onPermissionGranted() {
        callTypeSwitcher.placePendingCall();
    }
}
