package app.fragment.topup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import app.adapters.CallTypeAdapter;
import app.communication.logging.AppLogger;

import shared.MobileVoip.MobileApplication;
import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.NonWidgets.CallTypeBuilder;
import solredor.MobileVoip.NonWidgets.CallTypeFabManager;
import solredor.MobileVoip.NonWidgets.CallTypeItem;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.ArrayList;

/**
 * The dial pad: number entry, the call-type picker and the call button, which places a call of
 * the chosen type to the entered number.
 */
public class CallTypeFragment extends BaseFragment {

    /**
     * KEYS and DIGITS must have the same length and order, because key i appends character i. For
     * example, imagebuttonstar at index 10 appends "*".
     */
    private static final int[] KEYS = {R.id.imagebutton0, R.id.imagebutton1, R.id.imagebutton2, R.id.imagebutton3,
            R.id.imagebutton4, R.id.imagebutton5, R.id.imagebutton6, R.id.imagebutton7, R.id.imagebutton8,
            R.id.imagebutton9, R.id.imagebuttonstar, R.id.imagebuttonpound};
    private static final String DIGITS = "0123456789*#";

    private EditText numberView;
    private CallTypeFabManager callTypeSwitcher;
    private int callType;
    private Spinner callTypeSpinner;
    private ArrayList<CallTypeItem> callTypes;

    public static int getLayoutIds() {
        return R.layout.fragment_dialpad;
    }

    /**
     * The user logged on or off: an open call-type menu is closed, as the types it offers depend
     * on the user's state.
     */
    public static void onUserStateChanged(MainActivity activity, IUserAccount.UserState userState, IUserAccount.UserState previousUserState) {
        // The user state is only logged here; the menu is closed whatever the change.
        AppLogger.debug("DIALPAD", "user state " + previousUserState + " -> " + userState);
        if (activity == null)
            return;
        // The fragment is found only if it was added under its class name as tag. If it is absent,
        // or has no view yet (callTypeSwitcher null), nothing is closed.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(CallTypeFragment.class.getName());
        if (fragment instanceof CallTypeFragment && ((CallTypeFragment) fragment).callTypeSwitcher != null)
            ((CallTypeFragment) fragment).callTypeSwitcher.hideMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);
        numberView = view.findViewById(R.id.dialpad_number);

        for (int i = 0; i < KEYS.length; i++) {
            // A final copy per pass lets each listener keep its own digit.
            final String digit = DIGITS.substring(i, i + 1);
            view.findViewById(KEYS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    numberView.append(digit);
                }
            });
        }
        view.findViewById(R.id.dialpad_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int length = numberView.length();
                // Deletes the last character; on an empty field the button does nothing.
                if (length > 0)
                    numberView.getText().delete(length - 1, length);
            }
        });
        view.findViewById(R.id.fab_dialpad_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = numberView.getText().toString().trim();
                // A number that is blank after trimming places no call.
                if (!number.isEmpty())
                    callTypeSwitcher.placeCall(callType, number, null);
            }
        });
        view.findViewById(R.id.fab_select_call_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callTypeSwitcher.toggleMenu();
            }
        });

        // The click listeners above read callTypeSwitcher only when clicked, by which point it is
        // set here.
        callTypeSwitcher = new CallTypeFabManager(this);
        callTypeSwitcher.bindFabs(view);
        callTypeSwitcher.bindBottomSheet(view);
        // the spinner offers the types the user's rights and features allow; a choice there is saved as a FAB's is
        callTypes = CallTypeBuilder.getInstance().buildCallTypes(getBaseActivity(), true);
        callTypeSpinner = view.findViewById(R.id.spinner_call_type);
        callTypeSpinner.setAdapter(new CallTypeAdapter(getContext(), R.layout.spinner_row_calltype, callTypes));
        callTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                int chosen = callTypes.get(position).getViewId();
                // setSelection in onCallTypeSelected fires this listener again. callType is
                // already equal then, so the type is not saved a second time.
                if (chosen != callType) {
                    callTypeSwitcher.saveCallType(chosen);
                    onCallTypeSelected(chosen);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Restores the saved type. If that type is not among callTypes, callType still holds it
        // and the spinner selection stays unchanged.
        onCallTypeSelected(callTypeSwitcher.loadCallType());
        return view;
    }

    /** The type chosen in the call-type picker is used by the next call; the spinner shows it. */
    public void onCallTypeSelected(int callType) {
        this.callType = callType;
        for (int i = 0; i < callTypes.size(); i++) {
            // The spinner is moved only when it shows a different item, which avoids a needless
            // selection event.
            if (callTypes.get(i).getViewId() == callType && callTypeSpinner.getSelectedItemPosition() != i)
                callTypeSpinner.setSelection(i);
        }
    }

    /** RECORD_AUDIO (request 2) or CALL_PHONE (request 7) was granted: the waiting call is placed. */
    public void onPermissionGranted() {
        callTypeSwitcher.placePendingCall();
    }

    /** The call log may be read now: the Recent tab reloads it. */
    public void refreshCallLog() {
        MobileApplication.instance.callLogService.reload();
    }
}
