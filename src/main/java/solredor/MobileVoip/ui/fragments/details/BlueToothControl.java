/*
 * Abstract fragment base that tracks whether Bluetooth audio is wanted (bluetoothState) and where
 * audio is routed (audioRouteState), switching AudioManager between Bluetooth SCO and the phone.
 * onCreate looks up the adapter and sets both states from whether an A2DP device is connected. It
 * also registers a receiver for A2DP connection changes that re-routes audio only while
 * bluetoothState is on, and onDestroy unregisters that receiver. toggleBluetooth is the entry
 * point for the user's choice. Resumes, switches to the phone, and connected Bluetooth switches
 * each send a state-changed broadcast with no extras, so listeners re-read the getters.
 */
package solredor.MobileVoip.ui.fragments.details;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import app.communication.logging.AppLogger;
import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

@TargetApi(14)
public abstract class BlueToothControl extends BaseFragment {
	/**
	 * The user's choice of Bluetooth audio; the code value is stored but not read.
	 */
	public enum BluetoothState
	{
		BluetoothOn (0),
		BluetoothOff (1);
		@SuppressWarnings("unused")
		private final int code;
		private BluetoothState(int c){
			code=c;
		}
	}

	/**
	 * Hide when there is no usable adapter, Active when audio goes to Bluetooth, Inactive
	 * otherwise; NotClickable is never assigned in this class.
	 */
	public enum AudioRouteState
	{
		Inactive (0),
		Active (1),
		NotClickable (2),
		Hide (3);
		@SuppressWarnings("unused")
		private final int code;
		private AudioRouteState(int c){
			code=c;
		}
	}
    private AudioManager audioManager ;
    private BluetoothAdapter bluetoothAdapter = null;
	BluetoothState bluetoothState = BluetoothState.BluetoothOff;
    BluetoothConnectActivityReceiver connectReceiver = null;
    private AudioRouteState audioRouteState = AudioRouteState.Hide;
    public class BluetoothConnectActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.info("AUDIO_CTRL_BT", "BluetoothConnectActivityReceiver::onReceive() -> action: "+intent.getAction());
            if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            	// A missing extra defaults to 0, which is STATE_DISCONNECTED, so it routes audio
            	// back to the phone.
            	int profileState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                AppLogger.info("AUDIO_CTRL_BT", "BluetoothConnectActivityReceiver::onReceive() -> status: "+profileState);
                if (bluetoothState == BluetoothState.BluetoothOn) {
                	if (profileState == BluetoothProfile.STATE_CONNECTED) {
                		// Bluetooth connected, switch to Bluetooth automatically
                        routeAudioToBluetooth();
                	}
                	// Disconnecting is handled like disconnected, so audio moves back before the
                	// device is gone.
                	if ((profileState == BluetoothProfile.STATE_DISCONNECTING) || (profileState == BluetoothProfile.STATE_DISCONNECTED)) {
                		// Bluetooth disconnected, switch to normal phone
                        routeAudioToPhone();
                	}
                }
            }
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE); // Get audio manager
        // A RuntimeException here is logged and treated the same as having no adapter.
        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (RuntimeException e) {
            AppLogger.error("AUDIO_CTRL_BT", "", e);
            bluetoothAdapter = null;
        }
        if ((bluetoothAdapter == null) || (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            // Hide the button, the device does not support bluetooth
            audioRouteState = AudioRouteState.Hide;
            bluetoothState = BluetoothState.BluetoothOff;
            connectReceiver = null;
        }
        else {
        	// If a device is already connected at creation, bluetoothState starts on, so the
        	// receiver follows later connect and disconnect events.
        	if (isBluetoothConnected()) {
        		audioRouteState = AudioRouteState.Active;
                bluetoothState = BluetoothState.BluetoothOn;
        	}
        	else {
                audioRouteState = AudioRouteState.Inactive;
                bluetoothState = BluetoothState.BluetoothOff;
        	}
            // Registers a message handler with the system so we can get notified for:
            // - BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED
            connectReceiver = new BluetoothConnectActivityReceiver();
            // Registered on the activity; onDestroy unregisters it through getActivity, so the
            // fragment must still be attached then.
            getActivity().registerReceiver(connectReceiver, new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
        }
    }

    
    @Override
    public void onDestroy() {
    	super.onDestroy();
        if (connectReceiver != null) {
            // un-register the receiver
        	getActivity().unregisterReceiver(connectReceiver);
            connectReceiver = null;
        }
    }
    
    @Override
	public void onPause() {
    	super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Lets listeners refresh the Bluetooth button each time the fragment comes back.
		sendBluetoothStateBroadcast();
	}

    /**
     * Does nothing but log unless an A2DP device is connected. audioRouteState is set to Active
     * before the broadcast so listeners read the new value.
     */
    private void routeAudioToBluetooth() {
		AppLogger.info("AUDIO_CTRL_BT", "BluetoothControl::routeAudioBlueTooth()"); 
		if (isBluetoothConnected()) {
			AppLogger.info("AUDIO_CTRL_BT", "BluetoothControl::routeAudioBlueTooth() => ENABLE");
			// Get into BT mode.
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setBluetoothScoOn(true);
			audioManager.startBluetoothSco();
			audioRouteState = AudioRouteState.Active;
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			AppLogger.info("AUDIO_CTRL_BT", "BluetoothControl::routeAudioBlueTooth() => ENABLED  Send broadcast for state");
			sendBluetoothStateBroadcast();
		}
		else {
			// Bluetooth is not connected
			AppLogger.info("AUDIO_CTRL_BT", "Bluetooth NOT CONNECTED!!");
		}
	}

    void sendBluetoothStateBroadcast() {
       	Intent i = new Intent("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED");
       	getActivity().sendBroadcast(i);
	}
    
    public BluetoothState getBluetoothState() {
    	return bluetoothState;
    }
    
    public AudioRouteState getAudioRouteState() {
    	return audioRouteState;
    }
    
    /**
     * Returns true only when the adapter exists, is enabled, and reports the A2DP profile as
     * connected; any exception from the profile query counts as not connected.
     */
    public boolean isBluetoothConnected() {
    	if (bluetoothAdapter == null) {
    		return false;
    	}
    	boolean btConnected = false;
        if (bluetoothAdapter.isEnabled()) {
            try {
                	// Make sure bluetooth is really connected to an A2DP device, not just enabled
                	int a2dpState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
                	if (a2dpState == BluetoothProfile.STATE_CONNECTED) {
        		        btConnected = true;
                	}
            }
            catch (Exception e) {
            	btConnected = false;
            }
        }
        return btConnected;
    }
    
	/**
	 * With no connected device, opens the system Bluetooth settings when some activity can handle
	 * that intent, otherwise shows a toast; any Throwable while opening shows the same toast.
	 */
	public void routeAudioBluetoothRequest() {
		if (isBluetoothConnected())	{
			AppLogger.info("AUDIO_CTRL_BT", "BluetoothControl::routeAudioBluetoothRequest() is Connected, call -> routeAudioBlueTooth()");
			routeAudioToBluetooth();
		}
		else {
			AppLogger.info("AUDIO_CTRL_BT", "BluetoothControl::routeAudioBluetoothRequest() NOT Connected call -> ACTION_BLUETOOTH_SETTINGS()"); 
			try {
				Intent intent = new Intent();
				intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
				if (BaseActivity.isIntentResolvable(getBaseActivity(), intent)) {
					startActivity(intent);
				} else
					getApp().appUserControl.showPopupToast(getBaseResources().getString(R.string.AppUserControl_OpenBluetoothFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
			} catch (Throwable e) {
				AppLogger.error("AUDIO_CTRL_BT", "", e);
				getApp().appUserControl.showPopupToast(getBaseResources().getString(R.string.AppUserControl_OpenBluetoothFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
			}
		}
	}
    
    /**
     * Turns off SCO and the speakerphone unconditionally, then sets the Inactive state before
     * broadcasting so listeners see it.
     */
    public void routeAudioToPhone() {
		// Switch to normal phone when bluetooth is off
		AppLogger.info("AUDIO_CTRL_BT", "BluetoothControl::routeAudioPhone() => Switch BLUETOOTH OFF go back to phone");
		// Use normal mode first
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setBluetoothScoOn(false);
		audioManager.stopBluetoothSco();
		audioManager.setSpeakerphoneOn(false);
		// Switch to in communication mode
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		audioRouteState = AudioRouteState.Inactive;
		sendBluetoothStateBroadcast();
	}
    
	/**
	 * bluetoothState is set before routing, so that with it on the receiver will switch audio once
	 * a device connects, even if this request only opened the settings screen.
	 */
	public void toggleBluetooth(boolean isChecked) {
		if (isChecked) {
			AppLogger.info("AUDIO_CTRL_BT", "BluetoothControl::toggleBluetooth() => ON"); 
			// Bluetooth button pressed; enable bluetooth
			bluetoothState = BluetoothState.BluetoothOn;
			routeAudioBluetoothRequest();
		} 
		else {
			AppLogger.info("AUDIO_CTRL_BT", "BluetoothControl::toggleBluetooth() => OFF"); 
			// Bluetooth button not pressed; use normal mode
			bluetoothState = BluetoothState.BluetoothOff;
			routeAudioToPhone();
		}
	}
	
}
