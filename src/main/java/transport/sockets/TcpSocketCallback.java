package transport.sockets;

/**
 * Results of a TcpSocketManager connection, delivered on the connection's own thread.
 */
public interface TcpSocketCallback {
	void onTcpConnected(int iSystemReference, String sTargetAddress, int iPortNr);

	void onTcpData(int iSystemReference, byte[] bfData, int iDataLength);

	/** The peer closed the connection. */
	void onTcpConnectionClosed(int iSystemReference);

	/**
	 * Covers both a failed connect and a connection broken after onTcpConnected.
	 */
	void onTcpConnectionError(int iSystemReference, String sError);
}
