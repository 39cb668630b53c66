/*
 * Runs the app's main screen: a slide-out drawer, action-bar items for active calls and balance,
 * and fragment panes that child fragments fill through the listener callbacks. Incoming tel: and
 * sms:/smsto: intents become either a call or a pending compose request. A call made while not
 * logged on is kept in postponedNumber behind a progress dialog, and a user-state broadcast that
 * reports logon dials it. Broadcast subscriptions refresh the options menu, drawer header, badge
 * and buy-credit dialogs, and most of these updates hold the shared CLock. onCreate initializes
 * the application before inflating the layout, then handles the start intent, builds the drawer
 * and restores an active call view; onResume then brings balance, user state and push messages up
 * to date.
 */
package solredor.MobileVoip.ui.activities;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.communication.control.AccessRights;
import app.communication.control.AccountSettingsModels;
import app.communication.control.AppUserControl;
import app.communication.control.CallManager;
import app.communication.control.MessageControl;
import app.communication.logging.AppLogger;
import app.communication.logging.DebugLog;
import app.communication.tasks.PushMessagesTask;
import app.fragment.account.CallerIdSettingsPage;
import app.communication.ui.fragment.account.NotificationsFragment;
import app.fragment.topup.MobileTopUpFragment;

import com.google.android.material.navigation.NavigationView;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.details.LoginFragment;
import solredor.MobileVoip.ui.fragments.details.VerifiedNumberFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.BadgeDrawerToggle;
import solredor.MobileVoip.ui.widgets.KeyboardDrawerLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.BroadcastRegistry.BroadcastCallback;

/**
 * Hosts the tab and detail fragments and receives their requests through the BaseFragment listener
 * interfaces, and handles drawer menu selections.
 */
public class MainActivity extends BaseActivity implements BaseFragment.OnDisplayDetailFragmentListener,
                                                  BaseFragment.OnDetailChangeListener,
                                                  BaseFragment.OnContainerItemChangedListener,
                                                  BaseFragment.OnFooterVisibilityListener,
		                                          BaseFragment.OnUpdateVerifiedNumberListener,
		                                          NavigationView.OnNavigationItemSelectedListener {
	//Statics
	public static MainActivity instance;
	/**
	 * Class-keyed fragment map, static so it is shared by every instance of this activity.
	 */
	private static final HashMap<Class<?>, BaseFragment> fragmentsByClass = new HashMap<>();

	/**
	 * Set by the CURRENT_USER_STATE_CHANGED subscription: true when the application reports
	 * LoggedOn after a state change, false otherwise.
	 */
	private static boolean loggedOn = false;
	/**
	 * Set by the ACTIVE_CALL_COUNT subscription whenever a count arrives: true for a count above
	 * zero, false for zero or a missing extra.
	 */
	private static boolean hasActiveCalls = false;
    
    //Members
	protected String appName;
	/**
	 * Last count given to updateBadgeCount; updateDrawerForUserState passes it in again so the
	 * badge comes back after a state change.
	 */
	private int badgeCount;
	/**
	 * Number waiting for the user to log on; null means no call is waiting, which hasPostponedCall
	 * relies on.
	 */
	private String postponedNumber = null;
	/**
	 * Compose request built from an sms intent; onResume takes it once and clears it, and
	 * cancelling the postponed-call dialog also clears it.
	 */
	private MessageControl.PendingMessage pendingMessage = null;
	/**
	 * Kept across recreation through onSaveInstanceState and onRestoreInstanceState.
	 */
	private boolean permissionsChecked = false;
	/**
	 * User state last applied to the drawer; onResume compares the live state with it so the
	 * drawer is rebuilt only when the state really changed.
	 */
	private IUserAccount.UserState userState = IUserAccount.UserState.Unknown;

	/**
	 * Root drawer layout; it stays null until initSlideMenu runs, and onBackPressed checks for
	 * that.
	 */
	private KeyboardDrawerLayout drawerLayout;          // slide menu
	private NavigationView navigationView;              // slide menu
	private BadgeDrawerToggle drawerToggle;             // slide menu
	/**
	 * First header view of the navigation view; it holds the name, label, balance and version text
	 * views that several methods update.
	 */
	private View headerView;                            // slide menu

	/**
	 * Dialog shown while a call waits for logon; null when no dialog exists, so
	 * showPostponedCallDialog creates only one.
	 */
	private android.app.ProgressDialog progressDialog;

	/**
	 * Constructor
	 */
	public MainActivity() {
		// Only logs; real setup waits for onCreate because resources and the application are not
		// usable yet.
		AppLogger.debug("ACTIVITY", "Constructing MainActivity");
	}

	/**
	 * Handle URL starting the application
	 * @param intent	intent to handle
	 */
	private void handleIntent(Intent intent) {
		// A null intent is ignored. An intent needs both an action and a scheme before its data
		// URI is read.
		if (intent != null) {
			Uri uri = intent.getData();
			String action = intent.getAction();
			String scheme = intent.getScheme();

			if ((action != null && !action.isEmpty())
					&& (scheme != null && !scheme.isEmpty())) {

				// Decoding keeps a literal plus sign; for example "tel:+123" stays "tel:+123"
				// instead of turning the plus into a space.
				String url = decodeUrl(uri.toString());

				// Only tel: URIs sent with CALL_PRIVILEGED, DIAL or VIEW start a call.
				if ((action.contentEquals("android.intent.action.CALL_PRIVILEGED") || action.contentEquals(Intent.ACTION_DIAL) || action.contentEquals((Intent.ACTION_VIEW))) && scheme.contentEquals("tel")) {
					if ((url != null) && (!url.isEmpty()) && (url.startsWith("tel:"))) {
						// Drops the four-character "tel:" prefix, so "tel:+123" dials "+123".
						String dialPart = url.substring(4);
						AppLogger.verbose("ACTIVITY", "Start background call to " + dialPart);
						startBackgroundCall(dialPart);
					}
				} else if (action.contentEquals(Intent.ACTION_CALL_BUTTON)) {
					// The dialer's call button needs no handling here.
				} else if (action.contentEquals(Intent.ACTION_SENDTO) && url != null && url.startsWith("sms")){
					// A URI that starts with "sms" but with neither prefix below is passed through
					// unchanged.
					String phoneNumber = url;
					if (url.startsWith("sms:")) {
						phoneNumber = url.substring(4);
					} else if (url.startsWith("smsto:")) {
						// Drops the six-character "smsto:" prefix; "smsto:555" gives "555".
						phoneNumber = url.substring(6);
					}
					MessageControl.PendingMessage messageData = new MessageControl.PendingMessage();
					messageData.phoneNumber = phoneNumber;	// In case of SMS messages, the activity gives the phone number.
					messageData.target = phoneNumber;
					messageData.body = intent.getStringExtra("sms_body");
					// Only stored here; onResume opens the messages screen with it after the
					// activity is visible.
					pendingMessage = messageData;
				}
			}
		}
	}

	/**
	 * Dismisses the dialog only if it is showing, and always drops the reference so the next
	 * postponed call builds a new dialog.
	 */
	private void dismissProgressDialog(){
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	//Starts Postponed call
	private void startPostponedCall() {
		// The waiting dialog is closed before dialling, and the number is cleared afterwards so a
		// later state broadcast cannot dial it again.
		dismissProgressDialog();
		dispatchCall(postponedNumber);
		postponedNumber = null;
	}

	/**
	 * On first run only, runs the logcat command and waits for it to finish; a failure is logged
	 * and startup goes on. The bottom navigation is set up on every call, on first run or not.
	 */
	private void clearLogcat(){
		if (isFirstTimeRun()) {
			try {
				android.os.Process.myPid();

				//Clear Logcat
				String command = "logcat -P \"\"";
				Runtime.getRuntime().exec(command).waitFor();
			} catch (Exception e) {
				e.printStackTrace();
				AppLogger.error("MOBILEAPPLICATION", "[" + getClass().getName() + "] Exception: " + e.getMessage());
			}
		}

		initBottomNavigationView();
	}

	/**
	 * Walks up the parent chain from fragment until a parent's class is exactly clz; subclasses do
	 * not match. Returns that parent, or null when the chain ends without a match.
	 */
	private BaseFragment findParentFragmentOfClass(BaseFragment fragment, Class<?> clz){
		BaseFragment result = null;
		Fragment parent = fragment.getParentFragment();
		if(parent!=null){
			while(true){
				if(parent.getClass() == clz) {
					break;
				} else {
					parent = parent.getParentFragment();
				}
				if(parent==null){
					break;
				}
			}
		}
		if((parent==null)||(parent.getClass() == clz)) {
			result = (BaseFragment) parent;
		}
		return result;
	}

	/**
	 * Applies a user state to the drawer and records it in userState. LoggedOn fills the header
	 * with the account data and shows logout; every other state clears the header and shows login.
	 * Both paths reapply the stored badge count and refresh the tabs. Exceptions are logged and
	 * not passed on, so a broadcast receiver calling this keeps running.
	 */
	private void updateDrawerForUserState(IUserAccount.UserState state){
		DebugLog.enter();
		try{
			AppLogger.debug("MAINACTIVITY", String.format(Locale.US, "[handleUserState] state (%s)", state.toString()));
			MenuItem logoutItem = navigationView.getMenu().findItem(R.id.nav_logout);
			MenuItem loginItem = navigationView.getMenu().findItem(R.id.nav_login);
			userState = state;
			switch(state){
				case LoggedOn:
					AppLogger.debug("MAINACTIVITY", String.format(Locale.US, "[handleUserState] Setting drawer for logged on state (%s)", state.toString()));
					updateHeaderView(headerView, false);
					updateBadgeCount(badgeCount);
					if(logoutItem!=null)
						logoutItem.setVisible(true);
					if(loginItem!=null)
						loginItem.setVisible(false);
					break;
				default:
					updateHeaderView(headerView, true);
					updateBadgeCount(badgeCount);
					if(logoutItem!=null)
						logoutItem.setVisible(false);
					if(loginItem!=null)
						loginItem.setVisible(true);
					break;
			}
			updateTabs();
		} catch (Exception e) {
			AppLogger.error("MAINACTIVITY", "Error: " + e.getMessage());
		} finally {
			DebugLog.exit();
		}

	}

	/**
	 * True when no fragment sits in the main pane, which is the case on a fresh start rather than
	 * a recreation with restored fragments.
	 */
	private boolean isMainPaneEmpty(){
		return getSupportFragmentManager().findFragmentById(R.id.main_pane)==null;
	}

	private boolean hasPostponedCall() {
		return (postponedNumber != null);
	}

	/**
	 * Asks the server for push messages by running PushMessagesTask, but only when isActive() is
	 * false; the log text links the skip to an active call. Task errors are logged so opening the
	 * notification page still goes on.
	 */
	private void openNotificationBox(){
		AppLogger.debug("MAINACTIVITY", "[openNotiboxAction] ");
		// Send request message to server to get the Push Messages
		try {
			if (!isActive()) {
				PushMessagesTask notiTask = new PushMessagesTask((MobileVoipApplication) this.getApplication());
				notiTask.execute();
			} else {
				AppLogger.debug("MAINACTIVITY", "[openNotiboxAction] CONNECTED: isCallActive -> YES, Skip getting pushnotifications");
			}
		} catch (Exception e) {
			AppLogger.error("MAINACTIVITY", "[openNotiboxAction] PushMessages Task error: " + e.getMessage());

		}
	}

	/**
	 * Picks one of two policy link resources: the first for four listed app names, compared
	 * without case, and the second for every other name. A null name, a link no app can open, or a
	 * failed start all end in the same warning dialog.
	 */
	private void openPrivacyPolicy(String appName) {
		Uri uri = null;

		if (appName != null){
			if(appName.compareToIgnoreCase("sipgo")==0 ||
				appName.compareToIgnoreCase("softdialer")==0 ||
				appName.compareToIgnoreCase("yourdialer")==0 ||
				appName.compareToIgnoreCase("mobicalls")==0){
				uri = Uri.parse(getResources().getString(R.string.PolicyLink_Dellmont));
			} else {
				uri = Uri.parse(getResources().getString(R.string.PolicyLink_Solredor));
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			if(isIntentResolvable(this, intent)) {
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					AccountSettingsModels.AlertInfo.AlertButton positiveButton = new AccountSettingsModels.AlertInfo.AlertButton(getResources().getString(R.string.Global_ButtonTextOk), null);
					getApp().appUserControl.showAlertDialog(getString(R.string.Global_DialogTitleWarning),
																			getString(R.string.AppUserControl_OpenWebsiteFailed),
																			positiveButton,
																			null);
				}
			} else {
				AccountSettingsModels.AlertInfo.AlertButton positiveButton = new AccountSettingsModels.AlertInfo.AlertButton(getResources().getString(R.string.Global_ButtonTextOk), null);
				getApp().appUserControl.showAlertDialog(getString(R.string.Global_DialogTitleWarning),
																		getString(R.string.AppUserControl_OpenWebsiteFailed),
																		positiveButton,
																		null);
			}
		} else {
			AccountSettingsModels.AlertInfo.AlertButton positiveButton = new AccountSettingsModels.AlertInfo.AlertButton(getResources().getString(R.string.Global_ButtonTextOk), null);
			getApp().appUserControl.showAlertDialog(getString(R.string.Global_DialogTitleWarning),
																	getString(R.string.AppUserControl_OpenWebsiteFailed),
																	positiveButton,
																	null);
		}
	}

	/**
	 * Builds the dialog only when none exists, so a second postponed call reuses it and only
	 * replaces its message. Back cancels it but an outside touch does not.
	 */
	private void showPostponedCallDialog(final String title, final String message){
		if( progressDialog == null) {
			progressDialog = new android.app.ProgressDialog(this, R.style.AlertDialogCustom);
			progressDialog.setTitle(title);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// The toast tells the user what was dropped: both the message and the call,
					// only the message, or only the call.
					String message;
					if(pendingMessage!=null && postponedNumber!=null) {
						message = getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageSMSAndCall);
						((MobileVoipApplication)getApplication()).appUserControl.showPopupToast(message, Toast.LENGTH_LONG, Gravity.CENTER);
					} else if(pendingMessage!=null && postponedNumber==null) {
						message = getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageSMS);
						((MobileVoipApplication)getApplication()).appUserControl.showPopupToast(message, Toast.LENGTH_LONG, Gravity.CENTER);
					} else {
						message = getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageCall);
						((MobileVoipApplication)getApplication()).appUserControl.showPopupToast(message, Toast.LENGTH_LONG, Gravity.CENTER);
					}

					// Cancelling drops both pending actions and the dialog reference, so a later
					// logon starts nothing.
					pendingMessage = null;
					postponedNumber = null;
					progressDialog = null;
				}
			});
			progressDialog.show();
		}
		// Shows a reused dialog again if it was hidden.
		if (!progressDialog.isShowing()) {
			progressDialog.show();
	    }
		progressDialog.setMessage(message);
	}

	/**
	 * The call type comes from the activity's private preferences under "iCalltype" and defaults
	 * to VoIP. The number is written under "nr" with commit, so it is saved before the call
	 * starts. VoIP goes through startCall; call-back and local-access go through CallManager; any
	 * other stored id places no call.
	 */
	private void dispatchCall(String phoneNumber) {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int callTypeItemId  = prefs.getInt("iCalltype", R.id.fab_voip_type);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("nr", phoneNumber);
		editor.commit();

		switch(callTypeItemId) {
			case R.id.fab_voip_type:
				startCall(callTypeItemId, phoneNumber,  null);		// displayName

				break;
			case R.id.fab_call_back_type:
				CallManager.getInstance().startCall("Posponed", callTypeItemId, phoneNumber, "", this);		// displayName

				break;
			case R.id.fab_local_access_type:
				CallManager.getInstance().startCall("Posponed", callTypeItemId, phoneNumber, "", this);		// displayName

				break;
			default:
				break;
		}
	}

	/**
	 * Places a call, Only called during background call.
	 * If the user is logged on, the call is placed, if not the call is stored to be called later.
	 * @param phoneNumber String
	 */
    private void startBackgroundCall(String phoneNumber) {
    	// Needs the application and its user control; without them the state cannot be read and
    	// the call is postponed.
    	if((this.getApplication()!=null) && (((MobileVoipApplication)this.getApplication()).appUserControl!=null)){
			switch (((MobileVoipApplication) this.getApplication()).appUserControl.getUserState()) {
				case LoggedOn:
					// Logged on: dial now.
					dispatchCall(phoneNumber);
					break;
				case LoggedOff:
				case LoggedOnFailed:
				case NoInternet:
					// For these three states the call waits only if CallControl allows a VoIP
					// call; otherwise a short toast says the call was cancelled.
					if (CallControl.getInstance().IsVoipCallAllowed())
						postponeCall(phoneNumber);
					else {
						String message = getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageCall);
						((MobileVoipApplication) this.getApplication()).appUserControl.showPopupToast(message, Toast.LENGTH_SHORT, Gravity.CENTER);
					}
					break;
				default:
					// Any other state, such as Unknown, keeps the call waiting for a logon.
					postponeCall(phoneNumber);
					break;
			}
		} else {
			AppLogger.error("ACTIVITY", "["+ getClass().getName() + "] >>>>>>>>  Could not retreive user status <<<<<<<<<<");
			postponeCall(phoneNumber);
		}
    }

	/**
	 * Shows the waiting dialog and then records the number, both under CLock, so a state broadcast
	 * that also takes CLock sees them together. The message is filled with appName and the number.
	 * A second postponed call replaces the first number.
	 */
	private void postponeCall(String phoneNumber) {
		String message;
		CLock.getInstance().myLock();
		try {
			DebugLog.log(this, "startPostponedAnyTypeCall - phoneNumber='%s'", phoneNumber);
			String message_title = getResources().getString(R.string.MobileApplicationTabActivity_PostPoneCallTitle);
			message = String.format(Locale.US, getResources().getString(R.string.MobileApplicationTabActivity_PostPoneCallMessage), appName, phoneNumber);
			showPostponedCallDialog(message_title, message);
			postponedNumber = phoneNumber;
		} finally {
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * The badge shows the active call count as text. For example, 2 calls show "2" and make the
	 * item visible and clickable, while 0 hides it, the same as an empty string. The item must
	 * exist in the inflated menu.
	 */
	private void updateActiveCallsMenu(Menu menu){
		AppLogger.debug("ACTIVITY", "Setting menu active calls");

		String txtActiveCalls = Integer.toString(CallManager.getInstance().getActiveCallCount());
		AppLogger.debug("ACTIVITY", " - Value: " + txtActiveCalls);
		boolean hasCalls = txtActiveCalls != null && !txtActiveCalls.isEmpty() && !txtActiveCalls.equalsIgnoreCase("0");
		if(menu!=null) {
			MenuItem item_call = menu.findItem(R.id.item_active_call);
			RelativeLayout item_display = (RelativeLayout) item_call.getActionView();

			if (item_display != null) {
				ImageView item_imageView = item_display.findViewById(R.id.actionbar_notifcation_imageview);
				TextView item_textView = item_display.findViewById(R.id.actionbar_notifcation_textview);
				item_textView.setText(txtActiveCalls);

				if (hasCalls) {
					item_display.setVisibility(View.VISIBLE);
					item_display.setOnClickListener(activeCallClickListener);
					item_textView.setVisibility(View.VISIBLE);
					item_imageView.setVisibility(View.VISIBLE);
				} else {
					item_display.setVisibility(View.GONE);
					item_textView.setVisibility(View.GONE);
					item_imageView.setVisibility(View.GONE);
				}
				item_call.setVisible(hasCalls);
				item_call.setEnabled(hasCalls);
			}
		} else {
			DebugLog.warn("updateActiveCalls skipped, MENU is not yet created?");
		}
	}

	/**
	 * When logged on, shows the balance and hides the login icon; the text turns to the
	 * low-balance colour when the balance is low and is hidden without the show_balance right.
	 * When not logged on, the text is cleared and hidden.
	 */
	private void updateBalanceMenu(Menu menu){
		AppLogger.debug("ACTIVITY", "Setting menu balance");
		if(menu!=null) {
			MenuItem item = menu.findItem(R.id.item_action_balance);
			item.setVisible(true);
			item.setEnabled(true);
			RelativeLayout item_display = (RelativeLayout) item.getActionView();
			if (item_display != null) {
				TextView item_text = item_display.findViewById(R.id.actionbar_balance);
				ImageView item_login = item_display.findViewById(R.id.actionbar_login);

				item_display.setOnClickListener(balanceClickListener);
				if(((MobileVoipApplication)this.getApplication()).appUserControl.getUserState() == IUserAccount.UserState.LoggedOn){
					AppUserControl appUC = ((MobileVoipApplication)this.getApplication()).appUserControl;
					if (appUC.getBalanceInfo().balance != null) {
						item_text.setText(appUC.getBalanceInfo().balance);
					} else {
						item_text.setText("");
					}
					if (appUC.getBalanceInfo().lowBalance){
						item_text.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
					} else {
						item_text.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
					}
					item_login.setVisibility(View.GONE);
					if(getApp().accessRights.isAllowed(AccessRights.SettingKey.show_balance))
						item_text.setVisibility(View.VISIBLE);
					else
						item_text.setVisibility(View.GONE);
				} else {
					// The login page is found by its tag, the class name that showFragment gives
					// it.
					Fragment fragment = getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());
					item_text.setText("");
					item_text.setVisibility(View.GONE);
					if(fragment==null){	//If we are on the login page, we want to make sure to hide the loginImage icon, but if we aren't on the page, we do want to show it.
						item_login.setVisibility(View.VISIBLE);
					} else {
						item_login.setVisibility(View.GONE);	//If the login fragment is there, hide the login icon,
						item.setVisible(false);									//to make sure there isn't an overlap or mix of both when transitioning pages
					}
				}
			}
		} else {
			DebugLog.warn("updateBalanceInfo skipped, MENU is not yet created?");
		}
	}

	/**
	 * Takes CLock for the whole update. A throwable releases the lock and is rethrown, so a failed
	 * update cannot leave the lock held; on the normal path it is released at the end.
	 */
	private void updateHeaderView(View header, boolean clear) {
		AppLogger.debug("MAINACTIVITY", "[updateHeaderView] clear: " + clear);
		CLock.getInstance().myLock();
		if(header!=null){
			try{
				TextView nameTextView = (TextView)headerView.findViewById(R.id.name);
				TextView labelTextView = (TextView)headerView.findViewById(R.id.label);
				TextView balanceTextView = (TextView)headerView.findViewById(R.id.balance);
				TextView appVersion = (TextView)headerView.findViewById(R.id.version);
				AppUserControl appUC = ((MobileVoipApplication)this.getApplication()).appUserControl;

				String version = "";
				try {
					// Shows the version as "v" plus the package versionName, for example "v3.2";
					// an empty name leaves the field unchanged.
					version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					if(!version.isEmpty()){
						appVersion.setText("v" + version);
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				// These two application types never show the label line.
				if ((getApp().appUserControl.getApplicationType() == IConfigurationStorage.ApplicationType.YourDialer)
						|| (getApp().appUserControl.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi) ) {
					labelTextView.setVisibility(View.INVISIBLE);
				}

				// The cleared state shows the not-logged-on text with an empty label and balance.
				if(clear){
					nameTextView.setText(getResources().getString(R.string.AppUserControl_Credit_NotLoggedOn));
					labelTextView.setText("");
					balanceTextView.setText("");
				} else {
					String userName = appUC.getUserName();
					// Null name, label or balance values leave the existing text as it is, except
					// the balance, which is emptied.
					if (userName != null){
						nameTextView.setText(userName);
					}

					if (appUC.getLabelName() != null) {
						labelTextView.setText(appUC.getLabelName());
					}

					if (appUC.getBalanceInfo().balance != null) {
						balanceTextView.setText(appUC.getBalanceInfo().balance);
					} else {
						balanceTextView.setText("");
					}
					if (appUC.getBalanceInfo().lowBalance){
						balanceTextView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
					} else {
						balanceTextView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
					}
				}
			} catch (Throwable e) {
				CLock.getInstance().myUnlock();
				throw e;
			}
		}
		CLock.getInstance().myUnlock();
	}

	/***************************************************************************************************************
	 ********************************************** PRIVATE LISTENERS **********************************************
	 **************************************************************************************************************/
	private View.OnClickListener activeCallClickListener = new View.OnClickListener() {
        // Opens the call screen first, then counts one click for analytics if the shared
        // application instance exists; CLock is held throughout and released in finally.
        public void onClick(View view) {
            CLock.getInstance().myLock();
            DebugLog.enter();
            try {
				openCallActivity();
                MobileApplication app = MobileApplication.instance;
				if (app != null) {
                    app.getAnalytics().sendEvent(getResources().getString(R.string.AnalyticsCategories_TitleBar),
								getResources().getString(R.string.AnalyticsEventAction_ActiveCall),
								getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
					   1L);
                }
            } finally {
                DebugLog.exit();
                CLock.getInstance().myUnlock();
            }
        }
    };

    /**
     * Tapping the balance either starts buying credit or opens the login page.
     */
    private View.OnClickListener balanceClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            CLock.getInstance().myLock();
            DebugLog.enter();
            try {
                MobileApplication app = MobileApplication.instance;
                // A logged-on user without the buy_credit right gets no response; a missing
                // application or any other state opens the login page.
                if (app != null && app.appUserControl.getUserState() == IUserAccount.UserState.LoggedOn) {
					if (getApp().accessRights.isAllowed(AccessRights.SettingKey.buy_credit)) {
						app.getAnalytics().sendEvent(getResources().getString(R.string.AnalyticsCategories_TitleBar),
								getResources().getString(R.string.AnalyticsEventAction_BuyCredit),
								getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
								1L);
						// The current number goes with the buy-credit analytics event.
						String number = app.getCurrentNumber();
						app.getAnalytics().trackEvent(getResources().getString(R.string.FirebaseAnalyticsEvent_BuyCredits), getResources().getString(R.string.AnalyticsEventAction_BuyCreditTitleBar), number);
						app.appUserControl.startBuyCredit();
					}
                } else {
					displaySlideView(LoginFragment.class);
				}
            } finally {
				DebugLog.exit();
                CLock.getInstance().myUnlock();
            }
        }
    };

	/**
	 * Runs from the BUY_CREDIT_UPDATE broadcast under CLock. It reacts only to a flow that exists,
	 * is not busy, is not cancelled and has a state not yet acknowledged. acknowledgeState marks
	 * that state as seen afterwards, so the same result is not shown twice.
	 */
	public void requestBuyCredit() {
		CLock.getInstance().myLock();
		try {
			MobileApplication app = (MobileApplication)this.getApplication();
			AccountSettingsModels.BuyCredit buyCreditFlow = app.appUserControl.getBuyCreditFlow();
			if(buyCreditFlow!=null){
				DebugLog.log(this, "[MainActivity] buyCreditRequest state = %s", buyCreditFlow.getState().name());
				if(!buyCreditFlow.isBusy() && !buyCreditFlow.isStateUnchanged() && !buyCreditFlow.isCancelled()) {
					// When in-app billing cannot be used, a website opens instead, its address
					// filled with the label name when there is one.
					if(buyCreditFlow.isInAppBillingNotPossible()){
						AppUserControl appUC = ((MobileVoipApplication)this.getApplication()).appUserControl;
						if((appUC.getLabelName()!=null) && !appUC.getLabelName().isEmpty()) {
							app.appUserControl.openWebsite(String.format(Locale.US, getBaseContext().getResources().getString(R.string.AppUserControl_OpenWebsiteMessage_buycredit), appUC.getLabelName()));
						} else {
							app.appUserControl.showOpenWebsiteMessage();
						}
					} else {
						String title = null;
						String message = null;
						String ok = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Ok);
						String cancel =  getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Cancel);
						// PurchaseOk shows a notice. PurchaseFailed and Error set a title and take
						// the flow's error text. Any other state shows nothing.
						switch(buyCreditFlow.getState()) {
							case PurchaseOk:
								app.appUserControl.showAlertDialog(getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Notification),
										getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Message_Notification),
										new AccountSettingsModels.AlertInfo.AlertButton(ok, null), null);
								break;

							case PurchaseFailed:
								title = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Failure);
								message = buyCreditFlow.getErrorText();
								break;

							case Error:
								title = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Error);
								message = buyCreditFlow.getErrorText();
								break;
						}
						// The failure text gets a buy-credit line appended, and OK opens the
						// website message, for example "Card declined. " plus that line.
						if (title != null) { // Failure or error: offer to buy credit
							message = message + " " + getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Buy_Credit);
							app.appUserControl.showAlertDialog(title, message, new AccountSettingsModels.AlertInfo.AlertButton(ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface alert, int which) {
									((MobileVoipApplication)getApplication()).appUserControl.showOpenWebsiteMessage();
								}
							}), new AccountSettingsModels.AlertInfo.AlertButton(cancel, null));
						}
					}
					buyCreditFlow.acknowledgeState();
				}
			}
		} finally {
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Escapes each '+' as "%2B" before URL decoding, so a plus sign survives where URLDecoder
	 * would turn it into a space. Returns null only if UTF-8 is unsupported, which handleIntent
	 * then treats as having no URL.
	 */
	protected String decodeUrl(String url) {
		String decodedUrl = null;
		try {
			decodedUrl = URLDecoder.decode(url.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			AppLogger.warning("ACTIVITY", "checkStartCallIntent - Caught: %s", e);
		}
		return decodedUrl;
	}

	// SLIDE MENU
	public void displaySlideView(final Class<?> classType) {
		AppLogger.debug("MAINACTIVITY", "[displaySlideView] item: " + classType.getName());

		if(!showFragment(classType, drawerLayout, null, classType.getName(), null)){
			AppLogger.debug("MAINACTIVITY", "[displaySlideView] item: " + classType.getName() + " not found!");
		}
	}

	/**
	 * Closes the alert only when the intent's "ViewType" extra names a Login or Register push
	 * notification. A missing extra counts as Unknown, so the alert stays.
	 */
	@Override
	public void dismissAlertDialog() {
		Intent intent = getIntent();
		String viewType = intent.getStringExtra("ViewType");
		PushNotificationViewType notificationViewType = PushNotificationViewType.Unknown;
		AppLogger.info("PUSH", "[" + getClass().getName() + "] > hideLastAlertDialog: Hide Push Notification Dialog -> viewType: " + viewType);
		// The view type is sent as a decimal string and turned into the enum from its int value.
		if (viewType != null)
			notificationViewType = PushNotificationViewType.fromInt(Integer.parseInt(viewType));

		switch(notificationViewType) {
			case Login:
			case Register:
				super.dismissAlertDialog();
				break;
			default:
				break;
		}
	}

	/**
	 * Must run after setContentView, because it looks up the drawer and navigation view in the
	 * layout. The drawer, header and toggle are set up only when both the action bar and the
	 * drawer layout exist, so headerView and drawerToggle can stay null.
	 */
	protected void initSlideMenu() {
		AppLogger.debug("MAINACTIVITY", "[initSlideMenu2]");

		drawerLayout = (KeyboardDrawerLayout) findViewById(R.id.drawer_layout);
		navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			if(drawerLayout != null) {
				drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
				ab.setDisplayHomeAsUpEnabled(true);
				ab.setHomeButtonEnabled(true);

				headerView = navigationView.getHeaderView(0);

				updateHeaderView(headerView, false);

				AppLogger.debug("MAINACTIVITY", "Setting initial drawer");

				// The drawer toggle draws the count badge, which starts hidden until
				// updateBadgeCount shows it.
				drawerToggle = new BadgeDrawerToggle(this, drawerLayout, R.string.hello, R.string.app_name);

				if (drawerToggle != null) {
					AppLogger.debug("MAINACTIVITY", "mDrawerToggle created, setup badge");
					drawerToggle.setBadgeColor(ContextCompat.getColor(getBaseContext(), R.color.PushInboxBadgeColor));
					drawerToggle.setBadgeVisible(false);
					drawerLayout.addDrawerListener(drawerToggle);
					drawerToggle.syncState();
				}
				drawerLayout.requestLayout();
			}
		}
	}

	/**
	 * Runs only with the ForgotPassword permission and opens a page chosen by app name. When no
	 * app can handle the link or starting it fails, a toast is shown instead.
	 */
	public void openForgotPassword() {
		if (getApp().appUserControl.isPermitted(AccountSettingsModels.PermissionAction.ForgotPassword)) {
			//Open Forgot Password Website
			Uri uri;
			if ((appName != null) && (appName.equalsIgnoreCase("mobicalls")))
				uri = Uri.parse("https://www.dialapp.example/mobile/retrieve_password");
			else
				uri = Uri.parse("https://www.netphone.example/mobile/forgotpassword/index.php");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			if (isIntentResolvable(this, intent)) {
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					getApp().appUserControl.showPopupToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
				}
			} else {
				getApp().appUserControl.showPopupToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
			}
		}
	}

	/**
	 * Same flow as openForgotPassword under the ForgotUsername permission; apart from that app
	 * name, the page is the same one as for a forgotten password.
	 */
	public void openForgotUsername() {
		if (getApp().appUserControl.isPermitted(AccountSettingsModels.PermissionAction.ForgotUsername)) {
			//Open Forgot Username Website
			Uri uri;
			if ((appName != null) && (appName.equalsIgnoreCase("mobicalls")))
				uri = Uri.parse("https://www.dialapp.example/mobile/retrieve_username");
			else
				uri = Uri.parse("https://www.netphone.example/mobile/forgotpassword/index.php");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			if(isIntentResolvable(this, intent)) {
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					getApp().appUserControl.showPopupToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
				}
			} else {
				getApp().appUserControl.showPopupToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
			}
		}
	}

	/**
	 * Adds this screen's subscriptions on top of the base class ones. Each callback reacts to one
	 * named broadcast and redraws the part it affects.
	 */
	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
		super.registerBroadcastReceivers(subscription);
		final BaseActivity mainActivity = this;

		// If the detail view changes in main activity, switch frame
		subscription.subscribe("solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW", new BroadcastCallback() {
			@Override
			public void receive(Intent intent) {
				handleDetailsBroadcast(mainActivity, intent);
			}
		});

		// invalidateOptionsMenu makes onCreateOptionsMenu run again, which rereads the balance
		// into the action bar.
		subscription.subscribe("solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN", new BroadcastCallback() {
			@Override
			public void receive(Intent intent) {
				boolean valueChanged = intent.getBooleanExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", false);
				if (valueChanged){
					CLock.getInstance().myLock();
					try{
						invalidateOptionsMenu();
					} finally {
						CLock.getInstance().myUnlock();
					}
				}
			}
		});

		subscription.subscribe("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT", new BroadcastCallback() {
			@Override
			public void receive(Intent intent) {
				// A missing count reads as 0 and clears the active-call flag; any count above zero
				// sets it. The menu is then rebuilt to show or hide the badge.
				int callCount = intent.getIntExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", 0);

				if (callCount > 0) {
					MainActivity.hasActiveCalls = true;
				} else {
					MainActivity.hasActiveCalls = false;
				}

				CLock.getInstance().myLock();
				try{
					invalidateOptionsMenu();
				} finally {
					CLock.getInstance().myUnlock();
				}
			}
		});

		subscription.subscribe("solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE", new BroadcastCallback() {
			@Override
			public void receive(Intent intent) {
				requestBuyCredit();
			}
		});

		// After a state change, the menu is rebuilt and a postponed call is placed as soon as the
		// user is logged on.
		subscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED", new BroadcastCallback() {
			@Override
			public void receive(Intent intent) {
				CLock.getInstance().myLock();
				try{
					invalidateOptionsMenu();
				} finally {
					CLock.getInstance().myUnlock();
				}

				//Check if user is logged in, Call any call that was made while logged off
				if(((MobileVoipApplication)getApplication()).appUserControl.getUserState() == IUserAccount.UserState.LoggedOn) {
					loggedOn = true;
					if(hasPostponedCall()) {
						AppLogger.verbose("ACTIVITY", "[" + getClass().getName() + "] receive - Starting postponed call after user logged on");
						startPostponedCall();
					}
				} else {
					loggedOn = false;
				}
			}
		});

		subscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new BroadcastCallback(){
			@Override
			public void receive(Intent intent) {
				CLock.getInstance().myLock();
				DebugLog.enter();
				try {
					// A missing extra gives -1, which the state enum parses before the drawer is
					// updated.
					int id = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);
					IUserAccount.UserState state = IUserAccount.UserState.parse(id);
					updateDrawerForUserState(state);
				} finally {
					DebugLog.exit();
					CLock.getInstance().myUnlock();
				}
			}});

		// Updates only the drawer header balance, not the action bar. Text of two or more
		// characters is shown, for example "$5"; a single character such as "5" clears the field.
		subscription.subscribe("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER", new BroadcastCallback() {
			@Override
			public void receive(Intent intent) {
				boolean valueChanged = intent.getBooleanExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", false);
				if (valueChanged){
					CLock.getInstance().myLock();
					try {
						if (headerView != null) {
							TextView balanceTextView = (TextView) headerView.findViewById(R.id.balance);
							String text = intent.getStringExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION");

							if (balanceTextView != null) {
								if (text.length() > 1) {
									balanceTextView.setText(text);
									if (getApp().appUserControl.getBalanceInfo().lowBalance){
										balanceTextView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
									} else {
										balanceTextView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
									}
								} else {
									balanceTextView.setText("");
								}

								if(getApp().accessRights.isAllowed(AccessRights.SettingKey.show_balance))
									balanceTextView.setVisibility(View.VISIBLE);
								else
									balanceTextView.setVisibility(View.GONE);
							}
						}
					} finally {
						CLock.getInstance().myUnlock();
					}
				}
			}
		});
		// The caller-ID page replaces the main pane and is pushed on the back stack under its
		// class name, so Back returns to the previous page.
		subscription.subscribe("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED", new BroadcastCallback() {
			@Override
			public void receive(Intent intent) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				BaseFragment searchedFragment = BaseFragment.getFragmentById(CallerIdSettingsPage.getLayoutIds());
				ft.replace(R.id.main_pane, searchedFragment, searchedFragment.getClass().getName());
				ft.addToBackStack(searchedFragment.getClass().getName());
				ft.commit();
			}
		});
	}

	/**
	 * The count is stored before the right is checked, so it is kept even when notifications are
	 * not allowed and nothing is drawn. A count above zero shows it on the toggle badge and beside
	 * the notifications menu entry; zero or less hides both.
	 */
	public void updateBadgeCount(int counter) {
		badgeCount = counter;
		AppLogger.debug("MAINACTIVITY", "[updateBadgeCount] counter: " + counter);
		if(!getApp().accessRights.isAllowed(AccessRights.SettingKey.notifications)){
			return;
		}

		// Badge on the drawer toggle
		if (drawerToggle != null) {
			if (counter > 0) {
				drawerToggle.setBadgeVisible(true);
				drawerToggle.setBadgeText(Integer.toString(counter));
			} else {
				drawerToggle.setBadgeVisible(false);
			}
		} else
			AppLogger.debug("MAINACTIVITY", "mDrawerToggle not created yet -> Skip update, count: " + counter);

		// Notification box item of the navigation view
		MenuItem item = navigationView.getMenu().findItem(R.id.nav_notifications);
		// The notifications entry's action view is expected to be a TextView.
		TextView notificationCountView = (TextView) item.getActionView();

		if (counter > 0){
			notificationCountView.setGravity(Gravity.CENTER_VERTICAL);
			notificationCountView.setTypeface(null , Typeface.BOLD);
			notificationCountView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.PushInboxBadgeColor));
			notificationCountView.setText(Integer.toString(counter));
			notificationCountView.setVisibility(View.VISIBLE);
		} else {
			//Otherwise Hide Notification Box
			notificationCountView.setVisibility(View.INVISIBLE);
		}
	}

	/***************************************************************************************************************
	 ************************************************ FRAGMENT LISTENERS *******************************************
	 **************************************************************************************************************/

	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		AppLogger.debug("MAINACTIVITY", "[onNavigationItemSelected]");
		// Every selection ends by closing the drawer and reports the item as handled.
		switch (menuItem.getItemId()) {
			// Go back to Home
			case R.id.nav_home:
				// Home pops the whole activity back stack and then each top-level fragment's child
				// back stack, leaving the root tabs.
				FragmentManager fragmentManager = getSupportFragmentManager();
				if (fragmentManager.getBackStackEntryCount() > 0) {
					fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				for (Fragment fragment : fragmentManager.getFragments()) {
					FragmentManager childFragmentManager = fragment.getChildFragmentManager();

					if (childFragmentManager.getBackStackEntryCount() > 0) {
						childFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
				}
				break;

			case R.id.nav_login:
				showFragment(LoginFragment.class, drawerLayout, null, LoginFragment.class.getName(), null);
				break;

			case R.id.nav_logout:
				// Signs out and refreshes the history page.
				getApp().appUserControl.signOut();
				refreshHistoryPage();
				break;

			case R.id.nav_credit:
				getApp().appUserControl.startBuyCredit();
				break;

			case R.id.nav_notifications:
				// Starts fetching push messages before opening the notification page, so the list
				// can fill in.
				openNotificationBox();
				showFragment(NotificationsFragment.class, drawerLayout, null, NotificationsFragment.class.getName(), null);
				break;

			case R.id.nav_privacy_policy:
				// The app name resource picks which policy link opens.
				openPrivacyPolicy(getString(R.string.app_name));
				break;
		}

		drawerLayout.closeDrawer(GravityCompat.START);
		return true;
	}

	/***************************************************************************************************************
	 ****************************************************** FRAGMENTS **********************************************
	 **************************************************************************************************************/
	@Override
	public void onBackPressed() {
		AppLogger.debug("MAINACTIVITY", "[onBackPressed]");
		// Back first closes an open drawer. Otherwise it navigates back, and when exactly one
		// fragment remains, that fragment's title goes back on the action bar and the page is
		// refreshed.
		if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();

			if(getSupportFragmentManager().getFragments().size() == 1) {
				BaseFragment searchedFragment = (BaseFragment) getSupportFragmentManager().getFragments().get(0);

				ActionBar actionbar = getSupportActionBar();
				actionbar.setTitle(searchedFragment.mTitle);
				searchedFragment.refreshPage(true);

				AppLogger.debug("MAINACTIVITY", "[onBackPressed] updateActionBarTitle : " + searchedFragment.mTitle);

			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The static instance points at the newest MainActivity.
		instance = this;
		badgeCount = 0;
		// appName comes from the "hello" string resource and fills the postponed-call message and
		// the forgot-password link choice.
		appName = getResources().getString(R.string.hello);
		AppLogger.debug("MAINACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onCreate()  <<<<<<<<<<");

		super.onCreate(savedInstanceState);

		//Init application as soon as possible.
		MobileApplication app = (MobileApplication)getApplication();
		// The application is initialized before setContentView because the layout's fragments rely
		// on it.
		app.initialize();
		setContentView(R.layout.activity_main);		//Since the init was called, set the content view to the main view

		//Only handle the start intent if there isn't anything in the main pane
		if(isMainPaneEmpty()){
			handleIntent(getIntent());
		}

		initSlideMenu();
		// Also sets up the bottom navigation.
		clearLogcat();

		//If started with the activecall extra, restore the active call view
		Bundle extras = getIntent().getExtras();
		// With the "activecall" extra, the active call screen is shown again through the
		// switch-view broadcast.
		if ( (extras != null) && (getIntent().getBooleanExtra("activecall", false)) ) {
			AppLogger.info("CALL", "Restoring active call");
			// Open ActiveCallFragment
			broadcastSwitchView(ActiveCallFragment.class, null, null, true);
		}

		AppLogger.info("ACTIVITY", "[" + getClass().getName() + "] > onCreate: used heap memory: " + getMemoryInfo());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		AppLogger.debug("ACTIVITY", "Setting menu");
		// Both menus are inflated before the update methods look up their items.
		getMenuInflater().inflate(R.menu.active_calls, menu);
		getMenuInflater().inflate(R.menu.balance, menu);
		// The menu contents are filled under CLock, like the broadcast callbacks that rebuild the
		// menu.
		CLock.getInstance().myLock();
		try {
			updateActiveCallsMenu(menu);
			updateBalanceMenu(menu);
			return true;
		} finally {
			CLock.getInstance().myUnlock();
		}
	}

	@Override
	protected void onDestroy() {
		AppLogger.info("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onDestroy() <<<<<<<<<<");
		super.onDestroy();
	}

	/**
	 * Shows or hides the main pane of the detail's parent fragment.
	 */
	@Override
	public void onDetailChanged(Boolean hideFullContainer, BaseFragment detailFragment) {
		// With no parent fragment, the parent is the second-to-last fragment in the activity
		// manager; for fragments [A, B] that is A. With an empty back stack or only one fragment,
		// nothing happens.
		if(detailFragment!=null) {
			Fragment parent = detailFragment.getParentFragment();
			if(parent==null){
				FragmentManager mgr = getSupportFragmentManager();
				if (mgr.getBackStackEntryCount() > 0) {
					if (mgr.getFragments().size() > 1) {
						parent = mgr.getFragments().get(mgr.getFragments().size() - 2);
					} else {
						return;
					}
				}else {
					return;
				}
			}

			if (hideFullContainer) {
				((BaseFragment) parent).hideMainPane();
			} else {
				((BaseFragment) parent).showMainPane();
			}
		}
	}

	/**
	 * Puts detail into the detail pane of a fragment's child manager and pushes it on that back
	 * stack. Without classParentToAnimateFrom, target's own child manager is used; otherwise the
	 * nearest parent of exactly that class is used, and if none exists nothing happens. Nothing
	 * happens once the activity is finishing.
	 */
	@Override
	public void onDisplayDetailFragment(Bundle bundle, BaseFragment target, BaseFragment detail, Class<?> classParentToAnimateFrom, Boolean replaceDetail) {
		if (!isFinishing()) {
			FragmentManager mgr = null;
			if (classParentToAnimateFrom == null) {
				mgr = target.getChildFragmentManager();
			} else {
				Fragment parent = findParentFragmentOfClass(target, classParentToAnimateFrom);
				if (parent != null){
					mgr = parent.getChildFragmentManager();
				}
			}
			if (mgr != null) {
				FragmentTransaction ft = mgr.beginTransaction();
				if (bundle != null) {
					detail.setArguments(bundle);
				}
				// With replaceDetail, an existing fragment of the same class is popped first, so
				// the back stack does not fill up with repeats.
				if (replaceDetail) {
					Fragment previous = mgr.findFragmentByTag(detail.getClass().getName());
					if (previous != null) {
						try {
							mgr.popBackStack();
						}catch(Exception e){
							AppLogger.error("MAIN", "Error: " + e.getMessage());
						}
					}

				}
				try {
					ft.replace(R.id.detail_pane, detail, detail.getClass().getName());
					ft.addToBackStack(detail.getTag());
					ft.commit();
				}catch(Exception e){
					AppLogger.error("MAIN", "Error: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * setIntent comes first so later getIntent reads, in checkForDelayedNotifications and
	 * dismissAlertDialog, see the new intent; then any tel: or sms link in it is handled.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		AppLogger.verbose("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onNewIntent() - Returning from background <<<<<<<<<<");
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Allows the system to be notified of a selection in the menu options.
	 *
	 * @params item The option which has just been selected.
	 * @return Should return true if the selection is being handled else false.
	 * @see android.app.Activity#onOptionsItemSelected(MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle takes the home button first; anything else goes to the base class.
		AppLogger.debug("MAINACTIVITY", "[onOptionsItemSelected]");
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Clears the base class currentActivity and records this screen as sharedActivity while it is
	 * in the background.
	 */
	@Override
	protected void onPause() {
		AppLogger.info("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");
		currentActivity = null;
		sharedActivity = this;
		super.onPause();
	}

	/**
	 * Syncs the toggle icon after the drawer state is restored; the toggle is null when there was
	 * no action bar.
	 */
	@Override
	protected  void onPostCreate(Bundle savedInstanceState){
		AppLogger.debug("DRAWERACTIVITY", "[onPostCreate]");
		super.onPostCreate(savedInstanceState);
		if (drawerToggle != null) drawerToggle.syncState();
	}

	@Override
	protected void onRestart() {
		AppLogger.info("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onRestart() <<<<<<<<<<");
		super.onRestart();
	}

    // Restores the permission flag and the user state saved in onSaveInstanceState.
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Reads the keys written in onSaveInstanceState; a missing user state reads as -1.
			permissionsChecked = savedInstanceState.getBoolean("PermissionsChecked", false);
			int id = savedInstanceState.getInt("CurrentUserState", -1);
			userState = IUserAccount.UserState.parse(id);
		} else {
			permissionsChecked = false;
			userState = IUserAccount.UserState.Unknown;
		}
		AppLogger.debug("MAINACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onRestoreInstanceState() <<<<<<<<<< mPermissionsChecked: " + permissionsChecked + ", mUserState: " + userState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Finishes the splash and permission screens if they are still open, since this screen
	 * replaces them.
	 */
	@Override
	protected void onResume() {
		AppLogger.debug("MAINACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");
		currentActivity = this;
		if(SplashScreenActivity.instance!=null){
			SplashScreenActivity.instance.finish();
		}
		if(PermissionsActivity.instance!=null){
			// If main is being shown, lets make sure the check permissions view has gone
			PermissionsActivity.instance.finish();
		}

		//Setup balance
		if(headerView != null){
			// The rest of this block needs the drawer header, so it runs only after initSlideMenu
			// built it.
			AppLogger.debug("MAINACTIVITY", "[onResume] Setup balance");

			TextView balanceTextView = (TextView)headerView.findViewById(R.id.balance);
			AppUserControl appUC = ((MobileVoipApplication)this.getApplication()).appUserControl;

			if (appUC.getBalanceInfo().balance != null) {
				balanceTextView.setText(appUC.getBalanceInfo().balance);
			} else {
				balanceTextView.setText("");
			}
			if (appUC.getBalanceInfo().lowBalance){
				balanceTextView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
			} else {
				balanceTextView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
			}
			if(getApp().accessRights.isAllowed(AccessRights.SettingKey.show_balance))
				balanceTextView.setVisibility(View.VISIBLE);
			else
				balanceTextView.setVisibility(View.GONE);
			// Rebuilds the action bar so the balance and call badges match the account.
			invalidateOptionsMenu();

			AppLogger.debug("MAINACTIVITY", "[onResume] Get push messages");
			getApp().pushManager.fetchPushMessages(false);

			// Setup user account
			IUserAccount.UserState state = IUserAccount.UserState.Unknown;
			AppLogger.debug("MAINACTIVITY", "[onResume] Get user state: previous state: " + userState);
			// Reads the live state under CLock and updates the drawer only when it differs from
			// the last applied state.
			CLock.getInstance().myLock();
			try {
				state = getApp().appUserControl.getUserState();
				if(state!=userState){
					updateDrawerForUserState(state);
				} else {
					AppLogger.debug("MAINACTIVITY", "[onResume] No need to update state: " + state);
				}
			}finally{
				CLock.getInstance().myUnlock();
			}
			// Shows push notifications one second later while connected. With no internet it shows
			// a toast and asks for a fast reconnect instead.
			if(state!= IUserAccount.UserState.NoInternet) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					public void run() {
						checkForDelayedNotifications();
					}
				}, 1 * 1000);
			}else{
	            getApp().appUserControl.showPopupToast("Connection is lost, trying to reconnect ...", Toast.LENGTH_LONG, Gravity.NO_GRAVITY);

	            getApp().networkControl.requestFastReconnect();
	        }
		}

		// Any pending compose request is opened after the base resume.
		super.onResume();

		// An sms:/smsto: link opens the compose screen with its number and text
		if (pendingMessage != null) {
			Bundle params = new Bundle();
			params.putString("phonenumber", pendingMessage.phoneNumber);
			params.putString("body", pendingMessage.body);
			// Clearing the request before navigating means it opens only once.
			pendingMessage = null;
			navigateTo(R.id.nav_messages, params);
		}
	}

    // Saves the current user state and the permission flag.
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the live state from the user control rather than the userState field, so the
		// comparison in onResume sees the real state after restore.
		IUserAccount.UserState currentUserState = ((MobileVoipApplication)getApplication()).appUserControl.getUserState();
		savedInstanceState.putInt("CurrentUserState", currentUserState.getId());
		savedInstanceState.putBoolean("PermissionsChecked", permissionsChecked);

		super.onSaveInstanceState(savedInstanceState);
		AppLogger.debug("MAINACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onSaveInstanceState() <<<<<<<<<< currentUserState: " + currentUserState);
	}

	@Override
	protected void onStart() {
		AppLogger.info("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onStart() <<<<<<<<<<" + " ( Title: " + getIntent().getStringExtra("Title") + " )");
		super.onStart();
	}

	@Override
	protected void onStop() {
		AppLogger.info("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onStop() <<<<<<<<<<");
		super.onStop();
	}

	/**
	 * Sends the number to the first VerifiedNumberFragment among the given fragment's children; if
	 * there is none, nothing happens.
	 */
	@Override
	public void onUpdateVerifiedNumber(BaseFragment fragment, UserAccount.PhoneNumberInfo number){
		FragmentManager mgr = fragment.getChildFragmentManager();
		List<Fragment> lst = mgr.getFragments();
		if(lst!=null){
			for(Fragment f : lst){
				if(f instanceof VerifiedNumberFragment){
					((VerifiedNumberFragment)f).setPhoneNumberInfo(number);
					break;
				}
			}
		}
	}

	/**
	 * Only logs: a top-up page, which has no footer, is logged at debug level, and any other
	 * fragment as an error.
	 */
	@Override
	public void onViewFooterVisibilityListener(BaseFragment target, int visibility) {
		if (target != null) {
			if (target instanceof MobileTopUpFragment) {
				AppLogger.debug("ACTIVITY", "onViewFooterVisibilityListener: the top-up page has no footer, visibility " + visibility + " ignored");
			} else {
				AppLogger.error("ACTIVITY", "onViewFooterVisibilityListener received '" + target.getClass().getName() + "' instead of '" + MobileTopUpFragment.class.getName() + "'");
			}
		}
	}

	/**
	 * Shows the push notification carried by the "PushNotification" extra, then resets the extra
	 * so later resumes do not show it again.
	 */
	@Override
	public void checkForDelayedNotifications() {
		Bundle extras = getIntent().getExtras();
		if ( (extras != null) && (getIntent().getBooleanExtra("PushNotification", false)) ) {
			AppLogger.info("PUSH", "[" + getClass().getName() + "] > checkForDelayedNotifications: Show Push Notification Dialog" );
			getApp().callManager.showPushNotification(getIntent());
			//Set to false so push notifications are only shown once when the app is resumed or from background.
			getIntent().putExtra("PushNotification", false);

		} else {
			AppLogger.info("PUSH", "[" + getClass().getName() + "] > checkForDelayedNotifications: No postponed Notifications found" );
		}
	}

	/**
	 * The container item count is not used here.
	 */
	@Override
	public void onContainerItemChanged(int numItems, BaseFragment target) {
	}
}
