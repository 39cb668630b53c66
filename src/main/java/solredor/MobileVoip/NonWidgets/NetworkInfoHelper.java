package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * What the phone knows of the current Wi-Fi and mobile network. Values the system does not give
 * are empty strings.
 */
public class NetworkInfoHelper {

	private static WifiInfo wifiInfo(Context context) {
		// WifiManager is taken from the application context so that no activity context is held by
		// the service.
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return (wifiManager != null) ? wifiManager.getConnectionInfo() : null;
	}

	private static TelephonyManager telephony(Context context) {
		// Every caller checks the result for null.
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static String orEmpty(String value) {
		return (value != null) ? value : "";
	}

	/** @return the SSID without the quotes the system puts around it */
	public static String getWifiSsid(Context context) {
		WifiInfo info = wifiInfo(context);
		String ssid = (info != null) ? orEmpty(info.getSSID()) : "";
		// The length check keeps a single quote character from being cut, which would throw; e.g.
		// "Home" in quotes becomes Home, and an SSID without quotes is kept as it is.
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	public static String getWifiBssid(Context context) {
		WifiInfo info = wifiInfo(context);
		return (info != null) ? orEmpty(info.getBSSID()) : "";
	}

	public static String getNetworkCountryIso(Context context) {
		TelephonyManager manager = telephony(context);
		return (manager != null) ? orEmpty(manager.getNetworkCountryIso()) : "";
	}

	public static String getSimCountryIso(Context context) {
		TelephonyManager manager = telephony(context);
		return (manager != null) ? orEmpty(manager.getSimCountryIso()) : "";
	}

	/** @return MCC and MNC of the network the phone is registered on */
	public static String getNetworkOperator(Context context) {
		TelephonyManager manager = telephony(context);
		// MCC followed by MNC, e.g. 310 and 260 give "310260"; empty when the system gives
		// nothing.
		return (manager != null) ? orEmpty(manager.getNetworkOperator()) : "";
	}

	/** @return MCC and MNC of the SIM */
	public static String getSimOperator(Context context) {
		TelephonyManager manager = telephony(context);
		return (manager != null) ? orEmpty(manager.getSimOperator()) : "";
	}

	public static boolean isRoaming(Context context) {
		TelephonyManager manager = telephony(context);
		// False when there is no telephony service.
		return (manager != null) && manager.isNetworkRoaming();
	}

	/** @return whether the active network is connected */
	public static boolean isConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives null, which reads as not connected.
		NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		return (info != null) && info.isConnected();
	}
}
