package transport.sockets;

/**
 * Results of an SslSocketManager connection, delivered on the connection's own thread.
 */
public interface SslSocketCallback {
	/**
	 * sTargetAddress is the host connected to, not the service name.
	 */
	void onSslConnected(int iSystemReference, String sTargetAddress, int iPortNr);

	/**
	 * bfData is a fresh array of exactly iDataLength bytes.
	 */
	void onSslData(int iSystemReference, byte[] bfData, int iDataLength);

	/** The connection ended; bExceptionOccured is false when the peer closed it. */
	void onSslConnectionClosed(int iSystemReference, boolean bExceptionOccured);

	/** Connecting failed; bExceptionOccured is false when the server's certificate does not name the service. */
	void onSslConnectionError(int iSystemReference, String sError, boolean bExceptionOccured);
}
