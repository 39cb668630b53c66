/*
 * Collects a phone number for caller ID verification from three inputs: a single-token country
 * field, a number-type spinner and the typed digits. Choosing a country writes "+dialCode" into
 * the prefix field. The verify button joins the prefix and digits and passes them, with the type,
 * to the VerifiedNumberFragment that owns this form. On resume, when prefill is enabled, an
 * existing number from that fragment is split into country and remaining digits by longest
 * dial-code match. If still no country is chosen, the SIM country or the account's country code
 * fills it. Text changes in the country field send a COUNTRY_CHANGED broadcast that this fragment
 * subscribes to, which refreshes the field's suggestion adapter.
 */
package app.ui.callerid.enter;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import app.communication.control.AccountSettingsModels;
import app.communication.control.PhoneCountry.Country;
import app.communication.logging.AppLogger;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.fragments.details.VerifiedNumberFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.CountryTextView;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastRegistry;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

public class CallerIdEntryFragment extends BaseFragment implements
        TokenCompleteTextView.TokenListener<Country> {

    // UI references.
    private EditText phoneNumberInput;
    private EditText prefixInput;
    private Button verifyButton;
    private Button moreInfoButton;
    private Spinner callerIdTypeSpinner;
    private ArrayAdapter<CharSequence> typeAdapter;
    private CountryTextView countryText;
    /**
     * Set by onTokenAdded and cleared by onTokenRemoved or by a token without a dial code; verify
     * refuses to proceed while it is null.
     */
    private Country selectedCountry;

    /**
     * Either injected through setDetailsFragment or taken from the parent fragment in onAttach;
     * cleared on detach.
     */
    private VerifiedNumberFragment detailsFragment = null;
    /**
     * Output of prefillCountryFromNumber, read in onResume; both stay null when no dial code
     * matches.
     */
    private String remainderDigits = null;
    private Country pendingCountry = null;
    /**
     * Off by default, so onResume only runs the prefill path after setPrefillEnabled(true).
     */
    private boolean prefillEnabled = false;

    /**
     * Works only when the owning fragment holds a non-empty number. If the country list holds dial
     * codes "1" and "1264", the number "12645551234" matches both. The longer "1264" wins, leaving
     * remainder "5551234".
     */
    private void prefillCountryFromNumber() {
        if (detailsFragment != null && detailsFragment.getPhoneNumber() != null && !detailsFragment.getPhoneNumber().isEmpty()) {
            String dialNumber = detailsFragment.getPhoneNumber();
            // The plus sign is removed first so the digits compare against bare dial codes.
            // normalizeNumber then drops separators and turns keypad letters into digits.
            dialNumber = dialNumber.replace("+", "");
            dialNumber = PhoneNumberUtils.normalizeNumber(dialNumber);
            List<Country> countries = getApp().settings.getCountries();
            Country matchedCountry = null;
            // Pick the longest dial code the number starts with
            for (Country country : countries) {
                if (dialNumber.startsWith(country.dialCode)) {
                    // The strict less-than keeps the first country found when two matching dial
                    // codes have the same length.
                    if (matchedCountry == null || matchedCountry.dialCode.length() < country.dialCode.length())
                        matchedCountry = country;
                }
            }
            if (matchedCountry != null) {
                // Strip only the leading dial code
                remainderDigits = dialNumber.substring(matchedCountry.dialCode.length());
                pendingCountry = matchedCountry;
            }
        }
    }

    @Override
    public void onTokenAdded(Country token) {
        selectedCountry = token;
        // A token without a dial code is treated as no selection, so verify will still ask for a
        // country.
        if(token.dialCode != null){
            // For dial code "44" the prefix becomes "+44"; clearing focus moves input away from
            // the country field once it is chosen.
            prefixInput.setText("+"+ selectedCountry.dialCode);
            countryText.clearFocus();
        } else {
            selectedCountry = null;
        }
    }
    @Override
    public void onTokenIgnored(Country token) {
    }

    @Override
    public void onTokenRemoved(Country token) {
        // The prefix is emptied together with the selection so a stale dial code is never joined
        // to a new number.
        selectedCountry = null;
        prefixInput.setText("");
    }


    public void setDetailsFragment(VerifiedNumberFragment verifiedNumberFragment) {
        detailsFragment = verifiedNumberFragment;
    }

    public void setPrefillEnabled(boolean enabled) {
        prefillEnabled = enabled;
    }

    public static int getLayoutIds() {
        return R.layout.wizard_fragment_add_callerid_enterinformation;
    }

    @Override
    public void onAttach(android.content.Context context) {
        super.onAttach(context);
        // Only falls back to the parent when nothing was injected earlier; the cast throws
        // ClassCastException if the parent is a different fragment type.
        if (detailsFragment == null) {
            detailsFragment = (VerifiedNumberFragment) getParentFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(getLayoutIds(), container, false);

        // Set up the caller ID form.
        phoneNumberInput = v.findViewById(R.id.phone_number);
        prefixInput = v.findViewById(R.id.CallerIDPhoneNumberPrefix);
        verifyButton = v.findViewById(R.id.button_verify);
        moreInfoButton = v.findViewById(R.id.button_moreinfo);
        callerIdTypeSpinner = v.findViewById(R.id.spinner_callerid_type);
        countryText = v.findViewById(R.id.textview_callerid_country);

        // The keyboard shows a Done action for the number field.
        phoneNumberInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Add an adapter for the phone number type spinner
        typeAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.type_array, R.layout.dropdown_item);
        // At verify time, the selected entry's text is converted with PhoneNumberType.valueOf.
        // Each entry in type_array must therefore match a constant name exactly, or valueOf throws
        // IllegalArgumentException.
        callerIdTypeSpinner.setAdapter(typeAdapter);
        callerIdTypeSpinner.getBackground().setColorFilter(androidx.core.content.ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_ATOP);


        countryText.allowCollapse(true);
        countryText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // A limit of one token keeps the field to a single country, and collapse is allowed when
        // the field loses focus.
        countryText.setTokenLimit(1);
        countryText.setTokenListener(this); //TokenCompleteTextView.TokenListener

        // Suggestions start appearing after one typed character.
        countryText.setThreshold(1);
        countryText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change sends the broadcast; the receiver registered in
                // registerBroadcastReceivers answers it by refreshing the country adapter.
                Intent intent = new Intent("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED");
                getBaseActivity().sendBroadcast(intent);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order: country chosen, number not empty, type selected. The first
                // failure shows a centred long toast and nothing is submitted.
                if (selectedCountry != null) {


                    String phoneNumber = phoneNumberInput.getText().toString();

                    if (phoneNumber == null || phoneNumber.isEmpty())
                        getApp().appUserControl.showPopupToast(getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForPhoneNumber), Toast.LENGTH_LONG, Gravity.CENTER);
                    else {
                        // For prefix "+44" and digits "2071234567" the result is "+442071234567";
                        // the prefix is also passed separately to verify.
                        phoneNumber = prefixInput.getText().toString() + phoneNumber;

                        UserAccount.PhoneNumberType pType = UserAccount.PhoneNumberType.Unspecified;
                        if(callerIdTypeSpinner.getSelectedItem()!=null) {
                            pType = UserAccount.PhoneNumberType.valueOf(callerIdTypeSpinner.getSelectedItem().toString());
                            // One analytics click is recorded per verify attempt that reaches the
                            // submission step.
                            mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                                    getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerify),
                                    getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                            // The owning fragment receives the full number and prefix, then the
                            // type, and only after that is submit called.
                            detailsFragment.verify(phoneNumber, prefixInput.getText().toString());
                            detailsFragment.setPhoneNumberType(pType);
                            detailsFragment.submit();
                        } else {
                            getApp().appUserControl.showPopupToast(getBaseResources().getString(R.string.RegistrationActivity_CheckParametersSelectAType), Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                } else {
                    getApp().appUserControl.showPopupToast(getBaseResources().getString(R.string.RegistrationActivity_SelectYourbeforeVerification), Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }

        });
        moreInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActInfo),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

                // CLock is held while the dialog is built and shown; the finally block releases it
                // even if building or showing the dialog throws.
                CLock.getInstance().myLock();

                try {
                    // The OK button has no action of its own; the message is filled with the
                    // current account's user name, formatted with Locale.US.
                    AccountSettingsModels.AlertInfo.AlertButton actionButton = new AccountSettingsModels.AlertInfo.AlertButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    getApp().appUserControl.showAlertDialog(getBaseResources().getString(R.string.RegistrationActivity_Moreinfo)
                            , String.format(Locale.US, getBaseResources().getString(R.string.CruPhoneActivity_PhonenumberFormatLong), getApp().appUserControl.getCurrentAccountInfo().sUserName), actionButton, null
                    );
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference lets the next onAttach resolve the parent again, since onAttach
        // only fills it when null.
        detailsFragment = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Prefill runs on every resume while enabled. It only fills the form when a remainder, a
        // pending country and a caller ID type on the owning fragment are all present; otherwise
        // the form is left unchanged.
        if (prefillEnabled) {
            prefillCountryFromNumber();
            if (remainderDigits != null && !remainderDigits.isEmpty()) {
                if (pendingCountry != null) {
                    if (detailsFragment.getCallerIdType() != null) {
                        // The owning fragment's type is turned into its text and mapped to the
                        // matching spinner position before digits and country are filled in.
                        int position =   getSpinnerItemIndex(callerIdTypeSpinner, detailsFragment.getCallerIdType().toString());
                        callerIdTypeSpinner.setSelection(position);
                        phoneNumberInput.setText(remainderDigits);
                        countryText.addObjectSync(pendingCountry);
                    }
                }
            }
        }
        try {
            TelephonyManager tm = (TelephonyManager) MobileApplication.instance.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

            // The SIM fallback is used only when no country has been chosen yet, so it never
            // overrides a prefilled or user-selected country.
            if (tm != null && selectedCountry == null) {
                //Use the SIM country, falling back to the account's current country code
                String simCountryIso = tm.getSimCountryIso();
                // A null or empty SIM ISO code, for example with no SIM, falls back to the
                // account's numeric country code, read while holding CLock.
                if (simCountryIso == null || simCountryIso.contentEquals("")) {
                    CLock.getInstance().myLock();

                    int countryCode = UserAccount.getInstance().GetCurrentCountryCode();
                    CLock.getInstance().myUnlock();

                    selectedCountry = getApp().settings.lookupCountry(countryCode);
                } else
                    selectedCountry = getApp().settings.getCountryWithIso(simCountryIso);
                // When a country is found, it is shown as the token and onTokenAdded is called
                // directly so the prefix field is filled as well.
                if(selectedCountry != null) {
                    countryText.addObjectSync(selectedCountry);
                    onTokenAdded(selectedCountry);
                }
            }
        } catch (Throwable t) {
            // Any Throwable from the telephony or country lookup is logged and not rethrown, so
            // resume completes without a default country.
            AppLogger.error("mobilevoip", "onCreate - Exception caught", t);
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription sub) {
        super.registerBroadcastReceivers(sub);
        // Subscribes to the same action the country field sends on each edit, so country changes
        // trigger a refresh of the field's suggestion adapter.
        sub.subscribe("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED", new BroadcastRegistry.BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                countryText.refreshAdapter();
            }
        });
    }
}
