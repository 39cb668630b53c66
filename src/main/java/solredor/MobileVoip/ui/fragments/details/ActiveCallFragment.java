/*
 * Drives the screen shown during a phone call: it shows the caller's name or number, avatar, a
 * ticking duration, charge texts and a quality rating, and it offers microphone, speaker,
 * bluetooth, keypad, hide and end-call buttons. onCreateView wires the buttons and fills the views
 * from the application's call control. onResume and onPause register and remove a headset-plug
 * receiver and a proximity listener, and start or stop a one-second duration tick on m_hUIHandler.
 * Broadcast subscriptions feed call state, charge, quality, end-of-call and bluetooth events into
 * the same update methods. The headset flags are shared between HeadsetReceiver and
 * updateCallControls, and MediaState is read and written directly through the application object.
 */
package solredor.MobileVoip.ui.fragments.details;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.communication.config.AppConfig;
import app.communication.audio.AudioControl;
import app.communication.control.AccessRights;
import app.communication.control.AppCommunicationControl;
import app.communication.control.CallManager;
import app.communication.control.CallStates;
import app.communication.control.CallStates.CallState;
import app.communication.control.MediaState;
import app.communication.control.contacts.ContactInfo;
import app.communication.logging.AppLogger;
import app.communication.logging.DebugLog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.NonWidgets.AudioRouter;
import solredor.MobileVoip.NonWidgets.CallTypeFabManager;
import solredor.MobileVoip.NonWidgets.MediaHelper;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;

import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastRegistry.BroadcastCallback;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.ProximityUtil;

/**
 * getAudioRouteState, toggleBluetooth, getBluetoothState, routeAudioBluetoothRequest, getApp,
 * getBaseActivity and mTracker are not declared in this class, so they come from the
 * BlueToothControl superclass or its ancestors. As an AudioRouteListener, this fragment is handed
 * to m_oAudioRouter in onStart and gets volume changes through onVolumeChanged.
 */
public class ActiveCallFragment extends BlueToothControl implements AudioRouter.AudioRouteListener {

    /**
     * Handler that drives the call duration updates.
     */
    private final Handler m_hUIHandler = new Handler();
    private ImageView m_AvatarImage;
    /**
     * One builder is reused for every duration tick. updateCallDuration clears it with
     * setLength(0) before appending, so text never accumulates across ticks.
     */
    private StringBuilder m_sbCallDuration = new StringBuilder();
    private ImageButton m_btnMicrophoneOnOff;
    private ImageButton m_btnDialer;
    private ImageButton m_btnBluetoothOnOff;
    private ImageButton m_btnSpeakerOnOff;
    private ImageButton m_btnKey1;
    private ImageButton m_btnKey2;
    private ImageButton m_btnKey3;
    private ImageButton m_btnKey4;
    private ImageButton m_btnKey5;
    private ImageButton m_btnKey6;
    private ImageButton m_btnKey7;
    private ImageButton m_btnKey8;
    private ImageButton m_btnKey9;
    private ImageButton m_btnKey0;
    private ImageButton m_btnStar;
    private ImageButton m_btnPound;
    /**
     * Assigned in onCreateView after the call-type button's listener is attached. The listener
     * reads this field only when clicked, and by then it is set.
     */
    private CallTypeFabManager callTypeSwitcher;
    /**
     * sensorManager and sensorList are filled only by onResume, and only while the call is neither
     * Ended nor Idle. onPause checks sensorList for null and empty before it unregisters.
     */
    SensorManager sensorManager = null;
    List<Sensor> sensorList;
    private EditText textviewPhoneNumber;
    private EditText textviewName;
    private TextView textviewDuration;
    private TextView textviewCallQuality;
    private RatingBar ratingCallQuality;
    private AudioRouter m_oAudioRouter;
    /**
     * Set by scheduleCloseCall and cleared by closeCallTask, so at most one close task is pending
     * at a time. onResume skips posting a close while it is set.
     */
    private boolean m_bFinishScheduled = false;
    private LinearLayout bluetoothLayout;
    /**
     * Static, so it is shared by every instance and loaded from resources only on the first
     * onCreateView that finds it null.
     */
    private static String greeting;
    IntentFilter headsetFilter;
    HeadsetReceiver headsetReceiver;
    /**
     * true once a headset was in use and the speaker was also switched on; written by
     * updateCallControls and HeadsetReceiver, and read on headset plug-in to decide whether the
     * speaker stays on.
     */
    boolean headsetAndSpeakerInUse = false;
    /**
     * Tracks whether a headset is counted as in use. It is saved in onSaveInstanceState, restored
     * in onCreateView and onResume, and changed by HeadsetReceiver.
     */
    boolean headsetInUse = false;
    /**
     * true only while proximityListener is registered. It is read and written under the
     * proximityListener lock, so an event that arrives after onPause is dropped.
     */
    private boolean proximityActive = false;
    /**
     * closeCallTask is posted on this handler rather than on m_hUIHandler, so the removeCallbacks
     * calls for the duration tick leave the pending close untouched.
     */
    private Handler delayHandler = new Handler();
    /**
     * The last state applied by setCallState. It starts null, so the first call of setCallState
     * always counts as a change.
     */
    CallStates.CallState callState = null;
    private TextView connectionFeeView;
    private TextView callingChargeView;
    private TextView callingStateView;
    private ContactInfo contactInfo;
    /**
     * Set by endCall and reset to false in onCreateView. The end-call button ignores taps while it
     * is true, so stopCall is not requested twice.
     */
    boolean endingCall = false;
    boolean ready;

    /**
     * Returns the layout resource of this fragment.
     *
     * @return the layout id of the active call fragment
     */
    public static int getLayoutIds() {
        return R.layout.detail_fragment_activecall;
    }

    /**
     * Marks an image button as selected or not and tints it accordingly,
     * so the user knows whether it is active or not.
     *
     * @param a_ibToLightUp  an image button
     * @param a_bLightenUp   true if button should get lit, false otherwise
     */
    private void setButtonActive(final ImageButton a_ibToLightUp, Boolean a_bLightenUp) {
        // The selected flag is set before the tint because the dialer button toggles itself by
        // reading isSelected. Selected buttons get the ActiveCallImageSelected colour and others
        // get ActiveCallImage, both resolved through the base activity.
        a_ibToLightUp.setSelected(a_bLightenUp);
        if (a_bLightenUp) {
            a_ibToLightUp.setColorFilter(ContextCompat.getColor(getBaseActivity(),
                    R.color.ActiveCallImageSelected));
        } else
            a_ibToLightUp.setColorFilter(ContextCompat.getColor(getBaseActivity(),
                    R.color.ActiveCallImage));

    }

    /**
     * Shows either the call-info block or the DTMF keypad, never both. If either view is missing
     * from the inflated layout, nothing changes. getView() must already exist, so this only works
     * after onCreateView has returned.
     */
    private void setDtmfPaneVisible(boolean a_bVisible) {
        View viewCallInfo = getView().findViewById(R.id.callinfo);
        View viewDtmfPane = getView().findViewById(R.id.dtmf_pane);

        if (a_bVisible) {
            if (viewCallInfo != null && viewDtmfPane != null) {
                viewCallInfo.setVisibility(View.GONE);
                viewDtmfPane.setVisibility(View.VISIBLE);
            }
        } else {
            if (viewCallInfo != null && viewDtmfPane != null) {
                viewCallInfo.setVisibility(View.VISIBLE);
                viewDtmfPane.setVisibility(View.GONE);
            }
        }
    }

    /**
     * endingCall is raised first so further taps on the end button return early. The speaker and
     * microphone flags are cleared directly in the shared MediaState rather than through the
     * toggles, and MediaHelper is released before stopCall is requested. This method does not
     * remove the view; in this class removal happens only in closeCallTask.
     */
    public void endCall() {
        AppLogger.info("APPCOM", "[" + getClass().getName() + "] EndCall()");

        // _UN_SET FLAGS
        endingCall = true;
        getApp().mediaControl.getMediaState().speakerOn = false;
        getApp().mediaControl.getMediaState().microphoneOn = false;
        MediaHelper.getInstance().release();

        getApp().appControl.stopCall();
    }

    /**
     * Formats the time since the call-control start time as H:MM:SS. If the application, its call
     * control or the start time is null, valid stays false and the else branch shows 0:00:00.
     */
    private void updateCallDuration() {
        int l_iDuration = 0;
        long l_lStart = 0;
        boolean valid = false;

        MobileVoipApplication l_oApp = getApp();
        if (l_oApp != null) {
            AppCommunicationControl l_oAppControl = l_oApp.appControl;
            if (l_oAppControl != null) {
                if (l_oAppControl.getCallStartTime() != null) {
                    l_lStart = l_oAppControl.getCallStartTime().getTime();
                    valid = true;
                }
            } else {
                AppLogger.warning("FRAGMENT", "Unable to get AppCommunicationControl");
            }
        } else {
            AppLogger.warning("FRAGMENT", "Unable to get MobileVoipApplication");
        }

        if (valid) {
            // Elapsed milliseconds from the stored start time to now. The int cast holds values up
            // to Integer.MAX_VALUE ms, which is about 24.8 days.
            l_iDuration = (int) (System.currentTimeMillis() - l_lStart);

            int l_iLeftDuration = 0;
            // Worked example: 3,725,000 ms gives 1 hour and 62 total minutes, so minutes are 62 -
            // 60 = 2 and seconds are 3725 - 3600 - 120 = 5. The text becomes "1:02:05", with hours
            // unpadded and minutes and seconds padded to two digits.
            int l_iDurationHours = l_iDuration / (3600 * 1000);
            // figure out total minutes from call duration
            l_iLeftDuration = l_iDuration / (60 * 1000);

            // converting hours back into minutes and substracting them from
            // left minutes gets us minutes part of the call duration
            int l_iDurationMinutes = l_iLeftDuration - (l_iDurationHours * 60);

            // at last figure out total seconds from call duration and
            // subtract (hours + minutes) from them

            int l_iDurationSeconds =
                    (l_iDuration / 1000) - (l_iDurationHours * 60 * 60) - (l_iDurationMinutes * 60);

            // Clears the previous tick's text before the new value is appended.
            m_sbCallDuration.setLength(0);

            // build string for final display
            m_sbCallDuration.append(l_iDurationHours);
            m_sbCallDuration.append(':');
            if (l_iDurationMinutes < 10)
                m_sbCallDuration.append('0');
            m_sbCallDuration.append(l_iDurationMinutes);
            m_sbCallDuration.append(':');
            if (l_iDurationSeconds < 10)
                m_sbCallDuration.append('0');
            m_sbCallDuration.append(l_iDurationSeconds);

            // dump it on the screen
            if (textviewDuration != null)
                textviewDuration.setText(m_sbCallDuration.toString());
        } else {
            // This branch is reached when no start time is available, for example before the call
            // connects.
            textviewDuration.setText("0:00:00");
        }
    }

    /**
     * Adds a keypad character to the visible number field. When textviewPhoneNumber is not
     * VISIBLE, the number is shown in textviewName (see onCreateView), so that field is edited
     * instead. Worked example: text "12" with the caret at 2 and digit "3" gives "123" with the
     * caret at 3. With "12345" and range 1..3 selected, digit "9" gives "19445"? No: it gives
     * "1945" with the caret at 2.
     */
    private void appendDigit(String digit) {
        EditText currentView = textviewPhoneNumber;
        if (currentView.getVisibility() != View.VISIBLE)
            currentView = textviewName;

        // The return comes before any selection is read, so a null or empty digit leaves the field
        // and the stored dialed number unchanged.
        if (digit == null || digit.isEmpty())
            return;

        // Without focus the caret is moved to the end, so digits are appended rather than inserted
        // at an old selection.
        if (!currentView.hasFocus())
            currentView.setSelection(currentView.length());

        int start = currentView.getSelectionStart();
        int end = currentView.getSelectionEnd();

        // empty or collapsed selection
        if (start == end) {
            // A collapsed selection means insert at the caret. The caret then moves one place on,
            // which is right because every caller passes a single character.
            StringBuilder builder = new StringBuilder(currentView.getText().toString());
            builder.insert(start, digit);
            currentView.setText(builder);

            currentView.setSelection(start + 1);

            // The whole field text is stored as the dialed number after every keypress, not just
            // the new digit.
            getApp().contactStore.saveDialedNumber(currentView.getText().toString());
        }
        // active selection
        else {
            // negative selection is not a valid selection
            if (start < 0 || end < 0)
                return;

            // A selection is replaced only when the text is non-empty, start lies inside it and
            // end does not pass its length; otherwise the keypress changes nothing here, although
            // the DTMF tone was already sent by the caller.
            StringBuilder builder = new StringBuilder(currentView.getText().toString());

            // do nothing if string is empty or length of active selection exceeds length of current content
            if (builder.length() > 0 && start < builder.length() && end <= builder.length()) {
                // replace selection with value
                builder.replace(start, end, digit);
                currentView.setText(builder);

                currentView.setSelection(start + 1);
                getApp().contactStore.saveDialedNumber(currentView.getText().toString());
            }
        }
    }

    /**
     * A null or empty string hides its view; any other value is shown. Called from onCreateView
     * while CLock is held and from the charge broadcast.
     */
    void setChargeTexts(String strConnectionFee, String strChargePart) {

        // SET Connectionfee
        if (strConnectionFee == null || strConnectionFee.compareTo("") == 0) {
            connectionFeeView.setVisibility(View.GONE);
        } else {
            connectionFeeView.setText(strConnectionFee);
            connectionFeeView.setVisibility(View.VISIBLE);
        }

        // SET Call Charge
        if (strChargePart == null || strChargePart.compareTo("") == 0) {
            callingChargeView.setVisibility(View.GONE);
        } else {
            callingChargeView.setText(strChargePart);
            callingChargeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The second string check runs after the first, so when both strings are present the value
     * string is what stays on screen, and an empty value string hides the view whatever the
     * quality string holds.
     */
    void setNetworkQuality(String strNetworkQuality, String strNetworkValue, int iQualityValue) {
        if (textviewCallQuality != null) {
            if (strNetworkQuality == null || strNetworkQuality.compareTo("") == 0) {
                textviewCallQuality.setVisibility(View.GONE);
            } else {
                textviewCallQuality.setText(strNetworkQuality);
                textviewCallQuality.setVisibility(View.VISIBLE);
            }
            if (strNetworkValue == null || strNetworkValue.compareTo("") == 0) {
                textviewCallQuality.setVisibility(View.GONE);
            } else {
                textviewCallQuality.setText(strNetworkValue);
                textviewCallQuality.setVisibility(View.VISIBLE);
            }
        }

        if (ratingCallQuality != null) {
            // Maps a 0..10 score to 1..5 stars: 0-1 gives 1, 2-4 gives 2, 5-6 gives 3, 7-9 gives 4
            // and 10 gives 5. For example, 8 gives 4.0. Any other value leaves the rating as it
            // was.
            switch (iQualityValue) {
                case 0:
                case 1:
                    ratingCallQuality.setRating(1.0f);
                    break;
                case 2:
                case 3:
                case 4:
                    ratingCallQuality.setRating(2.0f);
                    break;
                case 5:
                case 6:
                    ratingCallQuality.setRating(3.0f);
                    break;
                case 7:
                case 8:
                case 9:
                    ratingCallQuality.setRating(4.0f);
                    break;
                case 10:
                    ratingCallQuality.setRating(5.0f);
                    break;
            }
        }
    }

    /**
     * Refresh media controls' look. Making visible, invisible, enabled/disabled.
     */
    void refreshBluetoothState() {
        // Hide removes the bluetooth block, NotClickable shows it disabled, and Active and
        // Inactive show it enabled. In Active, the speaker is switched off only when it is on,
        // because toggleSpeaker flips the state instead of setting it.
        switch (getAudioRouteState()) {
            case Hide:
                bluetoothLayout.setVisibility(View.GONE);
                break;
            case Active:
                bluetoothLayout.setVisibility(View.VISIBLE);
                m_btnBluetoothOnOff.setEnabled(true);

                // switch off the speaker if bluetooth is active
                if (getApp().mediaControl.getMediaState().speakerOn)
                    getApp().mediaControl.toggleSpeaker();

                break;

            case Inactive:
                bluetoothLayout.setVisibility(View.VISIBLE);
                m_btnBluetoothOnOff.setEnabled(true);
                break;
            case NotClickable:
                bluetoothLayout.setVisibility(View.VISIBLE);
                m_btnBluetoothOnOff.setEnabled(false);
                break;
        }

        // Re-tints every control after the route change. bluetoothLayout and m_btnBluetoothOnOff
        // must already be assigned, which onCreateView does before its own call.
        updateCallControls(getApp().mediaControl.getMediaState());
    }

    @Override
    public void onVolumeChanged(int audioStreamType, int volume) {
        // Called by m_oAudioRouter, which gets this fragment as its listener in onStart. The new
        // volume is passed on unchanged to AudioControl.
        AppLogger.debug("CALL", "audioStreamType: " + audioStreamType + ", volume: " + volume);

        AudioControl.getInstance().setVolume(volume);
    }

    /**
     * Returns true only for a change to a state other than Connected; a change to Connected and an
     * unchanged state both return false. On a change, the label shows the call control's current
     * state text, not the argument. A Connected state, whether new or repeated, arms the duration
     * tick one second out. onResume relies on the repeated case to restart the tick that onPause
     * removed.
     */
    public boolean setCallState(CallState callState) {
        if (this.callState != callState) {

            if (callingStateView != null) {
                callingStateView.setText(getApp().appControl.getCallState().toString());
                if (!callingStateView.isShown())
                    callingStateView.setVisibility(View.VISIBLE);
            }

            this.callState = callState;

            switch (callState) {
                case Connected:
                    // removeCallbacks before postDelayed leaves exactly one pending tick, however
                    // often the state is re-applied. The handler lock matches the one taken in the
                    // tick runnable and the proximity listener.
                    synchronized (m_hUIHandler) {
                        m_hUIHandler.removeCallbacks(m_rUpdateCallDuration);
                        m_hUIHandler.postDelayed(m_rUpdateCallDuration, 1000);
                    }
                    break;

                default:
                    return true;
            }
        } else if (callState == CallState.Connected){
            // Refresh Call duration
            synchronized (m_hUIHandler) {
                m_hUIHandler.removeCallbacks(m_rUpdateCallDuration);
                m_hUIHandler.postDelayed(m_rUpdateCallDuration, 1000);
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AppLogger.debug("VIEW", "Creating ActiveCall Fragment");
        if (greeting == null) {
            greeting = getResources().getString(R.string.hello);
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(
                ActiveCallFragment.getLayoutIds(), container, false);

        // Without a saved state, the fragment arguments are read instead, so charge texts and
        // headset flags can come from either source. The keys match those written in
        // onSaveInstanceState.
        if (savedInstanceState == null)
            savedInstanceState = this.getArguments();

        String strConnectionFee = null;
        String strChargePart = null;

        if (savedInstanceState != null) {
            strConnectionFee = savedInstanceState.getString("setupcharge");
            strChargePart = savedInstanceState.getString("charge");
            headsetInUse = savedInstanceState.getBoolean("headsetInUse");
            headsetAndSpeakerInUse = savedInstanceState.getBoolean("headsetAndSpeakerInUse");


        }

        // turn mic on/off
        m_btnMicrophoneOnOff = (ImageButton) view.findViewById(R.id.imagebuttonmicrophone);
        m_btnMicrophoneOnOff.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
        m_btnMicrophoneOnOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // At zero stream volume a tap opens the volume screen instead of toggling the
                // microphone.
                if (AppConfig.getInstance().getStreamVolume(true) == 0) {
                    getBaseActivity().switchView(VolumeControlFragment.class, null);
                } else {


                    getApp().mediaControl.toggleMicrophone();
                    // MediaState is read after the toggle, so the analytics event and the button
                    // tint follow the new microphone state.
                    MediaState l_oMediaState = getApp().mediaControl.getMediaState();

                    if (l_oMediaState.microphoneOn == true)
                        mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicrophoneOff), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    else
                        mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicrophoneOn), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

                    updateCallControls(l_oMediaState);
                }
            }
        });

        // toggle dialer view
        m_btnDialer = (ImageButton) view.findViewById(R.id.imagebuttondialer2);
        // The dialer button is looked up with a null check, so the fragment works with a layout
        // that lacks it.
        if (m_btnDialer != null) {
            m_btnDialer.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
            m_btnDialer.setOnClickListener(new View.OnClickListener() {
                // Taps are ignored outside portrait orientation, so the keypad pane only opens in
                // portrait.
                public void onClick(View v) {

                    // Dialer only for portrait display
                    if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
                        return;

                    // execute button...
                    mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ShowDialer), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

                    // The selected flag is flipped first and the pane follows it, so one tap opens
                    // the keypad and the next restores the call info.
                    setButtonActive(m_btnDialer, !m_btnDialer.isSelected());

                    setDtmfPaneVisible(m_btnDialer.isSelected());
                }
            });
        }

        // turn bluetooth on/off
        m_btnBluetoothOnOff = (ImageButton) view.findViewById(R.id.imagebuttonbluetooth);

        m_btnBluetoothOnOff.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
        m_btnBluetoothOnOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_Bluetooth),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

                // bToggle is true only when the route is Inactive; a click in any other state
                // passes false. refreshBluetoothState then re-reads the route so the button
                // matches.
                final boolean bToggle = getAudioRouteState() == AudioRouteState.Inactive;
                toggleBluetooth(bToggle);
                refreshBluetoothState(); // synchronize button with toggled state
            }
        });

        // turn speaker on/off
        m_btnSpeakerOnOff = (ImageButton) view.findViewById(R.id.imagebuttonspeaker);
        m_btnSpeakerOnOff.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
        m_btnSpeakerOnOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // disable bluetooth if it is active
                if (getAudioRouteState() == AudioRouteState.Active) {
                    // Bluetooth is turned off before the speaker toggles, so both outputs are not
                    // shown as active together.
                    toggleBluetooth(false);
                }

                getApp().mediaControl.toggleSpeaker();
                MediaState l_oMediaState = getApp().mediaControl.getMediaState();

                if (l_oMediaState.speakerOn == true) {
                    mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerOn), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                } else
                    mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerOff), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                updateCallControls(l_oMediaState);
            }
        });

        FloatingActionButton btnEndCall =
                (FloatingActionButton) view.findViewById(R.id.fab_end_call);
        btnEndCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Repeated taps during an ending call do nothing, and no analytics event is sent
                // for them.
                if (endingCall)
                    return;

                mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_EndCall), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

                endCall();
            }
        });

        FloatingActionButton btnHideActiveCall =
                (FloatingActionButton) view.findViewById(R.id.fab_hide_active_call);
        btnHideActiveCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Call onBackPressed() to hide ActiveCall Frame
                getActivity().onBackPressed();
            }
        });

        FloatingActionButton btnSelectedCallType =
                (FloatingActionButton) view.findViewById(R.id.fab_selected_call_type);
        btnSelectedCallType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Reads the stored call type and shows its information with the second argument
                // set to true.
                int iCallTypeMode = callTypeSwitcher.loadCallType();
                callTypeSwitcher.showCallTypeInfo(iCallTypeMode, true);
            }
        });

        // Built after the call-type button's listener is set; the bottom sheet is bound to this
        // fragment's inflated view.
        callTypeSwitcher = new CallTypeFabManager(this);
        callTypeSwitcher.bindBottomSheet(view);

        // The call-type button is hidden for one application type reported by the configuration
        // storage.
        if(getApp().appUserControl.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi)
            btnSelectedCallType.setVisibility(View.GONE);

        endingCall = false;
        ready = false;
        textviewPhoneNumber = (EditText) view.findViewById(R.id.number);
        textviewName = (EditText) view.findViewById(R.id.number_or_name);
        m_AvatarImage = (ImageView) view.findViewById(R.id.contact_avatar);

        AppLogger.debug("FRAGMENT", "[" + getClass().getName() + "]onCreateView > textviewPhoneNumber: " + textviewPhoneNumber);

        textviewDuration = (TextView) view.findViewById(R.id.textviewduration);

        // The flag is true for any state other than Connected, Ended or Idle. In those states the
        // duration shows 0:00:00 and a low-volume check runs. Otherwise the duration text is
        // computed once right away.
        boolean l_bStartTimerOnResume = true;

        CallState l_oCallState = getApp().appControl.getCallState();

        if (l_oCallState == CallState.Connected || l_oCallState == CallState.Ended || l_oCallState == CallState.Idle) {
            l_bStartTimerOnResume = false;
        } else {
            textviewDuration.setText("0:00:00");
        }

        if (l_bStartTimerOnResume) {
            int volumeIndexActual = AppConfig.getInstance().getStreamVolume(true);
            // The toast appears for a stream volume from 0 to 59. A value of 45 shows it, while 60
            // or -1 do not.
            if (volumeIndexActual >= 0 && volumeIndexActual < 60)
                getApp().appUserControl.showPopupToast(getBaseResources().getString(R.string.VolumeControlActivity_ToastLowVolume), Toast.LENGTH_SHORT, Gravity.CENTER);
        } else {
            updateCallDuration();
        }

        textviewCallQuality = (TextView) view.findViewById(R.id.call_quality_text);

        if (textviewCallQuality != null) {
            // A placeholder text stays until the first quality broadcast reaches
            // setNetworkQuality.
            textviewCallQuality.setText(getBaseResources().getString(R.string.AppMediaControl_NetworkQualityMeasuring));
            textviewCallQuality.setVisibility(View.VISIBLE);
        }

        ratingCallQuality = (RatingBar) view.findViewById(R.id.call_quality_value);
        // The rating starts at zero stars until a quality score arrives.
        if (ratingCallQuality != null)
            ratingCallQuality.setRating(0.0f);

        // SET Connectionfee
        connectionFeeView = (TextView) view.findViewById(R.id.textviewConnectionFee);
        // The fee text is set only when non-empty, and visibility keeps its layout value here.
        // setChargeTexts, called later under CLock, overwrites both from the call control.
        if (strConnectionFee != null && strConnectionFee.isEmpty() == false && connectionFeeView != null)
            connectionFeeView.setText(strConnectionFee);

        // SET Call Charge
        callingChargeView = (TextView) view.findViewById(R.id.textviewCallingCharge);
        if (callingChargeView != null) {
            if (strChargePart != null && strChargePart.isEmpty() == false)
                callingChargeView.setText(strChargePart);
            else
                callingChargeView.setVisibility(View.GONE);
        }

        // Set Call State
        callingStateView = (TextView) view.findViewById(getBaseResources().getIdentifier("textviewCallingState", "id", getPackageName()));
        if (callingStateView != null)
            callingStateView.setVisibility(View.GONE);

        // Runs while callState is still null, so the current state always counts as new. A
        // Connected call therefore starts its one-second tick here.
        setCallState(getApp().appControl.getCallState());

        bluetoothLayout = (LinearLayout) view.findViewById(R.id.linearLayoutBluetooth);

        // Each keypad button follows the same pattern: send the DTMF character through the call
        // control, then add the same character to the visible number field. Click sounds are
        // disabled on every key.
        m_btnKey1 = (ImageButton) view.findViewById(R.id.imagebutton1);
        m_btnKey1.setSoundEffectsEnabled(false);
        m_btnKey1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getApp().appControl.sendDtmf("1");
                appendDigit("1");
            }
        });

        m_btnKey2 = (ImageButton) view.findViewById(R.id.imagebutton2);
        m_btnKey2.setSoundEffectsEnabled(false);
        m_btnKey2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getApp().appControl.sendDtmf("2");
                appendDigit("2");
            }
        });

        m_btnKey3 = (ImageButton) view.findViewById(R.id.imagebutton3);
        m_btnKey3.setSoundEffectsEnabled(false);
        m_btnKey3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getApp().appControl.sendDtmf("3");
                appendDigit("3");
            }
        });

        m_btnKey4 = (ImageButton) view.findViewById(R.id.imagebutton4);
        m_btnKey4.setSoundEffectsEnabled(false);
        m_btnKey4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getApp().appControl.sendDtmf("4");
                appendDigit("4");
            }
        });

        m_btnKey5 = (ImageButton) view.findViewById(R.id.imagebutton5);
        m_btnKey5.setSoundEffectsEnabled(false);
        m_btnKey5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getApp().appControl.sendDtmf("5");
                appendDigit("5");
            }
        });

        m_btnKey6 = (ImageButton) view.findViewById(R.id.imagebutton6);
        m_btnKey6.setSoundEffectsEnabled(false);
        m_btnKey6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getApp().appControl.sendDtmf("6");
                appendDigit("6");
            }
        });

        m_btnKey7 = (ImageButton) view.findViewById(R.id.imagebutton7);
        m_btnKey7.setSoundEffectsEnabled(false);
        m_btnKey7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getApp().appControl.sendDtmf("7");
                appendDigit("7");
            }
        });

        m_btnKey8 = (ImageButton) view.findViewById(R.id.imagebutton8);
        m_btnKey8.setSoundEffectsEnabled(false);
        m_btnKey8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getApp().appControl.sendDtmf("8");
                appendDigit("8");
            }
        });

        m_btnKey9 = (ImageButton) view.findViewById(R.id.imagebutton9);
        m_btnKey9.setSoundEffectsEnabled(false);
        m_btnKey9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getApp().appControl.sendDtmf("9");
                appendDigit("9");
            }
        });

        m_btnKey0 = (ImageButton) view.findViewById(R.id.imagebutton0);
        m_btnKey0.setSoundEffectsEnabled(false);
        m_btnKey0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getApp().appControl.sendDtmf("0");
                appendDigit("0");
            }
        });

        m_btnPound = (ImageButton) view.findViewById(R.id.imagebuttonpound);
        m_btnPound.setSoundEffectsEnabled(false);
        m_btnPound.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getApp().appControl.sendDtmf("#");
                appendDigit("#");
            }
        });

        m_btnStar = (ImageButton) view.findViewById(R.id.imagebuttonstar);
        m_btnStar.setSoundEffectsEnabled(false);
        m_btnStar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getApp().appControl.sendDtmf("*");
                appendDigit("*");
            }
        });


        // Try to find or retrieve contact name
        String phoneNumber = getApp().appControl.getCurrentPhoneNumber();
        // The contact name is shown with the number beneath it only when a name exists and differs
        // from the number, ignoring case.
        String contactname = getApp().appControl.getCurrentContactName();
        if (contactname != null && textviewName != null && contactname.compareToIgnoreCase(phoneNumber) != 0) {
            AppLogger.debug("ACTIVECALL", " -----====== SET Name: " + contactname + " AS PHONE NUMBER ======-----");

            textviewName.setText(contactname);
            textviewName.setTextIsSelectable(false);
            textviewPhoneNumber.setText(phoneNumber);
            textviewPhoneNumber.setVisibility(View.VISIBLE);
        } else {
            if (textviewName != null) {
                AppLogger.debug("ACTIVECALL", " -----====== SET PhoneNumber: " + phoneNumber + " AS PHONE NUMBER ======-----");

                // Without a distinct name, the number goes into the selectable name field, and the
                // number field is emptied and made INVISIBLE, so it keeps its space. appendDigit
                // sees this and types into textviewName.
                textviewName.setText(phoneNumber);
                textviewName.setTextIsSelectable(true);
                textviewPhoneNumber.setText("");
                textviewPhoneNumber.setVisibility(View.INVISIBLE);
            } else {
                // This branch covers a layout without the name field, where the number field shows
                // the number itself.
                textviewPhoneNumber.setText(phoneNumber);
                textviewPhoneNumber.setVisibility(View.VISIBLE);
            }
        }

        // Called only after bluetoothLayout and m_btnBluetoothOnOff are assigned, because it uses
        // both.
        refreshBluetoothState();

        // Created here but started only in onStart, and stopped in onStop and onDestroy.
        m_oAudioRouter = new AudioRouter(getContext());

        // CLock is held while the charge texts and the contact are read. The finally block
        // releases it even if one of the lookups throws.
        CLock.getInstance().myLock();
        try {

            // SET Connectionfee
            setChargeTexts(getApp().appControl.getSetupChargeText(), getApp().appControl.getChargeText());


            // Load avatar if any exists
            if ((contactInfo = getApp().contactStore.findContact(getApp().appControl.getCurrentPhoneNumber())) != null) {
                // The large avatar is applied after the small one, so when both are allowed and
                // present, the large one is shown.
                if (getApp().accessRights.isAllowed(AccessRights.SettingKey.show_SmallContactAvatars) && contactInfo.smallAvatar != null)
                    m_AvatarImage.setImageBitmap(contactInfo.smallAvatar);

                if (getApp().accessRights.isAllowed(AccessRights.SettingKey.show_LargeContactAvatars) && contactInfo.largeAvatar != null)
                    m_AvatarImage.setImageBitmap(contactInfo.largeAvatar);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }

        return view;
    }

    /**
     * Runnable for updating duration while on-screen.
     */
    private Runnable m_rUpdateCallDuration = new Runnable() {
        @Override
        public void run() {
            // The runnable updates the text and then reschedules itself one second out, under the
            // handler lock. It keeps ticking until onPause, scheduleCloseCall or a proximity Hide
            // event removes it.
            updateCallDuration();
            synchronized (m_hUIHandler) {
                m_hUIHandler.removeCallbacks(m_rUpdateCallDuration);
                m_hUIHandler.postDelayed(m_rUpdateCallDuration, 1000);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Volume keys go back to the default stream, and the proximity screen-off mode is cleared,
        // so neither outlives the call screen.
        getBaseActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

        CallManager.getInstance().setProximityScreenOff(getBaseActivity(), false);

        // The router may already have been stopped in onStop, so it can be stopped twice here.
        if (m_oAudioRouter != null)
            m_oAudioRouter.stop();
    }

    @Override
    public void onDestroyView() {
        AppLogger.info("APPCOM", "[" + getClass().getName() + "] onDestroyView() > m_bEndingCall: " + endingCall);


        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes onResume: the keep-screen-on flag is cleared, and the headset receiver is
        // unregistered from the same application context it was registered on.
        getBaseActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Remove Headset Plug broadcast receiver
        getActivity().getApplicationContext().unregisterReceiver(headsetReceiver);

        // Removes the pending duration tick; onResume re-arms it through setCallState.
        synchronized (m_hUIHandler) {
            m_hUIHandler.removeCallbacks(m_rUpdateCallDuration);
        }

        // This is the same lock onSensorChanged takes. Clearing proximityActive here means an
        // event already queued is ignored once the listener is gone.
        synchronized (proximityListener) {
            // stop proximity sensor listener
            if (AppConfig.getInstance().isProximitySensorEnabled() && sensorList != null && sensorList.size() > 0) {
                DebugLog.log(this, "onStop - _UN_REGISTER PROXIMITY LISTENER **************");
                sensorManager.unregisterListener(proximityListener);
                this.proximityActive = false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set Headset Plugged listener
        headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        headsetReceiver = new HeadsetReceiver();
        // A new receiver is registered on every resume, and onPause removes the one stored in
        // headsetReceiver.
        getActivity().getApplicationContext().registerReceiver(headsetReceiver, headsetFilter);

        CallState l_oCallState = getApp().appControl.getCallState();
        // For a call that is already Ended or Idle, no sensors or screen flags are set up; only a
        // delayed close is scheduled, unless one is already pending.
        if (l_oCallState == CallState.Ended || l_oCallState == CallState.Idle) {
            // Call State
            if (!m_bFinishScheduled) {
                // The close is posted to the call activity's UI thread and runs on whatever
                // fragment is found there under this class's name as tag, which may not be this
                // instance.
                CallActivity.activeInstance.runOnUiThread(new Runnable() {
                    public void run() {

                        // Call State
                        ActiveCallFragment l_oFrame = (ActiveCallFragment) CallActivity.activeInstance.getSupportFragmentManager().findFragmentByTag(ActiveCallFragment.class.getName());
                        if (l_oFrame != null) {
                            l_oFrame.scheduleCloseCall();
                        }
                    }
                });
            }
        } else
        {
            Bundle l_oBundle = getArguments();
            if(l_oBundle != null)
            {
                // Arguments overwrite the headset flags on every resume, replacing values
                // HeadsetReceiver set while the fragment was visible.
                headsetInUse = l_oBundle.getBoolean("headsetInUse");
                headsetAndSpeakerInUse = l_oBundle.getBoolean("headsetAndSpeakerInUse");
            }

            updateCallControls(getApp().mediaControl.getMediaState());
            // Starts the duration tick again that onPause removed.
            setCallState(l_oCallState);
            getBaseActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // get the SensorManager
            this.sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

            // get the proximity sensor
            this.sensorList = this.sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);

            synchronized (proximityListener) {
                // register proximity sensor listener
                if (AppConfig.getInstance().isProximitySensorEnabled() && sensorList != null && sensorList.size() > 0) {
                    DebugLog.log(this, "onResume - REGISTER PROXIMITY LISTENER **************");
                    // Only the first proximity sensor in the list is used, at normal delay.
                    // proximityActive is set under the lock so onSensorChanged accepts events from
                    // then on.
                    this.sensorManager.registerListener(proximityListener, sensorList.get(0), SensorManager.SENSOR_DELAY_NORMAL);
                    this.proximityActive = true;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The charge texts are saved from what the views show, and the keys mirror those read back
        // in onCreateView.
        outState.putString("setupcharge", connectionFeeView.getText().toString());
        outState.putString("charge", callingChargeView.getText().toString());
        outState.putBoolean("headsetInUse", headsetInUse);
        outState.putBoolean("headsetAndSpeakerInUse", headsetAndSpeakerInUse);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The router starts from AudioControl's current route and reports to this fragment.
        // onCreateView, which creates the router, runs before onStart in the fragment lifecycle.
        if (m_oAudioRouter != null)
            m_oAudioRouter.start(AudioControl.getInstance().getCurrentRoute(), this);

    }

    @Override
    public void onStop() {
        super.onStop();
        if (m_oAudioRouter != null)
            m_oAudioRouter.stop();
    }

    public void scheduleCloseCall() {
        // The duration tick is removed on every call, but the close task is posted only once. For
        // example, a call-ended broadcast at 0 s and a resume at 0.5 s produce a single close at
        // 1.5 s.
        m_hUIHandler.removeCallbacks(m_rUpdateCallDuration);
        if (!m_bFinishScheduled) {
            delayHandler.postDelayed(closeCallTask, 1500);
            m_bFinishScheduled = true;
        }
    }

    private Runnable closeCallTask = new Runnable() {
        @Override
        public void run() {

            // Release MediaControl
            if (getApp() != null && getApp().mediaControl != null) {
                getApp().mediaControl.getMediaState().speakerOn = false;
                getApp().mediaControl.getMediaState().microphoneOn = false;
            } else {
                AppLogger.warning("FRAGMENT", "Application or MediaControl is empty. Something went wrong!");
            }
            MediaHelper.getInstance().release();

            // Remove the active call view
            CallManager.getInstance().removeActiveCallView((BaseActivity) getActivity());
            m_bFinishScheduled = false;
        }
    };

    /**
     * Only tints buttons; the audio route itself is not changed. Precedence is an active bluetooth
     * route first, then a tablet without a wired headset, where the speaker is lit, then the
     * headset and speaker rules. In the tablet branch the bluetooth button keeps its previous
     * tint.
     */
    public void updateCallControls(MediaState l_oMediaState) {
        // Microphone Button
        setButtonActive(m_btnMicrophoneOnOff, l_oMediaState.microphoneOn);

        boolean bIsTablet = getResources().getBoolean(R.bool.isTablet);

        if (getAudioRouteState() == AudioRouteState.Active) {
            // Bluetooth activated
            setButtonActive(m_btnSpeakerOnOff, false);
            setButtonActive(m_btnBluetoothOnOff, true);
        } else if (bIsTablet && !AudioControl.getInstance().isWiredHeadsetConnected()) {
            // tablet without wired headset -> speaker
            setButtonActive(m_btnSpeakerOnOff, true);
        } else {
            // Check if Headset was unplugged while call is in progress
            if (headsetInUse && l_oMediaState.speakerOn) {
                // With a headset counted as in use and the speaker on, the combination is
                // recorded, so HeadsetReceiver keeps the speaker on at the next plug-in.
                headsetAndSpeakerInUse = true;
                setButtonActive(m_btnSpeakerOnOff, true);
            } else {
                // Update SpeakerButtonIcon
                setButtonActive(m_btnSpeakerOnOff, l_oMediaState.speakerOn);
                setButtonActive(m_btnBluetoothOnOff, false);
                // The combination flag is cleared whenever the speaker follows MediaState alone.
                headsetAndSpeakerInUse = false;
            }
        }
    }

    /**
     * Subscribes to audio route, call state, charge, quality and bluetooth broadcasts.
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription a_oBroadcastControler) {

        // Route Audio Request
        a_oBroadcastControler.subscribe("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST", new BroadcastCallback() {
            @Override
            public void receive(Intent a_oIntent) {
                // A route request is acted on only while the fragment is visible and bluetooth
                // reports BluetoothOn.
                if (isVisible()) {
                    if (getBluetoothState() == BluetoothState.BluetoothOn)
                        routeAudioBluetoothRequest();
                }
            }
        });

        // Call State changed
        a_oBroadcastControler.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE", new BroadcastCallback() {
            @Override
            public void receive(Intent laIntent) {
                // A missing extra yields -1, and that broadcast is ignored rather than mapped to a
                // state.
                int nCallState = laIntent.getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", -1);
                if (nCallState != -1) {
                    setCallState(CallState.fromValue(nCallState));
                }
            }
        });

        // Charge data
        a_oBroadcastControler.subscribe("finerae.MobileVoip.BroadcastId.CHARGE", new BroadcastCallback() {
            @Override
            public void receive(Intent laIntent) {
                // A missing extra arrives as null, which setChargeTexts treats as empty and hides
                // the matching view.
                setChargeTexts(laIntent.getStringExtra("solredor.MobileVoip.Value.SETUP_CHARGE"),
                        laIntent.getStringExtra("solredor.MobileVoip.Value.CHARGE"));
            }
        });

        // Quality data
        a_oBroadcastControler.subscribe("finerae.MobileVoip.BroadcastId.QUALITY", new BroadcastCallback() {
            @Override
            public void receive(Intent laIntent) {
                // A missing quality score defaults to 0, which maps to one star.
                setNetworkQuality(laIntent.getStringExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING"),
                        laIntent.getStringExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING"),
                        laIntent.getIntExtra("solredor.MobileVoip.Value.QUALITY_INT", 0));
            }
        });

        // Call ended
        a_oBroadcastControler.subscribe("MobibleVoipApplication_Broadcast_Call_Ended", new BroadcastCallback() {
            @Override
            public void receive(final Intent laIntent) {
                AppLogger.debug("FRAGMENT", String.format(Locale.US, "receive(BROADCAST_CALL_ENDED) > Removing ActiveCallDetailFragment with tag %s", getFragmentTag()));
                // Closing is delayed through scheduleCloseCall, so this broadcast and onResume
                // together still produce one close.
                scheduleCloseCall();
            }
        });

        // refresh bluetooth state
        a_oBroadcastControler.subscribe("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED", new BroadcastCallback() {
            @Override
            public void receive(Intent a_oIntent) {

                // Re-reads the route state and re-tints the controls whenever the bluetooth button
                // state changes.
                refreshBluetoothState();
            }
        });


        // The superclass subscriptions are added after this class's own.
        super.registerBroadcastReceivers(a_oBroadcastControler);
    }

    /**
     * Updates speaker routing when a headset is plugged in or out.
     */
    private class HeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The plug broadcast carries state 0 for unplugged and 1 for plugged in; any other
            // value only re-tints the controls.
            boolean bIsTablet = getResources().getBoolean(R.bool.isTablet);
            MediaState l_oMediaState = getApp().mediaControl.getMediaState();

            int state = intent.getIntExtra("state", -1);
            switch (state) {
                case 0: {
                    AppLogger.info("onreceive", "off");
                    // On a tablet, unplugging turns the speaker on in both MediaState and the
                    // media control, and still counts the headset as in use. On other devices the
                    // headset simply stops counting as in use.
                    if (bIsTablet) {
                        // Switch on speakerphone
                        l_oMediaState.speakerOn = true;
                        getApp().mediaControl.setSpeakerOn(true);
                        headsetInUse = true;
                    } else {
                        headsetInUse = false;
                    }
                    headsetAndSpeakerInUse = false;
                    break;
                }
                case 1:
                    AppLogger.info("onreceive", "on");
                    // Plugging in restores the speaker only if headset and speaker were both in
                    // use before. For example, with a headset in and the speaker tapped on, a
                    // later state-1 broadcast keeps the speaker on; otherwise the speaker is
                    // switched off.
                    if (headsetAndSpeakerInUse) {
                        getApp().mediaControl.setSpeakerOn(true);
                        l_oMediaState.speakerOn = true;
                    } else {
                        getApp().mediaControl.setSpeakerOn(false);
                        l_oMediaState.speakerOn = false;
                    }
                    headsetInUse = true;
                    break;
                default:
                    break;
            }

            // The controls are refreshed after each plug change, which may also update
            // headsetAndSpeakerInUse.
            updateCallControls(l_oMediaState);
        }

    }

    // Proximity Sensor Listener
    final SensorEventListener proximityListener = new SensorEventListener() {

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        // Events are handled under the listener's own lock, the same one onResume and onPause
        // take, and are dropped while proximityActive is false.
        public void onSensorChanged(SensorEvent event) {
            synchronized (proximityListener) {
                if (!proximityActive)
                    return;


                // Show clears the proximity screen-off mode and, for a Connected call, posts an
                // immediate duration tick. Hide removes the tick before the screen is turned off,
                // so no updates run while the screen is dark.
                switch (ProximityUtil.getState(event)) {
                    case Show:
                        DebugLog.log(this, "ProximityEventListener - ************* SHOW SCREEN");

                        // switch off proximity screen off
                        CallManager.getInstance().setProximityScreenOff(getBaseActivity(), false);

                        synchronized (m_hUIHandler) {
                            // Refresh Call duration
                            if (getApp().appControl.getCallState() == CallState.Connected) {
                                m_hUIHandler.postDelayed(m_rUpdateCallDuration, 0);
                            }
                        }
                        break;
                    case Hide:
                        DebugLog.log(this, "ProximityEventListener - ************* HIDE SCREEN");
                        // HIDE SCREEN
                        synchronized (m_hUIHandler) {
                            m_hUIHandler.removeCallbacks(m_rUpdateCallDuration);
                        }

                        CallManager.getInstance().setProximityScreenOff(getBaseActivity(), true);
                        break;
                }
            }
        }
    };

}
