package app.communication.control;

import JavaVoipCommonCodebaseItf.Connections.IConnections;

import shared.MobileVoip.ConnectionType;

import transport.sockets.DnsResolverCallback;
import transport.sockets.SslSocketCallback;
import transport.sockets.TcpSocketCallback;
import transport.sockets.UdpSocketCallback;

/**
 * The transport the engine asks for (IConnections), the results of the sockets and DNS queries it
 * starts, and the network state the app itself reads.
 */
public interface ConnectionsCallback extends IConnections, TcpSocketCallback, UdpSocketCallback, SslSocketCallback, DnsResolverCallback {
	/**
	 * Pair every acquire with releaseWifiLock; the two bracket the time Wi-Fi must stay awake.
	 */
	void acquireWifiLock();

	void releaseWifiLock();

	/** Asks the engine for a fast reconnect when a data connection is available. */
	void requestFastReconnect();

	ConnectionType getConnectionType();

	/** The TelephonyManager network type as a decimal string. */
	String getCellularNetworkType();
}
