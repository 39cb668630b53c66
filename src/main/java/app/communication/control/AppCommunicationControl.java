/*
 * Coordinates every call path of the VoIP client: outgoing VoIP calls through CallControl,
 * phone-to-phone callbacks, local access numbers dialed through the system dialer, P2P sessions
 * and SMS, reacting both to module callbacks and to the system telephony state. The outgoing VoIP
 * state changes only through applyCallState, which toggles UI interaction flags, call blocking,
 * contact enrichment and the UDP disruption monitor and then broadcasts the state. P2P sessions
 * run through the onP2PEvent state machine, which broadcasts after each event it receives. Most
 * calls into the CallControl, LocalAccess, P2P, Sms and Phone2PhoneControl singletons are
 * bracketed by the shared CLock. The constructor only subscribes broadcasts; initialize must run
 * before any call method, because it supplies the helpers, player, stores and settings the rest
 * dereference.
 */
package app.communication.control;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.ErrorServerInfo.ErrorServerInfo;
import JavaVoipCommonCodebaseItf.LocalAccess.ILocalAccess;
import JavaVoipCommonCodebaseItf.LocalAccess.LocalAccess;
import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import JavaVoipCommonCodebaseItf.P2P.IP2P;
import JavaVoipCommonCodebaseItf.P2P.P2P;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.Phone2PhoneControl;
import JavaVoipCommonCodebaseItf.Sms.ISms;
import JavaVoipCommonCodebaseItf.Sms.Sms;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import JavaVoipCommonCodebaseItf.Vtp.Dns;
import JavaVoipCommonCodebaseItf.Vtp.Proxy;
import JavaVoipCommonCodebaseItf.Vtp.Setting;
import JavaVoipCommonCodebaseItf.Vtp.VtpProxies;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.communication.audio.AudioControl;
import app.communication.control.AccountSettingsModels.AlertInfo;
import app.communication.control.AccountSettingsModels.PermissionAction;
import app.communication.control.SmsControl.SmsRecord;
import app.fragment.account.CallerIdSettingsPage;
import app.fragment.account.CustomerServicePage;
import app.fragment.account.DiagnoseSettingsPage;
import app.fragment.account.LocalAccessSettingsPage;
import app.communication.ui.fragment.account.NotificationsFragment;
import app.fragment.account.RegisterSettingsPage;
import app.fragment.topup.CallTypeFragment;
import app.communication.logging.AppLogger;
import app.communication.util.CallBlocker;
import app.communication.logging.DebugLog;
import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.NonWidgets.VerificationAppIdGenerator;
import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.services.ServiceLog;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment2;
import solredor.MobileVoip.ui.fragments.details.LoginFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import shared.MobileVoip.BroadcastRegistry;
import shared.MobileVoip.BroadcastRegistry.BroadcastCallback;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.ContactEnrichment;
import shared.MobileVoip.Diagnostics;
import shared.MobileVoip.Diagnostics.DiagnosticCategory;
import shared.MobileVoip.ErrorCode;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.SmsAddress;

/**
 * The application communication control class is responsible for controlling the call and calling,
 * initiating transport modules and to set and get the state of the VoIP.
 */
public class AppCommunicationControl implements CallStates
{
	/**
	 * Context for resources, system services, broadcasts and notifications; set once by the
	 * constructor and used throughout the class.
	 */
	private Context appContext;

	/**
	 * Dispatches internal broadcasts to the callbacks subscribed in registerBroadcastReceivers;
	 * the constructor starts it after those subscriptions are made.
	 */
	private BroadcastRegistry broadcastRegistry;
	
	/**
	 * Persists the one-time warning flags and maps ISO country codes to names. It is null until
	 * initialize runs, so markSmsWarned, setCallerIdWarned and the country name getters need
	 * initialize first.
	 */
	private PhoneCountry settings;

	private CallbackListener pendingCallback = null;

	/**
	 * Plays the busy, error, incoming and ringback tones; null until initialize supplies it.
	 */
	private RingtonePlayer ringtonePlayer;

	/**
	 * Set through setCallBlocked; while true, startOutgoingCall and startCallBack show the
	 * blocked-state toast and start nothing.
	 */
	boolean callBlocked;
	/**
	 * The network, dialog, session and contact helpers are all assigned by initialize.
	 * networkControl holds the Wi-Fi lock that is acquired when a call or session starts and
	 * released on the end paths.
	 */
	private ConnectionsCallback networkControl;
	private AccountSettingsModels dialogHelper;
	private CallHistoryModels sessionHelper;
	private ContactEnrichment contactEnrichment;
	
	/**
	 * State of the outgoing VoIP call. Written only in applyCallState, which runs the side effects
	 * of leaving or entering an active state before storing the new value.
	 */
	private CallState callState = CallState.Idle;
	/**
	 * Set to VoIPOut by startOutgoingCall and to P2PIncoming for an incoming session; its value is
	 * carried in both the call state and the P2P broadcasts.
	 */
	private CallType callType  = CallType.None;
	/**
	 * End cause of the last applyCallState; End passes the real cause, setCallState passes -1.
	 */
	private int lastEndCause;
	
	/**
	 * Monitor for reading and changing p2pState in getP2PState and onP2PEvent.
	 */
	private final Object stateLock = new Object();
	/**
	 * Current step of the P2P session state machine, changed only by onP2PEvent; idle means no
	 * session.
	 */
	private P2PState p2pState = P2PState.idle;

	/**
	 * Outgoing call log entry waiting to be written. prepareCallLog fills it when a call ends;
	 * flushCallLog writes it without charge, or TotalCharge writes it with charge and duration,
	 * and whichever runs first consumes it.
	 */
	private CallLog callLog = null;
		
	/**
	 * Store that receives each call log row this class writes, both the incoming P2P rows and the
	 * outgoing ones.
	 */
	private CallLogService callLogStore;

	/**
	 * SMS records whose send request succeeded, keyed by the system reference from Sms.SendSms;
	 * ISmsResult removes the entry and saves its final state.
	 */
	private Hashtable<Integer, SmsRecord> pendingSms = new Hashtable<Integer, SmsRecord>();

	/**
	 * Connect time of the current VoIP call, set by Connected. prepareCallLog dates the log entry
	 * with it when present, and processCallLog clears it.
	 */
	private Date callStartTime;

	Timer timer = new Timer();

	/**
	 * Null while disruption monitoring is off; startUdpDisruptionMonitor replaces it under CLock,
	 * and applyCallState starts and stops it with the call.
	 */
	UdpDisruptionMonitor udpDisruptionMonitor = null;

	/**
	 * Own number passed to the constructor and written as the local party of each call log row.
	 */
	private String ownPhoneNumber;

	/**
	 * System reference from the latest P2P callback; endP2PSession ends the session it names.
	 */
	private int p2pSessionRef;

	/**
	 * Reference of the running phone-to-phone call, or null when none. While set, startCallBack
	 * refuses a second call and isCallActive reports true.
	 */
	Integer phone2PhoneRef = null;

	/**
	 * Reference of an outstanding local access request, or null. A new request cancels it first,
	 * and either result callback clears it.
	 */
	Integer localAccessRef = null;


	/**
	 * Reference returned by CallControl.StartCall; EndCall, SendDtmf and AudioDeviceStopped all
	 * address the call through it.
	 */
	private int callReference;

	int sessionCounter = 0;

	/**
	 * Number and name of the current call, set by setCallNumbers. prepareCallLog and the
	 * notifications read them, and the end paths reset them to an empty number and a null name.
	 */
	private String currentPhoneNumber = "";

	private String currentContactName = "";

	/**
	 * Caller number and name of the last incoming P2P session that was not rejected as busy.
	 */
	private String otherParty;
	
	private String otherPartyName;
	/**
	 * Plain value stored by setOutgoingStatus and returned by getOutgoingStatus; the call end
	 * paths set it back to 0.
	 */
	private int outgoingStatus = 0;

	/**
	 * Cached symbol for the account currency; getCurrencySymbol refills it while it is null or
	 * empty.
	 */
	private String currencySymbol = null;

	/**
	 * Tariff text built by Charge and cleared when a call ends or is stopped.
	 */
	private String chargeText = "";
	String setupChargeText = "";

	private String pendingNumber = null;

	/**
	 * Number dialed by dialNumber; handed to requestCallEndVerify once the system call returns to
	 * idle.
	 */
	private String autoVerifyNumber = "";


	/**
	 * Keeps registerPhoneStateListener from adding the listener twice; set only after listen
	 * returns.
	 */
	private boolean phoneListenerRegistered = false;


	/**
	 * True while the system telephony reports ringing or off-hook. IP2PIncommingSession ends
	 * incoming sessions as busy while it is set.
	 */
	private boolean phoneBusy = false;
	
	

	/**
	 * Private preferences file whose Allowed flag lets calls go ahead without a caller ID in
	 * checkCallerIdBeforeCall.
	 */
	SharedPreferences anonymousCallerIdPrefs;

	/**
	 * One-time warning flags, loaded from settings in initialize and persisted when set, so each
	 * warning dialog shows once across restarts.
	 */
	private boolean smsWarned = false;
	private boolean callerIdWarned = false;


	/**
	 * Set when a local access number is dialed through the system dialer, so the next idle
	 * telephony state reports the call stopped instead of being handled as an auto verify call.
	 */
	private boolean localAccessCallActive = false;

	/**
	 * Set by dialNumber before the verification call starts; the idle telephony state then
	 * requests verification once and clears it.
	 */
	private boolean autoVerifying = false;
	
	/**
	 * Reentrancy guard so processCallLog and processPostponedCallLog do not write the same entry
	 * while one of them is inside addCallLog.
	 */
	private boolean insertingCallLog = false;
	
	static BaseActivity currentActivity;

	/**
	 * Mirrors the system telephony call state: off-hook ends any VoIP call and P2P session,
	 * ringing only marks the phone busy, and idle closes the session record and finishes a local
	 * access or auto verify call.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener()
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			AppLogger.info("APPCOMCTRL]", "[PhoneStateListener:onCallStateChanged] state: " + state);
			switch (state)
			{
				case TelephonyManager.CALL_STATE_OFFHOOK:
					// Call is established
					phoneBusy = true;
					stopAnyCalls();
					break;

				case TelephonyManager.CALL_STATE_RINGING:
					phoneBusy = true;
					break;

				case TelephonyManager.CALL_STATE_IDLE:
					phoneBusy = false;
					// Each idle report closes the session record, whether or not a system call was
					// in progress.
					sessionHelper.onCallEnded(true);

					// A local access call takes precedence: while it is active, an auto verify
					// flag set at the same time is left for a later idle report.
					if (localAccessCallActive)
					{
						sessionHelper.onCallStopped();
						localAccessCallActive = false;
					}
					else
					{
						if (autoVerifying)
						{
							AppLogger.info("APPCOMCTRL", ">>>>>>> Auto Verify Call ended <<<<<<");
							// requestCallEndVerify runs under the shared CLock, released in
							// finally even if the request throws.
							CLock.getInstance().myLock();
							try
							{
								dialogHelper.requestCallEndVerify(autoVerifyNumber);
							}
							finally
							{
								CLock.getInstance().myUnlock();
							}

							autoVerifying = false;
						}
					}
				
					break;
			}

			// Broadcasts the busy flag on every state report, including unchanged ones; states
			// other than the three handled leave the flag as it was.
			setPhoneBusy(phoneBusy);

			DebugLog.log(this, "PhoneStateListener.onCallStateChanged - state=%d, incomingNumber=%s, mPhoneBusy=%s", state, incomingNumber, Boolean.toString(phoneBusy));
		}
	};

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Application context
	 */
	public AppCommunicationControl(Context context, String number)
	{
		// Only the context, own number, broadcast subscriptions and caller ID preferences are set
		// up here; the helpers used by the call methods stay null until initialize is called.
		appContext = context;
		ownPhoneNumber = number;

		broadcastRegistry = new BroadcastRegistry(context);
	
		registerBroadcastReceivers(broadcastRegistry);
									
		broadcastRegistry.start();
		
		anonymousCallerIdPrefs = context.getSharedPreferences("anonymous_callerid", Context.MODE_PRIVATE);
	}


	/**
	 * Reads the SIM IMSI value from the session helper and hands it to LocalAccess;
	 * requestLocalAccessNumber calls this again when the helper reports -1.
	 */
	private void updateSimOperatorCode()
	{
		int simImsi = sessionHelper.getSimImsi();
		LocalAccess.getInstance().SetSIMImsiOperatorCode( simImsi );
	}
	
	/**
	 * Start a callback to the received phone number and name.
	 *
	 * @param context
	 *            Application context
	 * @param phoneNumber
	 *            Other party phone number
	 * @param name
	 *            Name of other party
	 */
	private void startCallBackIfNew(Context context, String phoneNumber, String name)
	{
		// startCallBackIfAllowed passes its callback number as name, so a callback starts only
		// when that number is non-empty and differs from phoneNumber; for phoneNumber 0123 and
		// name 0123 nothing happens. A null for either argument also does nothing.
		if ((name != null) && (phoneNumber != null))
		{
			// Nothing happens for an empty name or number, or when both hold the same text.
			if ((name.length() == 0) || (phoneNumber.length() == 0))
			{
				// No name or number retrieved, do nothing
			}
			else if (name.equals(phoneNumber))
			{
				// Do nothing
			}
			else
			{
				startCallBack(phoneNumber, name);
			}
		}
	}

	/**
	 * Start a local access call to the received phone number and name.
	 *
	 * @param context
	 *            Application context
	 * @param phoneNumber
	 *            Other party phone number
	 * @param name
	 *            Name of other party
	 */
	private void startLocalAccessCall(Context context, String phoneNumber, String name)
	{
		// Reached only through startLocalAccessIfAllowed, which checks the LocalAccess permission
		// before this runs.
		boolean isWizardCompleted = LocalAccess.getInstance().GetWizardCompleted();

		// Until the wizard is completed the local access wizard page is opened with the number and
		// name instead of requesting local access.
		if (!isWizardCompleted)
		{
			try
			{
				// The wizard page needs a FragmentActivity; any other context makes this cast
				// fail, which is only logged.
				FragmentActivity activity = (FragmentActivity) context;

				Fragment fragment = new LocalAccessSettingsPage();
				Bundle arguments = new Bundle();
				arguments.putString("phonenumber", phoneNumber);
				arguments.putString("name", name);
				fragment.setArguments(arguments);

				FragmentManager fragmentManager = activity.getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				// The tag and back stack name are both the page's class name, so the page replaces
				// the main pane and Back returns to the previous page.
				transaction.replace(R.id.main_pane, fragment, fragment.getClass().getName());
				transaction.addToBackStack(fragment.getClass().getName());

				transaction.commit();
			}
			catch (ClassCastException e)
			{
				AppLogger.info("CONTROL", "Can't get the fragment manager with this");
			}
		}
		else
		{
			// Start local access by sending a local access request to the server...
			storeActiveLocalAccessNumber(phoneNumber, name);
			// The server answer arrives later through ILocalAccessResultOk or
			// ILocalAccessResultError.
			requestLocalAccessNumber(phoneNumber);
		}
	}

	/**
	 * Any failure while registering is logged and leaves phoneListenerRegistered false, so a later
	 * call tries again.
	 */
	private void registerPhoneStateListener()
	{
		try
		{
			if (phoneListenerRegistered == false)
			{
				TelephonyManager tm = (TelephonyManager)appContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
				tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
				phoneListenerRegistered = true;
			}
		}
		catch (Throwable ex)
		{
			AppLogger.error("MobileVoip", "", ex);
		}
	}

	/**
	 * Stores a provided local access number to the shared preferences
	 *
	 * @param localAccessNumber
	 *            Local Access number to store
	 */
	private void storeActiveLocalAccessNumber(String localAccessNumber, String localAccessName)
	{
		// Prefers the current activity and falls back to the shared one; with neither, nothing is
		// stored.
		Activity activity = BaseActivity.currentActivity;
		if (activity == null)
			activity = BaseActivity.sharedActivity;
		
		if (activity == null)
			return;

		// getPreferences is per activity class, so the values land in the preferences file of
		// whichever activity was chosen above.
		SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			AppLogger.info("LOCALACCESS", "storeRunningLocalAccessNumber() > number: " + localAccessNumber + ", name: " + localAccessName);

			SharedPreferences.Editor editor = settings.edit();
			editor.putString("ActiveLocalAccessNumber", localAccessNumber);
			editor.putString("ActiveLocalAccessName", localAccessName);
			// commit writes synchronously on the calling thread.
			editor.commit();
		}
	}

	/**
	 * Mark that the user has been warned about not having entered a caller ID for SMS
	 */
	private void markSmsWarned()
	{
		// Updates the field and the persisted flag together so the SMS warning is not shown again
		// after a restart.
		smsWarned = true;
		settings.setBoolean("smswarned", true);
	}

	/**
	 * Writes a pending outgoing call log entry without charge data, under CLock. It runs from End,
	 * stopCall, onAudioDeviceStopped and the wait-for-charge broadcast; after the first write
	 * callLog is null, so repeated calls only log that nothing is left.
	 */
	private void flushCallLog()
	{
		if (callLog != null)
		{
			AppLogger.info("APPCOM", "[" + AppCommunicationControl.class.getName() + "] waitForCharge -> mCallLog: nr: " + callLog.number + ", date: " + callLog.callDate.toString());

			CLock.getInstance().myLock();
			try
			{
				processCallLog(callLog);
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
		}
		else
			AppLogger.info("APPCOM", "[" + AppCommunicationControl.class.getName() + "] waitForCharge -> mCallLog is NULL!");
	}

	/**
	 * Ends or hides the visible call screen after a call ends. It does nothing unless a
	 * CallActivity instance exists, and activeFragmentTag is only logged; the fragment acted on is
	 * found from the back stack or from the activity's last shown fragment.
	 */
	private void stopActiveCall(String activeFragmentTag)
	{
		AppLogger.info("CONTROL", "StopActiveCall -> FragmentTag: " + activeFragmentTag );
		if (CallActivity.activeInstance != null)
		{
			BaseActivity activity = BaseActivity.currentActivity;
			if (activity == null)
				activity = BaseActivity.sharedActivity;
			
		 	// Any failure while posting is logged, and the screen is then left as it is.
		 	try
			{
		 		AppLogger.info("CONTROL", "App is beeing shown");
		 		final BaseActivity foregroundActivity = activity;
				// Posted rather than run at once: the call screen's endCall() calls stopCall(), which
				// must see the state change that brought us here already completed.
				new android.os.Handler(activity.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// Foreground means a running process named like the package has foreground
						// importance; see isAppInForeground.
						boolean showCallActivity = isAppInForeground(foregroundActivity);
						Fragment fragmentInForeground = null;
						Class<?> callFragmentClass = null;
						
						if (showCallActivity == true)
						{
							AppLogger.info("CONTROL", "App is on foreground, show call activity");
							
							// Opens the call screen when the foreground activity is not already
							// CallActivity and call interactions are disabled.
							if ((foregroundActivity instanceof CallActivity == false) && (BaseActivity.isInteractionsEnabled() == false))
								foregroundActivity.openCallActivity();
							
							FragmentManager fragmentManager = CallActivity.activeInstance.getSupportFragmentManager();
							// Takes the topmost back stack entry and looks the fragment up using
							// that entry's name as its tag.
							int backstackCount = fragmentManager.getBackStackEntryCount();
							if (backstackCount > 0)
							{
								BaseFragment fragment = null;
								FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(backstackCount - 1);
								String sRunningFragmentName = backStackEntry.getName();
								fragment = (BaseFragment)fragmentManager.findFragmentByTag(sRunningFragmentName);
								if (fragment != null)
								{
									callFragmentClass  = fragment.getClass();
									fragmentInForeground = fragment;
								}
							}
						}
						else
						{
							AppLogger.info("CONTROL", "App is on background, show call activity");
						}

						// In the background, or with an empty back stack, the last fragment
						// CallActivity recorded stands in.
						if (fragmentInForeground == null)
						{
							fragmentInForeground = CallActivity.activeInstance.lastShownFragment;
							if (fragmentInForeground != null)
								callFragmentClass = fragmentInForeground.getClass();
						}
						
						if (fragmentInForeground != null)
						{
							// ActiveCallFragment is told to end the call and ActiveCallFragment2
							// to schedule its hiding; any other fragment is left alone.
							if (callFragmentClass == ActiveCallFragment.class)
							{
								((ActiveCallFragment) fragmentInForeground).endCall();
							}
							else 
							{
								if (callFragmentClass == ActiveCallFragment2.class)
								{
									((ActiveCallFragment2) fragmentInForeground).scheduleHide();
								}
							}
						}
						else
						{
							// With no known fragment and the app in the background, CallManager
							// stops the call directly; in the foreground nothing more happens.
							if (showCallActivity == false)
							{
								AppLogger.info("CONTROL", "App is not beeing shown, just stop the call");
								CallManager callManager = CallManager.getInstance();
								callManager.stopCurrentCall(foregroundActivity);
							}
						}
					}
				});
			}
			catch (Throwable ex)
			{
				AppLogger.error("MobileVoip", "", ex);
			}
		}
	}

	private void createCallLog(Date date, String number, String name)
	{
		callLog = new CallLog(date, number, name);
	}

	/**
	 * Cancels the VoIP and callback notifications together, but only while some activity reference
	 * exists.
	 */
	private void cancelCallNotifications()
	{
		BaseActivity activity = BaseActivity.currentActivity;
		if (activity == null)
			activity = BaseActivity.sharedActivity;
		
		if (activity != null)
		{
			NotificationManagerCompat.from(appContext).cancel(1);
			NotificationManagerCompat.from(appContext).cancel(2);
		}
	}

	/**
	 * Only the first generated value is stored, under VerificationAppIdentity; get(0) needs the
	 * generator to return at least one entry.
	 */
	private void generateVerificationAppId()
	{
		VerificationAppIdGenerator generator = new VerificationAppIdGenerator(appContext);

		ArrayList<String> result = generator.generate();

		AppLogger.info("APPCOMM", "[AppCommunicationControl::GenerateVerificationAppId] VerificationAppId: " + result.get(0));

		settings.setString("VerificationAppIdentity", result.get(0));
	}

	/**
	 * Builds the ongoing notification for a phone-to-phone callback, with an end action;
	 * startCallBack shows it without a start date, so no chronometer runs.
	 */
	private void showCallBackNotification(Context context, String number, String name, Date callStartDate)
	{
		String channelId = "";

		Intent intentEndCallBack = new Intent("MobibleVoipApplication_Broadcast_End_CallBack");
		Intent notificationIntent = new Intent(context, CallActivity.class);

		notificationIntent.putExtra("activecall", true);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Tapping opens CallActivity with activecall set. Request code 0 and FLAG_UPDATE_CURRENT
		// are shared with the VoIP notification, so both reuse one PendingIntent whose extras get
		// updated.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Channels exist only from Android O; on older versions NotificationCompat ignores the
		// empty channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			channelId = createNotificationChannel();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

		builder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
		builder.setContentTitle(context.getResources().getString(R.string.hello));
		builder.setContentText(number + " - " + name);
		builder.setOngoing(true);
		builder.setAutoCancel(false);
		builder.setOnlyAlertOnce(true);
		// The end action sends MobibleVoipApplication_Broadcast_End_CallBack, which
		// registerBroadcastReceivers routes to stopPhone2PhoneCall; FLAG_ONE_SHOT lets that
		// pending intent fire once.
		builder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp, context.getResources().getString(R.string.LayoutCall_BTN_endcall), PendingIntent.getBroadcast(context, 1, intentEndCallBack, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)));

		builder.setContentIntent(pendingIntent);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		// The time stays 0 with no chronometer unless a start date is given; with one, the
		// chronometer counts up from the call start.
		builder.setWhen(0);

		if (callStartDate != null)
		{
			builder.setWhen(callStartDate.getTime());
			builder.setUsesChronometer(true);
		}

		Notification notification = builder.build();

		BaseActivity activity = BaseActivity.currentActivity;
		if (activity == null)
			activity = BaseActivity.sharedActivity;

		if (activity != null)
		{
			// Id 2 for callback and 1 for VoIP calls; cancelCallNotifications removes both.
			NotificationManagerCompat.from(context).notify(2, notification);
		}
	}

	/**
	 * Posts the VoIP call notification under id 1. startOutgoingCall posts it without a start date
	 * while dialing, and Connected posts it again with the connect time, which replaces it and
	 * starts the chronometer.
	 */
	private void createActiveCallNotification(Context context, String number, Date callStartDate)
	{		
		AppLogger.info("APPCOM", "[" + AppCommunicationControl.class.getName() + "] createActiveCallNotification -> BROADCAST_END_CALL ");

		String channelId = "";
		
		Intent intentEndCall = new Intent("MobibleVoipApplication_Broadcast_End_Call");
		Intent notificationIntent = new Intent(context, CallActivity.class);
		
		notificationIntent.putExtra("activecall", true);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			channelId = createNotificationChannel();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		
		builder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);

		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
		builder.setContentTitle(context.getResources().getString(R.string.hello));
		builder.setContentText(number);
		builder.setOngoing(true);
		builder.setAutoCancel(false);
		builder.setOnlyAlertOnce(true);
		// The end action sends MobibleVoipApplication_Broadcast_End_Call, which
		// registerBroadcastReceivers routes to stopCall.
		builder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp, context.getResources().getString(R.string.LayoutCall_BTN_endcall), PendingIntent.getBroadcast(context, 1, intentEndCall, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)));
		
		builder.setContentIntent(pendingIntent);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		builder.setWhen(0);

		if (callStartDate != null)
		{
			builder.setWhen(callStartDate.getTime());
			builder.setUsesChronometer(true);
		}

		// Building or posting failures are caught and logged; the caller continues either way.
		try
		{
			Notification notification = builder.build();

			BaseActivity activity = BaseActivity.currentActivity;
			if (activity == null)
				activity = BaseActivity.sharedActivity;
			
			if (activity != null)
			{
				NotificationManagerCompat.from(context).notify(1, notification);
			}
			else
			{
				AppLogger.warning("APPCOM", "[" + getClass().getName() + "] > createActiveCallNotification() ->  Activity: " + (activity == null ? "NULL" : activity) + " or Service is not bound!");
			}
		}
		catch (Throwable ex)
		{
			AppLogger.error("MobileVoip", "", ex);
		}
	}

	/**
	 * Creates or refreshes the call_service channel and returns its id. Creating a channel whose
	 * id already exists does not change its importance, so calling this for each notification
	 * keeps a single channel.
	 */
	private String createNotificationChannel()
	{
		NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

		String NOTIFICATION_CHANNEL_ID = "call_service";
		String channelName = "My Background Service";
		// IMPORTANCE_LOW: the ongoing call notification is shown without sound.
		NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

		notificationManager.createNotificationChannel(chan);

		return NOTIFICATION_CHANNEL_ID;
	}



	private String getCurrencySymbol()
	{
		// Resolves the symbol from the account currency, ignoring case: eur gives the euro sign,
		// GBP the pound sign, USD a dollar sign. Any other currency leaves an empty string, and
		// since empty counts as unset, such accounts repeat the lookup on every call.
		if ((currencySymbol == null) || (currencySymbol.length() == 0))
		{
			String currency = UserAccount.getInstance().GetCurrency();

			DebugLog.log(this, "GetCurrency = %s", currency);

			if (currency.compareToIgnoreCase("EUR") == 0)
				currencySymbol = "\u20ac";
			else
			{
				if (currency.compareToIgnoreCase("GBP") == 0)
					currencySymbol = "\u00a3";
				else
				{
					if (currency.compareToIgnoreCase("USD") == 0)
						currencySymbol = "$";
					else
						currencySymbol = "";
				}
			}
		}

		return currencySymbol;
	}

	/**
	 * Get information about and insert the call log.
	 */
	private void insertCallLog(IP2P.SessionType sessionType, String otherPartyNr, String otherPartyName, IP2P.SessionResult sessionResult)
	{
		// Logs an incoming P2P call. A missing call log permission only triggers a request with
		// code 9 when an activity exists on Android M or later; the row below is attempted either
		// way.
		AppLogger.info("APPCOM", "[" + AppCommunicationControl.class.getName() + "] insertCallLog()");
		
		BaseActivity activity = BaseActivity.currentActivity;
		if (activity == null)
			activity = BaseActivity.sharedActivity;
		
		if (appContext != null)
		{
			if ((ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED) || ((ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED)))
			{
				AppLogger.warning("PERMISSION", "[" + AppCommunicationControl.class.getName() + "] insertCallLog() -> We've not been granted the WRITE_CALL_LOG permission");
				if ((activity != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M))
				{
					// We do not have this permission. Request it from the user.
					ActivityCompat.requestPermissions(activity, new String[]
					{ Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}, 9);
				}
			}
		}

		// Only call sessions produce rows; other session types and results write nothing. Reject
		// is logged like Missed.
		if (sessionType == IP2P.SessionType.sessionTypeCall)
		{
			// Call log types: 1 = incoming, 3 = missed
			switch (sessionResult)
			{
				case Accepted:
				case AcceptedOtherDevice:
					callLogStore.addCallLog(new Date(), 1, ownPhoneNumber, otherPartyNr, otherPartyName, null, null);
					break;
				case Missed:
					callLogStore.addCallLog(new Date(), 3, ownPhoneNumber, otherPartyNr, otherPartyName, null, null);
					break;
				case Reject:
					callLogStore.addCallLog(new Date(), 3, ownPhoneNumber, otherPartyNr, otherPartyName, null, null);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Returns true only when a process named exactly like the package has foreground importance; a
	 * null process list counts as background.
	 */
	private boolean isAppInForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
		if (runningProcesses == null) {
			return false;
		}
		
		final String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
			if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processInfo.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the log entry from the current number and name, dated with the connect time when
	 * Connected ran, otherwise with now. End and stopCall run it before the number is cleared;
	 * once cleared the number is an empty string, and processCallLog then drops the entry as not
	 * valid.
	 */
	private void prepareCallLog()
	{
		AppLogger.info("APPCOM", "[" + AppCommunicationControl.class.getName() + "] > prepareCallLog() -> mCallStartTime: " + callStartTime);
		if (callStartTime != null)
			createCallLog(callStartTime, getCurrentPhoneNumber(), getCurrentContactName());
		else
		{
			String number = getCurrentPhoneNumber();
			if (number != null)
				createCallLog(new Date(), number, getCurrentContactName());
		}
	}

	/**
	 * Writes the entry as an outgoing row without charge or duration when it is still the pending
	 * one and no insert is running; an entry with an empty number is dropped.
	 */
	private void processCallLog(CallLog logToWrite)
	{
		AppLogger.info("APPCOM", "[" + AppCommunicationControl.class.getName() + "] processCallLog" );
		
		if ((callLog == logToWrite) && (insertingCallLog == false))
		{
			insertingCallLog = true;
			if ((callLog != null) && (!callLog.number.isEmpty()))
			{
				// Call log type 2 = outgoing
				callLogStore.addCallLog(callLog.callDate, 2, ownPhoneNumber, callLog.number, callLog.name, null, null);
			}
			else
				AppLogger.info("APPCOM", "[" + AppCommunicationControl.class.getName() + "] mCallLog is not valid!");
			
			// Clearing both fields ensures a later prepareCallLog does not reuse this call's
			// connect time.
			callLog = null;
			callStartTime = null;
			
			insertingCallLog = false;
		}
		else
			DebugLog.log(this, "processCallLog - No Call log to insert");
	}

	/**
	 * Writes the pending entry with the charge and duration from TotalCharge, then drops it. When
	 * flushCallLog has already consumed the entry, only a debug line is logged.
	 */
	private void processPostponedCallLog(long lChargeMicroCents, long lDurationMs)
	{
		AppLogger.info("APPCOM", "[" + AppCommunicationControl.class.getName() + "] processPostponedCallLog()");
		
		if ((callLog != null) && (insertingCallLog == false))
		{
			insertingCallLog = true;
			
			callLogStore.addCallLog(callLog.callDate, 2, ownPhoneNumber, callLog.number, callLog.name, lChargeMicroCents, lDurationMs);
		
			callLog = null;
			
			insertingCallLog = false;
		}
		else
		{
			DebugLog.log(this, "processPostponedCallLog - No postponed call log for charge %d and duration %d, m_bInsertingCallLog: %b, mCallLog: %s", lChargeMicroCents, lDurationMs, insertingCallLog, callLog);
		}
		
	}

	/**
	 * Stores the flag, records it in diagnostics and broadcasts it under an extra whose key equals
	 * the action name.
	 */
	private void setPhoneBusy(boolean phoneBusy)
	{
		DebugLog.log(this, "SetPhoneBusy - ******###### phoneBusy=%s ######******", Boolean.toString(phoneBusy));
		Diagnostics.instance.write(DiagnosticCategory.Phone, phoneBusy ? "Phone is busy" : "Phone is not busy");

		this.phoneBusy = phoneBusy;

		Intent intent = new Intent("solredor.MobileVoip.Value.PHONE_BUSY");
		intent.putExtra("solredor.MobileVoip.Value.PHONE_BUSY", phoneBusy);
		appContext.sendBroadcast(intent);
	}

	/**
	 * Displays the push notification dialog with all infos out of the properties object of the Intent 
	 * 
	 * @param intent the information about push notification
	 */
	public void showPushNotificationDialog(final Intent intent)
	{	
		// Shows a push message as a dialog, or forwards it to an open notifications list. The
		// title falls back to Subject and the button text to OK; message status fields that fail
		// to parse stay 0, and an id of 0 skips the notibox update when OK is pressed.
		String sTitle = intent.getStringExtra("Title");
		String sContent = intent.getStringExtra("Content");
		String sButtonText = intent.getStringExtra("Button");
		String sViewType = intent.getStringExtra("ViewType");
		PushNotificationViewType eViewType = PushNotificationViewType.Unknown;
		String sMessageStatusId = intent.getStringExtra("MessageStatusId");
		String sMessageStatusCreated = intent.getStringExtra("MessageStatusCreated");
		int iMessageStatusId = 0;
		long lMessageStatusCreated = 0;
		
		NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification id 112 is cancelled first, whatever happens to the dialog afterwards.
		notificationManager.cancel(112);
		
		if ((sTitle == null) || (sTitle.isEmpty()) )
			sTitle = intent.getStringExtra("Subject");
		
		if ((sButtonText == null) || (sButtonText.isEmpty()) )
			sButtonText = "OK";
		
		if (sViewType != null)
		{
			eViewType = PushNotificationViewType.fromInt(Integer.parseInt(sViewType));
		}
		
		try
		{
			iMessageStatusId = Integer.parseInt(sMessageStatusId);
			lMessageStatusCreated = Long.parseLong(sMessageStatusCreated);
		}
		catch (Throwable ex)
		{
			AppLogger.error("APPCOM", "Failed to convert message status info, error: ", ex);
		}
		
		//Prevent trying to login with already logged in user
		if ((eViewType == PushNotificationViewType.Login) || (eViewType == PushNotificationViewType.Register))
		{
			if (dialogHelper.getUserState() == IUserAccount.UserState.LoggedOn)
			{
				AppLogger.info("APPCOMM", ">>> SHOW DIALOG -> DENIED!!");
				return;
			}
		}

		//Prevent trying to show topup view when topup is not allowed
		if (eViewType == PushNotificationViewType.TopUp)
		{
			boolean isTopUpAllowed = MobileApplication.instance.accessRights.isAllowed(AccessRights.SettingKey.show_mobile_top_up);
			
			if (isTopUpAllowed == false)
			{
				AppLogger.info("APPCOMM", ">>> SHOW DIALOG -> DENIED!! -> isTopUpAllowed: " + isTopUpAllowed);
				return;
			}
		}
		
		
		BaseActivity activity = BaseActivity.currentActivity;
		if (activity == null)
			activity = BaseActivity.sharedActivity;
		
		AppLogger.info("APPCOMM", ">>> SHOW DIALOG -> sTitle: " + sTitle.replace("%", "%%") + ", sButtonText: " + sButtonText + ", sContent: " + sContent.replace("%", "%%") + ", eViewType: " + eViewType + " <<<");
		
		if ((activity != null) && (MobileApplication.instance != null) )
		{
			try
			{
				String sRunningFragmentName = activity.getCurrentFragmentTag();
				AppLogger.info("APPCOMM", "[AppCommunicationControl::showPushNotificationAlertDialog] current fragment: " + sRunningFragmentName);
				// When the notifications list is on screen, no dialog is shown: Hide is set on the
				// incoming intent, its extras are copied into the list broadcast, and the method
				// returns.
				if (sRunningFragmentName.contentEquals(NotificationsFragment.class.getName()))
				{
					Intent intentUnhideList = new Intent("MobibleVoipApplication_Broadcast_Push_Hide_Empty_List");
					
					intent.putExtra("Hide", true);
						
					intentUnhideList.putExtras(intent);
					appContext.sendBroadcast(intentUnhideList);
					
					return;
				}
			}
			catch (Exception e)
			{
				AppLogger.warning("APPCOMM", "[AppCommunicationControl::showPushNotificationAlertDialog] PushMessages Task error: " + e.getMessage());
			}
		}
		
		final int messageId = iMessageStatusId;
		final long messageCreateMs = lMessageStatusCreated;
				
		// OK marks the message Opened in the notibox when it has an id, records analytics and
		// sends Switch_to_View with the original extras, which the subscription in
		// registerBroadcastReceivers turns into navigation; Cancel only records analytics.
		dialogHelper.showAlertDialog	(
			sTitle, 
			sContent,
				new AlertInfo.AlertButton(sButtonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						if (MobileApplication.instance !=  null)
						{
							if (messageId > 0)
							{
								NotiboxMessage notiboxEntryOpened = new NotiboxMessage(
									messageCreateMs, 
									messageId, 
									"", 
									System.currentTimeMillis(),
									IUserAccount.OutboxStatus.New.getId(),
									"");
		
								MobileApplication.instance.notiboxManager.saveNotiboxMessage(notiboxEntryOpened, IUserAccount.OutboxStatus.Opened);
							}

							MobileApplication.instance.getAnalytics().sendEvent(appContext.getResources().getString(R.string.AnalyticsCategories_Notifications), 
									appContext.getResources().getString(R.string.AnalyticsEventAction_PushNotifyOpened), 
									appContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 
									1L);
							
							MobileApplication.instance.getAnalytics().logEvent(appContext.getResources().getString(R.string.FirebaseAnalyticsEvent_Notifications), 
									appContext.getResources().getString(R.string.AnalyticsEventAction_PushNotifyOpened));
							
						}
						
						Intent intentNotibox = new Intent("MobibleVoipApplication_Broadcast_Switch_to_View");
						intentNotibox.putExtras(intent);
						appContext.sendBroadcast(intentNotibox); 
					}
				}), 
				new AlertInfo.AlertButton(appContext.getResources().getString(R.string.Global_ButtonTextCancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (MobileApplication.instance !=  null)
						{
							MobileApplication.instance.getAnalytics().sendEvent(appContext.getResources().getString(R.string.AnalyticsCategories_Notifications), 
									appContext.getResources().getString(R.string.AnalyticsEventAction_PushNotifyIgnored), 
									appContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 
									1L);
							
							MobileApplication.instance.getAnalytics().logEvent(appContext.getResources().getString(R.string.FirebaseAnalyticsEvent_Notifications), 
									appContext.getResources().getString(R.string.AnalyticsEventAction_PushNotifyIgnored));
						}
					}
				}));
	}
	
	/**
	 * LocalAccess is touched only while CLock is held.
	 */
	public void setOwnNumber(String number)
	{
		CLock.getInstance().myLock();
		LocalAccess.getInstance().SetOwnNumber(number);
		CLock.getInstance().myUnlock();
	}

	public void setOutgoingStatus(int outgoingStatus)
	{
		this.outgoingStatus = outgoingStatus;
	}

	/**
	 * Formats the tariff and the setup charge from micro-units and broadcasts both texts; a tariff
	 * of 123456 becomes 0.123456 and a setup charge of 50000 becomes 0.050, each with the currency
	 * symbol.
	 */
	@Override
	public void Charge(int systemReference, long lSetupCharge, long lTariff, int iTariffInterval)
	{
		DebugLog.log(this, "Charge - systemReference=%d lSetupCharge=%d lTariff=%d iTariffInterval=%d", systemReference, lSetupCharge, lTariff, iTariffInterval);

		Diagnostics.instance.write(DiagnosticCategory.VoipOut, String.format(Locale.US, "Charge - lSetupCharge=%d lTariff=%d iTariffInterval=%d", lSetupCharge, lTariff, iTariffInterval));

		chargeText = formatCharge(lTariff, iTariffInterval);
		setupChargeText = formatSetupCharge(lSetupCharge);
		
		Intent intent = new Intent("finerae.MobileVoip.BroadcastId.CHARGE");
		intent.putExtra("solredor.MobileVoip.Value.CHARGE", chargeText);
		intent.putExtra("solredor.MobileVoip.Value.SETUP_CHARGE", setupChargeText);
		appContext.sendBroadcast(intent);
	}

	/**
	 * Records the connect time used by the call log and the notification chronometer before the
	 * state change is broadcast.
	 */
	@Override
	public void Connected(int systemReference)
	{
		DebugLog.log(this, "Connected - iSystemReference=%d", systemReference);

		Diagnostics.instance.write(DiagnosticCategory.VCCB, "Call connected");

		callStartTime = new Date();
		setCallState(CallState.Connected);
		createActiveCallNotification(appContext, currentPhoneNumber, callStartTime);
	}

	/**
	 * Replaces any existing monitor. A zero for either delay leaves monitoring disabled; otherwise
	 * the new monitor waits in its monitoring state until applyCallState sees Dialing.
	 */
	public void startUdpDisruptionMonitor(int firstDelay, int secondDelay)
	{
		CLock.getInstance().myLock();
		try
		{
			if (udpDisruptionMonitor != null)
			{
				// Resetting first clears any raised disruption flag and cancels the pending task;
				// the old monitor's Timer is then ended before the reference is dropped.
				udpDisruptionMonitor.resetState();
				udpDisruptionMonitor.timer.cancel();
				udpDisruptionMonitor = null;
			}
			if (firstDelay != 0 && secondDelay != 0)
			{
				udpDisruptionMonitor = new UdpDisruptionMonitor(firstDelay, secondDelay);
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * With a non-empty list, the caller IDs are offered with a final Not listed entry; picking a
	 * real ID passes it to the listener with canceled false, while Not listed, an empty list or
	 * null shows the hint dialog whose confirm button broadcasts CALLERID_REQUESTED.
	 */
	void showCallerIdChoiceDialog(ArrayList<String> callerIds, final SelectionListener listener, final String hint, String callerIdOptionName, Context context, String hintToNumberSameAsFromNumber)
	{
		if (callerIds != null && callerIds.size() > 0)
		{
			if (callerIds.size() == 0)
			{
				String sTitle = appContext.getResources().getString(R.string.AppCommunicationControl_hintToNumberSameAsFromNumber);
				String sMessage = hintToNumberSameAsFromNumber;
				String sButtonTextOk = appContext.getResources().getString(R.string.Global_ButtonTextAddNow);
				String sButtonTextCancel= appContext.getResources().getString(R.string.Global_ButtonTextLater);

				dialogHelper.showAlertDialog(	sTitle, 
											sMessage,
											new AlertInfo.AlertButton(sButtonTextOk, new DialogInterface.OnClickListener() 
											{
												@Override
												public void onClick(DialogInterface dialog, int which) 
												{
													Intent intentRequestReceived = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
													appContext.sendBroadcast(intentRequestReceived);
												}
											}), 
											new AlertInfo.AlertButton(sButtonTextCancel, null));
			}
			else
			{
				final String[] items;
				// The entry is appended to the list object passed in, so the caller's list grows
				// by one.
				callerIds.add("Not listed");
				
				items = new String[callerIds.size()];
				callerIds.toArray(items);
	
				AlertDialog.Builder builder = new AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(context, R.style.AlertDialogCustom));
				builder.setTitle(callerIdOptionName);
				builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the picked index and the last index is Not listed; with three IDs plus
				// Not listed, index 3 opens the hint dialog.
				if (which < items.length - 1) {
					if (listener != null)
						listener.onSelected(items[which], false);
				}
				else {
					String hintTitle = appContext.getResources().getString(R.string.Global_DialogTitleHint);
					String hintTextOk = appContext.getResources().getString(R.string.Global_ButtonTextAddNow);
					String hintTextCancel = appContext.getResources().getString(R.string.Global_ButtonTextLater);
					dialogHelper.showAlertDialog(	hintTitle,
												hint,
						new AlertInfo.AlertButton(	hintTextOk, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intentRequestReceived = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
								appContext.sendBroadcast(intentRequestReceived);
							}
						}),
						new AlertInfo.AlertButton(hintTextCancel, null));
				}
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
			}
		} else {
			String hintTitle = appContext.getResources().getString(R.string.Global_DialogTitleHint);
			String hintTextOk = appContext.getResources().getString(R.string.Global_ButtonTextAddNow);
			String hintTextCancel = appContext.getResources().getString(R.string.Global_ButtonTextLater);
			dialogHelper.showAlertDialog(	hintTitle,
										hint,
				new AlertInfo.AlertButton(hintTextOk, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intentRequestReceived = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
						appContext.sendBroadcast(intentRequestReceived);
					}
				}),
				new AlertInfo.AlertButton(hintTextCancel, null));
		}
	}

	/**
	 * Copies the four values Sms.SmsInfo returns through one-element arrays into smsInfo.
	 */
	public void fetchSmsInfo(String phoneNumber, int encoding, SmsInfo smsInfo)
	{
		int[] parts = new int[1];
		int[] charactersPerPart = new int[1];
		int[] charsRemaining = new int[1];
		int[] retEncoding = new int[1];

		Sms.getInstance().SmsInfo(phoneNumber, parts, charactersPerPart, charsRemaining, retEncoding);

		smsInfo.parts = parts[0];
		smsInfo.charsPerPart = charactersPerPart[0];
		smsInfo.charsRemaining = charsRemaining[0];
		smsInfo.encoding = retEncoding[0];
	}

	/**
	 * Indicates that the call has ended.
	 * 
	 * @param iSystemReference
	 *            System reference
	 * @param iEndCause
	 *            End cause
	 */
	@Override
	public void End(int iSystemReference, final int iEndCause, String sInfo)
	{
		// Handles the end of an outgoing VoIP call. The log entry is prepared before the number is
		// cleared, the end cause picks a tone, a user message and an analytics label, and
		// applyCallState with Ended runs the teardown before the entry is flushed.
		DebugLog.log(this, "End - iSystemReference=%d, iEndCause=%d, sInfo='%s'", iSystemReference, iEndCause, sInfo);

		prepareCallLog();

		setCallNumbers("", null);
		setOutgoingStatus(0);

		Diagnostics.instance.write(DiagnosticCategory.VCCB, "Call end, cause=" + iEndCause);

		chargeText = "";

		// Cause 2 plays the busy tone; all other causes silence the ringtone.
		if (iEndCause == 2)
		{
			ringtonePlayer.playBusyTone();
		}
		else
		{
			ringtonePlayer.stopRingtone();
		}

		String sEndCause = "Unknown (" + iEndCause + ")";
		String sReason = null;

		// Maps the cause to a label for analytics and logs and, for most causes, to a message
		// text; 1 (Normal) and unlisted causes show nothing. Causes 8 and 9 share the invalid
		// number text.
		switch (iEndCause)
		{
			case 1:
				sEndCause = "Normal (" + iEndCause + ")";
				break;
			case 5:
				sEndCause = "ExternalProtocolCause (" + iEndCause + ")";
				sReason = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
				break;
			case 4:
				sEndCause = "SystemFailure (" + iEndCause + ")";
				sReason = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
				break;
			case 2:
				sEndCause = "Busy (" + iEndCause + ")";
				sReason = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
				break;
			case 3:
				sEndCause = "NoAnswer (" + iEndCause + ")";
				sReason = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
				break;
			case 7:
				sEndCause = "BalanceTooLow (" + iEndCause + ")"; 
				// The buy-credit dialog takes precedence; the generic message is only used when
				// showBuyCreditPrompt reports it did not show.
				if (dialogHelper.showBuyCreditPrompt() == false)
					sReason = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle));
				break;
			case 8:
			case 9:
				sEndCause = "InvalidNumber (" + iEndCause + ")";
				sReason = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
				break;
			case 10:
				sEndCause = "ServiceNotAllowdForThisLabel (" + iEndCause + ")";
				sReason = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
				break;
			case 11:
				sEndCause = "SIP_Unauthorized (" + iEndCause + ")";
				sReason = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_SIP_Unauthorized));
				break;
			case 12:
				sEndCause = "SIP_PaymentRequired (" + iEndCause + ")";
				sReason = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_SIP_PaymentRequired));
				break;
			case 13:
				sEndCause = "SIP_Unspecified_Error (" + iEndCause + ")";
				sReason = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_SIP_Unspecified_Error));
				break;
			case 16:
				sEndCause = "Timeout (" + iEndCause + ")";
				sReason = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
				break;
			case 17:
				sEndCause = "NetworkFailure (" + iEndCause + ")";
				sReason = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
				break;
			default:
				break;
		}

		// A toast appears only when a reason text was chosen above.
		if (sReason != null)
		{
			String title = ErrorServerInfo.getInstance().GetHeader(appContext.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
			dialogHelper.showPopupToastWithTitle(title, sReason, Toast.LENGTH_LONG, Gravity.CENTER);
		}
			
		if(MobileApplication.instance != null)
		{
			String event = appContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks);

			//show phone info if diagnostics reports system failure
			if (iEndCause == 4)
			{
				String manufacturer = android.os.Build.MANUFACTURER;
				String model = android.os.Build.MODEL;
				
				event = "Device: " + manufacturer.toUpperCase() + " " + model;
			}
			
			MobileApplication.instance.getAnalytics().sendEvent(appContext.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
					appContext.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sEndCause, event, 1L);
			MobileApplication.instance.getAnalytics().logEvent(appContext.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
					appContext.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sEndCause);
			
			DebugLog.log(this, "End -> sEndCause = %s, sEventLabel = %s", sEndCause, event);
			Diagnostics.instance.write(DiagnosticCategory.Phone, String.format(Locale.US, "End -> sEndCause = %s, sEventLabel = %s", sEndCause, event));
		}

		ServiceLog.log("CallEnded", "[End] Call ended -> sEndCause: " + sEndCause + ", Reason: " + sReason);

		// Passes the real cause so lastEndCause holds it; the teardown for leaving an active state
		// runs inside this call.
		applyCallState(CallState.Ended, iEndCause);

		networkControl.releaseWifiLock();

		AppLogger.info("APPCOM", "[" + AppCommunicationControl.class.getName() + "] End() > Remote Call is ended -> waitForCharge()");

		flushCallLog();
			
		// Causes 4, 5, 16 and 17 are also reported as events; only the timeout report carries
		// sInfo.
		switch (iEndCause)
		{
			case 5:
				MobileApplication.instance.reportEvent("EndCause: ExternalProtocolCause (5)", null, false, null);
				break;
			case 4:
				MobileApplication.instance.reportEvent("EndCause: SystemFailure (4)", null, false, null);
				break;
			case 16:
				MobileApplication.instance.reportEvent("EndCause: Timeout (16) <" + sInfo + ">", null, false, null);
				break;
			case 17:
				MobileApplication.instance.reportEvent("EndCause: NetworkFailure (17)", null, false, null);
				break;
			default:
				break;
		}
	}

	/**
	 * Starts an auto verification call to the given number via intent
	 *
	 * @param number number to call
	 */
	public void dialNumber(String number){
		// Starts a system call to number for SIM verification. Without CALL_PHONE on Android M or
		// later, it requests the permission with code 7 and returns without dialing, so the caller
		// must try again once granted. The flag and number are set before startActivity so the
		// later idle telephony state triggers requestCallEndVerify.
		Intent intentPhoneCall = new Intent(android.content.Intent.ACTION_CALL);
		intentPhoneCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentPhoneCall.setData(Uri.parse(String.format(Locale.US, "tel:%s", number)));
		if (BaseActivity.isIntentResolvable(appContext, intentPhoneCall))
		{
			try
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					if (appContext != null)
					{
						if ((ContextCompat.checkSelfPermission(appContext, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED))
						{
							AppLogger.warning("PERMISSION", "[" + getClass().getName() + "] startAutoVerify() -> We've not been granted the CALL_PHONE permission");
							ActivityCompat.requestPermissions(BaseActivity.currentActivity, new String[] {Manifest.permission.CALL_PHONE}, 7);
							return;
						}
					}
				}

				AppLogger.info("APPCOMCTRL", "[StartAutoVerificationCall] Start Call, using " + number + " to verify SIM number");

				autoVerifying = true;
				autoVerifyNumber = number;
				appContext.startActivity(intentPhoneCall);
			}
			catch (final ActivityNotFoundException e)
			{
				dialogHelper.showPopupToast(appContext.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
			}
		}
		else
		{
			dialogHelper.showPopupToast(appContext.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_SHORT, Gravity.NO_GRAVITY);
		}
	}

	/**
	 * Used when the system phone goes off-hook. stopCall and endP2PSession take CLock themselves,
	 * so this method takes no lock.
	 */
	protected void stopAnyCalls()
	{
		AppLogger.info("APPCOM", "[" + AppCommunicationControl.class.getName() + "] stopAnyCalls() > state: " + getCurrentCallState());

		if (getCurrentCallState() != CallState.Idle)
			stopCall();
		
		if (getP2PState() != P2PState.idle)
			endP2PSession("Phone off hook");
	}
	/**
	 * Starts an outgoing VoIP call under CLock. It returns false only when the call permission is
	 * missing, calls are blocked or another call is active; a failed StartCall shows a toast but
	 * still returns true.
	 */
	public boolean startOutgoingCall(String number, String type, BaseActivity activity)
	{

		MobileApplication.instance.touch();

		boolean ret = true;

		CLock.getInstance().myLock();
		
		currentActivity = activity;

		try
		{
			if (!dialogHelper.isPermitted(PermissionAction.CallVoip))
			{
				ret = false;
			}
			else
			{
				if (callBlocked)
				{
					dialogHelper.showPopupToast(appContext.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState),
							Toast.LENGTH_LONG, Gravity.CENTER);
					ret = false;
				}
				else
				{
					if (isCallActive())
					{
						dialogHelper.showPopupToast(appContext.getResources().getString(R.string.AppCommunicationControl_StartCallInProgress),
								Toast.LENGTH_LONG, Gravity.CENTER);
						Diagnostics.instance.write(DiagnosticCategory.P2P, "Call block - already calling");
						ret = false;
					}
					else
					{
						// type is stored in the contact name slot; both values remain if StartCall
						// fails.
						setCallNumbers(number, type);
						int[] references = new int[1];

						int err = CallControl.getInstance().StartCall(references, number);
						if (err != 0)
						{
							dialogHelper.showPopupToast(appContext.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState),
									Toast.LENGTH_LONG, Gravity.CENTER);
							
							String sError = String.format(Locale.US, "StartCall - FAILED with errorcode{%d}", err);
							DebugLog.log(this, sError);
							AppLogger.warning("VPO", sError);
						}
						else
						{
							callReference = references[0];
							// The type is set before the state because the state broadcast sent by
							// applyCallState carries the call type.
							setCallType(CallType.VoIPOut);
							setCallState(CallState.Dialing);

							networkControl.acquireWifiLock();

							// No start date yet, so the notification shows without a chronometer
							// until Connected posts it again.
							createActiveCallNotification(appContext, currentPhoneNumber, null);

							AppLogger.debug("MobileVOIP", "Notification sent!");
						}
					}
				}
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}

		return ret;
	}

	/**
	 * Offers the verified caller IDs; a choice starts the callback through the current or shared
	 * activity with the callback call type, and with no activity the choice is dropped.
	 */
	public void startCallBackWithCallerIdCheck(final Context context, final String name, final String phoneNumber)
	{
		showCallerIdChoiceDialog(
				dialogHelper.getVerifiedNumbers(), 
				new SelectionListener() 
				{
					@Override
					public void onSelected(String selected, boolean canceled) 
					{
						BaseActivity activity = BaseActivity.currentActivity;
						if (activity == null)
							activity = BaseActivity.sharedActivity;
			
						if (activity != null)
						{
							activity.startCallWithCallback(R.id.fab_call_back_type, phoneNumber, name, selected);
						}
					}
				}, 
				context.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdMessage), 
				context.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdAction), 
				context,
				context.getResources().getString(R.string.AppCommunicationControl_ToNumberSameAsFromNumber));
	}

	/**
	 * Stores the flag in the field and in settings so it survives restarts.
	 */
	public void setCallerIdWarned(boolean value)
	{
		callerIdWarned = value;
		settings.setBoolean("calleridwarned", value);
	}

	/**
	 * Only a permitted user gets the wizard page or a local access request.
	 */
	public void startLocalAccessIfAllowed(Context context, String phoneNumber, String name)
	{
		if (dialogHelper.isPermitted(PermissionAction.LocalAccess))
		{
			startLocalAccessCall(context, phoneNumber, name);
		}
	}

	/**
	 * Clears the pending request and shows a toast for the result. LowBalance shows the buy credit
	 * prompt instead, and results not listed show nothing.
	 */
	@Override
	public void ILocalAccessResultError(int iSystemReference, ILocalAccess.ELocalAccessResult eLocalAccessResult, String sLocalAccessResultDescription)
	{
		DebugLog.log(this, "ILocalAccessResultError - iSystemReference=%d, eLocalAccessResult=%s, sLocalAccessResultDescription=%s", iSystemReference, eLocalAccessResult.toString(), sLocalAccessResultDescription);

		localAccessRef = null;

		String message = null;

		switch (eLocalAccessResult)
		{
			case AllGeoNumbersInUseForThisSource:
				message = appContext.getResources().getString(R.string.AppCommunicationControl_AllGeoNumbersInUseForThisSource);
				break;

			case DestinationNotSupported:
				message = appContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageDestinationNotSupported);
				break;

			case LowBalance:
				dialogHelper.showBuyCreditPrompt();
				break;


			case GeoCallServerNotAvailable:
			case GeoCallServerRespTimeout: case LoginFailed:
			case QueryServerTimeout: case Unspecified:
			case DecodeError: case DecodeErrorFromQs: case EncodeErrorToQs:
			case MissingIE: case MissingMessageType: case NoQueryServerAvailable:
			case Unknown: case UnsupportedMessageType:
				message = appContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
				break;

			case GeoNumberNotRecognized: case InvalidNumber:
				message = appContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageInvalidNumber);
				break;

			case MaxFreeCallsReached: case MaxTariffReached: case NotFree: case Blocked: case ConditionRed:
				message = appContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageBlocked);
				break;

			case NoGeoNumberForThisArea:
				message = appContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageNoGeoNumber);
				break;

			case ServiceNotAllowdForThisLabel:
				message = appContext.getResources().getString(R.string.AppCommunicationControl_ServiceNotAllowdForThisLabel);
				break;

			default:
				break;
		}

		if (message != null)
		{
			dialogHelper.showPopupToast(message, Toast.LENGTH_LONG, Gravity.CENTER);
		}
	}

	/**
	 * Dials the local access number returned by the server through the system dialer. The same
	 * CALL_PHONE check as in dialNumber applies; on success localAccessCallActive is set so the
	 * idle telephony state ends the session.
	 */
	@Override
	public void ILocalAccessResultOk(int iSystemReference, String sLocalAccessNumberToUse)
	{
		DebugLog.log(this, "ILocalAccessResultOk - iSystemReference=%d, sLocalAccessNumberToUse=%s", iSystemReference, sLocalAccessNumberToUse);

		Diagnostics.instance.write(DiagnosticCategory.Phone, String.format(Locale.US, "Action call %s", sLocalAccessNumberToUse));

		localAccessRef = null;

		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(String.format(Locale.US, "tel:%s", sLocalAccessNumberToUse)));
		if (BaseActivity.isIntentResolvable(appContext, intent))
		{
			try
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					if (appContext != null)
					{
						if ((ContextCompat.checkSelfPermission(appContext, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED))
						{
							AppLogger.warning("PERMISSION", "[" + getClass().getName() + "] ILocalAccessResultOk() -> We've not been granted the CALL_PHONE permission");
							ActivityCompat.requestPermissions(BaseActivity.currentActivity, new String[] {Manifest.permission.CALL_PHONE}, 7);
							return;
						}
					}
				}

				localAccessCallActive = true;
				appContext.startActivity(intent);
			}
			catch (final ActivityNotFoundException e)
			{
				dialogHelper.showPopupToast(appContext.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
			}
		}
		else
		{
			dialogHelper.showPopupToast(appContext.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_SHORT, Gravity.NO_GRAVITY);
		}
	}

	/**
	 * Statistics callbacks feed insertCallLog, which writes the incoming and missed P2P rows.
	 */
	@Override
	public void IP2PCallStatistics(IP2P.SessionType eSessionType, String sOtherParty, String sOtherPartyName, IP2P.SessionResult eSessionResult)
	{
		DebugLog.log(this, "IP2PCallStatistics - >>> sessionType=%s sOtherParty=%s, sOtherPartyName=%s eSessionResult=%s", eSessionType.toString(), sOtherParty, sOtherPartyName, eSessionResult.toString());

		Diagnostics.instance.write(DiagnosticCategory.VCCB, "IP2PCallStatistics");

		insertCallLog(eSessionType, sOtherParty, sOtherPartyName, eSessionResult);
	}


	/**
	 * Any non-empty information text is shown as a toast, and busy in any case plays the busy tone
	 * before the state machine receives the ended event.
	 */
	@Override
	public void IP2PEndSession(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, IP2P.SessionResult eSessionResult, String sInformation)
	{
		DebugLog.log(this, "IP2PEnSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s eSessionResult=%s, sInformation=%s", iSystemReference, eSessionType.toString(), sOtherParty, eSessionResult.toString(), sInformation);

		Diagnostics.instance.write(DiagnosticCategory.VCCB, "IP2PEndSession");

		if (sInformation.compareTo("") != 0)
		{
			dialogHelper.showPopupToast(sInformation, Toast.LENGTH_LONG, Gravity.CENTER);
		}

		if (sInformation.equalsIgnoreCase("busy"))
		{
			ringtonePlayer.playBusyTone();
		}
		else
		{
			ringtonePlayer.stopRingtone();
		}

		p2pSessionRef = iSystemReference;

		onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, P2PEventType.ended));
	}

	/**
	 * While the system phone is busy, the session is ended with the busy result and no event
	 * reaches the state machine; otherwise the caller is stored and the incoming event starts the
	 * ringtone.
	 */
	@Override
	public void IP2PIncommingSession(final int iSystemReference, IP2P.SessionType eSessionType, final String sOtherParty, final String sOtherPartyName, String sInformation)
	{
		DebugLog.log(this, "IP2PIncommingSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sOtherPartyName=%s sInformation=%s", iSystemReference, eSessionType.toString(), sOtherParty, sOtherPartyName,
				sInformation);

		Diagnostics.instance.write(DiagnosticCategory.VCCB, "IP2PIncommingSession");

		if (phoneBusy)
		{
			Diagnostics.instance.write(DiagnosticCategory.VCCB, "EndSession because Busy");
			DebugLog.log(this, "IP2PIncommingSession - ******###### Ending incoming session because phone is BUSY #####*****");
			CLock.getInstance().myLock();
			P2P.getInstance().EndSession(iSystemReference, IP2P.CallResult.callResultBusy, "Busy");
			CLock.getInstance().myUnlock();
		}
		else
		{
			setCallType(CallType.P2PIncoming);

			p2pSessionRef = iSystemReference;
			otherParty = sOtherParty;
			otherPartyName = sOtherPartyName;

			onP2PEvent(new IncomingSessionEvent(eSessionType, sOtherParty, sOtherPartyName, sInformation, P2PEventType.incomming));
		}
	}

	/**
	 * Besides moving the state machine to connected, each accepted session writes an outgoing row
	 * with no name, charge or duration.
	 */
	@Override
	public void IP2PSessionAccepted(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, String sInformation)
	{
		DebugLog.log(this, "IP2PSessionAccepted - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", iSystemReference, eSessionType.toString(), sOtherParty, sInformation);

		Diagnostics.instance.write(DiagnosticCategory.VCCB, "IP2PSessionAccepted");

		p2pSessionRef = iSystemReference;

		onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, P2PEventType.accepted));

		
		callLogStore.addCallLog(new Date(), 2, ownPhoneNumber, sOtherParty, null, null, null);
	}

	/**
	 * From dialing or waking up, the alerting event starts the ringback tone and moves to ringing.
	 */
	@Override
	public void IP2PSessionAlerting(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, String sInformation)
	{
		DebugLog.log(this, "IP2PSessionAlerting - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", iSystemReference, eSessionType.toString(), sOtherParty, sInformation);

		Diagnostics.instance.write(DiagnosticCategory.VCCB, "IP2PSessionAlerting");

		p2pSessionRef = iSystemReference;

		onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, P2PEventType.alterting));
	}

	/**
	 * The error tone plays before the error event returns the state machine to idle from any
	 * non-idle state.
	 */
	@Override
	public void IP2PSessionError(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, int iError, String sErrorString)
	{
		DebugLog.log(this, "IP2PSessionError - >>> iSystemReference=%d sessionType=%s sOtherParty=%s iError=%d, sErrorString=%s", iSystemReference, eSessionType.toString(), sOtherParty, iError, sErrorString);

		Diagnostics.instance.write(DiagnosticCategory.VCCB, "IP2PSessionError");

		ringtonePlayer.playErrorTone();

		p2pSessionRef = iSystemReference;

		onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sErrorString, P2PEventType.error));
	}

	/**
	 * The text wakingupdevices in any case becomes a wakeup event; anything else, including null,
	 * is passed on as an info event, which no state of the machine acts on.
	 */
	@Override
	public void IP2PSessionServerInformation(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, String sInformation)
	{
		DebugLog.log(this, "IP2PSessionServerInformation - >>> iSystemReference=%d, sessionType=%s, sOtherParty=%s, sInformation=%s", iSystemReference, eSessionType.toString(), sOtherParty, sInformation);

		Diagnostics.instance.write(DiagnosticCategory.VCCB, "IP2PSessionServerInformation");

		p2pSessionRef = iSystemReference;

		if ((sInformation != null) && (sInformation.equalsIgnoreCase("wakingupdevices")))
		{
			onP2PEvent(new WakeupEvent(eSessionType, sOtherParty));
		}
		else
		{
			onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, P2PEventType.info));
		}
	}

	/**
	 * Handles the end of a phone-to-phone callback. The log row is written first from the current
	 * number; then the Wi-Fi lock, reference, notifications and numbers are cleared, the end is
	 * broadcast with cause and location ids, a message is shown, and stopActiveCall schedules the
	 * callback screen to hide.
	 */
	@Override
	public void IPhone2PhoneControlCallEnd(int iSystemReference, IPhone2PhoneControl.EndCause eEndCause, IPhone2PhoneControl.EndLocation eEndLocation)
	{
		DebugLog.log(this, "IPhone2PhoneControlCallEnd - iSystemReference=%d, endCause=%s, endLocation=%s", iSystemReference, eEndCause, eEndLocation);

		prepareCallLog();
		
		// prepareCallLog leaves callLog null when there is no start time and the number is null,
		// and this line then dereferences callLog.
		callLogStore.addCallLog(callLog.callDate, 2, ownPhoneNumber, callLog.number, callLog.name, null, null);
		
		networkControl.releaseWifiLock();

		phone2PhoneRef = null;
		cancelCallNotifications();

		String sEndCause = "Unknown (" + eEndCause.getId() + ")";
		String sReason = null;

		setCallNumbers("", null);
		setOutgoingStatus(0);

		Intent intent = new Intent("solredor.MobileVoip.Phone2Phone.END");
		intent.putExtra("solredor.MobileVoip.Phone2Phone.ENDCAUSE", eEndCause.getId());
		intent.putExtra("solredor.MobileVoip.Phone2Phone.ENDLOCATION", eEndLocation.getId());
		appContext.sendBroadcast(intent);

		// BalanceTooLow shows only the buy credit prompt, with no toast.
		if (eEndCause == IPhone2PhoneControl.EndCause.BalanceTooLow)
		{
			dialogHelper.showBuyCreditPrompt();
		}
		else
		{
			String sReasonTitle = null;
			switch (eEndCause)
			{
				// Causes not listed get a title but no reason, so no toast appears for them.
				default:
					sReasonTitle = ErrorServerInfo.getInstance().GetHeader(appContext.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
					break;
				case Normal:
					sReasonTitle = ErrorServerInfo.getInstance().GetHeader(appContext.getResources().getString(R.string.CallActivity_CallEnded));
					sReason = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal));
					break;

				case SystemFailure:
				case ExternalProtocolCause:
				case Unknown:
				case NotFound:
					sReasonTitle = ErrorServerInfo.getInstance().GetHeader(appContext.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
					sReason = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
					break;

				case ServiceNotAllowdForThisLabel:
					sReasonTitle = ErrorServerInfo.getInstance().GetHeader(appContext.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
					sReason = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceNotAllowed));
					break;

				case InvalidNumber:
					sReasonTitle = ErrorServerInfo.getInstance().GetHeader(appContext.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
					sReason = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
					break;

				case Busy:
					sReasonTitle = ErrorServerInfo.getInstance().GetHeader(appContext.getResources().getString(R.string.CallActivity_CallEnded));
					sReason = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
					break;

				case NoAnswer:
					sReasonTitle = ErrorServerInfo.getInstance().GetHeader(appContext.getResources().getString(R.string.CallActivity_CallEnded));
					sReason = ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
					break;
			}

			if (sReason != null)
			{
				dialogHelper.showPopupToastWithTitle(sReasonTitle, sReason, Toast.LENGTH_LONG, Gravity.CENTER);
			}
		}

		String sEventLabel;
		sEndCause = eEndCause.toString() + "(" + eEndCause.getId() + ")";
		sEventLabel = appContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks);

		if(MobileApplication.instance != null)
		{
			MobileApplication.instance.getAnalytics().sendEvent(appContext.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
					appContext.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sEndCause, sEventLabel, 1L);
			MobileApplication.instance.getAnalytics().logEvent(appContext.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
					appContext.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sEndCause);

		}
		
		stopActiveCall(ActiveCallFragment2.class.getName());
	}

	/**
	 * Relays both parties' numbers, states and connected seconds in one broadcast; charge details
	 * are added per side only when present, with a matching valid flag.
	 */
	@Override
	public void IPhone2PhoneControlCallUpdate(int iSystemReference, IPhone2PhoneControl.CallInformation callInformation)
	{
		Intent intent = new Intent("solredor.MobileVoip.Phone2Phone.UPDATE");

		intent.putExtra("solredor.MobileVoip.Phone2Phone.ANR", callInformation.ASideInfo.Nr);
		intent.putExtra("solredor.MobileVoip.Phone2Phone.ASTATE", callInformation.ASideInfo.State.getId());
		intent.putExtra("solredor.MobileVoip.Phone2Phone.ACONNECTEDSECS", callInformation.ASideInfo.ConnectedSecs);

		if (callInformation.ASideInfo.Charge != null)
		{
			intent.putExtra("solredor.MobileVoip.Phone2Phone.ACHARGEVALID", true);
			intent.putExtra("solredor.MobileVoip.Phone2Phone.ASETUP", callInformation.ASideInfo.Charge.SetupCharge);
			intent.putExtra("solredor.MobileVoip.Phone2Phone.ATARIF", callInformation.ASideInfo.Charge.Tariff);
			intent.putExtra("solredor.MobileVoip.Phone2Phone.AINTERVAL", callInformation.ASideInfo.Charge.Interval);
		}
		else
		{
			intent.putExtra("solredor.MobileVoip.Phone2Phone.ACHARGEVALID", false);
		}

		intent.putExtra("solredor.MobileVoip.Phone2Phone.BNR", callInformation.BSideInfo.Nr);
		intent.putExtra("solredor.MobileVoip.Phone2Phone.BSTATE", callInformation.BSideInfo.State.getId());
		intent.putExtra("solredor.MobileVoip.Phone2Phone.BCONNECTEDSECS", callInformation.BSideInfo.ConnectedSecs);

		if (callInformation.BSideInfo.Charge != null)
		{
			intent.putExtra("solredor.MobileVoip.Phone2Phone.BCHARGEVALID", true);
			intent.putExtra("solredor.MobileVoip.Phone2Phone.BSETUP", callInformation.BSideInfo.Charge.SetupCharge);
			intent.putExtra("solredor.MobileVoip.Phone2Phone.BTARIF", callInformation.BSideInfo.Charge.Tariff);
			intent.putExtra("solredor.MobileVoip.Phone2Phone.BINTERVAL", callInformation.BSideInfo.Charge.Interval);
		}
		else
		{
			intent.putExtra("solredor.MobileVoip.Phone2Phone.BCHARGEVALID", false);
		}

		appContext.sendBroadcast(intent);
	}

	/**
	 * Looks up the record created by sendSms through the system reference, removes it and saves
	 * its final state. BalanceTooLow shows the buy credit prompt; any other failure shows a
	 * generic error dialog.
	 */
	@Override
	public void ISmsResult(int iSystemReference, ISms.SmsResult eSmsResult, String sOptionsResultString)
	{
		DebugLog.log(this, "ISmsResult - iSystemReference=%d, smsResult=%s sOptionsResultString=%s", iSystemReference, eSmsResult.toString(), sOptionsResultString);
		Diagnostics.instance.write(DiagnosticCategory.VCCB, String.format(Locale.US, "Sms result: %s", eSmsResult.toString()));
		SmsRecord smsRecord = pendingSms.remove(iSystemReference);
		if (eSmsResult == ISms.SmsResult.Success)
		{
			smsRecord.state = SmsRecord.State.sendResponseSuccess;

			sessionHelper.saveSms(smsRecord);

		}
		else
		{
			smsRecord.state = SmsRecord.State.sendResponseFailed;

			sessionHelper.saveSms(smsRecord);

			if (eSmsResult == ISms.SmsResult.BalanceTooLow)
			{
				dialogHelper.showBuyCreditPrompt();
			}
			else
			{
				dialogHelper.showAlertDialog(	ErrorServerInfo.getInstance().GetHeader(appContext.getResources().getString(R.string.VCCBError_title)),
											ErrorServerInfo.getInstance().GetMediumText(appContext.getResources().getString(R.string.VCCBError_default)),
					new AlertInfo.AlertButton(	appContext.getResources().getString(R.string.close), null), null);
			}
		}
	}

	/**
	 * Asks the server for a local access number under CLock. An outstanding request is cancelled
	 * first even when the user is not permitted; result 0 stores the new reference, 9001 shows a
	 * dialog naming the number, and 9000 or any other code shows the failure toast.
	 */
	public void requestLocalAccessNumber(String phoneNumber)
	{
		MobileApplication.instance.touch();

		CLock.getInstance().myLock();

		try
		{
			if (localAccessRef != null)
			{
				LocalAccess.getInstance().CancelRequest(localAccessRef);
				localAccessRef = null;
			}

			if (dialogHelper.isPermitted(PermissionAction.LocalAccess))
			{
				int iSimImsi = sessionHelper.getSimImsi();
				if (iSimImsi == -1)
				{
					// Try to update from the Android system yet again.
					updateSimOperatorCode();
					iSimImsi = sessionHelper.getSimImsi();
				}

				int accessRight = sessionHelper.getAccessRight();
				Diagnostics.instance.write(DiagnosticCategory.User, String.format(Locale.US, "LocalAccess to %s (%d)", phoneNumber, accessRight));

				int[] results = new int[1];
				int err = LocalAccess.getInstance().RequestLocalAccessNumber(results, phoneNumber, accessRight, iSimImsi);
				switch (err)
				{
					case 0:
						localAccessRef = results[0];
						break;
					case 9000:
						dialogHelper.showPopupToast(appContext.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed), Toast.LENGTH_LONG, Gravity.CENTER);
						break;
					case 9001:
						dialogHelper.showAlertDialog(	appContext.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogTitle),
													String.format(Locale.US, appContext.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogMessage), phoneNumber),
							new AlertInfo.AlertButton(		appContext.getResources().getString(R.string.Global_ButtonTextOk), null), null);
						break;
					default:
						dialogHelper.showPopupToast(appContext.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed), Toast.LENGTH_LONG, Gravity.CENTER);
						break;
				}
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Returns true when a dialog was shown and the call must wait, false when the call may go
	 * ahead. The application type checked first always proceeds, a set caller ID proceeds,
	 * disallowed anonymous calls show a dialog each time, and otherwise the missing caller ID
	 * dialog appears once when the caller_id right is granted.
	 */
	public boolean checkCallerIdBeforeCall(final int aCallType, final String aPhoneNumberToCall, final String aContactName)
	{
		CLock.getInstance().myLock();

		String callerId = dialogHelper.getCallerIdNumber();

		CLock.getInstance().myUnlock();
		
		IConfigurationStorage.ApplicationType appType = dialogHelper.getApplicationType();
		
		if (appType == IConfigurationStorage.ApplicationType.Callmi)
		{
			setCallerIdWarned(true);
			return false;
		}
		
		if ((callerId != null) && (!callerId.equals("")))
		{
			return false;
		}

		// A null preferences object skips the anonymous check entirely.
		if (( anonymousCallerIdPrefs != null) && ( !anonymousCallerIdPrefs.getBoolean("Allowed", false)))
		{
			if ((callerId != null) && (!callerId.isEmpty()))
				return false;

			String sTitle = appContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle);
			String sMessage = appContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCallAnonymous);
			String sButtonTextSelect = appContext.getResources().getString(R.string.Global_ButtonTextSelectNow);
			String sButtonTextCancel = appContext.getResources().getString(R.string.Global_ButtonTextCancel);

			dialogHelper.showAlertDialog(sTitle, sMessage,
					//Button with the CALLERID_REQUESTED broadcast to show the caller ID settings page
					new AlertInfo.AlertButton(sButtonTextSelect, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intentRequestReceived = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
							appContext.sendBroadcast(intentRequestReceived);
						}
					}), 
					//Cancel Button shows no callback
					new AlertInfo.AlertButton(sButtonTextCancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}));

			return true;
		}

		if ((MobileApplication.instance.accessRights.isAllowed(AccessRights.SettingKey.caller_id))
				&& ((null == callerId) || (callerId.contentEquals(""))) && (callerIdWarned == false))
		{
			setCallerIdWarned(true);

			CLock.getInstance().myLock();
			try
			{
				String sTitle = appContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle);
				String sMessage = appContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCall);
				String sButtonTextSelect = appContext.getResources().getString(R.string.Global_ButtonTextSelectNow);
				String sButtonTextCancel = appContext.getResources().getString(R.string.Global_ButtonTextLater);

				dialogHelper.showAlertDialog(sTitle, sMessage,
						//Button with the CALLERID_REQUESTED broadcast to show the caller ID settings page
						new AlertInfo.AlertButton(sButtonTextSelect, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intentRequestReceived = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
								appContext.sendBroadcast(intentRequestReceived);
							}
						}), 
						//Later Button continues the call without caller ID
						new AlertInfo.AlertButton(sButtonTextCancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The START_CALL_NO_CALLERID subscription in
								// registerBroadcastReceivers restarts the call through CallManager
								// from these extras.
								Intent intentRequestReceived = new Intent("solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID");
								intentRequestReceived.putExtra("CallType", aCallType);
								intentRequestReceived.putExtra("PhoneNumber", aPhoneNumberToCall);
								intentRequestReceived.putExtra("ContactName", aContactName);

								appContext.sendBroadcast(intentRequestReceived);
							}
						}));
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}

			return true;
		}

		return false;
	}

	/**
	 * Starts a phone-to-phone callback under CLock after the permission, blocked and
	 * already-running checks. On success it keeps the reference, takes the Wi-Fi lock and shows
	 * the callback notification; on failure the error code is shown in a support toast.
	 */
	public void startCallBack(String phoneNumber, String name)
	{
		MobileApplication.instance.touch();

		CLock.getInstance().myLock();

		try
		{
			if (!dialogHelper.isPermitted(PermissionAction.CallBack))
			{
				return;
			}
	
			if (callBlocked)
			{
				dialogHelper.showPopupToast(appContext.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER);
				return;
			}
	
			if (phone2PhoneRef != null)
			{
				dialogHelper.showPopupToast(appContext.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER);
				return;
			}
	
			int[] references = new int[1];
			int err = Phone2PhoneControl.getInstance().StartCall(references, phoneNumber, name);
			if (err == 0)
			{
				phone2PhoneRef = references[0];
				networkControl.acquireWifiLock();
				showCallBackNotification(appContext, phoneNumber, name, null);
			}
			else
			{
				dialogHelper.showPopupToast(String.format(Locale.US, appContext.getResources().getString(R.string.AppCommunicationControl_StartCallFailedSupportCode), err), Toast.LENGTH_LONG, Gravity.CENTER);
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Returns true whenever the callback permission is granted, even when startCallBackIfNew then
	 * skips the call.
	 */
	public boolean startCallBackIfAllowed(Context context, String phoneNumber, String name, String callBackNumber)
	{
		boolean ret = false;

		if (dialogHelper.isPermitted(PermissionAction.CallBack))
		{
			setCallNumbers(phoneNumber, name);
			startCallBackIfNew(context, phoneNumber, callBackNumber);

			ret = true;
		}

		return ret;
	}

	/**
	 * Ends the outgoing VoIP call. Setting Ended first runs the teardown in applyCallState, then
	 * CallControl ends the call. Only when EndCall returns 0 are the numbers reset and the state
	 * moved to Idle; otherwise the state stays Ended. The log entry is prepared before the number
	 * is cleared and flushed last.
	 */
	public void stopCall()
	{
		AppLogger.info("APPCOM", "[" + AppCommunicationControl.class.getName() + "] > StopCall()" );

		CLock.getInstance().myLock();
		try
		{
			Diagnostics.instance.write(DiagnosticCategory.VoipOut, "User ends call");

			setCallState(CallState.Ended);
			int err = CallControl.getInstance().EndCall(callReference);
			chargeText = "";

			prepareCallLog();
			
			if (err == 0)
			{
				setCallNumbers("", null);
				setOutgoingStatus(0);
				setCallState(CallState.Idle);
				networkControl.releaseWifiLock();
				ringtonePlayer.stopRingtone();

				MobileApplication.instance.getAnalytics().logEvent(appContext.getResources().getString(R.string.FirebaseAnalyticsEvent_Call), 
						appContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal));
			}
			else
			{
				AppLogger.warning("VPO", "StopCall failed, result=" + err);
			}
			
			AppLogger.info("APPCOM", "[" + getClass().getName() + "] > StopCall() -> waitForCharge()");

			flushCallLog();
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}
	
	
	/**
	 * Ends the callback call, then schedules the callback screen to hide.
	 */
	public void stopPhone2PhoneCall()
	{
		endPhone2PhoneCall();

		stopActiveCall(ActiveCallFragment2.class.getName());
	}

	/**
	 * Ringing keeps call interactions enabled; coming from Dialing it does not repeat the Dialing
	 * setup.
	 */
	@Override
	public void Ringing(int iSystemReference)
	{
		DebugLog.log(this, "Ringing - iSystemReference=%d", iSystemReference);

		Diagnostics.instance.write(DiagnosticCategory.VCCB, "Call ringing");

		setCallState(CallState.Ringing);
	}


	/**
	 * Only a valid total charge writes the pending entry with charge and duration; an invalid one
	 * leaves the entry for flushCallLog.
	 */
	@Override
	public void TotalCharge(int iSystemReference, boolean bValidTotalCharge, long lChargeMicroCents, int iDurationMs)
	{
		DebugLog.log(this, "TotalCharge - iSystemReference=%d, bValidTotalCharge=%s, lChargeMicroCents=%d, iDurationMs=%d", iSystemReference, bValidTotalCharge ? "true" : "false", lChargeMicroCents,
				iDurationMs);

		Diagnostics.instance.write(DiagnosticCategory.VCCB, String.format(Locale.US, "TotalCharge - %d mc %d ms", lChargeMicroCents, iDurationMs));

		if (bValidTotalCharge)
		{
			processPostponedCallLog(lChargeMicroCents, iDurationMs);
		}
	}

	/**
	 * Tells CallControl the audio device stopped and moves straight to Idle. No new entry is
	 * prepared here, so flushCallLog writes only an entry left from earlier.
	 */
	public void onAudioDeviceStopped(String error)
	{
		AppLogger.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] > AudioDeviceStopped() -> error: " + error);
		CLock.getInstance().myLock();
		try
		{
			Diagnostics.instance.write(DiagnosticCategory.VoipOut, "Audio Device stoppped, error: " + error);
			CallControl.getInstance().AudioDeviceStopped(callReference, error);
			chargeText = "";

			setCallNumbers("", null);
			setOutgoingStatus(0);
			setCallState(CallState.Idle);
			networkControl.releaseWifiLock();
			ringtonePlayer.stopRingtone();

			AppLogger.info("APPCOM", "[" + getClass().getName() + "] AudioDeviceStopped() > waitForCharge()");

			flushCallLog();
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Disconnects the current phone to phone call 
	 */
	public void endPhone2PhoneCall()
	{
		// Does nothing without a callback reference. The reference is cleared here, so
		// isCallActive stops counting the callback before IPhone2PhoneControlCallEnd arrives.
		CLock.getInstance().myLock();
		try
		{
			if (phone2PhoneRef == null)
			{
				return;
			}

			// The numbers are cleared by IPhone2PhoneControlCallEnd, after the call log is written.
			setOutgoingStatus(0);
			Phone2PhoneControl.getInstance().EndCall(phone2PhoneRef);
			networkControl.releaseWifiLock();

			phone2PhoneRef = null;
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Stops the current P2P session.
	 * 
	 * @param sInformation
	 *            Information extension
	 * @return P2P error code
	 */
	public int endP2PSession(String sInformation)
	{
		// Ends the session named by p2pSessionRef. On success the ringtone stops and an end event
		// moves the machine to idle from dialing, waking up, ringing or connected; a nonzero
		// result is logged and returned with the state left unchanged.
		Diagnostics.instance.write(DiagnosticCategory.P2P, "EndSession");
		CLock.getInstance().myLock();
		
		int err = P2P.getInstance().EndSession(p2pSessionRef, sInformation);
		
		CLock.getInstance().myUnlock();

		DebugLog.log(this, "EndSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", p2pSessionRef, sInformation, err);

		if (err == 0)
		{
			ringtonePlayer.stopRingtone();
			onP2PEvent(new EndEvent(sInformation));
		}
		else
		{
			AppLogger.warning("P2P", "EndSession failed, result=" + err);
		}

		return err;
	}

	/**
	 * Divides the charge by 1,000,000 and formats it with three to seven decimals inside the
	 * resource pattern, along with the currency symbol; 123456 gives 0.123456 and 1500000 gives
	 * 1.500.
	 */
	public String formatCharge(long charge, int interval)
	{
		String currency = getCurrencySymbol();
		DecimalFormat df = new DecimalFormat("0.000####");

		return String.format(Locale.US, appContext.getResources().getString(R.string.AppCommunicationControl_FormatCharge), currency, df.format(charge / 1000000.0));
	}

	/**
	 * Also used for resetting: the end paths pass an empty number and a null name.
	 */
	@Override
	public void setCallNumbers(String lastPhoneNumber, String lastPhoneName)
	{
		currentPhoneNumber = lastPhoneNumber;
		currentContactName = lastPhoneName;
	}

	/**
	 * Symbol, a space and the amount in the same three to seven decimal form; with EUR, 250000
	 * gives the euro sign followed by 0.250.
	 */
	public String formatSetupCharge(long charge)
	{	
		String currency = getCurrencySymbol();
		DecimalFormat df = new DecimalFormat("0.000####");

		return currency + " " + df.format(charge / 1000000.0);
	}

	/**
	 * Reads the call ISO country code from LocalAccess under CLock and returns its name, or
	 * Unknown when the code is not found.
	 */
	public String getCallCountryName()
	{
		CLock.getInstance().myLock();
		int iCountryCode = LocalAccess.getInstance().GetCallIsoCountryCode();
		CLock.getInstance().myUnlock();

		PhoneCountry.Country c = settings.lookupCountry(iCountryCode);

		if (c != null)
		{
			return c.name;
		}
		else
		{
			return "Unknown";
		}
	}


	public Date getCallStartTime()
	{
		return callStartTime;
	}

	@Override
	public void setCallBlocked(boolean callBlocked)
	{
		this.callBlocked = callBlocked;
	}

	/**
	 * Same value as getCurrentCallState.
	 */
	public CallState getCallState()
	{
		return getCurrentCallState();
	}

	public CallState getCurrentCallState()
	{
		return callState;
	}

	public CallType getCallType()
	{
		return callType;
	}

	public String getChargeText()
	{
		return chargeText;
	}

	public String getOwnNumber()
	{
		CLock.getInstance().myLock();
		String sNumber = LocalAccess.getInstance().GetOwnNumber();
		CLock.getInstance().myUnlock();
		
		return sNumber;
	}

	public String getSetupChargeText()
	{
		return setupChargeText;
	}

	/**
	 * Retrieves the last information for the on going phone to phone call
	 * 
	 * @return CallInformation gets information about call
	 */
	public IPhone2PhoneControl.CallInformation getPhone2PhoneInfo()
	{
		// Returns null when no callback call is running; the reference is read and used while
		// CLock is held.
		CLock.getInstance().myLock();
		try
		{
			if (phone2PhoneRef != null)
			{
				return Phone2PhoneControl.getInstance().GetInformation(phone2PhoneRef.intValue());
			}

			return null;
		}

		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Reads under stateLock so it sees the last transition made by onP2PEvent.
	 */
	public P2PState getP2PState()
	{
		synchronized (stateLock)
		{
			return p2pState;
		}
	}

	/**
	 * From any non-idle state the reset event returns the machine to idle, releasing the Wi-Fi
	 * lock and cancelling notifications; in idle nothing is sent.
	 */
	@Override
	public void resetP2PState()
	{
		if (p2pState != P2PState.idle)
		{
			onP2PEvent(new ResetEvent("CurrentUserState is changed. Resetting P2P statemachine"));
		}
	}


	/**
	 * Applies proxy, DNS and client settings pushed silently, but only for view type 50; empty or
	 * missing lists are skipped. A missing or non-numeric ViewType, or any failure while applying,
	 * is logged together with the received proxies.
	 */
	public void handleSilentPush(Intent startIntent)
	{
		String viewType = startIntent.getStringExtra("ViewType");

		try {
			int iTypeOfView = Integer.parseInt(viewType);
			if (iTypeOfView == 50) {
				ArrayList<Proxy> proxies = startIntent.getParcelableArrayListExtra("proxies");
				ArrayList<Dns> dns = startIntent.getParcelableArrayListExtra("dns");
				ArrayList<Setting> settings = startIntent.getParcelableArrayListExtra("settings");
				if ((proxies != null) && (proxies.size() > 0)) {
					VtpProxies.getInstance().AddProxies(proxies.toArray(new Proxy[proxies.size()]));
				}
				if ((dns != null) && (dns.size() > 0)) {
					VtpProxies.getInstance().AddWellKnownHosts(dns.toArray(new Dns[dns.size()]));
				}
				if ((settings != null) && (settings.size() > 0)) {
					VtpProxies.getInstance().SetClientSettings(settings.toArray(new Setting[settings.size()]));
				}
			}
		}
		catch (Exception e)
		{
			AppLogger.warning("SILENT_PUSH", "[AppCommunicationControl::handleSilentPushNotification] missing viewType: " + viewType);
			
			ArrayList<Proxy> proxies = startIntent.getParcelableArrayListExtra("proxies");
			if (proxies != null)
			{
				for (Proxy proxy : proxies)
					AppLogger.warning("SILENT_PUSH", "[AppCommunicationControl::handleSilentPushNotification] proxy => address: " + proxy.getIPAddress() + ", name: " + proxy.getServiceName() + ", port: " + proxy.getPort());
			}	
		}
	}

	public int getOutgoingStatus()
	{
		return outgoingStatus;
	}

	/**
	 * Same lookup as getCallCountryName, but with the SIM country code.
	 */
	public String getSimCountryName()
	{
		CLock.getInstance().myLock();
		int iCountryCode = LocalAccess.getInstance().GetSIMIsoCountryCode();
		CLock.getInstance().myUnlock();

		PhoneCountry.Country c = settings.lookupCountry(iCountryCode);
		if (c != null)
		{
			return c.name;
		}
		else
		{
			return "Unknown";
		}
	}

	public String getCurrentContactName()
	{
		return currentContactName;
	}

	/**
	 * Runs the P2P state machine for the given event and broadcasts the resulting transition.
	 * 
	 * @param p2pEvent
	 *            Event from P2P module
	 */
	public synchronized void onP2PEvent(P2PEvent p2pEvent)
	{
		// Transition table: idle takes incoming (ringtone) or start to dialing; incoming goes to
		// connected on accept or to idle on error, ended, reset or reject; dialing and waking up
		// move on wakeup or alerting (ringback) or fall to idle; ringing goes to connected on
		// accepted; connected only falls to idle. Unhandled events leave the state unchanged, but
		// a broadcast is still sent.
		synchronized (stateLock)
		{
			DebugLog.log(this, "onP2PEvent - p2pEvent=%s while mP2PState=%s", p2pEvent, p2pState);

			P2PState oldState = p2pState;

			switch (p2pState)
			{
				case idle:
					switch (p2pEvent.getEventType())
					{
						case incomming:
							networkControl.acquireWifiLock();
							ringtonePlayer.playIncomingRingtone();

							p2pState = P2PState.incomming;
							break;

						case start:
							networkControl.acquireWifiLock();
							p2pState = P2PState.dialing;
							break;
					}
					break;

				case incomming:
					switch (p2pEvent.getEventType())
					{
						case error:
						case ended:
						case reset:
						case reject:
							// Each return to idle releases the Wi-Fi lock and cancels the call
							// notifications.
							networkControl.releaseWifiLock();
							cancelCallNotifications();
							ringtonePlayer.stopIncomingRingtone();

							p2pState = P2PState.idle;
							break;

						case accept:
							ringtonePlayer.stopIncomingRingtone();
							p2pState = P2PState.connected;
							break;
					}
					break;

				case dialing:
				case wakingupdevice:
					switch (p2pEvent.getEventType())
					{
						case wakeup:
							p2pState = P2PState.wakingupdevice;
							break;

						case alterting:
							ringtonePlayer.startRingback();
							p2pState = P2PState.ringing;

							break;

						case error:
						case ended:
						case reset:
						case end:
							networkControl.releaseWifiLock();
							cancelCallNotifications();

							p2pState = P2PState.idle;
							break;
					}
					break;

				case ringing:
					switch (p2pEvent.getEventType())
					{
						case accepted:
							ringtonePlayer.stopRingback();
							p2pState = P2PState.connected;
							break;

						case error:
						case ended:
						case reset:
						case end:
							networkControl.releaseWifiLock();
							ringtonePlayer.stopRingback();
							cancelCallNotifications();

							p2pState = P2PState.idle;
							break;
					}
					break;

				case connected:
					switch (p2pEvent.getEventType())
					{
						case end:
						case error:
						case ended:
						case reset:
							networkControl.releaseWifiLock();
							cancelCallNotifications();

							p2pState = P2PState.idle;
							break;

					}
					break;
			}

			DebugLog.log(this, "onP2PEvent - transition from %s to %s", oldState, p2pState);

			String sLogText = "P2P is " + p2pState.toString();
			Diagnostics.instance.write(DiagnosticCategory.P2P, sLogText);
			AppLogger.debug("MobileVoip", String.format(Locale.US, "P2P is %s", p2pState));

			// Receivers get the new and previous state values, the call type and the event's own
			// extras.
			Intent intent = new Intent("solredor.MobileVoip.BroadCastId.P2P");
			intent.putExtra("solredor.MobileVoip.Value.P2P_TO_STATE", p2pState.getValue());
			intent.putExtra("solredor.MobileVoip.Value.P2P_FROM_STATE", oldState.getValue());
			intent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", getCallType().getValue());
			p2pEvent.writeToIntent(intent);
			appContext.sendBroadcast(intent);
		}
	}

	public String getCurrentPhoneNumber()
	{
		return currentPhoneNumber;
	}

	/**
	 * Gets the current phone to phone call UDP disruption monitor
	 */
	public DisruptionMonitor getUdpDisruptionMonitor()
	{
		// Read under CLock, matching how startUdpDisruptionMonitor replaces the monitor.
		CLock.getInstance().myLock();
		try
		{
			return udpDisruptionMonitor;
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * A call counts as active while a P2P session is not idle, the VoIP call is neither Idle nor
	 * Ended, or a callback reference exists.
	 */
	public boolean isCallActive()
	{
		if (p2pState == P2PState.idle && (callState == CallState.Idle || callState == CallState.Ended) && phone2PhoneRef == null) {
			return false;
		}

		return true;
	}

	/**
	 * Sends the digits to the current VoIP call reference under CLock.
	 */
	public void sendDtmf(String sDtmf)
	{
		DebugLog.log(this, "SendDTMF - sDtmf=%s", sDtmf);
		CLock.getInstance().myLock();
		CallControl.getInstance().SendDtmf(callReference, sDtmf);
		CLock.getInstance().myUnlock();
	}

	/**
	 * Subscribes the internal broadcasts: notification end actions, push dialogs and silent
	 * pushes, test runs, view switching, deferred calls without caller ID and the wait-for-charge
	 * flush.
	 */
	public void registerBroadcastReceivers(BroadcastSubscription subscriptions)
	{
		subscriptions.subscribe("solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID", new BroadcastCallback()
		{

			@Override
			public void receive(Intent intent)
			{
				// The call type falls back to the VoIP button id when the extra is missing.
				int aCallType = intent.getIntExtra("CallType", R.id.fab_voip_type);
				String aPhoneNumberToCall = intent.getStringExtra("PhoneNumber");
				String aContactName = intent.getStringExtra("ContactName");

				CallManager.getInstance().startCall("Dialer", aCallType, aPhoneNumberToCall, aContactName, BaseActivity.currentActivity);
			}
		});

		subscriptions.subscribe("MobibleVoipApplication_Broadcast_End_Call", new BroadcastCallback()
		{

			@Override
			public void receive(Intent intent)
			{
				AppLogger.info("APPCOM", "[" + getClass().getName() + "] BROADCAST_END_CALL -> StopCall ");
				stopCall();

			}
		});

		subscriptions.subscribe("MobibleVoipApplication_Broadcast_End_CallBack", new BroadcastCallback()
		{
			@Override
			public void receive(Intent intent) {
				stopPhone2PhoneCall();
			}
		});
		
		subscriptions.subscribe("MobibleVoipApplication_Broadcast_Push_Notification", new BroadcastCallback()
		{
			@Override
			public void receive(Intent intent) {
				AppLogger.info("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION] -> SHOW DIALOG");		
				
				showPushNotificationDialog(intent);
			}
		});
		
		subscriptions.subscribe("MobibleVoipApplication_Broadcast_Push_Notification_Proxies", new BroadcastCallback()
		{
			@Override
			public void receive(Intent intent) {
				AppLogger.info("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_PROXIES] -> HANDLE SILENTLY");		
				
				if (MobileApplication.instance != null)
				{
					MobileApplication.instance.getAnalytics().sendEvent(appContext.getResources().getString(R.string.AnalyticsCategories_PushRequest), 
							appContext.getResources().getString(R.string.AnalyticsEventAction_PushRequestUpdateProxies), 
							appContext.getResources().getString(R.string.AnalyticsEventLabel_Triggered), 
							1L);
				}
				
				handleSilentPush(intent);
			}
		});
		
		subscriptions.subscribe("MobibleVoipApplication_Broadcast_Push_Notification_StartTest", new BroadcastCallback()
		{
			@Override
			public void receive(Intent intent) 
			{
				AppLogger.info("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_STARTTEST] -> HANDLE SILENTLY");		
				
				String sUniqueNrToCheck = intent.getStringExtra("UniqueNr");
				String sTestUrl = intent.getStringExtra("Url");
				IConfigurationStorage.CUniqueNr uniqueNr = new IConfigurationStorage.CUniqueNr();
				
				settings.IConfigurationStorageGetUniqueNr(uniqueNr);
				
				// The test runs only when the pushed unique number equals the one read from
				// settings.
				if (uniqueNr.sNumber.equals(sUniqueNrToCheck))
				{
					if (MobileApplication.instance != null)
					{
						MobileApplication.instance.getAnalytics().sendEvent(appContext.getResources().getString(R.string.AnalyticsCategories_PushRequest), 
								appContext.getResources().getString(R.string.AnalyticsEventAction_PushRequestDynamicTest), 
								appContext.getResources().getString(R.string.AnalyticsEventLabel_Triggered), 
								1L);
					}
					
					AppLogger.info("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_STARTTEST] -> StartDynamicTestRun, using uniqueNr: " + uniqueNr.sNumber + ", url: " + sTestUrl);
					MobileApplication.instance.reportEvent("Push Request", null, true, sTestUrl);
				}
				else
				{
					AppLogger.warning("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_STARTTEST] -> SKIPP Broadcast, uniqueNr: " + sUniqueNrToCheck);
				}
			}
		});
		
		subscriptions.subscribe("MobibleVoipApplication_Broadcast_Switch_to_View", new BroadcastCallback()
		{
			@Override
			public void receive(Intent intent) {
				String sUrl = intent.getStringExtra("Url");
				String viewType = intent.getStringExtra("ViewType");
				PushNotificationViewType eViewType = PushNotificationViewType.Unknown;
				
				AppLogger.info("APPCOMM", "[BROADCAST_SWITCH_TO_VIEW] Switch to View: " + viewType);
				
				// A missing ViewType leaves Unknown, which reaches the default branch and opens
				// the notifications page.
				if (viewType != null)
				{
					eViewType = PushNotificationViewType.fromInt(Integer.parseInt(viewType));
				}
				
				switch (eViewType)
				{
					case Login:
						BaseActivity.currentActivity.showFragment(LoginFragment.class, null, null, "Log In", null);
						break;
						
					case Register:
						BaseActivity.currentActivity.showFragment(RegisterSettingsPage.class, null, null, "Register", null);
						break;				
					
					case Feedback:
						BaseActivity.currentActivity.showFragment(CustomerServicePage.class, null, null, "Feedback", null);
						break;		
						
					case Diagnose:
						BaseActivity.currentActivity.showFragment(DiagnoseSettingsPage.class, null, null, "Diagnose", null);
						break;		
											
					// Buy credit and top up redirect a logged-out user to the login page; buy
					// credit also needs the buy_credit right and otherwise does nothing.
					case BuyCredit:
						if (dialogHelper.getUserState() != IUserAccount.UserState.LoggedOn)
						{
							BaseActivity.currentActivity.showFragment(LoginFragment.class, null, null, "Log In", null);
							return;
						}
						
						boolean allowed = MobileApplication.instance.accessRights.isAllowed(AccessRights.SettingKey.buy_credit);
						if (allowed)
						{							
							CLock.getInstance().myLock();
							DebugLog.enter();
							try
							{
								dialogHelper.startBuyCredit();
							}
							finally
							{
								DebugLog.exit();
								CLock.getInstance().myUnlock();
							}
							
						} 
						
						break;
					
				   case Contacts:
					   BaseActivity.currentActivity.navigateTo(R.id.nav_contacts, null);						   							
					   break;					
					
					case Dialpad:
						BaseActivity.currentActivity.showFragment(CallTypeFragment.class, null, null, "Dialer", null);						   							
						break;	
					
					case History:
						BaseActivity.currentActivity.navigateTo(R.id.nav_history, null);
						break;	
						
					case Notibox:
						BaseActivity.currentActivity.showFragment(NotificationsFragment.class, null, null, "Notifications", null);
						break;
					
					case TopUp:
						if (dialogHelper.getUserState() != IUserAccount.UserState.LoggedOn)
						{
							BaseActivity.currentActivity.showFragment(LoginFragment.class, null, null, "Log In", null);
							return;
						}
					   
						BaseActivity.currentActivity.navigateTo(R.id.nav_topup, null);
						break;
						
					case CallerId:
						BaseActivity.currentActivity.showFragment(CallerIdSettingsPage.class, null, null, "CallerID", null);
						break;
						
					// Url opens the pushed address in a viewer app when one resolves; otherwise a
					// toast reports the failure.
					case Url:
						Uri uri = Uri.parse(sUrl);
						if (uri == null)
							break;
						Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
						if (BaseActivity.isIntentResolvable(BaseActivity.currentActivity, viewIntent))
						{
							try
							{
								BaseActivity.currentActivity.startActivity(viewIntent);
							}
							catch (final ActivityNotFoundException e)
							{
								dialogHelper.showPopupToast(appContext.getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
							}
						}
						else
						{
							dialogHelper.showPopupToast(appContext.getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
						}
						break;
						
					default:
						AppLogger.info("PUSH", "NOT SUPPORTED PUSH NOTIFICATION RECEIVED!(eViewType: " + eViewType + ")");		
						BaseActivity.currentActivity.showFragment(NotificationsFragment.class, null, null, "Notifications", null);

						break;
				}
					
			}
			
		});
		
		// Flushes any pending call log entry without waiting further for the total charge.
		subscriptions.subscribe("MobibleVoipApplication_Broadcast_Wait_For_Charge", new BroadcastCallback()
		{
			@Override
			public void receive(Intent intent) {
				AppLogger.info("APPCOMM", "[BROADCAST_WAIT_FOR_CHARGE] -> waitForCharge()");
				flushCallLog();
			}
		});

	}

	/**
	 * Ends everything in order while CLock is held: the P2P session, a VoIP call that is neither
	 * Idle nor Ended, then the callback call.
	 */
	@Override
	public void abortAllCalls()
	{
		AppLogger.info("APPCOM", "[" + AppCommunicationControl.class.getName() + "] AbortAllCalls() > state: " + callState);

		CLock.getInstance().myLock();
		try
		{
			if (p2pState != P2PState.idle)
			{
				endP2PSession("Exit");
			}

			if ((callState != CallState.Idle) && (callState != CallState.Ended))
				stopCall();
			
			if (phone2PhoneRef != null)
				endPhone2PhoneCall();

		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * State changes without an end cause record -1.
	 */
	public void setCallState(CallState newState)
	{
		applyCallState(newState, -1);
	}

	/**
	 * Send an SMS to provided number(s) and with provided text.
	 *
	 * @param contacts
	 *            List of contacts with phone numbers to send the SMS to.
	 * @param text
	 *            Text to send.
	 */
	public ErrorCode sendSms(ArrayList<Contact> contacts, String text, BaseActivity activity)
	{
		// Sends one SMS per contact. Without a caller ID, the first attempt only shows the warning
		// dialog and returns eUnknownError without sending; after that each contact gets a record,
		// successful requests wait in pendingSms for ISmsResult, and the last contact's result is
		// returned, or eUnknownError for an empty list.
		DebugLog.log(this, "SendSms - Number of recipients[%d] text[%s] ", contacts.size(), text);
		AppLogger.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] > SendSms() ->  - Number of recipients: " + contacts.size() + " text: " + text);

		if (!dialogHelper.isPermitted(PermissionAction.SendMessage))
		{
			Diagnostics.instance.write(DiagnosticCategory.VCCB, "Sms not permitted");
			return ErrorCode.eUnknownError;
		}

		String callerId;
		ErrorCode retValue = ErrorCode.eUnknownError;
		
		CLock.getInstance().myLock();
		
		try
		{
			callerId = dialogHelper.getCallerIdNumber();
			
			if (((callerId == null) || (callerId.contentEquals(""))) && (smsWarned == false))
			{
				markSmsWarned();
				
				String sTitle = appContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle);
				String sMessage = appContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForSMS);
				String sButtonTextSelect = appContext.getResources().getString(R.string.Global_ButtonTextSelectNow);
				String sButtonTextCancel = appContext.getResources().getString(R.string.Global_ButtonTextLater);

				dialogHelper.showAlertDialog(sTitle, sMessage,
						//Button with the CALLERID_REQUESTED broadcast to show the caller ID settings page
						new AlertInfo.AlertButton(sButtonTextSelect, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intentRequestReceived = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
								appContext.sendBroadcast(intentRequestReceived);
							}
						}), 
						//Later Button asks to continue without a selected caller ID
						new AlertInfo.AlertButton(sButtonTextCancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String sTitleContinue = appContext.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogTitle);
								String sButtonTextOk = appContext.getResources().getString(R.string.Global_ButtonTextOk);

								CLock.getInstance().myLock();
								try
								{
									// The follow-up dialog names the account user; its OK
									// broadcasts SEND_SMS_NO_CALLERID.
									String sMessageContinue = String.format(Locale.US, appContext.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogMessage), dialogHelper.getCurrentAccountInfo().sUserName);

									dialogHelper.showAlertDialog(sTitleContinue,
											sMessageContinue,
											new AlertInfo.AlertButton(sButtonTextOk, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													Intent intentRequestReceived = new Intent("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID");
													appContext.sendBroadcast(intentRequestReceived);
												}
											}),
											null);
								}
								finally
								{
									CLock.getInstance().myUnlock();
								}
							}
						}));
					
			
				return retValue;
			}
			
			for (Contact pickedContact : contacts)
			{
				DebugLog.log(this, "SendSms - contact.PhoneNumber=%s, contact.Name=%s, text=%s", pickedContact.phoneNumber, pickedContact.name, text);

				Diagnostics.instance.write(DiagnosticCategory.User, String.format(Locale.US, "SendSms to %s (%s): %s", pickedContact.phoneNumber, pickedContact.name, text));

				int references[] = new int[] { 0 };
				
				AppLogger.debug("APPCOM", "[" + getClass().getName() + "] > SendSms() -> nummer: " + pickedContact.phoneNumber + " text: " + text);

				// The Sms result code becomes an ErrorCode; only eNoError counts as a successful
				// request.
				retValue = ErrorCode.fromValue(Sms.getInstance().SendSms(references, pickedContact.phoneNumber, text));

				SmsRecord smsRecord = new SmsRecord(new SmsAddress(pickedContact.phoneNumber),
						new Date(),
						text,
						(retValue == ErrorCode.eNoError) ?
								SmsRecord.State.sendRequestSuccess : SmsRecord.State.sendRequestFailed,
						SmsRecord.Direction.outgoing);

				sessionHelper.addSms(smsRecord);

				if (retValue == ErrorCode.eNoError)
				{
					pendingSms.put(references[0], smsRecord);
				}
				else
				{
					Diagnostics.instance.write(DiagnosticCategory.VCCB, String.format(Locale.US, "Sms send error %s", retValue.toString()));
				}
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		
		return retValue;
	}


	/**
	 * Applies a VoIP call state with its side effects and broadcasts it. Dialing, Ringing and
	 * Connected enable interactions; anything else disables them. The teardown runs once when
	 * moving from an active state to Ended or Idle: stopCall goes Dialing to Ended (teardown) and
	 * then Ended to Idle (none). Entering Dialing from another state blocks calls and contact
	 * enrichment and starts the disruption monitor.
	 */
	public void applyCallState(CallState newState, int endCause)
	{
		DebugLog.log(this, "setCurrentCallState - ********** m_eCurrentCallState=%s, eCurrentCallState=%s, endCause=%d *********", callState, newState, endCause);

		AppLogger.debug("MobileVoip", String.format(Locale.US, "Call is %s (%d)", newState, endCause));

		Diagnostics.instance.write(DiagnosticCategory.VoipOut, "Call is " + newState.toString());

		if ((newState == CallState.Dialing) || (newState == CallState.Ringing) || (newState == CallState.Connected))
		{
			BaseActivity.setInteractionsEnabled(true);
			BaseActivity.setActive(true);
		}
		else
		{
			BaseActivity.setInteractionsEnabled(false);
			BaseActivity.setActive(false);
		}
		
		if ((newState == CallState.Ended) || (newState == CallState.Idle))
		{
			if ((callState != CallState.Ended) && (callState != CallState.Idle))
			{
				CallBlocker.getInstance().unblock();
				
				Diagnostics.instance.write(DiagnosticCategory.Connectivity, "Unblock Contact Enrichment ");
				
				contactEnrichment.unblock();

				if (udpDisruptionMonitor != null)
				{
					udpDisruptionMonitor.stopMonitoring();
				}
				
				AppLogger.debug("CONTROLER", "[" + AppCommunicationControl.class.getName() + "] > setCurrentCallState() > state: " + newState + " -> Stop active call");
				
				stopActiveCall(ActiveCallFragment.class.getName());

				// The call screen closes itself on this broadcast; the call notification goes.
				appContext.sendBroadcast(new Intent("MobibleVoipApplication_Broadcast_Call_Ended"));
				cancelCallNotifications();
			}
		}

		if ((callState != CallState.Dialing) && newState == CallState.Dialing)
		{
			// CallBlocker is given 5 on entering Dialing; the teardown above unblocks it when the
			// call leaves its active states.
			CallBlocker.getInstance().block(5);
			Diagnostics.instance.write(DiagnosticCategory.Connectivity, "Block Contact Enrichment ");

			contactEnrichment.block();

			if (udpDisruptionMonitor != null)
			{
				udpDisruptionMonitor.startMonitoring();
			}
		}

		// The new state is stored only after the side effects, so the checks above compare against
		// the previous state.
		callState = newState;

		lastEndCause = endCause;

		// Listeners receive the state value, the current number and the call type.
		Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE");
		intent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", newState.getValue());
		intent.putExtra("solredor.MobileVoip.Value.CURRENT_PHONENUMBER", currentPhoneNumber);
		intent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", getCallType().getValue());
		DebugLog.log(this, "SENDING BROADCASTID_CURRENT_CALLSTATE{%s}", newState.toString());

		appContext.sendBroadcast(intent);
	}

	/**
	 * Initializes the application communication control with required data
	 * 
	 * @param ringtonePlayer
	 *            Ringtone player to be used
	 * @param dialogHelper
	 *            Dialog helper to be used
	 * @param networkControl
	 *            Network control to be used
	 */
	public void initialize(RingtonePlayer ringtonePlayer, AccountSettingsModels dialogHelper, ConnectionsCallback networkControl, CallLogService callLogStore, PhoneCountry settings,
			CallHistoryModels sessionHelper, CallHistoryModels phone2PhoneSessionHelper, CallHistoryModels localAccessSessionHelper, ContactEnrichment contactEnrichment, AccessRights accessRights)
	{
		// Must run once before calls are made: it supplies the helpers, restores both warning
		// flags from settings, stores a new verification app id and then registers the telephony
		// listener.
		this.ringtonePlayer = ringtonePlayer;
		this.networkControl = networkControl;
		this.callLogStore = callLogStore;
		this.dialogHelper = dialogHelper;
		this.settings = settings;
		this.sessionHelper = sessionHelper;
		this.contactEnrichment = contactEnrichment;


		smsWarned = settings.getBoolean("smswarned", false);
		callerIdWarned = settings.getBoolean("calleridwarned", false);

		generateVerificationAppId();

		// The listener may be called at once, so it is registered once the helpers it uses are set.
		registerPhoneStateListener();
	}

	
	/**
	 * Marks the local access wizard done under CLock, so later local access starts send a request
	 * instead of opening the wizard page.
	 */
	public void completeWizard()
	{
		CLock.getInstance().myLock();
		LocalAccess.getInstance().SetWizardCompleted();
		CLock.getInstance().myUnlock();
	}

	/**
	 * Charge info results are accepted and ignored.
	 */
	@Override
	public void IChargeInfoFailed(int iSystemReference)
	{
	}

	@Override
	public void IChargeInfoSuccess(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval)
	{
	}

	/**
	 * Receives the caller ID picked in showCallerIdChoiceDialog.
	 */
	private interface SelectionListener
	{
		public void onSelected(String text, boolean canceled);
	}

	/**
	 * Date, number and name for one outgoing call log row.
	 */
	private static class CallLog
	{
		public Date callDate;
		public String number;
		public String name;

		public CallLog(Date callDate, String number, String name)
		{
			this.callDate = callDate;
			this.number = number;
			this.name = name;
		}
	}


	/**
	 * Base P2P event: writeToIntent adds the event type value, and subclasses add their extras
	 * through the writeExtras chain.
	 */
	private class P2PEvent
	{
		private P2PEventType eventType;

		public P2PEvent(P2PEventType eventtype)
		{
			this.eventType = eventtype;
		}

		public P2PEventType getEventType()
		{
			return eventType;
		}


		public void writeToIntent(Intent intent)
		{
			intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_TYPE", eventType.getValue());
			writeExtras(intent);
		}

		protected void writeExtras(Intent intent)
		{
		}

	}

	/**
	 * Event with an information text, written as the P2P_EVENT_INFO extra.
	 */
	private class InfoEvent extends P2PEvent
	{
		public String info;

		public InfoEvent(String info, P2PEventType eventtype)
		{
			super(eventtype);
			this.info = info;
		}

		@Override
		protected void writeExtras(Intent intent)
		{
			super.writeExtras(intent);
			intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_INFO", info);
		}

	}

	/**
	 * Event of type end, sent by endP2PSession after a successful EndSession.
	 */
	private class EndEvent extends InfoEvent
	{

		public EndEvent(String info)
		{
			super(info, P2PEventType.end);
		}

	}

	/**
	 * Event of type reset, sent by resetP2PState.
	 */
	private class ResetEvent extends InfoEvent
	{
		public ResetEvent(String info)
		{
			super(info, P2PEventType.reset);
		}
	}

	/**
	 * Event from a P2P callback that adds the other party's number and the session type id to the
	 * broadcast.
	 */
	private class SessionEvent extends InfoEvent
	{
		public SessionType sessionType;

		public String otherPartyNr;

		public SessionEvent(IP2P.SessionType sessionType, String otherPartyNr, String info, P2PEventType eventType)
		{
			super(info, eventType);

			this.otherPartyNr = otherPartyNr;
			this.sessionType = sessionType;
		}

		@Override
		protected void writeExtras(Intent intent)
		{
			super.writeExtras(intent);
			intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", otherPartyNr);
			intent.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", sessionType.getId());
		}
	}

	/**
	 * Incoming session event that also carries the caller's name.
	 */
	private class IncomingSessionEvent extends SessionEvent
	{
		public String otherPartyName;

		public IncomingSessionEvent(IP2P.SessionType sessionType, String otherPartyNr, String otherPartyName, String info, P2PEventType eventType)
		{
			super(sessionType, otherPartyNr, info, eventType);
			
			this.otherPartyName = otherPartyName;
		}

		@Override
		protected void writeExtras(Intent intent)
		{
			super.writeExtras(intent);
			intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NAME", otherPartyName);
		}

	}

	/**
	 * Wakeup event; it carries the number and session type but, unlike session events, no
	 * information text.
	 */
	private class WakeupEvent extends P2PEvent
	{
		public IP2P.SessionType sessionType;

		public String otherPartyNr;

		public WakeupEvent(IP2P.SessionType sessionType, String otherPartyNr)
		{
			super(P2PEventType.wakeup);

			this.otherPartyNr = otherPartyNr;
			this.sessionType = sessionType;
		}

		@Override
		protected void writeExtras(Intent intent)
		{
			super.writeExtras(intent);
			intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", otherPartyNr);
			intent.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", sessionType.getId());
		}
		
	}

	/**
	 * Event types for the state machine; each value is written into the P2P broadcast, so
	 * receivers see these numbers.
	 */
	enum P2PEventType
	{
		incomming(0),
		ended(1),
		alterting(2),
		accepted(3),
		error(4),
		info(5),
		stats(6),

		start(7),
		end(8),
		accept(9),
		reject(10),
		reset(11),
		wakeup(12);
		
		

		private final int value;

		P2PEventType(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	/**
	 * Must be set before a state change whose broadcast should carry the new type.
	 */
	public void setCallType(CallType callType)
	{
		this.callType = callType;
	}

	
	/**
	 * A state of the disruption monitor; each callback returns the next state, and a transition a
	 * state does not allow throws IllegalStateException.
	 */
	private interface MonitorState
	{
		MonitorState onReset();

		MonitorState onStart();

		MonitorState onStop();

		MonitorState onDisrupt();
	}
	/**
	 * Times a suspected UDP disruption during a call. Monitoring goes to pending on start and
	 * schedules firstDelayMs; when that fires, UDP data is ignored and secondDelayMs is scheduled;
	 * when that fires, UDP data is accepted again and the monitor stops. Reset or stop from
	 * pending or disruption cancels the timer and returns to monitoring. With delays 3000 and
	 * 5000, dialing at 0 ignores UDP from 3000 to 8000.
	 */
	private class UdpDisruptionMonitor implements DisruptionMonitor
	{
		private int firstDelayMs;
		private int secondDelayMs;
		/**
		 * Transitions assign this field while holding the timer's monitor.
		 */
		MonitorState state = new MonitoringState();

		/**
		 * Also serves as the lock for state and timerTask; cancelled only by
		 * startUdpDisruptionMonitor when the monitor is replaced.
		 */
		private final Timer timer = new Timer();
		private TimerTask timerTask = null;

		UdpDisruptionMonitor(int firstdelay, int seconddelay)
		{
			firstDelayMs = firstdelay;
			secondDelayMs = seconddelay;
		}

		/**
		 * Called from the timer thread, under the timer lock, when a scheduled delay expires.
		 */
		private void advanceState()
		{
			this.state = this.state.onDisrupt();
		}

		private void onDisruptionStarted()
		{
			AppLogger.debug("MV", "** UDP DISRUPTION STARTED **");
			networkControl.IConnectionsSetIgnoreUdpData(true);
		}

		/**
		 * Schedules one delay in milliseconds; the new task becomes timerTask, replacing any
		 * earlier reference.
		 */
		private void scheduleTimeout(int delay)
		{
			synchronized (timer)
			{
				timerTask = new TimerTask()
				{
					@Override
					public void run()
					{
						synchronized (timer)
						{
							// A task already running when it is cancelled can still get here;
							// comparing against the current task makes a stale firing a no-op
							// instead of advancing the state twice.
							if ( timerTask == this ) // If it isn't this timer it has been canceled.
								advanceState();
						}
					}
				};

				timer.schedule(timerTask, delay);
			}
		}

		private void onDisruptionStopped()
		{
			AppLogger.debug("MV", "## UDP DISRUPTION STOPPED ##");	
			networkControl.IConnectionsSetIgnoreUdpData(false);
		}

		private void cancelTimer()
		{
			synchronized (timer)
			{
				// Only the pending task is cancelled: Timer.cancel() would end the whole Timer,
				// and the next call's schedule would then throw IllegalStateException.
				timerTask.cancel();
				timerTask = null;
			}
		}

		@Override
		public int getFirstDelay()
		{
			return this.firstDelayMs;
		}

		@Override
		public int getSecondDelay()
		{
			return this.secondDelayMs;
		}


		public void resetState()
		{
			synchronized (timer)
			{
				this.state = this.state.onReset();
			}
		}
		
		/**
		 * AudioControl is released before the stop transition is applied.
		 */
		public void stopMonitoring()
		{
			AudioControl.getInstance().release();
			
			synchronized (timer)
			{
				this.state = this.state.onStop();
			}	
		}

		public void startMonitoring() 
		{
			synchronized (timer)
			{
				this.state = this.state.onStart();
			}
		}

		/**
		 * Reached after the second delay expires; only stop, which returns to monitoring, or reset
		 * are accepted.
		 */
		private class StoppedState implements MonitorState {


			@Override
			public MonitorState onStart() {
				throw new IllegalStateException();
			}

			@Override
			public MonitorState onStop() {
				return new MonitoringState();
			}

			@Override
			public MonitorState onDisrupt() {
				throw new IllegalStateException();
			}

			@Override
			public MonitorState onReset() {
				return this;
			}
			
		}

		/**
		 * UDP data is being ignored; the second timer, a reset or a stop all end that, and only
		 * the timer leads to the stopped state.
		 */
		private class DisruptionState implements MonitorState
		{

			@Override
			public MonitorState onReset()
			{
				onDisruptionStopped();
				cancelTimer();
				return new MonitoringState();
			}

			@Override
			public MonitorState onStart()
			{
				throw new IllegalStateException();
			}

			@Override
			public MonitorState onStop()
			{
				onDisruptionStopped();
				cancelTimer();
				return new MonitoringState();
			}

			@Override
			public MonitorState onDisrupt()
			{
				onDisruptionStopped();
				return new StoppedState();
			}

		}

		/**
		 * Waiting for the first delay; the timer moves to disruption and starts the second delay,
		 * while reset or stop cancel it.
		 */
		private class PendingDisruptionState implements MonitorState
		{

			@Override
			public MonitorState onReset()
			{
				cancelTimer();
				return new MonitoringState();
			}

			@Override
			public MonitorState onStart()
			{
				throw new IllegalStateException();
			}

			@Override
			public MonitorState onStop()
			{
				cancelTimer();
				return new MonitoringState();
			}

			@Override
			public MonitorState onDisrupt()
			{
				onDisruptionStarted();
				scheduleTimeout(secondDelayMs);
				return new DisruptionState();
			}
		}

		/**
		 * Idle monitor; only start is accepted, and reset keeps the same state.
		 */
		private class MonitoringState implements MonitorState
		{
			@Override
			public MonitorState onStart()
			{
				scheduleTimeout(firstDelayMs);
				return new PendingDisruptionState();
			}

			@Override
			public MonitorState onStop()
			{
				throw new IllegalStateException();
			}

			@Override
			public MonitorState onDisrupt()
			{
				throw new IllegalStateException();
			}

			@Override
			public MonitorState onReset()
			{
				return this;
			}
		}
	}

}
