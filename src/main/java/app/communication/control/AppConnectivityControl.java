/*
 * Connects the platform's network and telephony state, and its socket, DNS, mail and web-request
 * services, to the Connections singleton by implementing ConnectionsCallback. Requests arrive
 * through the IConnections* methods: socket starts record each system reference's kind in
 * connectionKinds, so later send, cancel, test-mode and stop calls reach the matching TCP, UDP or
 * SSL manager. Socket and DNS events return through the on* callbacks and are forwarded to
 * Connections, with UDP media events also reported as statistics. start() snapshots the current
 * network and registers receivers and telephony listeners that keep the wifi and mobile flags,
 * cellular type and signal strength current. stop() unregisters them and closes every tracked
 * socket, and most state changes run under the shared CLock.
 */
package app.communication.control;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.Connections.Connections;
import JavaVoipCommonCodebaseItf.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.NonWidgets.webrequest.WebRequestCallback;
import solredor.MobileVoip.NonWidgets.webrequest.WebRequestManager;
import solredor.MobileVoip.services.ServiceLog;
import solredor.MobileVoip.ui.activities.BaseActivity;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import shared.MobileVoip.ConnectionType;
import shared.MobileVoip.ErrorCode;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.Diagnostics.DiagnosticCategory;
import shared.MobileVoip.Diagnostics;

import transport.sockets.DnsResolver;
import transport.sockets.SslSocketManager;
import transport.sockets.TcpSocketManager;
import transport.sockets.UdpSocketManager;

import app.communication.logging.AppLogger;
import app.communication.logging.DebugLog;

public class AppConnectivityControl implements ConnectionsCallback {
	/**
	 * Tells which socket manager owns a system reference. It is stored in connectionKinds when a
	 * connection starts and looked up again whenever data is sent, a connection is cancelled, test
	 * mode is switched on or the control is stopped.
	 */
	enum ConnectionKind {
		eTcp,
		eUdp,
		eSsl,
	};

	// Data Connection Listener using the available list of Network Type
	private class DataStateListener extends PhoneStateListener {
		/**
		 * Registered by start() for data-connection changes. It logs the state and generation,
		 * then stores the raw network type as a decimal string under CLock. For example, a net
		 * value of 13 is stored as "13", which IConnectionsGetCurrentNativeCellularNetworkType
		 * then returns unchanged.
		 */
		@Override
		public void onDataConnectionStateChanged(int state, int net) {
			Diagnostics.instance.write(DiagnosticCategory.Connectivity, "mob conn type: " + networkGeneration(net) + " (" + net + ") , state: " + dataConnectionName(state));
			ServiceLog.log("[MobileDataNetworkTypeListener::sNativeCellularNetworkType()] -= MOBILE STATUS CHANGED =- state: " + dataConnectionName(state));
			// The lock is taken before tracing starts and released in the finally block, so it is
			// freed even if storing the type throws. setCellularNetworkType takes the same lock
			// again inside.
			CLock.getInstance().myLock();
			DebugLog.enter();

			try {
				super.onDataConnectionStateChanged(state, net);
				String newNetworkType = Integer.toString(net);
				DebugLog.log(this, "Changed => Native Network Type: %s", newNetworkType);

				setCellularNetworkType(newNetworkType);
			} finally {
				DebugLog.exit();
				CLock.getInstance().myUnlock();
			}
		}

		/**
		 * Any state outside the four listed constants is named DATA_UNKNOWN here. dataStateName
		 * further down returns an empty string for such values instead.
		 */
		private String dataConnectionName(int state) {
			String name = "";

			switch (state) {
				case TelephonyManager.DATA_CONNECTED:
					name = "DATA_CONNECTED";
					break;
				case TelephonyManager.DATA_CONNECTING:
					name = "DATA_CONNECTING";
					break;
				case TelephonyManager.DATA_DISCONNECTED:
					name = "DATA_DISCONNECTED";
					break;
				case TelephonyManager.DATA_SUSPENDED:
					name = "DATA_SUSPENDED";
					break;
				case TelephonyManager.DATA_UNKNOWN:
				default:
					name = "DATA_UNKNOWN";
					break;
			}

			return name;
		}

		/**
		 * Groups radio types into coarse 2G, 3G and 4G labels, used only in the diagnostic line.
		 * Any type not listed here gives "Unknown".
		 */
		private String networkGeneration(int networkType) {
			String networkGeneration = "Unknown";

			switch (networkType) {
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					networkGeneration = "2G";
					break;
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_UMTS:
					networkGeneration = "3G";
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					networkGeneration = "4G";
					break;
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				default:
					networkGeneration = "Unknown";
			}

			return networkGeneration;
		}
	}

	/**
	 * Registered by start() for signal-strength changes. It runs under CLock, and the catch keeps
	 * a failing lookup inside the telephony callback rather than letting it escape.
	 */
	private class SignalStrengthListener extends PhoneStateListener {
		@Override
		@SuppressLint("NewApi")
		public void onSignalStrengthsChanged(SignalStrength signalStrength){
			CLock.getInstance().myLock();
			try{
				super.onSignalStrengthsChanged(signalStrength);
				// The dBm figure stays 0 unless the GSM value lies in 0..31, where dBm = 2 * value
				// - 113. For example, 20 gives 40 - 113 = -73 dBm, while 99 is outside the range
				// and leaves 0.
				int signalStrengthDbm = 0;
				if (signalStrength.getGsmSignalStrength() >= 0 && signalStrength.getGsmSignalStrength() <= 31)
					signalStrengthDbm = ((2 * signalStrength.getGsmSignalStrength()) - 113);
				// The active network info is null when the device is offline. The ternaries below
				// then write empty strings for the type and subtype instead of failing.
				NetworkInfo activeNetInfo = ((ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				// The five GSM entries are written to StateRegister only while the application has
				// state registration enabled. Otherwise only the stored strength below changes.
				if (MobileApplication.instance.isStateRegisterEnabled()) {
					JavaVoipCommonCodebaseItf.Overview.StateRegister.instance.Set("GSM", "Strength", signalStrength.getGsmSignalStrength());
					JavaVoipCommonCodebaseItf.Overview.StateRegister.instance.Set("GSM", "dBm", signalStrengthDbm);
					JavaVoipCommonCodebaseItf.Overview.StateRegister.instance.Set("GSM", "BitErrorRate", signalStrength.getGsmBitErrorRate());
					JavaVoipCommonCodebaseItf.Overview.StateRegister.instance.Set("GSM", "NetworkType", (activeNetInfo != null) && (activeNetInfo.getTypeName() != null) ? activeNetInfo.getTypeName() : "");
					JavaVoipCommonCodebaseItf.Overview.StateRegister.instance.Set("GSM", "SubType", (activeNetInfo != null) && (activeNetInfo.getSubtypeName() != null) ? activeNetInfo.getSubtypeName() : "");
				}
				// The stored strength is the raw GSM value, not the dBm figure computed above.
				// That raw value is what IConnectionsGetSignalStrength returns.
				setSignalStrength(signalStrength.getGsmSignalStrength());
			} catch (Exception e) {
				AppLogger.error("CONNECTION", "Exception occured, error: "+e.getMessage());
			} finally { CLock.getInstance().myUnlock(); }
		}
	}

	/**
	 * Opens the mail chooser once on its own thread and reports the outcome to Connections through
	 * notifyResult. That report also removes the sender from mailSenders. The lock field guards
	 * thread and cancelled between the sender thread and callers of start and cancel.
	 */
	class MailSender implements Runnable {
		private int systemReference;
		private String recipient;
		private String subject;
		private String body;
		/**
		 * Guards thread and cancelled. Without it, notifyResult on the sender thread could report
		 * after cancel() had already run on another thread.
		 */
		private final Object lock = new Object();
		private Thread thread;
		private boolean cancelled = false;

		public MailSender(int systemReference, String recipient, String subject, String body) {
			this.systemReference = systemReference;
			this.recipient = recipient;
			this.subject = subject;
			this.body = body;
			// The thread is only created here. start() launches it, and run() below is its body.
			thread = new Thread(this);
		}

		/**
		 * Reports only while the sender is still live. The report is skipped when cancel() set
		 * cancelled, or when a failed start left thread null. Throwables from Connections are
		 * logged instead of leaving the sender thread, and CLock is held around the report.
		 */
		private void notifyResult(boolean error, String errorMessage) {
			CLock.getInstance().myLock();
			DebugLog.enter();
			try {
				synchronized(lock) {
					if ((thread != null) && (! cancelled)) {
						if (error) {
							Connections.getInstance().ConnectionMailResultError(systemReference, errorMessage);
						} else {
							Connections.getInstance().ConnectionMailResultOk(systemReference);
						}

						// After this removal, IConnectionsCancelMail finds no sender for this
						// reference.
						mailSenders.remove(systemReference);
					}
				}
			} catch (Throwable e) {
				AppLogger.stackTrace("AsyncMail", e);
			} finally {
				DebugLog.exit();
				CLock.getInstance().myUnlock();
			}
		}

		/**
		 * Both fields are changed under lock. A notifyResult running at the same moment either
		 * finishes its report first or sees cancelled and reports nothing. Any Throwable raised
		 * here is logged, not rethrown.
		 */
		public void cancel() {
			try {
				synchronized(lock) {
					cancelled = true;
					thread.stop();
					thread = null;
				}
			} catch (Throwable e) {
				AppLogger.stackTrace("AsyncMail", e);
			}
		}

		/**
		 * Returns true once the thread has started. On any failure thread is set to null, so
		 * notifyResult would stay silent, and false tells IConnectionsStartMail not to register
		 * this sender.
		 */
		public boolean start() {
			try {
				synchronized(lock) {
					thread.start();
					return true;
				}
			} catch (Throwable e) {
				AppLogger.stackTrace("AsyncMail", e);
				synchronized(lock) {
					thread = null;
				}
				return false;
			}
		}

		@Override
		public void run() {
			try {
				// Builds an ACTION_SEND intent with the recipient as a one-element array, plus the
				// subject and body as extras.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {recipient});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

				try {
					// The chooser needs FLAG_ACTIVITY_NEW_TASK because appContext is not required
					// to be an Activity. Starting an activity from a non-activity context requires
					// that flag.
					Intent chooseIntent = Intent.createChooser(emailIntent, appContext.getResources().getString(R.string.FeedbackActivity_TextSendMail));
					chooseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// When nothing can handle the chooser, the user sees a toast and Connections
					// receives the error "No mail client". The return stops the success report
					// below from also being sent.
					if (BaseActivity.isIntentResolvable(appContext, chooseIntent)) {
						appContext.startActivity(chooseIntent);
					} else {
						m_oAppUserController.showPopupToast(appContext.getString(R.string.FeedbackActivity_NoMailClient), Toast.LENGTH_LONG, Gravity.CENTER);
						notifyResult(true, "No mail client");
						return;
					}

					// Success here only means the chooser was started. Whether any mail was
					// actually sent is not known to this code.
					notifyResult(false, "");
				} catch (ActivityNotFoundException e) {
					m_oAppUserController.showPopupToast(appContext.getString(R.string.FeedbackActivity_NoMailClient), Toast.LENGTH_LONG, Gravity.CENTER);

					notifyResult(true, e.toString());
				}
			} catch (Throwable e) {
				AppLogger.stackTrace("AsyncMail", e);

				notifyResult(true, e.toString());
			}
		}
	}

	/**
	 * Only stores the context. setHosts must be called before any callback that reads
	 * m_oAppUserController, and start() must be called to begin tracking the network.
	 */
	public AppConnectivityControl(Context context) {
		appContext = context;
	}

    private class ConnectivityReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles wifi-state and connectivity broadcasts while no call is active. A wifi ENABLED event
     * passes the current active network to handleConnection. A connectivity event passes the
     * NetworkInfo carried in its extras. The first event that reaches handleConnection, or finds
     * no info, clears startupPhase.
     */
    private class ConnectionMonitor extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.debug("CONNECTION", "[AppConnectivityControl::onReceive()]");
            try {
                // If the intent carries no extras, the containsKey calls below throw. The catch at
                // the end of this method then clears both connection flags.
                final Bundle extras = intent.getExtras();
                final String action = intent.getAction();
                AppLogger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] => ACTION: " + action);

                // While BaseActivity reports active, broadcasts are dropped entirely.
                // wifiConnected and mobileConnected then keep their old values until a later
                // broadcast or IConnectionsIsDataConnectionAvailable refreshes them.
                if (BaseActivity.isActive()) {
                    return;
                } else if (action != null && action.contains(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    /* .............. WIFI STATE CHANGED ................ */
                    if (extras.containsKey(WifiManager.EXTRA_WIFI_STATE)) {
                        int iState = extras.getInt(WifiManager.EXTRA_WIFI_STATE);
                        switch (iState) {
                            // ENABLING and DISABLED are named only to do nothing. Any other wifi
                            // state, such as DISABLING, matches no case and also leaves the flags
                            // unchanged.
                            case WifiManager.WIFI_STATE_ENABLING:
                                break;

                            case WifiManager.WIFI_STATE_ENABLED:
                                // On ENABLED the whole device's active network is read, and it may
                                // still be mobile. handleConnection acts on both mobile and wifi
                                // infos and ignores every other type.
                                final ConnectivityManager conManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                                final NetworkInfo networkInfo = conManager.getActiveNetworkInfo();

                                if (networkInfo != null) {
                                    handleConnection(networkInfo);
                                } else {
                                    AppLogger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] -- NO NETWORK INFO AVAILABLE?? -- state: " + iState);
                                    // Only the wifi flag is cleared on this path, and
                                    // mobileConnected keeps its value.
                                    wifiConnected = false;
                                }

                                // startupPhase is cleared only after handleConnection runs, so
                                // this first event is still treated as the startup event inside
                                // manageConnection.
                                startupPhase = false;
                                break;

                            case WifiManager.WIFI_STATE_DISABLED:
                                break;
                        }
                    } else {
                        AppLogger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] -- NO NETWORK INFO AVAILABLE?? --");
                    }
                } else if (action != null && action.contains(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    /* .............. CONNECTIVITY STATE CHANGED ................ */
                    if (extras.containsKey(ConnectivityManager.EXTRA_NO_CONNECTIVITY) && extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
                        // Returning here leaves startupPhase set. Startup therefore lasts until an
                        // event carrying network info or a network type is handled.
                        AppLogger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] (noConnectivity) => NETWORK IS DISCONNECTED!");

                        wifiConnected = false;
                        mobileConnected = false;
                        return;
                    }

                    // Broadcasts for types other than wifi and mobile pass through without
                    // changing any flag, and they leave startupPhase unchanged.
                    if (extras.containsKey(ConnectivityManager.EXTRA_NETWORK_TYPE)) {
                        if (extras.getInt(ConnectivityManager.EXTRA_NETWORK_TYPE) == ConnectivityManager.TYPE_WIFI) {
                            AppLogger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] (Type_Wifi)");

                            // When the extras carry no NetworkInfo, both flags are cleared, not
                            // only the wifi one. The next CONNECTED event will then count as a new
                            // connection.
                            final NetworkInfo networkInfo = (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);

                            if (networkInfo != null)
                                handleConnection(networkInfo);
                            else {
                                wifiConnected = false;
                                mobileConnected = false;
                            }

                            startupPhase = false;
                        } else if (extras.getInt(ConnectivityManager.EXTRA_NETWORK_TYPE) == ConnectivityManager.TYPE_MOBILE) {
                            AppLogger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] (Type_Mobile)");

                            // This is the same handling as the wifi branch, applied to the mobile
                            // network info.
                            final NetworkInfo networkInfo = (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);

                            if (networkInfo != null)
                                handleConnection(networkInfo);
                            else {
                                wifiConnected = false;
                                mobileConnected = false;
                            }

                            startupPhase = false;
                        }
                    }
                } else {
                    // ... do nothing
                    AppLogger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] DO NOTHING -> Socket will take care?");
                }
            } catch (Exception ex) {
                // Clearing both flags makes the next fully CONNECTED event go down
                // manageConnection's reconnect path.
                wifiConnected = false;
                mobileConnected = false;
                AppLogger.error("CONNECTION", "[AppConnectivityControl::ConnectionMonitor::onReceive] Exception: " + ex.getMessage());
            }
        }
    }

    /**
     * Used only by start(). WiMAX, Bluetooth and dummy links count as no internet, ethernet maps
     * to its own type, and any other number becomes connectionTypeUnknown. getConnectionType uses
     * a narrower mapping, where ethernet also becomes unknown.
     */
    private ConnectionType mapNetworkType(int networkType) {
		CLock.getInstance().myLock();
		DebugLog.enter();

		try {
			switch (networkType) {
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_MOBILE_DUN:
				case ConnectivityManager.TYPE_MOBILE_HIPRI:
				case ConnectivityManager.TYPE_MOBILE_MMS:
				case ConnectivityManager.TYPE_MOBILE_SUPL:
					return ConnectionType.connectionTypeCellular;

				case ConnectivityManager.TYPE_WIFI:
					return ConnectionType.connectionTypeWiFi;

				case ConnectivityManager.TYPE_WIMAX:
				case ConnectivityManager.TYPE_BLUETOOTH:
				case ConnectivityManager.TYPE_DUMMY:
					return ConnectionType.connectionTypeNoInternet;

				case ConnectivityManager.TYPE_ETHERNET:
					return ConnectionType.connectionTypeEthernet;

				default:
					return ConnectionType.connectionTypeUnknown;
			}
		} finally {
			DebugLog.exit();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * The telephony manager is queried only when READ_PHONE_STATE is granted. Without the
	 * permission the result is NETWORK_TYPE_UNKNOWN turned into a string.
	 */
	private String readNetworkType() {
		CLock.getInstance().myLock();
		DebugLog.enter();

		try {
			String newNetworkType = null;

			TelephonyManager telephonyManager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
			newNetworkType = Integer.toString((ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) ? telephonyManager.getNetworkType() : TelephonyManager.NETWORK_TYPE_UNKNOWN);
			DebugLog.log(this, "Native Network Type: %s", newNetworkType);

			return newNetworkType;
		} finally {
			DebugLog.exit();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Stores the type from start() and writes a diagnostic line. getConnectionType overwrites the
	 * same field on every call.
	 */
	private void setConnectionType(ConnectionType connectionType) {
		CLock.getInstance().myLock();
		DebugLog.enter();

		try {
			Diagnostics.instance.write(DiagnosticCategory.Connectivity, "conn type: " + connectionType.toString());

			m_eInternetConnectionType = connectionType;
			DebugLog.log(this, "m_eInternetConnectionType: %d", connectionType.getValue());
		} finally {
			DebugLog.exit();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Shared by start() and DataStateListener, so the cached cellular type always passes through
	 * the diagnostics log.
	 */
	private void setCellularNetworkType(String cellularNetworkType) {
		CLock.getInstance().myLock();
		DebugLog.enter();

		try {
			Diagnostics.instance.write(DiagnosticCategory.Connectivity, "cellular type: " + cellularNetworkType);

			m_sNativeCellularNetworkType = cellularNetworkType;
			DebugLog.log(this, "m_sNativeCellularNetworkType: %s", cellularNetworkType);
		} finally {
			DebugLog.exit();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Called only from SignalStrengthListener with the raw GSM value. The stored value is what
	 * getSignalStrength returns.
	 */
	private void setSignalStrength(int signalStrength) {
		CLock.getInstance().myLock();
		DebugLog.enter();

		try {
			Diagnostics.instance.write(DiagnosticCategory.Connectivity, String.format(Locale.US, "signal strength: %d", signalStrength));

			m_iNativeSignalStrength = signalStrength;
			DebugLog.log(this, "m_iNativeSignalStrength: %d", signalStrength);
		} finally {
			DebugLog.exit();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Used only for the log line in isConnectionAvailable. Unlisted values give an empty string.
	 */
	private String dataStateName(int iDataState)
	{
		switch(iDataState)
		{
		case TelephonyManager.DATA_DISCONNECTED:
			return "DATA_DISCONNECTED";
		case TelephonyManager.DATA_CONNECTING:
			return "DATA_CONNECTING";
		case TelephonyManager.DATA_CONNECTED:
			return "DATA_CONNECTED";
		case TelephonyManager.DATA_SUSPENDED:
			return "DATA_SUSPENDED";
		case TelephonyManager.DATA_UNKNOWN:
			return "DATA_UNKNOWN";
		default:
			return "";
		}
	}

	/**
	 * Used only for the log line in isConnectionAvailable. Unlisted values are named
	 * WIFI_STATE_UNKNOWN.
	 */
	private String wifiStateName(int iWifiState)
	{
		switch(iWifiState)
		{
		case WifiManager.WIFI_STATE_DISABLED:
			return "WIFI_STATE_DISABLED";
		case WifiManager.WIFI_STATE_DISABLING:
			return "WIFI_STATE_DISABLING";
		case WifiManager.WIFI_STATE_ENABLED:
			return "WIFI_STATE_ENABLED";
		case WifiManager.WIFI_STATE_ENABLING:
			return "WIFI_STATE_ENABLING";
		case WifiManager.WIFI_STATE_UNKNOWN:
		default:
			return "WIFI_STATE_UNKNOWN";
		}
	}

	/**
	 * Only mobile and wifi network infos change state here; other types are ignored. The stored
	 * flag for the type is replaced with the result of manageConnection.
	 */
	private void handleConnection(NetworkInfo networkInfo) {
		NetworkInfo.State networkState = networkInfo.getState();
		NetworkInfo.DetailedState networkDetailedState = networkInfo.getDetailedState();
		String typeName = networkInfo.getTypeName();
		String subTypeName = networkInfo.getSubtypeName();
		int networkType = networkInfo.getType();

		// The extra info is read once here for the wifi log line. The mobile log line calls
		// getExtraInfo again.
		String sExtraInfo = networkInfo.getExtraInfo();
		// Check Type from the Network Info
		switch (networkType) {
			case ConnectivityManager.TYPE_MOBILE:
				ServiceLog.log("[" + AppConnectivityControl.class.getName() + "::handleConnection()] -= STATUS CHANGED =- MOBILE -> type: " + typeName + "(" + subTypeName + "), Network state: " + networkState + "/" + networkDetailedState + ", Extra info: " + networkInfo.getExtraInfo() + ", Wifi connected: " + wifiConnected + ", Mobile connected: " + mobileConnected);
				// The flag is replaced with manageConnection's verdict. For example,
				// mobileConnected false plus a CONNECTED/CONNECTED info makes it true.
				mobileConnected = manageConnection(mobileConnected, networkState, networkDetailedState, networkType);
				break;
			case ConnectivityManager.TYPE_WIFI:
				ServiceLog.log("[" + AppConnectivityControl.class.getName() + "::handleConnection()] -= STATUS CHANGED =- WIFI -> type: " + typeName + "(" + subTypeName + "), Network state: " + networkState + "/" + networkDetailedState + ", Extra info: " + sExtraInfo + ", Wifi connected: " + wifiConnected + ", Mobile connected: " + mobileConnected);
				wifiConnected = manageConnection(wifiConnected, networkState, networkDetailedState, networkType);
				break;
			default:
				break;
		}
	}

	/**
	 * This refreshes the stored flags from the wifi and telephony managers and returns whether
	 * either reports enabled or data-connected. Wifi being enabled sets wifiConnected to true,
	 * as mobile data being connected sets mobileConnected to true.
	 */
	private boolean isConnectionAvailable() {
		// These defaults stay in place when a manager is missing. The log line then shows the
		// unknown states.
		int iWifiState = WifiManager.WIFI_STATE_UNKNOWN;
		int iMobileState = TelephonyManager.DATA_UNKNOWN;

		WifiManager wifiManager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

		boolean bConnected = false;
		if (wifiManager != null) {
			iWifiState = wifiManager.getWifiState();
			if (iWifiState == WifiManager.WIFI_STATE_ENABLED) {
				// This method only ever sets the flags to true, never back to false. They are
				// cleared by the broadcast handlers and by IConnectionsIsDataConnectionAvailable.
				wifiConnected = true;
				bConnected = true;
			}
		}

		if (telephonyManager != null) {
			iMobileState = telephonyManager.getDataState();
			if (iMobileState == TelephonyManager.DATA_CONNECTED) {
				mobileConnected = true;
				bConnected = true;
			}
		}

		AppLogger.debug("CONNECTION", "[isConnectionAvailable()] bConnected: " + bConnected + ", wifiState: " + wifiStateName(iWifiState) + ", mobileState: " + dataStateName(iMobileState));
		return bConnected;
	}


	/**
	 * Returns the new value of the flag for link iType. False plus a fully CONNECTED state gives
	 * true, and outside a call it also asks Connections to reconnect, unless startup is still
	 * running. True plus DISCONNECTED gives false, and every such path returns false, while the
	 * other link's flag only picks the log line. Any other combination returns the flag unchanged.
	 */
	private boolean manageConnection(boolean bConnected, NetworkInfo.State networkState, NetworkInfo.DetailedState networkDetailedState, int iType) {
		AppLogger.debug("CONNECTION", "[AppConnectivityControl::manageConnection()] bConnected: " + bConnected + ", state: " + networkState + ", iType: " + iType + ", m_bWifiConnected: " + wifiConnected + ", m_bMobileConnected: " + mobileConnected);
		// Both the state and the detailed state must be CONNECTED. For example, a CONNECTED state
		// with a detailed state still obtaining an address is not matched, so the flag stays false
		// until a later event.
		if (!bConnected && networkState == NetworkInfo.State.CONNECTED && networkDetailedState == NetworkInfo.DetailedState.CONNECTED) {
			// During an active call the flag still becomes true, but no reconnect is requested for
			// this transition.
			if (!BaseActivity.isActive()) {
				// Change Reconected / Connected status only when it is not in call
				if (!startupPhase) {

					// The reconnect request to Connections is made while holding CLock, like the
					// other calls into Connections.
					CLock.getInstance().myLock();
					AppLogger.debug("CONNECTION", "[AppConnectivityControl::manageConnection()] Try to ReConnect");
					Connections.getInstance().ReconnectRequest();
					CLock.getInstance().myUnlock();
				} else {
					// The matching flag is set here as well as through the return value, so the
					// other link's disconnect check sees it before handleConnection assigns the
					// result.
					switch (iType) {
						case ConnectivityManager.TYPE_MOBILE:
							mobileConnected = true;
							break;
						case ConnectivityManager.TYPE_WIFI:
							wifiConnected = true;
							break;
					}
					AppLogger.debug("CONNECTION", "[AppConnectivityControl::manageConnection()] Skip ReConnect -> Startup phase" +
							", m_bWifiConnected: " + wifiConnected +
							", m_bMobileConnected: " + mobileConnected);

				}
			}
			// Reached whether a reconnect was requested, skipped for startup or skipped for a
			// call.
			return true;
		} else if (bConnected && networkState == NetworkInfo.State.DISCONNECTED) {
			bConnected = false;

			if (iType == ConnectivityManager.TYPE_MOBILE) {
				//IGNORE - in case of Wifi connected as well!!
				if (wifiConnected) {
					AppLogger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] - DISCONNECTED - [TYPE_MOBILE] IGNORE Close Connection");
					return false;
				}
			} else if (iType == ConnectivityManager.TYPE_WIFI) {
				//IGNORE - in case of Mobile connected as well!!
				if (mobileConnected) {
					AppLogger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] - DISCONNECTED - [TYPE_WIFI] IGNORE Close Connection");
					return false;
				}
			}
		}

		// For example, a true flag with state CONNECTING, or a false flag with DISCONNECTED, is
		// returned unchanged.
		return bConnected;
	}

	/**
	 * This and the following helper queries delegate straight to NetworkInfoHelper with
	 * appContext. The only addition is trace enter and exit around the call.
	 */
	@Override
	public String IConnectionsGetCurrentWifiSsid() {
		DebugLog.enter();

		try {
			return solredor.MobileVoip.NonWidgets.NetworkInfoHelper.getWifiSsid(appContext);
		} finally {
			DebugLog.exit();
		}
	}

	@Override
	public String IConnectionsGetCurrentWifiBssid() {
		DebugLog.enter();

		try {
			return solredor.MobileVoip.NonWidgets.NetworkInfoHelper.getWifiBssid(appContext);
		} finally {
			DebugLog.exit();
		}
	}

	@Override
	public String IConnectionsGetCurrentNetworkCountryIso() {
		DebugLog.enter();

		try {
			return solredor.MobileVoip.NonWidgets.NetworkInfoHelper.getNetworkCountryIso(appContext);
		} finally {
			DebugLog.exit();
		}
	}

	@Override
	public String IConnectionsGetCurrentSimCountryIso() {
		DebugLog.enter();

		try {
			return solredor.MobileVoip.NonWidgets.NetworkInfoHelper.getSimCountryIso(appContext);
		} finally {
			DebugLog.exit();
		}
	}

	@Override
	public String IConnectionsGetCurrentNetworkCountryOperator() {
		DebugLog.enter();

		try {
			return solredor.MobileVoip.NonWidgets.NetworkInfoHelper.getNetworkOperator(appContext);
		} finally {
			DebugLog.exit();
		}
	}

	@Override
	public String IConnectionsGetCurrentSimCountryOperator() {
		DebugLog.enter();

		try {
			return solredor.MobileVoip.NonWidgets.NetworkInfoHelper.getSimOperator(appContext);
		} finally {
			DebugLog.exit();
		}
	}

	@Override
	public boolean IConnectionsIsRoaming() {
		DebugLog.enter();

		try {
			return solredor.MobileVoip.NonWidgets.NetworkInfoHelper.isRoaming(appContext);
		} finally {
			DebugLog.exit();
		}
	}

	/**
	 * Forwards the cancellation to DnsResolver. DNS queries are never recorded in connectionKinds,
	 * so that map is not touched here.
	 */
	@Override
	public void IConnectionsCancelDnsQuery(int iSystemReference) {
		DebugLog.enter();

		try {
			DebugLog.log(this, "IConnectionsCancelDnsQuery - iSystemReference=%d", iSystemReference);
			Diagnostics.instance.write(DiagnosticCategory.VCCB, "IConnectionsCancelDnsQuery > ref: " + iSystemReference);
			DnsResolver.getInstance().cancel(iSystemReference);
		} finally {
			DebugLog.exit();
		}
	}

	/**
	 * getConnectionType reads the active network again on each call and also refreshes the cached
	 * field. Connections receives the enum's integer value.
	 */
	@Override
	public int IConnectionsGetCurrentInternetConnectionType() {
		DebugLog.enter();

		try {
			return getConnectionType().getValue();
		} finally {
			DebugLog.exit();
		}
	}

	/**
	 * Returns the cached cellular type, set by start() or DataStateListener. If neither has run
	 * yet, getCellularNetworkType reads it lazily.
	 */
	@Override
	public String IConnectionsGetCurrentNativeCellularNetworkType() {
		DebugLog.enter();

		try {
			return getCellularNetworkType();
		} finally {
			DebugLog.exit();
		}
	}

	/**
	 * Returns the raw GSM value from the last signal callback. It is 0 before any callback, since
	 * the int field defaults to 0.
	 */
	@Override
	public int IConnectionsGetSignalStrength(){
		DebugLog.enter();
		try {
			return getSignalStrength();
		} finally {
			DebugLog.exit();
		}
	}

	@Override
	public boolean IConnectionsIsAppInBackground() {
		DebugLog.enter();

		try {
			return MobileApplication.instance.isInBackground();
		} finally {
			DebugLog.exit();
		}
	}

	/**
	 * First refreshes the flags through isConnectionAvailable, which can only set them. The result
	 * then comes from the active network's isConnected, or from the wifi info and then the mobile
	 * info when no active network exists. It is false when every source is missing. A DISCONNECTED
	 * state then clears the matching flag by type name.
	 */
	@Override
	public boolean IConnectionsIsDataConnectionAvailable() {
		DebugLog.enter();

		try {
			isConnectionAvailable();

			final ConnectivityManager manager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

			// Every branch below overwrites this value, so the initial true never reaches the
			// return.
			boolean bConnected = true;
			String sConnectionType = "-- NO INTERNET --";
			NetworkInfo.State networkState = NetworkInfo.State.DISCONNECTED;
			NetworkInfo.DetailedState networkDetailedState = NetworkInfo.DetailedState.DISCONNECTED;
			if (manager != null) {
				final NetworkInfo networkInfo = manager.getActiveNetworkInfo();
				if (networkInfo != null) {
					networkState = networkInfo.getState();
					networkDetailedState = networkInfo.getDetailedState();
					sConnectionType = networkInfo.getTypeName();
					bConnected = networkInfo.isConnected();
				}
				else
				{
					// ActiveNetworkInfo is not available, fall back to the wifi / mobile network info
					AppLogger.debug("CONNECTION", "[IConnectionsIsDataConnectionAvailable()] ActiveNetworkInfo is NOT available, try alternative");

					// The wifi info is used whenever it exists, whatever its state. The mobile
					// info is consulted only when no wifi info is returned.
					NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					if (wifiInfo != null)
					{
						networkState = wifiInfo.getState();
						networkDetailedState = wifiInfo.getDetailedState();
						sConnectionType = wifiInfo.getTypeName();
						bConnected = wifiInfo.isConnected();
					}
					else if (mobileInfo != null) {
						networkState = mobileInfo.getState();
						networkDetailedState = mobileInfo.getDetailedState();
						sConnectionType = mobileInfo.getTypeName();
						bConnected = mobileInfo.isConnected();
					} else
					{
						bConnected = false;
					}
				}
			} else {
				AppLogger.debug("CONNECTION", "[IConnectionsIsDataConnectionAvailable()] ConnectivityManager is NOT available");

				bConnected = false;
			}

			// set DISCONNECT state, if disconnected
			if (networkState == NetworkInfo.State.DISCONNECTED) {
				// The type names are matched by substring. When no info was found, the placeholder
				// name matches neither "WIFI" nor "MOBILE", so both flags are cleared.
				if (sConnectionType.contains("WIFI"))
					wifiConnected = false;
				else if (sConnectionType.contains("MOBILE"))
					mobileConnected = false;
				else {
					wifiConnected = false;
					mobileConnected = false;
				}
			}

			AppLogger.debug("CONNECTION", "[IConnectionsIsDataConnectionAvailable()] online: " + bConnected + "(" + reconnectPending + ") , connectionType: " + sConnectionType + ", state: " + networkState + ", detailed state: " + networkDetailedState);
			return bConnected;
		} finally {
			DebugLog.exit();
		}
	}

	@Override
	public void IConnectionsSendData(int iSystemReference, byte[] bfData, int iDataLength) {
		// References with no recorded kind are dropped without notice. This includes references
		// already removed by a close, error or cancel.
		ConnectionKind connectionKind = connectionKinds.get(iSystemReference);

		if (connectionKind != null)
			switch (connectionKind) {
				case eTcp:
					TcpSocketManager.getInstance().send(iSystemReference, bfData);
					break;

				case eUdp:
					UdpSocketManager.getInstance().send(iSystemReference, bfData);
					break;

				case eSsl:
					SslSocketManager.getInstance().send(iSystemReference, bfData);
					break;
			}
	}

	@Override
	public boolean IConnectionsStartUdpConnection(int iSystemReference, String sTargetAddress, int iPortNr) {
		AppLogger.debug("AppConControl", "IConnectionsStartUdpConnection, ref: " + iSystemReference);

		DebugLog.enter();

		try {
			DebugLog.log(this, "IConnectionsStartUdpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetAddress, iPortNr);

			Diagnostics.instance.write(DiagnosticCategory.VCCB, "IConnectionsStartUdpConnection, ref: " + iSystemReference);

			// The kind is recorded before connecting, so send and cancel calls made while the
			// connection is still opening already find it. UDP starts do not update
			// systemReference, so setTestMode never aborts them.
			connectionKinds.put(iSystemReference, ConnectionKind.eUdp);
			UdpSocketManager.getInstance().connect(iSystemReference, sTargetAddress, iPortNr, this);
		} finally {
			DebugLog.exit();
		}

		// Always true. Connection failures arrive later through onUdpConnectionError or
		// onUdpConnectionClosed.
		return true;
	}

	@Override
	public boolean IConnectionsStartTcpConnection(int iSystemReference, String sTargetAddress, int iPortNr) {
		DebugLog.enter();

		try {
			DebugLog.log(this, "IConnectionsStartTcpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetAddress, iPortNr);

			Diagnostics.instance.write(DiagnosticCategory.VCCB, String.format(Locale.US, "IConnectionsStartTcpConnection ref:%d", iSystemReference));

			// Remembers the latest TCP or SSL reference, so setTestMode can abort that connection.
			systemReference = iSystemReference;
			connectionKinds.put(iSystemReference, ConnectionKind.eTcp);
			// In test mode the requested address and port are ignored. The connection goes to a
			// fixed host on port 1 instead.
			if (testMode) {
				TcpSocketManager.getInstance().connect(iSystemReference, "google.com", 1, this);
			} else {
				TcpSocketManager.getInstance().connect(iSystemReference, sTargetAddress, iPortNr, this);
			}
		} finally {
			DebugLog.exit();
		}

		return true;
	}

	/**
	 * Closes the connection through its own manager and drops the map entry. An unknown reference
	 * does nothing, and the result is true in every case.
	 */
	@Override
	public boolean IConnectionsCancelConnection(int iSystemReference) {
		DebugLog.enter();

		try {
			DebugLog.log(this, "IConnectionsCancelConnection - iSystemReference=%d", iSystemReference);

			ConnectionKind connectionKind = connectionKinds.get(iSystemReference);
			Diagnostics.instance.write(DiagnosticCategory.VCCB, "IConnectionsCancelConnection > " + connectionKind + ", ref: " + iSystemReference);

			if (connectionKind != null)
				switch (connectionKind) {
					case eTcp:
						TcpSocketManager.getInstance().close(iSystemReference);
						connectionKinds.remove(iSystemReference);

						break;

					case eUdp:
						// UDP closes are logged at error level, together with the call-rescue
						// setting and whether a call is active.
						AppLogger.error("Connectivity", "[AppConnectivityControl::IConnectionsCancelConnection] > UDP SOCKET WILL BE CLOSED??? -> m_bCallRescueEnabled: " + callRescueEnabled + ", Call Active: " + BaseActivity.isActive() + ", iSystemReference: " + iSystemReference);
						UdpSocketManager.getInstance().close(iSystemReference);
						connectionKinds.remove(iSystemReference);

						break;

					case eSsl:
						SslSocketManager.getInstance().close(iSystemReference);
						connectionKinds.remove(iSystemReference);

						break;

					default:
						connectionKinds.remove(iSystemReference);

						break;
				}
		} finally {
			DebugLog.exit();
		}

		return true;
	}

	@Override
	public boolean IConnectionsDnsQuery(int iSystemReference, String sTargetName) {
		DebugLog.enter();

		try {
			DebugLog.log(this, "IConnectionsDnsQuery - iSystemReference=%d, sTargetName=%s", iSystemReference, sTargetName);

			Diagnostics.instance.write(DiagnosticCategory.VCCB, "IConnectionsDnsQuery > ref: " + iSystemReference);
			AppLogger.debug("AppConControl", "[AppConnectivityControl::IConnectionsDnsQuery] ref: " + iSystemReference + ", sTargetName: " + sTargetName);

			// The result arrives later through onDnsSuccess or onDnsError, with this class as the
			// callback.
			DnsResolver.getInstance().query(iSystemReference, sTargetName, this);
		} finally {
			DebugLog.exit();
		}

		return true;
	}

	@Override
	public String IConnectionsDnsSystemGetDnsServerIpAddresses() {
		DebugLog.enter();

		try {
			return DnsResolver.getInstance().getDnsServerIpAddresses();
		} finally {
			DebugLog.exit();
		}
	}

	/**
	 * The sender is registered only if its thread started. Connections then learns the outcome
	 * through MailSender.notifyResult, and a false return means no result will follow.
	 */
	@Override
	public boolean IConnectionsStartMail(int iSystemReference, String sRecipient, String sSubject, String sBody) {
		boolean bResult = false;
		DebugLog.enter();

		try {
			MailSender mailSender = new MailSender(iSystemReference, sRecipient, sSubject, sBody);
			if (mailSender.start()) {
				mailSenders.put(iSystemReference, mailSender);
				bResult = true;
			}
		} finally {
			DebugLog.exit();
		}

		return bResult;
	}

	/**
	 * Cancelling makes any later notifyResult from this sender report nothing. The entry is then
	 * dropped from the map.
	 */
	@Override
	public void IConnectionsCancelMail(int iSystemReference) {
		DebugLog.enter();

		try {
			MailSender mailSender = mailSenders.get(iSystemReference);
			mailSender.cancel();

			mailSenders.remove(iSystemReference);
		} finally {
			DebugLog.exit();
		}
	}

	@Override
	public boolean IConnectionsStartWebRequest(final int iSystemReference, String sUrl) {
		boolean bResult = false;
		DebugLog.enter();

		try {
			// True is returned once the manager accepts the request without throwing. The callback
			// always reports the reference captured here, not the dwSystemReference it receives.
			WebRequestManager.getInstance().start(iSystemReference, sUrl, new WebRequestCallback() {
				@Override
				public void onResult(int dwSystemReference, int iHttpErrorCode, byte[] bfData, int iDataLength, String sHostUrl) {
					DebugLog.enter();

					try {
						// A missing body is replaced with an empty array, so Connections never
						// receives null data.
						if (bfData == null) {
							bfData = new byte[0];
						}

						// The Connections call is made under CLock. Any Throwable from it is
						// printed rather than passed back into the web-request manager.
						CLock.getInstance().myLock();
						Connections.getInstance().ConnectionResultWebResponseData(iSystemReference, iHttpErrorCode, bfData, iDataLength, sHostUrl);
						CLock.getInstance().myUnlock();
					} catch (Throwable throwable) {
						throwable.printStackTrace();
					} finally {
						DebugLog.exit();
					}
				}
			});

			bResult = true;
		} catch (Throwable e) {
			AppLogger.error("MobileVoip", "", e);
		} finally {
			DebugLog.exit();
		}

		return bResult;
	}

	@Override
	public boolean IConnectionsStartWebRequestPost(final int iSystemReference, String sUrl, byte[] additionalSend) {
		boolean bResult = false;
		DebugLog.enter();

		try {
			AppLogger.debug("WebRequest", getClass().getName() + ".IConnectionsStartWebRequest() > call Get() -> sUrl: " + sUrl + ", iSystemReference: " + iSystemReference);
			// Works like IConnectionsStartWebRequest, but posts additionalSend as the request
			// body. The response reaches Connections the same way.
			WebRequestManager.getInstance().startPost(iSystemReference, sUrl, additionalSend, new WebRequestCallback() {
				@Override
				public void onResult(int dwSystemReference, int iHttpErrorCode, byte[] bfData, int iDataLength, String sHostUrl) {
					DebugLog.enter();

					try {
						if (bfData == null) {
							bfData = new byte[0];
						}

						AppLogger.debug("WebRequest", getClass().getName() + ".IWebRequestResult() > call ConnectionResultWebResponseData() -> baseUrl: " + sHostUrl + ", iHttpErrorCode: " + iHttpErrorCode + ", iSystemReference: " + iSystemReference);
						CLock.getInstance().myLock();
						Connections.getInstance().ConnectionResultWebResponseData(iSystemReference, iHttpErrorCode, bfData, iDataLength, sHostUrl);
						CLock.getInstance().myUnlock();
					} catch (Throwable throwable) {
						throwable.printStackTrace();
					} finally {
						DebugLog.exit();
					}
				}
			});

			bResult = true;
		} catch (Throwable e) {
			AppLogger.error("MobileVoip", "", e);
		} finally {
			DebugLog.exit();
		}

		return bResult;
	}

	@Override
	public boolean IConnectionsStartWebRequestDomainFrontPost(final int iSystemReference, boolean bUseHttps, List<String> domainList, String relativeUrl, byte[] additionalSend) {
		boolean bResult = false;
		DebugLog.enter();

		try {
			AppLogger.debug("WebRequestDomainFront", getClass().getName() + ".IConnectionsStartWebRequestDomainFront() > call Get() -> sHostUrl: " + relativeUrl + ", iSystemReference: " + iSystemReference);
			// The manager receives the domain list and the relative URL. The response, including
			// the host URL that was used, reaches Connections under the captured reference.
			WebRequestManager.getInstance().startDomainFrontPost(iSystemReference, bUseHttps, domainList, relativeUrl, additionalSend, new WebRequestCallback() {
				@Override
				public void onResult(int dwSystemReference, int iHttpErrorCode, byte[] bfData, int iDataLength, String sHostUrl) {
					DebugLog.enter();

					try {
						if (bfData == null) {
							bfData = new byte[0];
						}

						AppLogger.debug("WebRequestDomainFront", getClass().getName() + ".IWebRequestDomainFrontResult() > call ConnectionResultWebResponseData() -> baseUrl: " + sHostUrl + ", iHttpErrorCode: " + iHttpErrorCode + ", iSystemReference: " + iSystemReference);
						Connections.getInstance().ConnectionResultWebResponseData(iSystemReference, iHttpErrorCode, bfData, iDataLength, sHostUrl);
					} catch (Throwable throwable) {
						throwable.printStackTrace();
					} finally {
						DebugLog.exit();
					}
				}
			});

			bResult = true;
		} catch (Throwable e) {
			AppLogger.error("MobileVoip", "", e);
		} finally {
			DebugLog.exit();
		}

		return bResult;
	}

	@Override
	public void IConnectionsCancelWebRequest(int iSystemReference) {
		DebugLog.enter();

		try {
			// Cancellation goes straight to WebRequestManager, and nothing in this class holds
			// per-request state.
			WebRequestManager.getInstance().cancel(iSystemReference);
		} finally {
			DebugLog.exit();
		}
	}

	@Override
	public boolean IConnectionsStartSslConnection(int iSystemReference, String sTargetAddress, int iPortNr, String sSslServiceName) {
		DebugLog.enter();

		try {
			// Like the TCP start, this records the reference for setTestMode. It also records the
			// SSL kind before connecting, so send and cancel calls find it.
			systemReference = iSystemReference;
			DebugLog.log(this, "IConnectionsStartSslConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d, sSSlServiceName=%s", iSystemReference, sTargetAddress, iPortNr, sSslServiceName);
			Diagnostics.instance.write(DiagnosticCategory.VCCB, String.format(Locale.US, "IConnectionsStartSslConnection ref: %d", iSystemReference));

			connectionKinds.put(iSystemReference, ConnectionKind.eSsl);
			// In test mode the requested address and port are replaced with a fixed host on port
			// 1. The service name is still passed on.
			if(testMode) {
				SslSocketManager.getInstance().connect(iSystemReference, "microsoft.com", 1, sSslServiceName, this);
			} else {
				SslSocketManager.getInstance().connect(iSystemReference, sTargetAddress, iPortNr, sSslServiceName, this);
			}
		} finally {
			DebugLog.exit();
		}

		return true;
	}

	@Override
	public void IConnectionsSetIgnoreUdpData(boolean bIgnore) {
		// Only stops forwarding to Connections. onUdpData still sends its first-packet statistics.
		ignoreUdpData = bIgnore;
	}

	/**
	 * On a wifi connection this creates and holds a new wifi lock. Otherwise, if wifi is on, it
	 * switches wifi off and records that in wifiDisabledByApp. releaseWifiLock undoes whichever of
	 * the two happened.
	 */
	@Override
	public void acquireWifiLock() {
		DebugLog.enter();

		try {
			WifiManager wifiManager = (WifiManager)appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (getConnectionType() == ConnectionType.connectionTypeWiFi) {
				wifiLock = wifiManager.createWifiLock("wifilock");
				wifiLock.acquire();
			} else {
				DebugLog.log("Currently not connected through Wifi. Wifi is %s", wifiManager.isWifiEnabled() ? "enabled" : "disabled");

				if (wifiManager.isWifiEnabled()) {
					DebugLog.notice("Disabling Wifi....");
					wifiManager.setWifiEnabled(false);
					wifiDisabledByApp = true;
				}
			}
		} finally {
			DebugLog.exit();
		}
	}

	@Override
	public void releaseWifiLock() {
		DebugLog.enter();

		try {
			// A held lock takes priority over re-enabling wifi. The field is then cleared, so the
			// next acquire creates a fresh lock.
			if (wifiLock != null) {
				if (wifiLock.isHeld()) {
					wifiLock.release();
				}
				wifiLock = null;
			} else {
				//wifi has been switched off by us
				if (wifiDisabledByApp) {
					DebugLog.notice("Wifi was disabled by us. Enabling wifi...");
					WifiManager wifiManager = (WifiManager)appContext.getApplicationContext()
							.getSystemService(Context.WIFI_SERVICE);
					wifiManager.setWifiEnabled(true);
					wifiDisabledByApp = false;
				}
			}
		} finally {
			DebugLog.exit();
		}
	}

	@Override
	public void onTcpData(int iSystemReference, byte[] bfData, int iDataLength) {
		// TCP and SSL data go to the same Connections entry point. onSslData does the same.
		Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, bfData, iDataLength);
	}

	@Override
	public void requestFastReconnect() {
		DebugLog.enter();

		try {
			// A fast reconnect is requested only when a data connection is reported available.
			// That check also refreshes the wifi and mobile flags.
			if (IConnectionsIsDataConnectionAvailable()) {
				Diagnostics.instance.write(DiagnosticCategory.Connectivity, "FastReconnect issued, type:"+getConnectionType());
				CLock.getInstance().myLock();
				Connections.getInstance().SetFastReconnect();
				CLock.getInstance().myUnlock();
			}
		} finally {
			DebugLog.exit();
		}
	}

	@Override
	public void onUdpData(int iSystemReference, byte[] bfData, int iDataLength, InetAddress address, int port) {
		// Sends one statistics message for the first packet received during an active call. The
		// flag is reset by UDP close, error and cancel callbacks, so the next call reports again.
		if (BaseActivity.isActive()) {
			if (!firstAudioReceived) {
				firstAudioReceived = true;

				AppLogger.debug("CONNECTION", "[IAsyncUdpConnectionData] First audio package received]");

				String userName = m_oAppUserController.getUserName();
				// BaseActivity.isActive is checked again here. If there is no user name, the flag
				// is still set, so no report is sent for this call at all.
				if (userName != null && BaseActivity.isActive()) {
					final KeyValueDataMessageBuilder keyValueDataMessageBuilder = KeyValueDataMessageBuilder.Create(appContext.getResources().getString(R.string.StatisticsBuilderCategorie_MediaConnection));
					keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Username), userName);
					keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_IpAddress), address.getHostAddress());
					keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Port), port);
					keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Protocol), "UDP");
					keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Status), "Connected");
					keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Reason), "First package received after audio setup, size: " + iDataLength);
					// Release follows Send for each builder, and every statistics block in this
					// class follows that order.
					keyValueDataMessageBuilder.Send();
					keyValueDataMessageBuilder.Release();
				}
			}
		}

		// Forwarding to Connections depends only on ignoreUdpData, not on whether a call is
		// active.
		if (!ignoreUdpData) {
			Connections.getInstance().ConnectionResultUdpConnectionData(iSystemReference, bfData, iDataLength);
		}

	}

	@Override
	public void onUdpDataSent(int iSystemReference, int iDataLength, InetAddress address, int port) {
		// Mirrors onUdpData for the first packet sent. Sent packets are never reported to
		// Connections.
		if (BaseActivity.isActive()) {

			if (!firstAudioSent) {
				firstAudioSent = true;

				AppLogger.debug("CONNECTION", "[IAsyncUdpConnectionSendData] First audio package send]");

				String userName = m_oAppUserController.getUserName();
				if (userName != null && BaseActivity.isActive()) {
					final KeyValueDataMessageBuilder keyValueDataMessageBuilder = KeyValueDataMessageBuilder.Create(appContext.getResources().getString(R.string.StatisticsBuilderCategorie_MediaConnection));
					keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Username), userName);
					keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_IpAddress), address.getHostAddress());
					keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Port), port);
					keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Protocol), "UDP");
					keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Status), "Connected");
					keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Reason), "First package send after audio setup, size: " + iDataLength);
					keyValueDataMessageBuilder.Send();
					keyValueDataMessageBuilder.Release();
				}
			}

			AppLogger.debug("CONNECTION", "IAsyncUdpConnectionSendData - iSystemReference=" + iSystemReference + ", iDataLength=" + iDataLength);
		}
	}

	@Override
	public void onSslData(int iSystemReference, byte[] bfData, int iDataLength) {
		Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, bfData, iDataLength);
	}


	/**
	 * The kind is removed before Connections is told, so a send made from inside that notification
	 * is dropped. The close is reported as eNoError, followed by an analytics event when the
	 * application instance exists.
	 */
	@Override
	public void onTcpConnectionClosed(int iSystemReference) {
		DebugLog.enter();

		try {
			DebugLog.log(this, "IAsyncTcpConnectionClosed - iSystemReference=%d", iSystemReference);

			Diagnostics.instance.write(DiagnosticCategory.Connectivity, String.format(Locale.US, "IAsyncTcpConnectionClosed ref: %d", iSystemReference));
			connectionKinds.remove(iSystemReference);
			Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, ErrorCode.eNoError.getValue(), "");

			final MobileApplication app = MobileApplication.instance;
			if (app != null) {
				app.getAnalytics().sendEvent(appContext.getResources().getString(R.string.AnalyticsCategories_ActiveCall), appContext.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedTCP), appContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
			}
		} finally {
			DebugLog.exit();
		}
	}

	/**
	 * Nothing is reported to Connections for a UDP close. It records analytics, sends statistics
	 * during a call, and clears the first-audio flags so the next call reports its first packets
	 * again.
	 */
	@Override
	public void onUdpConnectionClosed(int iSystemReference, InetAddress address, int port, String reason) {
		DebugLog.enter();

		try {
			DebugLog.log(this, "IAsyncUdpConnectionClosed - iSystemReference=%d", iSystemReference);

			Diagnostics.instance.write(DiagnosticCategory.Connectivity, "IAsyncUdpConnectionClosed ref: " + iSystemReference);
			connectionKinds.remove(iSystemReference);

			final MobileApplication app = MobileApplication.instance;
			if (app != null) {
				app.getAnalytics().sendEvent(appContext.getResources().getString(R.string.AnalyticsCategories_ActiveCall), appContext.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedUDP), appContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
			}

			String userName = m_oAppUserController.getUserName();
			if (userName != null && BaseActivity.isActive()) {
				final KeyValueDataMessageBuilder keyValueDataMessageBuilder = KeyValueDataMessageBuilder.Create(appContext.getResources().getString(R.string.StatisticsBuilderCategorie_MediaConnection));
				keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Username), userName);
				keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_IpAddress), address.getHostAddress());
				keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Port), port);
				keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Protocol), "UDP");
				keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Status), "Not Connected");
				keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Reason), "Connection Closed, " + reason);
				keyValueDataMessageBuilder.Send();
				keyValueDataMessageBuilder.Release();
			}

			firstAudioReceived = false;
			firstAudioSent = false;
		} finally {
			DebugLog.exit();
		}
	}

	@Override
	public void onSslConnectionClosed(int iSystemReference, boolean bExceptionOccured) {
		DebugLog.enter();

		try {
			DebugLog.log(this, "IAsyncSslConnectionClosed - iSystemReference=%d, bExceptionOccured=%d", iSystemReference, (bExceptionOccured ? 1 : 0));

			Diagnostics.instance.write(DiagnosticCategory.Connectivity, String.format(Locale.US, "IAsyncSslConnectionClosed ref:%d", iSystemReference));

			ErrorCode errorCode = ErrorCode.eNoError;
			String sErrorDescription = "";
			// An SSL close caused by an exception is reported as connectionLostError with
			// "Connection lost". Otherwise it is reported as eNoError with an empty description.
			if (bExceptionOccured) {
				errorCode = ErrorCode.connectionLostError;
				sErrorDescription = "Connection lost";
			}

			connectionKinds.remove(iSystemReference);
			Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, errorCode.getValue(), sErrorDescription);

			final MobileApplication app = MobileApplication.instance;
			if (app != null) {
				app.getAnalytics().sendEvent(appContext.getResources().getString(R.string.AnalyticsCategories_ActiveCall), appContext.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedSSL), appContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
			}
		} finally {
			DebugLog.exit();
		}
	}

	@Override
	public void onTcpConnectionError(int iSystemReference, String sError) {
		DebugLog.enter();

		try {
			DebugLog.log(this, "IAsyncTcpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);

			Diagnostics.instance.write(DiagnosticCategory.Connectivity, String.format(Locale.US, "IAsyncTcpConnectionError ref:%d", iSystemReference));
			connectionKinds.remove(iSystemReference);
			// TCP errors go to the dedicated error entry point and are always reported as
			// connectionLostError.
			Connections.getInstance().ConnectionResultTcpSslConnectionError(iSystemReference, 0, ErrorCode.connectionLostError.getValue(), sError);

		} finally {
			DebugLog.exit();
		}
	}

	@Override
	public void onUdpConnectionError(int iSystemReference, InetAddress address, int port, String sError) {
		DebugLog.enter();

		try {
			DebugLog.log(this, "IAsyncUdpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);

			Diagnostics.instance.write(DiagnosticCategory.Connectivity, "IAsyncUdpConnectionError ref: " + iSystemReference + "error: " + sError);

			// A UDP error sends statistics only during a call with a known user. Either way it
			// resets the first-audio flags.
			String userName = m_oAppUserController.getUserName();
			if (userName != null && BaseActivity.isActive()) {
				final KeyValueDataMessageBuilder keyValueDataMessageBuilder = KeyValueDataMessageBuilder.Create(appContext.getResources().getString(R.string.StatisticsBuilderCategorie_MediaConnection));
				keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Username), userName);
				keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_IpAddress), address.getHostAddress());
				keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Port), port);
				keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Protocol), "UDP");
				keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Status), "Not Connected");
				keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Reason), "Connection Error, " + sError);
				keyValueDataMessageBuilder.Send();
				keyValueDataMessageBuilder.Release();
			}

			firstAudioReceived = false;
			firstAudioSent = false;
		} finally {
			DebugLog.exit();
		}
	}

	@Override
	public void onSslConnectionError(int iSystemReference, String sError, boolean bExceptionOccured) {
		DebugLog.enter();

		try {
			DebugLog.log(this, "IAsyncSslConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);

			Diagnostics.instance.write(DiagnosticCategory.Connectivity, String.format(Locale.US, "IAsyncSslConnectionError ref:%d", iSystemReference));
			connectionKinds.remove(iSystemReference);
			// SSL errors are reported to Connections as a close with connectionLostError. TCP
			// errors use the error entry point instead.
			Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, ErrorCode.connectionLostError.getValue(), sError);

		} finally {
			DebugLog.exit();
		}
	}

	/**
	 * A UDP connect is only recorded in diagnostics and statistics. Unlike TCP and SSL,
	 * Connections is not notified.
	 */
	@Override
	public void onUdpConnected(int iSystemReference, InetAddress address, int port) {
		DebugLog.enter();

		try {
			DebugLog.log(this, "IAsyncUdpConnectionConnected - iSystemReference=%d", iSystemReference);

			Diagnostics.instance.write(DiagnosticCategory.Connectivity, "IAsyncUdpConnectionConnected ref: " + iSystemReference);

			String userName = m_oAppUserController.getUserName();
			if (userName != null && BaseActivity.isActive()) {
				final KeyValueDataMessageBuilder keyValueDataMessageBuilder = KeyValueDataMessageBuilder.Create(appContext.getResources().getString(R.string.StatisticsBuilderCategorie_MediaConnection));
				keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Username), userName);
				keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_IpAddress), address.getHostAddress());
				keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Port), port);
				keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Protocol), "UDP");
				keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Status), "Connected");
				keyValueDataMessageBuilder.Send();
				keyValueDataMessageBuilder.Release();
			}
		} finally {
			DebugLog.exit();
		}
	}

	@Override
	public void onTcpConnected(int iSystemReference, String sTargetAddress, int iPortNr) {
		DebugLog.enter();

		try {
			DebugLog.log(this, "IAsyncTcpConnectionConnected - iSystemReference=%d", iSystemReference);
			Diagnostics.instance.write(DiagnosticCategory.Connectivity, String.format(Locale.US, "IAsyncTcpConnectionConnected ref: %d", iSystemReference));
			// The established TCP target is reported through the shared TCP/SSL entry point.
			// onSslConnected below uses the same one.
			Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference, sTargetAddress, iPortNr);
		} finally {
			DebugLog.exit();
		}
	}

	@Override
	public void onSslConnected(int iSystemReference, String sTargetAddress, int iPortNr) {
		DebugLog.enter();

		try {
			DebugLog.log(this, "IAsyncSslConnectionConnected - iSystemReference=%d", iSystemReference);

			Diagnostics.instance.write(DiagnosticCategory.Connectivity, String.format(Locale.US, "IAsyncSslConnectionConnected ref:%d", iSystemReference));
			Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference, sTargetAddress, iPortNr);
		} finally {
			DebugLog.exit();
		}
	}

	@Override
	public void onDnsError(int iSystemReference, String sHostName, String sError) {
		DebugLog.enter();

		try {
			DebugLog.log(this, "IDnsError - iSystemReference=%d, sHostName=%s sError=%s", iSystemReference, sHostName, sError);

			Diagnostics.instance.write(DiagnosticCategory.Connectivity, "IDnsError ->  ref: " + iSystemReference + ", sError: " + sError);
			// DNS failures go straight to Connections with the host name and error text.
			Connections.getInstance().DnsQueryResultError(iSystemReference, sHostName, sError);
		} finally {
			DebugLog.exit();
		}
	}

	@Override
	public void onDnsSuccess(int iSystemReference, String sHostName, String[] ipAddresses) {
		DebugLog.enter();

		try {
			// The trace reads ipAddresses[0], so this expects at least one address. Connections
			// receives the whole array together with its length.
			DebugLog.log(this, "IDnsSucces - iSystemReference=%d, sHostName=%s, sIpAddress=%s", iSystemReference, sHostName, ipAddresses[0]);

			Diagnostics.instance.write(DiagnosticCategory.Connectivity, "IDnsSucces ( ref: " + iSystemReference + ")");
			Connections.getInstance().DnsQueryResultOk(iSystemReference, sHostName, ipAddresses, ipAddresses.length);
		} finally {
			DebugLog.exit();
		}
	}

	/**
	 * Statistics are sent here without the active-call check the other UDP callbacks use, except
	 * for ports 123 and 80. The first-audio flags are reset in every case.
	 */
	@Override
	public void onUdpConnectionCancelled(int iSystemReference, InetAddress address, int port) {
		DebugLog.enter();

		try {
			DebugLog.log(this, "IAsyncUdpConnectionCancelled - iSystemReference=%d", iSystemReference);

			Diagnostics.instance.write(DiagnosticCategory.Connectivity, "IAsyncUdpConnectionCancelled ref: " + iSystemReference);

			String userName = m_oAppUserController.getUserName();
			if (userName != null && port != 123 && port != 80) {
				final KeyValueDataMessageBuilder keyValueDataMessageBuilder = KeyValueDataMessageBuilder.Create(appContext.getResources().getString(R.string.StatisticsBuilderCategorie_MediaConnection));
				keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Username), userName);
				keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_IpAddress), address.getHostAddress());
				keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Port), port);
				keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Protocol), "UDP");
				keyValueDataMessageBuilder.Add(appContext.getResources().getString(R.string.StatisticsBuilderKey_Status), "Cancelled");
				keyValueDataMessageBuilder.Send();
				keyValueDataMessageBuilder.Release();
			}

			firstAudioReceived = false;
			firstAudioSent = false;
		} finally {
			DebugLog.exit();
		}
	}

	/**
	 * Must be called before callbacks that read m_oAppUserController, such as the UDP statistics
	 * blocks and the mail toast.
	 */
	public void setHosts(CallStates oCallController, AppUserControl oAppUserController) {
		m_oCallController = oCallController;
		m_oAppUserController = oAppUserController;
	}

	/**
	 * Switching test mode on aborts the last TCP or SSL connection recorded in systemReference and
	 * drops its entry, so the next start goes to the fixed test target. UDP connections and
	 * switching test mode off are left alone.
	 */
	public void setTestMode(boolean testMode){
		if(testMode){
			ConnectionKind connectionKind = connectionKinds.get(systemReference);

			if (connectionKind != null)
				switch (connectionKind) {
					case eTcp:
						TcpSocketManager.getInstance().abort(systemReference);
						connectionKinds.remove(systemReference);

						break;
					case eSsl:
						SslSocketManager.getInstance().abort(systemReference);
						connectionKinds.remove(systemReference);

						break;
					default:
						break;
				}
		}
		this.testMode = testMode;
	}

	public void start() {
		CLock.getInstance().myLock();
		DebugLog.enter();
		try	{
			final ConnectivityManager connectivityManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

			// The connection snapshot is taken only for a connected or connecting network.
			// Otherwise the type is no internet, the cellular type is unknown and networkType is
			// -1.
			if (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting()) {
				ConnectionType newConnectionType = mapNetworkType(activeNetInfo.getType());
				setConnectionType(newConnectionType);
				String newNetworkType = readNetworkType();
				setCellularNetworkType(newNetworkType);
				networkType = activeNetInfo.getType();
			} else {
				setConnectionType(ConnectionType.connectionTypeNoInternet);
				setCellularNetworkType(Integer.toString(TelephonyManager.NETWORK_TYPE_UNKNOWN));
				networkType = -1;
			}

			// startupPhase is set before the receivers are registered. Broadcasts that arrive
			// right after registration then mark links connected without asking Connections to
			// reconnect.
			startupPhase = true;

			monitorReceiver = new ConnectionMonitor();
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			appContext.registerReceiver(monitorReceiver, intentFilter);
			connectivityReceiver = new ConnectivityReceiver();
			appContext.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

			dataStateListener = new DataStateListener();
			((TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(dataStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

			signalListener = new SignalStrengthListener();
			((TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

			// A missing setting counts as enabled, because the default is 1.
			callRescueEnabled = (MobileApplication.instance.settings.getInt("CallRescueEnabled", 1) == 1);
			AppLogger.info("Connectivity", "[AppConnectivityControl::Start] m_bCallRescueEnabled: " + callRescueEnabled);
		}
		catch(Exception e) {
			AppLogger.error("CONNECTION", "Exception occured: " + e.getMessage());
		} finally {
			DebugLog.exit();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Receivers and telephony listeners are unregistered before the lock is taken. Every tracked
	 * connection is then closed through its own manager and the map is cleared, so later
	 * callbacks find no kind.
	 */
	public void stop() {
		if (monitorReceiver != null) {
			appContext.unregisterReceiver(monitorReceiver);
		}

		if (connectivityReceiver != null) {
			appContext.unregisterReceiver(connectivityReceiver);
		}

		if (dataStateListener != null) {
			((TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(dataStateListener, PhoneStateListener.LISTEN_NONE);
		}

		if (signalListener != null) {
			((TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(signalListener, PhoneStateListener.LISTEN_NONE);
		}

		CLock.getInstance().myLock();
		DebugLog.enter();

		try	{
			// The loop only reads the map. Entries are removed afterwards by clear(), because
			// removing them during the loop would break the iteration.
			for (int systemReference : connectionKinds.keySet()) {
				ConnectionKind connectionKind = connectionKinds.get(systemReference);

				if (connectionKind != null)
					switch (connectionKind) {
						case eTcp:
							TcpSocketManager.getInstance().close(systemReference);

							break;

						case eUdp:
							UdpSocketManager.getInstance().close(systemReference);

							break;

						case eSsl:
							SslSocketManager.getInstance().close(systemReference);

							break;
					}
			}

			connectionKinds.clear();
		}
		finally {
			DebugLog.exit();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Reads the active network on every call and caches the result in m_eInternetConnectionType.
	 * Only connected mobile and wifi links get their own type, and other connected types, ethernet
	 * included, give unknown. acquireWifiLock and IConnectionsGetCurrentInternetConnectionType
	 * rely on it.
	 */
	@Override
	public ConnectionType getConnectionType() {
		final ConnectivityManager manager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			m_eInternetConnectionType = ConnectionType.connectionTypeNoInternet;
			return m_eInternetConnectionType;
		}

		final NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if (networkInfo != null) {
			if (networkInfo.isConnected()) {
				// Check Type from the Network Info
				switch (networkInfo.getType()) {
					case ConnectivityManager.TYPE_MOBILE:
						m_eInternetConnectionType = ConnectionType.connectionTypeCellular;
						break;

					case ConnectivityManager.TYPE_WIFI:
						m_eInternetConnectionType = ConnectionType.connectionTypeWiFi;
						break;

					default:
						m_eInternetConnectionType = ConnectionType.connectionTypeUnknown;
				}

				AppLogger.debug("CONNECTION", "[AppConnectivityControl::GetInternetConnectionType()] ============== --> Type: " + networkInfo.getTypeName()
						+ "(sub: " + networkInfo.getSubtypeName() + "), State: " + networkInfo.getState() + ", details: "
						+ networkInfo.getDetailedState() + ", reason: " + networkInfo.getReason() + ", extra: "
						+ networkInfo.getExtraInfo() + " =====================");
			} else {
				m_eInternetConnectionType = ConnectionType.connectionTypeNoInternet;
			}
		} else {
			m_eInternetConnectionType = ConnectionType.connectionTypeNoInternet;
		}

		AppLogger.info("CONNECTION", "[AppConnectivityControl::GetInternetConnectionType()] m_eInternetConnectionType = " + m_eInternetConnectionType);
		return m_eInternetConnectionType;
	}

	/**
	 * Filled lazily only when neither start() nor DataStateListener has stored a type. That
	 * reading follows the same permission rule as readNetworkType.
	 */
	@Override
	public String getCellularNetworkType() {
		if (m_sNativeCellularNetworkType == null) {
			TelephonyManager telephonyManager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
			m_sNativeCellularNetworkType = Integer.toString((telephonyManager != null) && (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) ? telephonyManager.getNetworkType() : TelephonyManager.NETWORK_TYPE_UNKNOWN);
		}

		return m_sNativeCellularNetworkType;
	}

	public int getSignalStrength(){
		return m_iNativeSignalStrength;
	}

	/**
	 * Used for system services, resources and starting activities.
	 */
	private Context appContext;
	private CallStates m_oCallController;
	private AppUserControl m_oAppUserController;

	private int networkType;
	private boolean callRescueEnabled = false;
	/**
	 * The last known state of each link. They are updated through manageConnection by the
	 * broadcast handler, set by isConnectionAvailable and cleared by
	 * IConnectionsIsDataConnectionAvailable, and manageConnection reads each to decide about the
	 * other link.
	 */
	private boolean wifiConnected = false, mobileConnected = false;
	/**
	 * True from start() until the first handled broadcast with network info. While set, links are
	 * marked connected without a reconnect request.
	 */
	private boolean startupPhase = false;
	private boolean reconnectPending = false;
	/**
	 * Make sure only the first UDP packet received and the first sent during a call produce
	 * statistics. The UDP close, error and cancel callbacks reset both.
	 */
	private boolean firstAudioReceived = false;
	private boolean firstAudioSent = false;

	private ConnectionMonitor monitorReceiver;
	private ConnectivityReceiver connectivityReceiver;

	private ConnectionType m_eInternetConnectionType = ConnectionType.connectionTypeUnknown;
	private String m_sNativeCellularNetworkType;
	private int m_iNativeSignalStrength;
	/**
	 * The last reference given to a TCP or SSL start. setTestMode uses it to abort that
	 * connection.
	 */
	private int systemReference;
	private boolean testMode;

	private DataStateListener dataStateListener = null;
	private SignalStrengthListener signalListener = null;

	/**
	 * Maps each open system reference to its socket kind. Entries are added when a connection
	 * starts, removed on cancel, close and TCP or SSL error callbacks, and cleared by stop().
	 */
	private HashMap<Integer, ConnectionKind> connectionKinds = new HashMap<Integer, ConnectionKind>();
	private boolean ignoreUdpData = false;

	/**
	 * Non-null only between an acquire on a wifi connection and the next release.
	 */
	private WifiManager.WifiLock wifiLock = null;

	// Set when the app switched wifi off itself, so it can be switched on again
	private boolean wifiDisabledByApp = false;

	/**
	 * Running mail tasks by system reference
	 */
	Map<Integer, MailSender> mailSenders = new HashMap<Integer, MailSender>();
}
