/*
 * Receives Firebase Cloud Messaging pushes and turns their key/value data into app actions.
 * onMessageReceived takes the data map. When that map is empty and the notification's tag matches
 * the package name, it parses the notification body as JSON into a nested map instead.
 * handleMessageData reads the known keys with defaults and checks the view type with
 * isViewTypeAllowed. It then either broadcasts proxy or dynamic-test data, or stores the message
 * in the notibox and shows it. It shows the message as an in-app broadcast when an activity is
 * visible, otherwise as a system notification built by sendNotification. Shared state is read from
 * MobileApplication.instance and BaseActivity.currentActivity.
 */
package solredor.MobileVoip.NonWidgets;

import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.Vtp.Destination;
import JavaVoipCommonCodebaseItf.Vtp.Dns;
import JavaVoipCommonCodebaseItf.Vtp.Proxy;
import JavaVoipCommonCodebaseItf.Vtp.Setting;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.communication.logging.AppLogger;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shared.MobileVoip.MobileApplication;

/**
 * Runs as a Firebase messaging service: the platform calls onMessageReceived for each incoming
 * message, and every other method here is a private helper reached from it.
 */
public class NotificationGcmListener extends FirebaseMessagingService {

	/**
	 * Every field starts from a default so that a missing key still leaves a usable value:
	 * viewtype and the two numeric status fields start as "0", text fields start empty, and title
	 * stays null until the subject fallback and the "New Message" default below. Each value is
	 * taken with toString, so a non-string value arrives in its string form.
	 */
	private void handleMessageData(String from, Map data)
	{
		String viewtype = "0";
		String url = "";
		String button = "";
		String content = "";
		String title = null;
		String messageStatusId = "0";
		String messageStatusCreated = "0";
		String sound = "";
		boolean alertView = false; // set when the app is visible; the data is then broadcast to it

		String pushUserName = "";
		if(data.containsKey("content"))
		{
			content = data.get("content").toString();
		}
		if(data.containsKey("viewtype"))
		{
			viewtype = data.get("viewtype").toString();
		}
		if(data.containsKey("url"))
		{
			url = data.get("url").toString();
		}
		if(data.containsKey("buttontext"))
		{
			button = data.get("buttontext").toString();
		}
		if(data.containsKey("title"))
		{
			title = data.get("title").toString();
		}
		// fall back to the subject field when no title is given
		if(title == null || title.isEmpty()){
			if(data.containsKey("subject"))
			{
				title = data.get("subject").toString();
			}
		}
		if(data.containsKey("messagestatusid"))
		{
			messageStatusId = data.get("messagestatusid").toString();
		}
		if(data.containsKey("messagestatuscreated"))
		{
			messageStatusCreated = data.get("messagestatuscreated").toString();
		}
		if(data.containsKey("sound"))
		{
			sound = data.get("sound").toString();
		}
		// Any non-empty sound value turns sound on; the value itself is only logged and forwarded
		// in the broadcast, and the notification always uses the default notification ringtone.
		boolean playSound = sound != null && !sound.isEmpty();

		if(data.containsKey("username")){
			pushUserName = data.get("username").toString();
		}

		// viewtype can only be empty here if the payload sent an empty string; resetting it lets
		// the parse in isViewTypeAllowed see "0".
		if(viewtype == null || viewtype.isEmpty())
			viewtype = "0";
		if(title == null || title.isEmpty())
			title = "New Message";

		AppLogger.debug(TAG, "messagestatusid: " + messageStatusId);
		AppLogger.debug(TAG, "messagestatuscreated: " + messageStatusCreated);
		AppLogger.debug(TAG, "from: " + from);
		AppLogger.debug(TAG, "url: " + url);
		AppLogger.debug(TAG, "buttontext: " + button);
		AppLogger.debug(TAG, "content: " + content.replace("%", "%%"));
		AppLogger.debug(TAG, "viewtype: " + viewtype);
		AppLogger.debug(TAG, "title: " + title.replace("%", "%%"));
		AppLogger.debug(TAG, "sound: " + sound);
		AppLogger.debug(TAG, "username: "	+ pushUserName);

		// A refused type stops here, before analytics, notibox storage or any broadcast.
		if(!this.isViewTypeAllowed(viewtype))
		{
			AppLogger.warning(TAG, "It is currently NOT allowed to handle the push notification!");
			return;
		}

		// The analytics event uses the raw viewtype string as its label with a value of 1, and it
		// is skipped while the application instance is null.
		MobileApplication mobileApp = MobileApplication.instance;
		if (mobileApp != null)
			mobileApp.getAnalytics().sendEvent(this.getBaseContext().getResources().getString(R.string.AnalyticsCategories_PushRequest), this.getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PushRequestViewType), viewtype, 1);

		// Parsed again after the permission check; a viewtype that fails to parse has already
		// thrown in isViewTypeAllowed.
		int pnViewType = Integer.parseInt(viewtype);
		PushNotificationViewType pushNotification = PushNotificationViewType.fromInt(pnViewType);

		// pnIntent is only used by the two broadcast types. sendToNotibox decides both notibox
		// storage and whether anything is shown below. VtpProxies, DynamicTest and the default
		// branch leave it false, so those pushes never reach the notibox, the visible-app
		// broadcast or the system notification.
		Intent pnIntent = null;
		boolean sendToNotibox = false;
		switch (pushNotification)
		{
			case Contacts:
			case CallerId:
			case Login:
			case Register:
			case Dialpad:
			case History:
			case Rates:
				sendToNotibox = true;
				break;
			case Url:
				sendToNotibox = true;
				break;
			case Diagnose:
				sendToNotibox = true;
				break;
			case Feedback:
				sendToNotibox = true;
				break;
			case Unknown:
				sendToNotibox = true;
				break;
			case Notibox:
				// we simply do nothing, only write to notibox
				sendToNotibox = true;
				break;
			case BuyCredit:
				sendToNotibox = true;
				break;
			case TopUp:
				sendToNotibox = true;
				break;
			// Sends the proxy, DNS and settings lists parsed from the payload as an in-package
			// broadcast, with the view type attached.
			case VtpProxies:
				pnIntent = new Intent("MobibleVoipApplication_Broadcast_Push_Notification_Proxies");
				pnIntent.putExtra("ViewType", viewtype);
				this.addSettingsExtras(data, pnIntent);
				pnIntent.setPackage(getPackageName());
				getBaseContext().sendBroadcast(pnIntent);
				break;
			case DynamicTest:
				if(this.getBaseContext() == null)
					AppLogger.error(TAG, "CONTEXT is not set yet! NULL POINTER");

				// A timelimit key only stores a limit in the settings and starts nothing; an empty
				// value keeps 3600000. Without the key, a test start is broadcast with the
				// device's unique number.
				if(data.containsKey("timelimit"))
				{
					String timelimit_str = data.get("timelimit").toString();
					int timeLimit = 3600000;
					if(timelimit_str != null && !timelimit_str.isEmpty())
						timeLimit = Integer.parseInt(data.get("timelimit").toString());
					MobileApplication.instance.settings.setInt("DynamicTestTimeLimit", timeLimit);
				}
				else
				{
					pnIntent = new Intent("MobibleVoipApplication_Broadcast_Push_Notification_StartTest");

					IConfigurationStorage.CUniqueNr uniqueNr = new IConfigurationStorage.CUniqueNr();
					MobileApplication.instance.settings.IConfigurationStorageGetUniqueNr(uniqueNr);
					pnIntent.putExtra("UniqueNr", uniqueNr.sNumber);

					// The test path is appended at most once: a base url B becomes
					// B/api/Tests/Jars, a url already containing the path is kept, and an empty
					// url is sent as it is.
					if (url != null && !url.isEmpty())
					{
						if (!url.contains("api/Tests/Jars"))
							url += "/api/Tests/Jars";
					}
					pnIntent.putExtra("Url", url);

					AppLogger.debug(TAG, "DYNAMIC TEST can de started, using uniqueNr: " + uniqueNr.sNumber + ", url: " + url);

					pnIntent.setPackage(getPackageName());
					getBaseContext().sendBroadcast(pnIntent);
				}

				break;
			default:
				break;
		}

		if(sendToNotibox)
		{
			NotiboxMessage message = null;
			// The whole payload becomes the stored JSON text, not just the content, so the notibox
			// entry keeps every key, including viewtype and url.
			JSONObject messagepart = new JSONObject(data);

			AppLogger.debug(TAG, "[CreatePersonalNotification] data: " + data.toString().replace("%", "%%"));
			AppLogger.debug(TAG, "[CreatePersonalNotification] json message: " +  messagepart.toString().replace("%", "%%"));

			// Both numeric fields default to "0" when missing. A non-numeric value throws
			// NumberFormatException here, which ends handling before anything is stored or shown.
			long messageDate = Long.parseLong(messageStatusCreated);

			// The entry holds the payload's creation value, the status id, the JSON text, the
			// local receive time in milliseconds, the New outbox status and the lowercased user
			// name.
			message = new NotiboxMessage(
											messageDate,
											Integer.parseInt(messageStatusId),
											messagepart.toString(),
											System.currentTimeMillis(),
											IUserAccount.OutboxStatus.New.getId(),
											pushUserName.toLowerCase()
			);
			// Without a notibox manager the message is not stored; when there is one, a refresh
			// follows each add.
			if(MobileApplication.instance.notiboxManager != null) {
				MobileApplication.instance.notiboxManager.addMessage(message);
				MobileApplication.instance.notiboxManager.refreshMessages(false);
			}
		}

		// The app counts as visible only when a current activity exists, reports itself visible
		// and the application is not in the background; if any one of these fails, the message
		// goes to the system notification path.
		BaseActivity currentActivity = BaseActivity.currentActivity;
		if (currentActivity == null || !currentActivity.isVisible() || MobileApplication.instance.isInBackground()) {
			AppLogger.debug(TAG, "App is NOT visible");
			if (MobileApplication.instance.isInBackground())
				AppLogger.debug(TAG, "App is ON BACKGROUND");
		}
		else {
			AppLogger.debug(TAG, "App is visible: " + BaseActivity.currentActivity);
			alertView = true;
		}


		// Visible app: the same fields as the notification intent, plus Sound, go out as an
		// in-package broadcast, which is sent only for notibox types.
		if(alertView)
		{
			Intent contIntent = new Intent("MobibleVoipApplication_Broadcast_Push_Notification");
			contIntent.putExtra("MessageStatusId", messageStatusId);
			contIntent.putExtra("MessageStatusCreated", messageStatusCreated);
			contIntent.putExtra("PushNotification", true);
			contIntent.putExtra("Title", title);
			contIntent.putExtra("Content", content);
			contIntent.putExtra("ViewType", viewtype);
			contIntent.putExtra("Url", url);
			contIntent.putExtra("Button", button);
			contIntent.putExtra("Sound", sound);
			contIntent.setPackage(getPackageName());
			if(sendToNotibox) {
				getBaseContext().sendBroadcast(contIntent);
			}
		}
		else
		{
			// Not visible: a system notification is posted with showPopup and fullscreen both
			// false, so the CLEAR_TOP launch branch is used.
			if(sendToNotibox)
				sendNotification(messageStatusId, messageStatusCreated, title, content, viewtype, url, button, playSound, false, false);
		}

	}

	/**
	 * Parses the numeric view type into the enum and allows it by a fixed table. Proxy, test,
	 * navigation, url, Unknown and Notibox types are always allowed. BuyCredit, Diagnose,
	 * Feedback, TopUp and Register are allowed only when the application type is not YourDialer.
	 * Any other enum value is logged as unsupported and refused.
	 */
	private boolean isViewTypeAllowed(String strViewType)
	{
		boolean bViewTypeAllowed = false;

		if(strViewType != null)
		{
			int viewType = Integer.parseInt(strViewType);
			PushNotificationViewType eViewType = PushNotificationViewType.fromInt(viewType);
			AppLogger.debug(TAG, "Current Activty: " + BaseActivity.currentActivity);

			IConfigurationStorage.ApplicationType appType = MobileApplication.instance.getApplicationType();
			switch (eViewType) {
				case VtpProxies:
				case DynamicTest:
				case CallerId:
				case Contacts:
				case Dialpad:
				case History:
				case Rates:
				case Login:
				case Url:
				case Unknown:
				case Notibox:
					bViewTypeAllowed = true;
					break;

				case BuyCredit:
				case Diagnose:
				case Feedback:
				case TopUp:
					if (appType != IConfigurationStorage.ApplicationType.YourDialer) // not handled in the YourDialer app
						bViewTypeAllowed = true;
					break;
				case Register:
					if (appType != IConfigurationStorage.ApplicationType.YourDialer) // not handled in the YourDialer app
						bViewTypeAllowed = true;
					break;

				default:
					AppLogger.error("PUSH", "NOT SUPPORTED PUSH NOTIFICATION RECEIVED!(eViewType: " + eViewType + ")");
			}
		}

		return bViewTypeAllowed;
	}

	/**
	 * Returns an empty map for JSONObject.NULL, so the size check in onMessageReceived sees no
	 * data; any other object is converted recursively.
	 */
	private Map<String, Object> convertJsonObject(JSONObject jsonObject) throws JSONException {
		Map<String, Object> value = new HashMap<>();
		if (jsonObject != JSONObject.NULL) {
			value = jsonObjectToMap(jsonObject);
		}
		return value;
	}

	/**
	 * Three independent blocks each read one payload key that holds a JSON string and attach a
	 * parcelable list. A JSONException in one block abandons only that extra, because each list is
	 * attached only after it is fully built, so a bad proxies value still lets settings and dns
	 * through.
	 */
	private void addSettingsExtras(Map data, Intent pnIntent) {
		try {
			String strSettings = null;
			if (data.containsKey("settings")) {
				strSettings = data.get("settings").toString();
			}
			if (strSettings != null && !strSettings.isEmpty()) {
				JSONObject jsonSettings = new JSONObject(strSettings);
				Iterator<String> it = jsonSettings.keys();
				ArrayList<Setting> settings = new ArrayList<Setting>();
				while(it.hasNext()) {
					String key = it.next();
					// Each entry becomes a key/value Setting, with the value read as a string, so
					// {"a":1} yields Setting("a","1").
					String value = jsonSettings.getString(key);
					settings.add(new Setting(key, value));
				}
				if (settings.size() > 0) {
					pnIntent.putParcelableArrayListExtra("settings", settings);
				}
			}
		} catch (JSONException jex) { /*Nothing to do*/ }

		try {
			String jsonList = null;
			if (data.containsKey("proxies")){
				jsonList = data.get("proxies").toString();
			}
			if (jsonList != null && !jsonList.isEmpty()) {
				JSONArray proxies = new JSONArray(jsonList);
				ArrayList<Proxy> pl = new ArrayList<Proxy>();
				for(int idx=0;idx<proxies.length();idx++) {
					JSONObject proxy = proxies.getJSONObject(idx);
					// Entries missing ipaddress or servicename are skipped, and the port defaults
					// to 443.
					String ip = proxy.optString("ipaddress", null);
					String serviceName = proxy.optString("servicename", null);
					int port = proxy.optInt("port",443);
					if (ip != null && serviceName != null) {
						pl.add(new Proxy(ip,serviceName,port));
					}
				}
				if(pl.size() > 0) {
					pnIntent.putParcelableArrayListExtra("proxies", pl);
				}
			}
		} catch (JSONException jex) { /*Nothing to do*/ }

		try {
			String jsonList = null;
			if (data.containsKey("dns")){
				jsonList = data.get("dns").toString();
			}
			if (jsonList != null && !jsonList.isEmpty()) {
				JSONArray dnsArray = new JSONArray(jsonList);
				ArrayList<Dns> dl = new ArrayList<Dns>();
				for(int idx=0;idx<dnsArray.length();idx++) {
					JSONObject dns = dnsArray.getJSONObject(idx);
					// destinations is read as text and parsed again as an array; optString returns
					// the JSON text of a nested array, so both a real array and a quoted array
					// string are accepted.
					String serverName = dns.optString("servername", null);
					String destinations = dns.optString("destinations",null);
					if (serverName != null && destinations != null) {
						JSONArray jsonDestinations = new JSONArray(destinations);
						ArrayList<Destination> dt = new ArrayList<Destination>();
						for(int idx2=0;idx2<jsonDestinations.length();idx2++) {
							JSONObject destination = jsonDestinations.getJSONObject(idx2);
							String ip = destination.optString("ipaddress", null);
							int port = destination.optInt("port",443);
							if(ip != null) {
								dt.add(new Destination(ip, port));
							}
						}
						// A server whose destinations all lack an ipaddress is still added, with
						// an empty array.
						dl.add(new Dns(serverName, dt.toArray(new Destination[dt.size()])));
					}
				}
				// Unlike settings and proxies, the dns list is attached even when it is empty.
				pnIntent.putParcelableArrayListExtra("dns", dl);
			}
		} catch (JSONException jex) { /*Nothing to do*/ }
	}

	private static final String TAG = "NotificationGcmListener";

	@Override
	public void onMessageReceived(RemoteMessage fcmMessage) {
		String from = fcmMessage.getFrom();
		RemoteMessage.Notification fcmNotification = fcmMessage.getNotification();
		// When the data map is empty, only a notification whose tag equals the package name
		// (ignoring case) is tried, by reading its body as a JSON object. A body that is not valid
		// JSON leaves data empty, so the message is dropped below.
		Map data = fcmMessage.getData();
		
		if(data.size() == 0)
		{
			String packageName = getPackageName();
			if(fcmNotification != null && packageName.equalsIgnoreCase(fcmNotification.getTag())) {
				String dataini = fcmMessage.getNotification().getBody();
				try {
					JSONObject json = new JSONObject(dataini);
					data = convertJsonObject(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		Log.d(TAG, ">>> [onMessageReceived] <<<");
		AppLogger.debug(TAG, ">>> [onMessageReceived] <<<");

		AppLogger.debug(TAG, "From: " + from);
		if(data.size() > 0)
			handleMessageData(from, data);

	}

	/**
	 * Builds a notification that opens MainActivity with the message fields as extras.
	 */
	private void sendNotification(String messageStatusId, String messageStatusCreated, String title, String content, String viewType, String url, String button, boolean playSound, boolean showPopup, boolean fullscreen) {

		String channelId = this.getResources().getString(R.string.default_notification_channel_id);

		Log.d(TAG, ">>> [sendNotification] channel id: " + channelId);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
		Intent intent;
		// fullscreen selects a launch that brings a running MainActivity forward from a new-task
		// context; the normal path clears any activities above MainActivity.
		if(!fullscreen) {
			intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		else {
			intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);//brings an already running MainActivity to the front
		}

		intent.putExtra("MessageStatusId", messageStatusId);
		intent.putExtra("MessageStatusCreated", messageStatusCreated);
		intent.putExtra("PushNotification", true);
		intent.putExtra("Title", title);
		intent.putExtra("Content", content);
		intent.putExtra("ViewType", viewType);
		intent.putExtra("Url", url);
		intent.putExtra("Button", button);

        AppLogger.debug("NOTIFICATIONGCM", "[sendNotification] Push notification available: ViewType: " + viewType + ", Title: " + title);

		// Request code 0 with FLAG_ONE_SHOT: each notification reuses the same pending intent
		// slot, FLAG_UPDATE_CURRENT puts this message's extras in it, and the intent can fire
		// only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		notificationBuilder.setAutoCancel(true);
		// Sound raises the level to IMPORTANCE_MAX, silent notifications use IMPORTANCE_HIGH; the
		// level is passed as the priority.
		if(playSound)
			notificationBuilder.setPriority(NotificationManager.IMPORTANCE_MAX);
		else
			notificationBuilder.setPriority(NotificationManager.IMPORTANCE_HIGH);
		notificationBuilder.setContentIntent(pendingIntent);
		notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);
		notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
		notificationBuilder.setContentText(content);
		if(playSound)
			notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		AppLogger.debug("PUSH", "sendNotification: sound = " + playSound);
		// Channels exist only from Android O onward. The channel is created on first use with
		// IMPORTANCE_HIGH, and on those versions the channel's importance, not the builder
		// priority, governs how the notification is shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(channelId) == null) {
			notificationManager.createNotificationChannel(new NotificationChannel(channelId,
					getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_HIGH));
		}

		// The fixed id 112 makes each new push replace the previous notification instead of adding
		// another.
		notificationManager.notify(112 /* ID of notification */, notificationBuilder.build());
	}


	/**
	 * Converts recursively, so nested arrays and objects become Lists and Maps; strings, numbers,
	 * booleans and JSONObject.NULL pass through unchanged.
	 */
	private List<Object> jsonArrayToList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			if (value instanceof JSONArray) {
				value = jsonArrayToList((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = jsonObjectToMap((JSONObject) value);
			}
			list.add(value);
		}
		return list;
	}

	/**
	 * Works with jsonArrayToList so that a body like {"a":[{"b":1}]} becomes a Map whose "a" entry
	 * is a List holding a Map.
	 */
	private Map<String, Object> jsonObjectToMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = object.get(key);
			if (value instanceof JSONArray) {
				value = jsonArrayToList((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = jsonObjectToMap((JSONObject) value);
			}
			map.put(key, value);
		}
		return map;
	}
}
