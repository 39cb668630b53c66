/*
 * Base activity for the app's screens: it drives the bottom navigation tabs, swaps fragments into
 * the main, detail and bottom-sheet panes, and shows alert dialogs, popup toasts and call screens.
 * Detail views are opened through a SWITCH_DETAILS_VIEW intent. The intent carries a layout id
 * read reflectively from the fragment class's static getLayoutIds(). It can also carry a key to a
 * target fragment parked in a static map, which handleDetailsBroadcast later takes back out.
 * Broadcast subscriptions are registered and started in onResume and stopped in onPause.
 * Permission results are stored in onRequestPermissionsResult and handed to currentFragment on the
 * next onResume, then cleared. The static flags and maps are shared by every instance.
 */
package solredor.MobileVoip.ui.activities;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.communication.control.AccessRights;
import app.communication.control.AccountSettingsModels;
import app.communication.control.CallManager;
import app.communication.logging.AppLogger;
import app.fragment.account.DiagnoseSettingsPage;
import app.fragment.account.LocalAccessSettingsPage;
import app.fragment.account.SettingsBottomSheetFragment;
import app.fragment.topup.CallHistoryFragment;
import app.fragment.topup.CallTypeFragment;
import app.communication.ui.fragment.tabs.ContactsFragment;
import app.communication.ui.fragment.tabs.MessagesFragment;
import app.fragment.topup.MobileTopUpFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.services.ServiceLog;
import solredor.MobileVoip.ui.fragments.details.ContactDetailFragment;
import solredor.MobileVoip.ui.fragments.details.MessageDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastRegistry;
import shared.MobileVoip.BroadcastRegistry.BroadcastCallback;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

/**
 * BaseActivity is the base Activity from which other Activities should inherit.
 * It provides the bottom navigation, fragment switching, alert dialogs, popup
 * toasts, call activity launching and the handling of permission results.
 */
public abstract class BaseActivity extends AppCompatActivity {
	/**
	 * Static activity references. The broadcast callbacks, showAlertDialog and setExitRequested
	 * act on whichever activity is stored in currentActivity, not on the instance that received
	 * the call.
	 */
	public static BaseActivity currentActivity = null;
	public static BaseActivity sharedActivity = null;

	/**
	 * Static flags shared by all instances, so they describe the app rather than one activity:
	 * created is set in onCreate and cleared in onDestroy; resumed is set at the end of onResume
	 * and cleared in onPause and onDestroy.
	 */
	private static boolean active = false;
	private static boolean resumed = false;
	private static boolean created = false;
	private static boolean interactionsEnabled = false;

	/** List of pending fragments which are being navigated to */
	@SuppressLint("UseSparseArrays")
	private static HashMap<Integer, BaseFragment> pendingFragments = new HashMap<Integer, BaseFragment>();

	/** The unique counter for pendingFragments */
	private static int targetCounter = 0;

	/**
	 * Set by openCallActivityWithFlag and launchCallActivity just before CallActivity is started;
	 * it is static, so the started activity sees the value chosen by its caller.
	 */
	protected static boolean callVisible = true;


	/**
	 * Maps permission name to grant result for the latest handled request; filled by
	 * onRequestPermissionsResult, read and then cleared in onResume.
	 */
	private static HashMap<String,Integer> permissionResults = new HashMap<>();

	/**
	 * Built in initBottomNavigationView from the navigation bar height measured there.
	 */
	private SettingsBottomSheetFragment bottomNavHelper;
	private BottomNavigationView bottomNavigationView = null;
	private int navigationBarHeight=0;
	/**
	 * Last tab chosen other than settings; starts at 0 and is where the settings tab returns to
	 * when tapped again.
	 */
	private int selectedTabId=0;
	/**
	 * Created lazily on the first onResume and reused on every later resume; onPause expects it to
	 * exist, which holds because onResume always runs first.
	 */
	private BroadcastRegistry broadcastSubscription = null;

	private boolean pendingFlag = false;

	/** When set, onCreate() locks the orientation to the current one. */
	private boolean orientationUnlocked = false;

	/**
	 * Only changed for MainActivity and CallActivity (see setForegroundVisible); other subclasses
	 * keep false.
	 */
	protected boolean visible = false;
	/**
	 * Holds the dialog last built by showAlertDialog so dismissAlertDialog can cancel it.
	 */
	protected AlertDialog alertDialog = null;
	protected AlertDialog.Builder alertBuilder = null;
	protected Toast toast = null;
	private boolean exiting = false;
	/**
	 * Fragment that receives permission callbacks in onResume; on API 23+ it is reset to null
	 * after each resume, so it must be set again before every request.
	 */
	public BaseFragment currentFragment = null;
	/**
	 * Request code of the last stored permission result; onResume switches on it, and 0 means the
	 * result went to super.
	 */
	private int pendingRequestCode = 0;

	/**
	 * Looks up the platform dimension resource by name; getIdentifier returns 0 when it does not
	 * exist, and the height is then 0. Portrait uses the portrait resource, any other orientation
	 * uses the landscape one.
	 */
	private int getNavigationBarHeight(Context context, int orientation) {
		Resources resources = context.getResources();

		int id = resources.getIdentifier(
				orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape",
				"dimen", "android");
		if (id > 0) {
			return resources.getDimensionPixelSize(id);
		}
		return 0;
	}

	public static boolean isActive() {
		return active;
	}

	/**
	 * True when at least one activity matches with MATCH_DEFAULT_ONLY, i.e. a handler that accepts
	 * the default category exists for startActivity.
	 */
	public static boolean isIntentResolvable(Context context, Intent intent) {
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return activities.size() > 0;
	}

	public static boolean isCreated() {
		return created;
	}

	public static boolean isInteractionsEnabled() {
		return interactionsEnabled;
	}

	/**
	 * Only MainActivity and CallActivity track foreground visibility; for every other subclass
	 * this call does nothing.
	 */
	private void setForegroundVisible(boolean visible) {
		if (this instanceof MainActivity || this instanceof CallActivity) {
			this.visible = visible;
		}
	}

	public static void setInteractionsEnabled(boolean enabled) {
		interactionsEnabled = enabled;
	}

	/**
	 * Subscriptions are added before start() so every callback is in place when delivery begins;
	 * this runs on each resume against the same registry.
	 */
	private void startReceivers(BroadcastSubscription subscription) {
		registerBroadcastReceivers(subscription);
		((BroadcastRegistry) subscription).start();
	}

	/**
	 * Stops the registry started in onResume so no callbacks arrive while the activity is paused.
	 */
	private void stopReceivers(BroadcastSubscription subscription) {
		AppLogger.verbose("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  unregisterBroadcastReceivers() <<<<<<<<<<");
		((BroadcastRegistry) subscription).stop();
	}

	public static void markPaused() {
		resumed = false;
	}

	public static void markResumed() {
		resumed = true;
	}

	/** The user asked to exit: the app's open activities close. */
	public static void setExitRequested(boolean requested) {
		if (requested && currentActivity != null) {
			currentActivity.finishAffinity();
		}
	}

	public static void setActive(boolean active) {
		AppLogger.debug("BASEACTIVITY", "[callSetActive] active: " + active);
		BaseActivity.active = active;
	}

	/**
	 * Same as switchViewWithFragment with no target fragment; the view switch always travels as a
	 * broadcast.
	 */
	public void switchView(Class<?> clas, Bundle fragmentBundle) {
		switchViewWithFragment(clas, fragmentBundle, null);
	}

	public void switchViewWithFragment(Class<?> clas, Bundle fragmentBundle, BaseFragment replaceFragment) {
		broadcastSwitchView(clas, fragmentBundle, replaceFragment, false);
	}

	/**
	 * The class must expose a public static getLayoutIds() returning an Integer, because
	 * invoke(null) only works on a static method. Any reflection failure is logged and nothing is
	 * sent. With directly set, the intent is handled at once by this activity; otherwise it is
	 * broadcast to subscribed receivers.
	 */
	protected void broadcastSwitchView(Class<?> clas, Bundle fragmentBundle, BaseFragment replaceFragment, boolean directly) {
		int layout_id = 0;
		try {
			Method method = clas.getMethod("getLayoutIds");
			layout_id = (Integer) method.invoke(null);
		}
		catch (Throwable exception) {
			AppLogger.error("MobileVOIP", String.format(Locale.US, "Could not find LayoutID for class %s, did you implement a static getLayoutIds() function?", clas.getName()));
			return;
		}
		Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW");
		// replaceExtras swaps out the whole extras bundle, so it has to come before
		// DetailsActivityBundle is attached further down, or that entry would be lost.
		intent.replaceExtras(fragmentBundle);

		Bundle detailActivityBundle = new Bundle();
		detailActivityBundle.putInt("layout_id", layout_id);

		// A fragment cannot travel inside a Bundle, so it is parked in the static map and only its
		// key goes into the intent. Example: the first call with a fragment raises the counter to
		// 1, stores {1: fragment} and puts target=1; handleDetailsBroadcast removes entry 1 again.
		if (replaceFragment != null) {
			// First increment the unique counter
			targetCounter += 1;

			// The map insert and the bundle key are written under the shared CLock.
			CLock.getInstance().myLock();
			{
				pendingFragments.put(targetCounter, replaceFragment);
				detailActivityBundle.putInt("target", targetCounter);
			}
			CLock.getInstance().myUnlock();
		}

		intent.putExtra("DetailsActivityBundle", detailActivityBundle);

		if (directly)
			handleDetailsBroadcast(this, intent);
		else
			sendBroadcast(intent);
	}

	/**
	 * Reuses a fragment already registered under the class name as tag, otherwise creates one
	 * through the no-argument constructor. It then replaces main_pane and pushes a back stack
	 * entry named after the class; creation or commit errors are only logged.
	 */
	public void replaceMainFragment(Class<?> fragClass) {
		if (fragClass != null) {
			FragmentManager fragManager = getSupportFragmentManager();
			BaseFragment mainFragment = (BaseFragment) fragManager.findFragmentByTag(fragClass.getName());
			if (mainFragment == null) {
				try {
					mainFragment = (BaseFragment) fragClass.newInstance();
				}
				catch (Throwable exc) {
					AppLogger.error("MobileVOIP", "Could not create fragment", exc);
				}
			}

			if (mainFragment != null) {
				try {
					fragManager.beginTransaction().replace(R.id.main_pane, mainFragment, mainFragment.getClass().getName()).addToBackStack(mainFragment.getClass().getName()).commit();
				}
				catch (Throwable exc) {
					AppLogger.error("MobileVOIP", "Could not replace fragment", exc);
				}
			}
		}
	}

	/**
	 * Casts the application object, so the app must run with MobileVoipApplication as its
	 * Application class.
	 */
	public MobileVoipApplication getApp() {
		return (MobileVoipApplication) getApplication();
	}

	public Drawable getDrawableById(int id) {
		return ContextCompat.getDrawable(this, id);
	}

	/**
	 * Returns the tag of the last non-null entry in getFragments(), or an empty string when there
	 * is none.
	 */
	public String getCurrentFragmentTag() {
		List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
		Fragment f = null;
		if(fragmentList!=null){
			for (Fragment fl : fragmentList) {
				if (fl != null) {
					f = fl;
				}
			}
		}
		if(f!=null) {
			return f.getTag();
		}else{
			AppLogger.debug("BASEACTIVITY", "[" + "getCurrentFragmentTag" + "] tag: " + "");
			return "";
		}
	}

	/**
	 * (UTIL) Generates a string containing the used, allocated and maximum heap memory of the process in Mb
	 * @return a string representation of the heap memory
	 */
	protected String getMemoryInfo() {
		Runtime runtime = Runtime.getRuntime();
		final double maxMemory = runtime.maxMemory() / (1024.0 * 1024.0);
		final double allocatedMemory = runtime.totalMemory() / (1024.0 * 1024.0);
		final double usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / (1024.0 * 1024.0);
		return String.format(Locale.US, "(%.2f Mb / %.2f Mb / %.2f Mb)", usedMemory, allocatedMemory, maxMemory);
	}

	/**
	 * Reports only the first proximity sensor in the list; an exception while formatting its
	 * values yields a fixed message instead of failing.
	 */
	public String getProximitySensorInfo() {
		SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		List<Sensor> proxList = sm.getSensorList(Sensor.TYPE_PROXIMITY);
		if (proxList.size() > 0) {
			Sensor prox = proxList.get(0);
			if (prox != null) {
				try {
					return String.format(Locale.US,"ProximitySensor{maxRange=%f minDelay=%d name=%s power=%f resolution=%f type=%d vendor=%s version=%d}",
							prox.getMaximumRange(), prox.getMinDelay(), prox.getName(), prox.getPower(), prox.getResolution(), prox.getType(), prox.getVendor(), prox.getVersion());
				}
				catch (Exception exception) {
					return "getSensorList() returned a sensor, but no valid values could be read";
				}
			}
		}
		return "No proximity sensor detected";
	}

	/**
	 * Ids of 0 or below are ignored. A non-empty back stack is popped once through
	 * super.onBackPressed, which bypasses this class's override and its exit prompt. Setting the
	 * selected item fires navigationListener, which swaps the tab fragment. Ids not listed only
	 * cause that pop.
	 */
	public void navigateTo(int id, Bundle params) {
		if (id > 0) {
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				super.onBackPressed();
			}
			String msisdn =null;
			switch (id) {
				case R.id.nav_contacts:
				case R.id.nav_history:
				case R.id.nav_settings:
					bottomNavigationView.setSelectedItemId(id);
					updateActionBarTitle(id);
					break;
				case R.id.nav_messages:
					bottomNavigationView.setSelectedItemId(id);
					updateActionBarTitle(id);
					// Open the message details when params are given
					if (params != null) {
						// Passing directly=true makes this activity handle the details intent
						// synchronously instead of broadcasting it.
						broadcastSwitchView(MessageDetailFragment.class, params, null, true);
					}
					break;
				case R.id.nav_topup:
					// Without params msisdn stays null, and that null is written to
					// TopUp_PhoneNumber, replacing any earlier number.
					if (params != null) {
						msisdn = params.getString("phonenumber", null);
					}
					MobileApplication.instance.settings.setString("TopUp_PhoneNumber", msisdn);
					bottomNavigationView.setSelectedItemId(id);
					updateActionBarTitle(id);
					// Send a broadcast to notify a phone number
					if (msisdn != null && !msisdn.isEmpty()) {
						Intent intent = new Intent("solredor.MobileVoip.BroadcastId.TOPUP_PHONENUMBER");
						intent.putExtra("solredor.MobileVoip.Value.VALUE_TOPUP_PHONENUMBER", msisdn);
						sendBroadcast(intent);
					}
					break;
			}
		}
	}

	public void dismissAlertDialog() {
		if (alertDialog != null) {
			alertDialog.cancel();
		}
	}

	/**
	 * Must run after the layout containing bottom_navigation is set, and before navigateTo,
	 * selectNavigationItem or updateTopUpVisibility, which use bottomNavigationView without a null
	 * check. The listener is attached before the history tab is selected, so that selection loads
	 * the history fragment. Messages needs the sms right; top-up needs both the access right and
	 * the permission check.
	 */
	protected void initBottomNavigationView(){
		AccountSettingsModels.PermissionMessage result=new AccountSettingsModels.PermissionMessage();
		boolean showMessages=getApp().accessRights.isAllowed(AccessRights.SettingKey.sms);
		boolean showTopUp=getApp().accessRights.isAllowed(AccessRights.SettingKey.show_mobile_top_up);
		boolean showMobileTopUp=getApp().appUserControl.checkPermission(AccountSettingsModels.PermissionAction.MobileTopUp, result);

		bottomNavigationView = findViewById(R.id.bottom_navigation);
		bottomNavigationView.setOnNavigationItemSelectedListener(navigationListener);
		bottomNavigationView.setSelectedItemId(R.id.nav_history);
		updateActionBarTitle(R.id.nav_history);
		MenuItem itemMessage= bottomNavigationView.getMenu().findItem(R.id.nav_messages);
		MenuItem itemMobileTopUp= bottomNavigationView.getMenu().findItem(R.id.nav_topup);

		itemMessage.setVisible(showMessages);
		itemMobileTopUp.setVisible(showTopUp && showMobileTopUp);

		// The height matches the orientation at the time of this call.
		Configuration config = getResources().getConfiguration();
		navigationBarHeight=getNavigationBarHeight(this,config.orientation);

		bottomNavHelper=new SettingsBottomSheetFragment(navigationBarHeight);

		AppLogger.debug("BASEACTIVITY", "[" + "initBottomNavigationView" + "] initialized");
	}

	/**
	 * Returns whether this Activity is shown in foreground.
	 *
	 * @return the visible flag
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Reads the "FirstTimeRun" preference of this activity.
	 * @return the stored value, true if none is stored
	 */
	protected boolean isFirstTimeRun() {
		// getPreferences uses a file private to this activity class, so each subclass keeps its
		// own FirstTimeRun value.
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		return sp.getBoolean("FirstTimeRun", true);
	}

	/**
	 * Reads the "FirstTimePermission" preference from "startup_prefs".
	 * @return the stored value, true if none is stored or it cannot be read
	 */
	public boolean isFirstTimePermission() {
		boolean result=true;
		try{
			SharedPreferences sp = getSharedPreferences("startup_prefs", Context.MODE_PRIVATE);
			result= sp.getBoolean("FirstTimePermission", true);
		}catch (Throwable t){}
		return result;
	}

	/**
	 * Reads FirstTimePolicy from startup_prefs; true when the key is absent or the read throws.
	 */
	public boolean isFirstTimePolicy() {
		boolean result=true;
		try{
			SharedPreferences sp = getSharedPreferences("startup_prefs", Context.MODE_PRIVATE);
			result= sp.getBoolean("FirstTimePolicy", true);
		}catch (Throwable t){}
		return result;
	}

	/**
	 * Every visible fragment is cast to BaseFragment, so all fragments that can be visible in this
	 * activity must extend it.
	 */
	public void notifyKeyboardVisibility(boolean shown) {
		AppLogger.verbose("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onKeyboardVisibilityChanged(" + shown + ") <<<<<<<<<<");
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		// Notify every visible fragment.
		for (Fragment fragment : fragments) {
			if (fragment != null && fragment.isVisible()) {
				AppLogger.verbose("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onKeyboardVisibilityChanged(" + shown + ") <<<<<<<<<<" + " (" + fragment.getClass().getName() + ")");
				((BaseFragment) fragment).onKeyboardVisibilityChanged(shown);
			}
		}
	}

	/**
	 * Subscribes to the broadcasts handled by every activity. Subclasses may
	 * override this method to add their own broadcast IDs. The subscription
	 * is started in onResume() and stopped in onPause().
	 *
	 * @param subscription - the caller defined BroadcastSubscription
	 */
	protected void registerBroadcastReceivers(BroadcastSubscription subscription) {

		AppLogger.verbose("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  registerBroadcastReceivers() <<<<<<<<<<");

		// The toast is shown on currentActivity, not on this activity, and is skipped while that
		// activity is finishing.
		subscription.subscribe("solredor.MobileApplication.Value.POPUP_TOAST", new BroadcastCallback() {
			@Override
			public void receive(Intent intent) {
				AppLogger.debug("ACTIVITY","[" + this.getClass().getName() + "] >>>>>>>>  RECEIVED: BROADCASTID_POPUP_TOAST <<<<<<<<<<");
				if(!currentActivity.isFinishing())
					currentActivity.showPopupToast(intent);
			}
		});

		// Like the toast callback, this routes to currentActivity, but it shows the dialog without
		// checking whether that activity is finishing.
		subscription.subscribe("solredor.MobileApplication.Value.ALERTDIALOG", new BroadcastCallback() {
			@Override
			public void receive(Intent intent) {
				AppLogger.debug("ACTIVITY","[" + this.getClass().getName() + "] >>>>>>>>  RECEIVED: BROADCASTID_ALERTDIALOG <<<<<<<<<<");
				currentActivity.showAlertDialog(intent);
			}
		});

		// Broadcast message to display a view for topping up mobile credit
		subscription.subscribe("solredor.MobileVoip.BroadcastId.TOPUP_PHONENUMBER", new BroadcastCallback() {
			@Override
			public void receive(Intent intent) {
				// The number is only logged here.
				String p = intent.getStringExtra("solredor.MobileVoip.Value.VALUE_TOPUP_PHONENUMBER");
				AppLogger.verbose("ACTIVITY", "[" + this.getClass().getName() + "] > receive(): " + p);
			}
		});
	}

	/**
	 * Sends the broadcast; this class does not subscribe to it.
	 */
	public void removeActiveCallView(){
		Intent intent = new Intent("solredor.MobileVoip.BroadCastId.REMOVE_ACTIVECALL_VIEW");
		sendBroadcast(intent);
	}

	/**
	 * Pop back stack fragments until a fragment with one of the given tags is found.
	 *
	 * @param fragTags - an array of fragment tags (fragments that have been manually assigned a tag when creating the fragment transaction)
	 *
	 * @return true if a fragment with the given tag is found. False if no fragment with that tag is currently on the onScreen back stack.
	 */
	public boolean popBackStackTo (String... fragTags) {
		FragmentManager fragManager = getSupportFragmentManager();
		int c = fragManager.getBackStackEntryCount();
		String tag = null;
		for (int i = c - 1; i >= 0; i--) {
			String backStackTag = fragManager.getBackStackEntryAt(i).getName();
			for (String fragTag : fragTags) {
				if (backStackTag.equals(fragTag)) {
					tag = backStackTag;
					break;
				}
			}
		}
		try {
			if (tag != null) {
				fragManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				return true;
			}
		} catch (Exception e) {
			AppLogger.error("BASE", "Error: " + e.getMessage());
		}
		return false;
	}

	/**
	 * setSelectedItemId fires navigationListener, which loads the tab's fragment; the title is
	 * then set explicitly.
	 */
	public void selectNavigationItem(int tabId){
		bottomNavigationView.setSelectedItemId(tabId);
		updateActionBarTitle(tabId);
	}

	/**
	 * Displays a dialog with title and message.
	 * @param intent - the intent carrying the id of the alert to show.
	 */
	public void showAlertDialog(Intent intent) {
		final int id = intent.getIntExtra("solredor.MobileApplication.Value.ALERTDIALOG_ID", 0);
		AccountSettingsModels.AlertInfo alert=null;
		AppLogger.debug("BASEACTIVITY", "showAlertDialog() -> (1) this: " + getLocalClassName() + ", alertId: " + id);
		alertDialog=null;
		alertBuilder=null;
		CLock.getInstance().myLock();
		try {
			alert=((MobileVoipApplication) getApplication()).appUserControl.getPendingAlert(id);
			if(alert!=null) {
				alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(currentActivity, R.style.AlertDialogCustom));
			}
		} finally {
			CLock.getInstance().myUnlock();
		}
		if(alertBuilder!=null) {
			AppLogger.debug("BASEACTIVITY", "showAlertDialog() -> (2) this: " + getLocalClassName() + ", alertId: " + id);
			if (((MobileVoipApplication) getApplication()).accessRights.isAllowed(AccessRights.SettingKey.show_customdialog)) {
				LayoutInflater inflater = (LayoutInflater) currentActivity.getSystemService(LAYOUT_INFLATER_SERVICE);
				View dialogLayout = inflater.inflate(R.layout.dialog_alert, (ViewGroup) findViewById(R.id.alertdialog_layout_root));
				TextView titleView = (TextView) dialogLayout.findViewById(R.id.CustomDialog_Title);
				if (alert != null) {
					titleView.setText(alert.title);
					TextView bodyView = (TextView) dialogLayout.findViewById(R.id.CustomDialog_Message);
					bodyView.setText(alert.message);
				}
				try{
					// This replaces the builder created under the lock, so the AlertDialogCustom
					// wrapper only affects the plain branch. If the two-argument constructor is
					// missing at runtime, the one-argument one is used.
					alertBuilder = new AlertDialog.Builder(currentActivity, R.style.AppTheme_AlertDialog);
				}catch (NoSuchMethodError noSuchMethodError){
					alertBuilder = new AlertDialog.Builder(currentActivity);
				}

				if (alert != null && alert.positive != null) {
					alertBuilder.setPositiveButton(alert.positive.text, alert.positive.listener);
				}
				if (alert != null && alert.negative != null) {
					alertBuilder.setNegativeButton(alert.negative.text, alert.negative.listener);
				}
				alertBuilder.setView(dialogLayout);
				alertDialog = alertBuilder.create();
				AppLogger.debug("BASEACTIVITY", "showAlertDialog() -> this: " + getLocalClassName() + ", now show custom alert dialog: " + id + " (alert: " + alert + " )");
				alertDialog.show();
			} else {
				if (alert != null) {
					alertBuilder.setTitle(alert.title);
					alertBuilder.setMessage(alert.message);
					if (alert.positive != null) {
						alertBuilder.setPositiveButton(alert.positive.text, alert.positive.listener);
					}
					if (alert.negative != null) {
						alertBuilder.setNegativeButton(alert.negative.text, alert.negative.listener);
					}
				}
				alertDialog = alertBuilder.create();
				AppLogger.debug("BASEACTIVITY", "showAlertDialog() -> this: " + getLocalClassName() + ", now show normal alert dialog: " + id + " (alert: " + alert + " )");
				alertDialog.show();
			}
		}
	}

	public void openCallActivity(){
		openCallActivityWithFlag(true);
	}

	/**
	 * SINGLE_TOP and REORDER_TO_FRONT reuse an existing CallActivity instead of stacking a new
	 * one; NEW_TASK and EXCLUDE_FROM_RECENTS keep it out of the recent apps list. Unlike
	 * launchCallActivity, no call data is attached.
	 */
	public void openCallActivityWithFlag(boolean callvisible){


		callVisible=callvisible;
		Intent intent = new Intent(this, CallActivity.class);
		// build intent flags to handle recreating views
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Open CallActivity
		startActivity(intent);
	}

	/**
	 * Returns false only when diagnose is blocked by an active call or the fragment cannot be
	 * created; a null class returns true without doing anything. An existing instance of exactly
	 * this class is reused, and if it is already the last fragment only the drawer is closed.
	 */
	public boolean showFragment(Class<?> frag, DrawerLayout drawerLayout, ListView drawerList, String title, Bundle params) {
		if (frag != null) {
			if(frag.getName() == DiagnoseSettingsPage.class.getName()){
				// Diagnose is not available while a call is active
				if(CallManager.getInstance().getActiveCallCount()!=0){
					MobileVoipApplication application = (MobileVoipApplication) getApplication();
					application.appUserControl.showPopupToast(getResources().getString(R.string.DrawerBaseActivity_DiagnoseCallActive), Toast.LENGTH_LONG,Gravity.CENTER);
					return false;
				}
			}

			FragmentManager fragManager = getSupportFragmentManager();
			FragmentTransaction fragTransaction = fragManager.beginTransaction();

			BaseFragment replaceFragment = null;
			boolean popBackStack = false;

			Fragment lastFragment = null;
			List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
			if(fragmentList!=null) {
				for (Fragment fl : fragmentList) {
					if (fl != null) {
						if (fl.getClass() == frag) {
							replaceFragment = (BaseFragment) fl;
						}
						lastFragment = fl;
					}
				}
			}
			// Verify if the fragment already exist. If it is on top of stack, do
			// nothing
			if(replaceFragment!=null && replaceFragment==lastFragment){
				if ((drawerLayout != null) && (drawerList != null)) {
					// Highlight the selected item, update the title, and close the drawer
					drawerLayout.closeDrawer(drawerList);
				}
				return true;
			}

			if (replaceFragment == null) {
				try {
					replaceFragment = (BaseFragment) frag.newInstance();
				}
				catch (Throwable exc) {
					AppLogger.error("MobileVOIP", "Could not create fragment", exc);
					return false;
				}
			}

			// Check if the fragment is already in the stack. If so, dismiss
			// all overlay fragments
			int c = fragManager.getBackStackEntryCount();
			// Walks the back stack from the top. An entry named after the target class stops the
			// walk and marks it as already stacked. A settings sheet above it is dismissed and
			// every other entry is popped. Example: stack [Contacts, Diagnose], showing Contacts
			// pops Diagnose, then finds Contacts and replaces without a new entry.
			for (int i = c; i > 0; i--) {
				String tag = fragManager.getBackStackEntryAt(i - 1).getName();
				if (replaceFragment.getClass().getName().equals(tag)) {
					popBackStack = true;
					break;
				}
				else {
					try {
						if (SettingsBottomSheetFragment.class.getName().equals(tag)) {
							SettingsBottomSheetFragment sheet = (SettingsBottomSheetFragment) fragManager.findFragmentByTag(tag);
							sheet.dismiss();
						}
						else {
							fragManager.popBackStack();
						}
					} catch (Exception e) {
						AppLogger.error("BASE", "Error: " + e.getMessage());
					}
				}
			}

			// params may be null here; it is passed on unchanged.
			if (replaceFragment.getClass() == MobileTopUpFragment.class) {
				((MobileTopUpFragment)replaceFragment).applyPhoneNumber(params);
			}

			fragTransaction.replace(R.id.main_pane, replaceFragment, replaceFragment.getClass().getName());
			// A fragment already found in the back stack is not pushed again, which avoids a
			// second entry with the same name.
			if (!popBackStack) {
				fragTransaction.addToBackStack(replaceFragment.getClass().getName());
			}

			ServiceLog.log(getClass().getName() + ".showFragment() > title: " + title);
			fragTransaction.commit();
		}
		return true;
	}

	/**
	 * Same reuse flags as openCallActivityWithFlag, but MainActivity stays listed in recent apps.
	 */
	public void openMainActivity() {
		Intent mainView = new Intent(this, MainActivity.class);
		// build intent flags to handle recreating views
		mainView.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mainView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainView.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Open MainActivity
		startActivity(mainView);
	}

	/**
	 * Displays a short popup with title and body message.
	 *
	 * @param intent the intent object containing the popup data
	 */
	public void showPopupToast (Intent intent) {
		toast =null;
		String title = intent.getStringExtra("solredor.MobileApplication.Value.POPUP_TOAST_TITLE");
		String text = intent.getStringExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT");
		int duration = intent.getIntExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", Toast.LENGTH_LONG);
		int gravity = intent.getIntExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY", Gravity.NO_GRAVITY);
		LayoutInflater inflater = getLayoutInflater();
		View toastLayout = inflater.inflate(R.layout.toast, (ViewGroup) findViewById(R.id.toast_layout_root));
		TextView titleView = (TextView)toastLayout.findViewById(R.id.title);
		TextView messageView = (TextView)toastLayout.findViewById(R.id.message);
		if (titleView !=null && title != null && !title.isEmpty()) {
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		}
		if (messageView != null) {
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(text);
			toast = new Toast(this);
			if (duration != Toast.LENGTH_SHORT) {
				toast.setDuration(Toast.LENGTH_LONG);
			}
			else {
				toast.setDuration(Toast.LENGTH_SHORT);
			}
			toast.setView(toastLayout);
			if (gravity != Gravity.NO_GRAVITY) {
				toast.setGravity(gravity, 0, 0);
			}
			toast.show();
		}
	}


	/**
	 * Starts a visible call with no callback number.
	 */
	public void startCall(int callType, String sPhoneNumber, String contactName) {
		startCallActivity(callType,sPhoneNumber,contactName, true);
	}


	public void startCallWithCallback(int callType, String sPhoneNumber, String contactName, String callbackNumber) {
		launchCallActivity(callType, sPhoneNumber, contactName, callbackNumber, true);
	}

	public void startCallActivity(int callType, String sPhoneNumber, String contactName, boolean bVisibility) {
		AppLogger.debug("BASEACTIVITY", "[" + "startCallActivity" + "] iType: " + callType + ", sPhoneNumber: " + sPhoneNumber + ", bVisibility: " + bVisibility);
		launchCallActivity(callType, sPhoneNumber, contactName, null, bVisibility);
	}

	/**
	 * The callback number extra is always added, even when null; the contact name only when
	 * non-null. Unlike openCallActivityWithFlag, REORDER_TO_FRONT is not set.
	 */
	public void launchCallActivity(int callType, String sPhoneNumber, String contactName, String callbackNumber, boolean bVisibility) {
		callVisible=bVisibility;
		Intent oIntent=new Intent(this,CallActivity.class);
		oIntent.putExtra("MobibleVoipCallActivity_Call_Type", callType);
		oIntent.putExtra("MobibleVoipCallActivity_Phone_Number", sPhoneNumber);
		oIntent.putExtra("MobibleVoipCallActivity_CallBack_Number", callbackNumber);
		if(contactName!=null) {
			oIntent.putExtra("MobibleVoipCallActivity_Name", contactName);
		}
		oIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		oIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		oIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(oIntent);
	}

	/**
	 * Each missing or invalid piece is logged and stops processing. The layout id defaults to -1
	 * when absent. The target entry is removed from the static map before the fragment lookup, so
	 * it is used at most once and is dropped even when that lookup fails.
	 */
	protected void handleDetailsBroadcast(BaseActivity context, Intent intent) {
		Bundle args = intent.getBundleExtra("DetailsActivityBundle");
		if (args == null) AppLogger.error("MobileVOIP", "Missing DetailsActivityBundle for DetailsActivity");
		else {
			int layout_id = args.getInt("layout_id", -1);
			if (layout_id == -1) {
				AppLogger.error("MobileVOIP", "Received invalid layout_id for SWITCH_VIEW broadcast");
			}
			else {
				BaseFragment targetFragment = null;
				// If a valid target value was sent in the args along with the layout_id
				if (args.containsKey("target")) {
					int id = args.getInt("target");
					targetFragment = pendingFragments.remove(id);
				}

				Fragment contentView = BaseFragment.getFragmentById(layout_id);
				if (contentView == null) {
					String error = String.format(Locale.US, "Could not find a fragment for layout_id %d in SWITCH_VIEW broadcast (BaseActivity.switchToDetailsView)", layout_id);
					AppLogger.error("MobileVOIP", error);
				}
				else {
					// Set the result target fragment
					if (targetFragment != null) {
						contentView.setTargetFragment(targetFragment, 0);
					}

					// The new fragment receives all intent extras: the caller's bundle plus
					// DetailsActivityBundle.
					contentView.setArguments(intent.getExtras());
					FragmentManager fragManager = getSupportFragmentManager();
					if (fragManager != null) {
						FragmentTransaction fragTransaction = fragManager.beginTransaction();
						try {
							fragTransaction.replace(R.id.detail_pane, contentView, contentView.getClass().getName());
							fragTransaction.addToBackStack(contentView.getTag());
							fragTransaction.commit();
						} catch (Exception e) {
							AppLogger.error("MAIN", "Error: " + e.getMessage());
						}
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		List<Fragment> fragmentList = fragmentManager.getFragments();
		Fragment f = null;
		if(fragmentList!=null){
			for(Fragment fl: fragmentList){
				if(fl!=null){
					f = fl;
				}
			}
		}
		if(f!=null){
			if ( f.getChildFragmentManager().getBackStackEntryCount() > 0) {
				if(!((BaseFragment) f).onBackPressed())
					super.onBackPressed();
			} else if(fragmentList.size()>1 && (f instanceof BaseFragment)){
				if(!((BaseFragment)f).onBackPressed()) {
					try {
						super.onBackPressed();
					} catch (Exception e) {
						AppLogger.error("VERIFY", "onBackPressed() Failed -> error: " + e.getMessage());
					}
				}
			} else {
				int backStackEntries = fragmentManager.getBackStackEntryCount();
				if( backStackEntries == 0){
					askForExit();
				} else {
					try {
						super.onBackPressed();
					} catch (Exception e) {
						AppLogger.error("ACTIVITY", "onBackPressed() Failed -> error: " + e.getMessage());
					}
				}
			}
		}else{
			askForExit();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppLogger.verbose("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onCreate() <<<<<<<<<<");
		super.onCreate(savedInstanceState);
		created=true;

		if(orientationUnlocked) {
			// Landscape maps to sensor landscape, which allows either landscape direction; any
			// other orientation value leaves the request unchanged.
			switch(getResources().getConfiguration().orientation){
				case Configuration.ORIENTATION_PORTRAIT:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					break;
			}
		}else{
			boolean tablet=getResources().getBoolean(R.bool.isTablet);
			if(!tablet)
				setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Configuration configuration = getResources().getConfiguration();
		configuration.fontScale = 1f;

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		metrics.scaledDensity = configuration.fontScale * metrics.density;
		getBaseContext().getResources().updateConfiguration(configuration, metrics);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// These flags are static, so destroying any instance clears them for all instances.
		created=false;
		resumed = false;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		String heapWarning = getClass().getName() + ".onLowMemory() > Running low on memory!! -> heap memory: used/available/max ";
		String heapMemory = getMemoryInfo();
		ServiceLog.log(heapWarning + heapMemory);

		super.onLowMemory();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		AppLogger.verbose("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onNewIntent() - Returning from background <<<<<<<<<<");

		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		AppLogger.verbose("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");
		setForegroundVisible(false);
		super.onPause();
		// Stop all current broadcast listeners
		stopReceivers(broadcastSubscription);
		markPaused();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		if(permissions.length>0 && grantResults.length>0) {
			int i;
			AppLogger.error("PERMISSION", "[" + "ACTIVITY" + "] Request Permission Result for requestCode: " + requestCode + ", permission: " + permissions[0] + ", granted: " + grantResults[0]);
			permissionResults.clear();
			switch (requestCode) {
				case 1:
					for(i=0; i<permissions.length; i++){
						permissionResults.put(permissions[i],grantResults[i]);
					}
					pendingRequestCode=requestCode;
					break;
				case 2:
				case 4:
					if(permissions.length==1) {
						permissionResults.put(permissions[0],grantResults[0]);
						pendingRequestCode=requestCode;
					}
					break;
				case 9:
					for(i=0; i<permissions.length; i++){
						permissionResults.put(permissions[i],grantResults[i]);
					}
					pendingRequestCode=requestCode;
					break;
				case 6:
				case 7:
					if(permissions.length==1) {
						permissionResults.put(permissions[0],grantResults[0]);
						pendingRequestCode=requestCode;
					}
					break;
				default:
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					pendingRequestCode=0;
					break;
			}
		}
	}

	/**
	 * Starts the broadcast subscription and forwards granted permissions to the requesting fragment.
	 */
	@Override
	protected void onResume() {
		AppLogger.verbose("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");

		if (broadcastSubscription == null) {
			broadcastSubscription = new BroadcastRegistry(this);
		}
		startReceivers(broadcastSubscription);
		setForegroundVisible(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(permissionResults!=null && permissionResults.size()>0 && currentFragment !=null) {
				switch (pendingRequestCode) {
					case 2:
						// get returns null if the expected permission is missing from the map, and
						// unboxing it for the comparison throws.
						if (permissionResults.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
							AppLogger.error("PERMISSION", "[" + this.getClass().getName() + "] PERMISSION GRANTED -> RECORD_AUDIO");

							if (currentFragment instanceof CallTypeFragment)
								((CallTypeFragment) currentFragment).onPermissionGranted();
							else if (currentFragment instanceof ContactDetailFragment)
								((ContactDetailFragment) currentFragment).onPermissionGranted();
						}
						break;
					case 4:
						if (permissionResults.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
							if (currentFragment instanceof ContactsFragment)
								((ContactsFragment) currentFragment).loadContacts();
						}
						break;
					case 9:
						if (permissionResults.get(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
							// The call log has been updated, the call history fragment must be reloaded
							AppLogger.debug("PERMISSION","[" + this.getClass().getName() + "] PERMISSION GRANTED -> READ_CALL_LOG");
							if (currentFragment instanceof CallTypeFragment) {
								((CallTypeFragment) currentFragment).refreshCallLog();
							}else if(currentFragment instanceof CallHistoryFragment){
								// For the history fragment, the reload goes through the shared
								// call log service rather than through the fragment.
								MobileApplication.instance.callLogService.reload();
							}
						}
						break;
					case 6:
						if (permissionResults.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
							if (currentFragment instanceof DiagnoseSettingsPage)
								((DiagnoseSettingsPage) currentFragment).onPermissionGranted();
						}
						break;
					case 7:
						if (permissionResults.get(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
							if (currentFragment instanceof CallTypeFragment)
								((CallTypeFragment) currentFragment).onPermissionGranted();
							else if (currentFragment instanceof LocalAccessSettingsPage)
								((LocalAccessSettingsPage) currentFragment).onPermissionGranted();
							else if (currentFragment instanceof ContactDetailFragment)
								((ContactDetailFragment) currentFragment).onPermissionGranted();
						}
						break;
				}
			}
			currentFragment = null;
			if(permissionResults!=null) {
				permissionResults.clear();
			}
		}
		super.onResume();
		markResumed();
	}

	/**
	 * Updates the action bar title depending on the
	 * current tab seletion
	 */
	public void updateActionBarTitle(int tabId){
		String title=null;
		AppLogger.debug("BASEACTIVITY", "[" + "updateActionBarTitle" + "] id: " + tabId);
		switch(tabId){
			case R.id.nav_history:
				title = "Recent";
				break;
			case R.id.nav_settings:
				title = "More";
				break;
			case R.id.nav_contacts:
				title = "Contacts";
				break;
			case R.id.nav_messages:
				title = "Message";
				break;
			case R.id.nav_topup:
				title = "Mobile Top Up";
				break;
		}
		if (title != null) {
			getSupportActionBar().setTitle(title);
		}
		AppLogger.debug("BASEACTIVITY", "[" + "updateActionBarTitle" + "] title: " + getSupportActionBar().getTitle());
	}

	/**
	 * Top-up is hidden unless the user is logged on and both checks pass. If it is hidden while
	 * selected, history is selected first, so no hidden tab stays selected.
	 */
	public void updateTopUpVisibility(){
		AccountSettingsModels.PermissionMessage result=new AccountSettingsModels.PermissionMessage();
		boolean showTopUp=getApp().accessRights.isAllowed(AccessRights.SettingKey.show_mobile_top_up);
		boolean showMobileTopUp=getApp().appUserControl.checkPermission(AccountSettingsModels.PermissionAction.MobileTopUp,result);
		MenuItem itemMobileTopUp= bottomNavigationView.getMenu().findItem(R.id.nav_topup);
		IUserAccount.UserState userState= getApp().appUserControl.getUserState();
		if(userState==IUserAccount.UserState.LoggedOn){
			if(showTopUp && showMobileTopUp) {
				itemMobileTopUp.setVisible(true);
			}else{
				if(bottomNavigationView.getSelectedItemId() == R.id.nav_topup){
					bottomNavigationView.setSelectedItemId(R.id.nav_history);
					updateActionBarTitle(R.id.nav_history);
				}
				itemMobileTopUp.setVisible(false);
			}
		}else{
			itemMobileTopUp.setVisible(false);
		}
	}

	/**
	 * Finds the settings sheet under the class-name tag that navigationListener gives it and
	 * refreshes it if present.
	 */
	public void refreshHistoryPage() {
		FragmentManager fragManager = getSupportFragmentManager();
		SettingsBottomSheetFragment fragment = (SettingsBottomSheetFragment) fragManager.findFragmentByTag(SettingsBottomSheetFragment.class.getName());
		if (fragment != null) {
			fragment.refreshPage(true);
		}
	}

	/**
	 * Does nothing until initBottomNavigationView has set bottomNavigationView.
	 */
	public void updateTabs(){
		AppLogger.debug("BASEACTIVITY", "[" + "updateTabs" + "]" + (bottomNavigationView != null ? "" : "IGNORE -> mBottomNavigationView is not yet created"));
		if(bottomNavigationView!=null){
			updateActionBarTitle(bottomNavigationView.getSelectedItemId());
			updateTopUpVisibility();
		}
	}

	/**
	 * The title is the ask_for_exit format filled with the hello string. Yes logs an event, then
	 * signs out before exiting; No only logs the cancellation.
	 */
	protected void askForExit(){
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
		alertBuilder.setTitle(String.format(Locale.US,getResources().getString(R.string.ask_for_exit),getResources().getString(R.string.hello)));
		alertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AppLogger.debug("BASEACTIVITY", "[" + "askForExit()" + "] >>> Application will Exit <<<");
				exiting=true;
				if(MobileApplication.instance!=null) MobileApplication.instance.getAnalytics().logEvent(getResources().getString(R.string.FirebaseAnalyticsEvent_LogOut), getResources().getString(R.string.AnalyticsEventAction_LogoutInvoked));
				((MobileVoipApplication)getApplication()).appUserControl.signOut();
				((MobileVoipApplication)getApplication()).appUserControl.exit();
			}
		});
		alertBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(MobileApplication.instance!=null) MobileApplication.instance.getAnalytics().logEvent(getResources().getString(R.string.FirebaseAnalyticsEvent_LogOut), getResources().getString(R.string.AnalyticsEventAction_LogoutCanceled));
				// We do nothing. Let the user use the app
			}
		});
		alertBuilder.show();
	}

	public void checkForDelayedNotifications(){}

	/**
	 * Runs when a tab is tapped or when setSelectedItemId is called. Inside the callback
	 * getSelectedItemId still returns the previous tab, and returning false keeps that previous
	 * selection.
	 */
	private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
		@Override
		public boolean onNavigationItemSelected(MenuItem item) {
			int tabId = item.getItemId();
			BaseFragment replaceFragment = null;
			// Update the title of the activity
			updateActionBarTitle(tabId);
			switch (tabId) {
				case R.id.nav_history:
					replaceFragment = BaseFragment.getFragmentById(CallHistoryFragment.getLayoutIds());
					break;
				case R.id.nav_settings:
					// Tapping settings while it is already selected returns to selectedTabId,
					// which closes the sheet.
					if(bottomNavigationView.getSelectedItemId()==tabId){
						// Select this menu again: close the settings page to previous tab
						selectNavigationItem(selectedTabId);
						// ignore the rest of the code
						return false;
					}else {
						replaceFragment = BaseFragment.getFragmentById(SettingsBottomSheetFragment.getLayoutIds());

					}
					break;
				case R.id.nav_contacts:
					replaceFragment = BaseFragment.getFragmentById(ContactsFragment.getLayoutIds());
					break;
				case R.id.nav_messages:
					replaceFragment = BaseFragment.getFragmentById(MessagesFragment.getLayoutIds());
					break;
				case R.id.nav_topup:
					replaceFragment = BaseFragment.getFragmentById(MobileTopUpFragment.getLayoutIds());
					break;
			}

			if (replaceFragment != null) {
				FragmentManager fragManager = getSupportFragmentManager();
				if (fragManager != null) {
					// Remove the current fragment stack on the activity if we
					// are switching tabs
					if (fragManager.getBackStackEntryCount() > 0) {
						fragManager.popBackStackImmediate();
						if (tabId == selectedTabId) {
							return true;
						}
					}

					// Settings is never recorded, so selectedTabId always names a tab that
					// settings can return to.
					if (tabId != R.id.nav_settings) {

						selectedTabId = tabId;
					}

					// To skip an extra fragment transaction we can return if the
					// tab was already selected previously
					if (fragManager.getFragments().size() != 0) {
						if (bottomNavigationView.getSelectedItemId() == tabId) {
							return true;
						}
					}

					FragmentTransaction fragTransaction = fragManager.beginTransaction();
					try {
						// Settings goes into bottom_sheet_pane with a back stack entry, so back
						// closes it and it learns the tab to return to. Other tabs replace
						// fragment_container without a back stack entry.
						if (tabId == R.id.nav_settings) {
							replaceFragment.setLastTabItem(selectedTabId);
							fragTransaction.replace(R.id.bottom_sheet_pane, replaceFragment, replaceFragment.getClass().getName());
							fragTransaction.addToBackStack(replaceFragment.getTag());
						}
						else {
							fragTransaction.replace(R.id.fragment_container, replaceFragment, replaceFragment.getClass().getName());
						}
						fragTransaction.commit();
					} catch (Exception e) {
						AppLogger.error("BASEACTIVITY", "Error: " + e.getMessage());
					}
				}
			}
			return true;
		}
	};

}
