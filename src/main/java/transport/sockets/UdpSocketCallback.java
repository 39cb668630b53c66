package transport.sockets;

import java.net.InetAddress;

/**
 * Results of a UdpSocketManager connection, delivered on the connection's own threads.
 */
public interface UdpSocketCallback {
	void onUdpConnected(int iSystemReference, InetAddress address, int port);

	/**
	 * address and port are the datagram's sender.
	 */
	void onUdpData(int iSystemReference, byte[] bfData, int iDataLength, InetAddress address, int port);

	void onUdpDataSent(int iSystemReference, int iDataLength, InetAddress address, int port);

	/** Receiving ended without close(). */
	void onUdpConnectionClosed(int iSystemReference, InetAddress address, int port, String reason);

	/**
	 * address is null when the host could not be resolved. After a send error the connection stays
	 * open.
	 */
	void onUdpConnectionError(int iSystemReference, InetAddress address, int port, String sError);

	/** The connection ended through close(). */
	void onUdpConnectionCancelled(int iSystemReference, InetAddress address, int port);
}
