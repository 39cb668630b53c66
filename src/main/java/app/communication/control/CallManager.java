package app.communication.control;

import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.communication.logging.AppLogger;
import shared.MobileVoip.MobileApplication;
import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;

/**
 * Places calls of the three call types and manages the call screen around them.
 *
 * A call placed from any screen first goes through the questions to the user (caller ID, the
 * number to call back) and then opens CallActivity with the call extras; CallActivity hands the
 * call back here and the engine call is started.
 */
public class CallManager
{
	private static final String TAG = "CALLMANAGER";

	/**
	 * CallActivity's intent is read with this exact key, so whoever starts CallActivity for a call
	 * back must use the same string.
	 */
	public static final String EXTRA_CALLBACK_NUMBER = "MobibleVoipCallActivity_CallBack_Number";

	private static CallManager instance;

	/**
	 * The instance is created lazily. synchronized keeps two threads from each creating one.
	 */
	public static synchronized CallManager getInstance()
	{
		if (instance == null)
			instance = new CallManager();
		return instance;
	}

	private AppCommunicationControl getControl()
	{
		return MobileApplication.instance.appControl;
	}

	/**
	 * Places a call of the given type (R.id.fab_voip_type, fab_call_back_type or
	 * fab_local_access_type).
	 *
	 * @return true when the call was started (from CallActivity) or handed on to the call screen
	 */
	public boolean startCall(String source, int callTypeId, String number, String name, BaseActivity activity)
	{
		AppLogger.info(TAG, "startCall(" + source + ") -> type: " + callTypeId + ", number: " + number + ", name: " + name);

		AppCommunicationControl control = getControl();

		// A local access call is dialled by the phone itself and has no call screen.
		if (callTypeId == R.id.fab_local_access_type)
		{
			control.startLocalAccessIfAllowed(activity, number, name);
			// false, since no call screen is opened for this call.
			return false;
		}

		boolean callBack = (callTypeId == R.id.fab_call_back_type);

		// Outside CallActivity, only the questions run and the call screen is opened. The engine
		// call starts once CallActivity calls back here.
		if (!(activity instanceof CallActivity))
		{
			if (callBack)
			{
				// The caller-ID choice opens CallActivity with the number to call back.
				control.startCallBackWithCallerIdCheck(activity, name, number);
				return false;
			}
			// When checkCallerIdBeforeCall returns true, the call goes no further from here.
			if (control.checkCallerIdBeforeCall(callTypeId, number, name))
				return false;
			activity.startCall(callTypeId, number, name);
			return true;
		}

		boolean started;
		if (callBack)
		{
			// The number picked to be called back is the caller ID, which the engine rings first.
			String callBackNumber = activity.getIntent().getStringExtra(EXTRA_CALLBACK_NUMBER);
			// Without the extra, the caller ID is left as it was.
			if (callBackNumber != null)
				MobileApplication.instance.appUserControl.setCli(callBackNumber, false);
			started = control.startCallBackIfAllowed(activity, number, name, callBackNumber);
		}
		else
			started = control.startOutgoingCall(number, name, activity);

		// A start that reports success but leaves no active call counts as not started, and no
		// count is sent.
		started = started && control.isCallActive();
		if (started)
			sendActiveCallCount();
		return started;
	}

	/**
	 * Ends a call that is still going and closes the call screen.
	 */
	public void stopCurrentCall(BaseActivity activity)
	{
		AppCommunicationControl control = getControl();
		// The call is aborted only if one is active. The view is removed either way.
		if (control.isCallActive())
			control.abortAllCalls();

		if (activity != null)
		{
			activity.removeActiveCallView();
			// Only CallActivity is closed. Other screens only lose the active-call view.
			if (activity instanceof CallActivity)
				activity.finish();
		}
		// The count is sent even when there was no call, so listeners see 0.
		sendActiveCallCount();
	}

	public void dismissActiveCall(BaseActivity activity)
	{
		stopCurrentCall(activity);
	}

	public void removeActiveCallView(BaseActivity activity)
	{
		stopCurrentCall(activity);
	}

	public int getActiveCallCount()
	{
		AppCommunicationControl control = getControl();
		// There is at most one call. A missing control counts as none.
		return (control != null && control.isCallActive()) ? 1 : 0;
	}

	/**
	 * Blanks the call screen while the phone is held to the ear: no light, no touches.
	 */
	public void setProximityScreenOff(BaseActivity activity, boolean off)
	{
		if (activity == null)
			return;

		Window window = activity.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		if (off)
		{
			// The screen goes dark, and touches are ignored, so a cheek cannot press buttons.
			params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
			params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		}
		else
		{
			// NONE returns to the user's brightness. Only this one flag is cleared, and the others
			// stay.
			params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		}
		// Changes to the copied parameters take effect only once they are set back on the window.
		window.setAttributes(params);
		// The content is hidden as well while the screen is off.
		window.getDecorView().setVisibility(off ? View.INVISIBLE : View.VISIBLE);
	}

	public void showPushNotification(Intent intent)
	{
		getControl().showPushNotificationDialog(intent);
	}

	private void sendActiveCallCount()
	{
		// Receivers must register for this exact action and read this exact extra name.
		Intent intent = new Intent("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT");
		intent.putExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", getActiveCallCount());
		MobileApplication.instance.sendBroadcast(intent);
	}
}
