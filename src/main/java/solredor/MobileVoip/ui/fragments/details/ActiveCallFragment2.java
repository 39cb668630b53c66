/*
 * Shows the two legs of a phone-to-phone call, A side and B side, with each side's number, state,
 * connected time and charges, and refreshes them from the app control's call information on resume
 * and on the update and end broadcasts. refreshCallInfo reads that information while holding the
 * shared CLock. When no information comes back, scheduleHide cancels the notification and posts a
 * delayed dismissal. The end-call button sets endingCall so that repeated taps do nothing until
 * hideRunnable clears both flags after dismissing. The other buttons minimise through the
 * activity's back action or show call type info through CallTypeFabManager.
 */
package solredor.MobileVoip.ui.fragments.details;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.communication.control.CallManager;

import app.communication.logging.AppLogger;
import app.communication.logging.DebugLog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.NonWidgets.CallTypeFabManager;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.BroadcastRegistry.BroadcastCallback;

public class ActiveCallFragment2 extends BaseFragment {

	private TextView numpadNumberView;
	/**
	 * Set on the first end-call tap so later taps are ignored; hideRunnable is the only place that
	 * clears it.
	 */
	private boolean endingCall = false;
	/**
	 * Keeps scheduleHide from posting hideRunnable a second time while one is already pending.
	 */
	private boolean cleanupScheduled = false;
	private TextView aSideNumberView;
	private TextView aSideStateView;
	private TextView aSideDurationView;
	private TextView aSideChargeView;
	private TextView aSideConnectionFeeView;
	private TextView bSideNumberView;
	private TextView bSideStateView;
	private TextView bSideDurationView;
	private TextView bSideChargeView;
	private TextView bSideConnectionFeeView;

	private CallTypeFabManager callTypeSwitcher;
	/**
	 * Created without a Looper argument, so it binds to the Looper of the thread that constructs
	 * the fragment, and hideRunnable runs there.
	 */
	private Handler handler = new Handler();
	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {

			// Both flags are reset after dismissing so that a later call shown in this fragment
			// can be ended and hidden again.
			CallManager.getInstance().dismissActiveCall((BaseActivity) getActivity());
			endingCall = false;
			cleanupScheduled = false;
		}
	};

	/**
	 * Returns an empty string for zero so a side that has not connected shows nothing, otherwise
	 * h:mm:ss with the hours unpadded; e.g. 3725 gives millis 3725000, hours 1, minutes 62-60=2,
	 * seconds 3725-3600-120=5, so "1:02:05". secs must stay below about 2147483 for secs * 1000 to
	 * fit in an int.
	 */
	private String formatDuration(int secs) {
		StringBuilder b;
		if (secs == 0)
			return "";
		int millis = secs * 1000;
		int hours = millis / 3600000;
		int minutes = millis / 60000 - hours * 60;
		int seconds = millis / 1000 - hours * 3600 - minutes * 60;

		b = new StringBuilder(10);
		b.append(hours); b.append(':');
		if (minutes <10) b.append('0');
		b.append(minutes); b.append(':');
		if (seconds <10) b.append('0');
		b.append(seconds);

		return b.toString();
	}

	/**
	 * Only the connected, dialing and ringing states get localized text; every other state shows
	 * as an empty string.
	 */
	private String describePhoneState(IPhone2PhoneControl.CallInformation.PhoneState state) {
		switch (state) {
			case psConnected:
				return getBaseResources().getString(R.string.Phone2PhoneActivity_getStateDescription_psConnected);
			case psDialing:
				return getBaseResources().getString(R.string.Phone2PhoneActivity_getStateDescription_psDialing);
			case psRinging:
				return getBaseResources().getString(R.string.Phone2PhoneActivity_getStateDescription_psRinging);
			default:
				return "";
		}
	}

	/**
	 * The finally block releases the debug marker and CLock even if a view update throws, so a
	 * failed refresh cannot leave the lock held. Null call information means there is no call, and
	 * hiding is scheduled.
	 */
	private void refreshCallInfo() {
		CLock.getInstance().myLock();
		DebugLog.enterLock();
		try {
			IPhone2PhoneControl.CallInformation callInfo = getApp().appControl.getPhone2PhoneInfo();

			if (callInfo != null) {
				aSideNumberView.setText(callInfo.ASideInfo.Nr);
				aSideStateView.setText(describePhoneState(callInfo.ASideInfo.State));
				aSideDurationView.setText(formatDuration(callInfo.ASideInfo.ConnectedSecs));

				// A null Charge hides both the rate and the setup fee views; otherwise both are
				// shown, with text formatted by appControl from tariff, interval and setup charge.
				if (callInfo.ASideInfo.Charge == null) {
					aSideChargeView.setVisibility(View.GONE);
					aSideConnectionFeeView.setVisibility(View.GONE);
				}
				else {
					aSideChargeView.setVisibility(View.VISIBLE);
					aSideConnectionFeeView.setVisibility(View.VISIBLE);
					aSideChargeView.setText(getApp().appControl.formatCharge(callInfo.ASideInfo.Charge.Tariff, callInfo.ASideInfo.Charge.Interval));
					aSideConnectionFeeView.setText(getApp().appControl.formatSetupCharge(callInfo.ASideInfo.Charge.SetupCharge));
				}

				// The numpad number view may be absent from the layout; when present it mirrors
				// the B side number.
				if (numpadNumberView != null)
					numpadNumberView.setText(callInfo.BSideInfo.Nr);

				bSideNumberView.setText(callInfo.BSideInfo.Nr);
				bSideStateView.setText(describePhoneState(callInfo.BSideInfo.State));
				bSideDurationView.setText(formatDuration(callInfo.BSideInfo.ConnectedSecs));

				if (callInfo.BSideInfo.Charge == null) {
					bSideChargeView.setVisibility(View.GONE);
					bSideConnectionFeeView.setVisibility(View.GONE);
				}
				else {
					bSideChargeView.setVisibility(View.VISIBLE);
					bSideConnectionFeeView.setVisibility(View.VISIBLE);
					bSideChargeView.setText(getApp().appControl.formatCharge(callInfo.BSideInfo.Charge.Tariff, callInfo.BSideInfo.Charge.Interval));
					bSideConnectionFeeView.setText(getApp().appControl.formatSetupCharge(callInfo.BSideInfo.Charge.SetupCharge));
				}
			}
			else
				scheduleHide();
		}
		finally {
			DebugLog.exitLock();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * The notification with id 2 is cancelled on every call, but the dismissal is posted only once
	 * per pending hide, 1500 ms later. Called when refreshCallInfo finds no call and after the
	 * end-call button.
	 */
	public void scheduleHide() {
		// Remove the ongoing call notification
		NotificationManager notificationManager = (NotificationManager)getBaseActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(2);

		if (!cleanupScheduled) {
			handler.postDelayed(hideRunnable, 1500);
			cleanupScheduled = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLogger.debug("FRAGMENT", "onCreateView ActiveCallBack");
		View view = inflater.inflate(getLayoutIds(), container,false);

		// All fields start blank and the charge views start hidden until onResume runs
		// refreshCallInfo.
		numpadNumberView = (TextView) view.findViewById(R.id.p2p_textviewcallnumpadtelephonenumber);
		if (numpadNumberView != null)
			numpadNumberView.setText("");

		aSideNumberView = (TextView) view.findViewById(R.id.textviewtelephonenumberPh2PhA);
		aSideStateView = (TextView) view.findViewById(R.id.textviewcallstatePh2PhA);
		aSideDurationView = (TextView) view.findViewById(R.id.textviewdurationPh2PhA);
		aSideChargeView = (TextView) view.findViewById(R.id.textviewCallingChargePh2PhA);
		aSideConnectionFeeView = (TextView) view.findViewById(R.id.p2p_textviewstaticconnectionfeePh2PhA);
		aSideChargeView.setVisibility(View.GONE);
		aSideConnectionFeeView.setVisibility(View.GONE);
		aSideNumberView.setText("");
		aSideStateView.setText("");
		aSideDurationView.setText("");
		aSideChargeView.setText("");
		aSideConnectionFeeView.setText("");

		bSideNumberView = (TextView) view.findViewById(R.id.textviewtelephonenumberPh2PhB);
		bSideStateView = (TextView) view.findViewById(R.id.textviewcallstatePh2PhB);
		bSideDurationView = (TextView) view.findViewById(R.id.textviewdurationPh2PhB);
		bSideChargeView = (TextView) view.findViewById(R.id.textviewCallingChargePh2PhB);
		bSideConnectionFeeView = (TextView) view.findViewById(R.id.p2p_textviewstaticconnectionfeePh2PhB);
		bSideChargeView.setVisibility(View.GONE);
		bSideConnectionFeeView.setVisibility(View.GONE);
		bSideNumberView.setText("");
		bSideStateView.setText("");
		bSideDurationView.setText("");
		bSideChargeView.setText("");
		bSideConnectionFeeView.setText("");

		// End call
		FloatingActionButton end_call_fab_button = (FloatingActionButton) view.findViewById(R.id.fab_end_call);
		end_call_fab_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The lock is held across ending the call, refreshing and removing the active call
				// view. scheduleHide runs after the unlock; if the refresh already scheduled a
				// hide, cleanupScheduled stops a second post.
				if (!endingCall) {
					endingCall = true;
					CLock.getInstance().myLock();
					DebugLog.enterLock();
					try {
						getApp().appControl.endPhone2PhoneCall();
						refreshCallInfo();
						getBaseActivity().removeActiveCallView();
					}
					finally {
						DebugLog.exitLock();
						CLock.getInstance().myUnlock();
					}
					scheduleHide();
				}
			}
		});

		// Minimize screen
		FloatingActionButton minimise_screen_fab_button = (FloatingActionButton) view.findViewById(R.id.fab_hide_active_call);
		minimise_screen_fab_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		// Show call type options in dialog
		FloatingActionButton call_type_fab_button = (FloatingActionButton) view.findViewById(R.id.fab_selected_call_type);
		call_type_fab_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The stored call type is read at tap time, so the dialog reflects the current
				// setting.
				final int callType = callTypeSwitcher.loadCallType();
				callTypeSwitcher.showCallTypeInfo(callType,true);
			}
		});

		// callTypeSwitcher is assigned after the click listener is set. This is fine because the listener
		// only uses it when tapped.
		callTypeSwitcher = new CallTypeFabManager(this);
		callTypeSwitcher.bindBottomSheet(view);

		// hides call type fab if it's one of the apps with hidden call type feature
		IConfigurationStorage.ApplicationType applicationType = getApp().appUserControl.getApplicationType();
		// The call type button is hidden for these two application types only.
		if (applicationType == IConfigurationStorage.ApplicationType.SipGo || applicationType == IConfigurationStorage.ApplicationType.Callmi)
		  call_type_fab_button.setVisibility(View.GONE);

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshCallInfo();
	}

	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
		super.registerBroadcastReceivers(subscription);
		// The end broadcast is handled the same way as an update; hiding starts only if
		// refreshCallInfo then finds no call information.
		subscription.subscribe("solredor.MobileVoip.Phone2Phone.UPDATE", new BroadcastCallback() {
			@Override public void receive(Intent intent) {
				refreshCallInfo();
			}
		});
		subscription.subscribe("solredor.MobileVoip.Phone2Phone.END", new BroadcastCallback() {
			@Override public void receive(Intent intent) {
				refreshCallInfo();
			}
		});
	}

	/**
	 * Static, so the layout id can be read without an instance.
	 */
	public static int getLayoutIds()
	{
		return R.layout.detail_fragment_callback;
	}
}
