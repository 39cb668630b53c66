/*
 * Opens plain TCP connections through the StreamConnection threads of StreamSocketManager and maps
 * their events to TcpSocketCallback calls. send, close and abort are inherited.
 */
package transport.sockets;

import java.net.Socket;

/**
 * TCP connections of the engine, one thread pair per connection.
 */
public class TcpSocketManager extends StreamSocketManager {
	private static final TcpSocketManager instance = new TcpSocketManager();

	public static TcpSocketManager getInstance() {
		return instance;
	}

	public void connect(int systemReference, final String host, final int port, final TcpSocketCallback callback) {
		open(new StreamConnection(systemReference, host, port) {
			@Override
			Socket wrap(Socket plain) {
				// The connected plain socket is read and written as is.
				return plain;
			}

			@Override
			boolean connected(Socket socket) {
				callback.onTcpConnected(systemReference, host, port);
				// A TCP connection is never refused once connected, unlike the TLS check in
				// SslSocketManager.
				return true;
			}

			@Override
			void data(byte[] data, int length) {
				callback.onTcpData(systemReference, data, length);
			}

			@Override
			void failed(String error) {
				callback.onTcpConnectionError(systemReference, error);
			}

			@Override
			void lost(String error) {
				// A failure to connect and a connection lost after it was up both arrive as
				// onTcpConnectionError; only a close by the peer reaches onTcpConnectionClosed.
				callback.onTcpConnectionError(systemReference, error);
			}

			@Override
			void closedByPeer() {
				callback.onTcpConnectionClosed(systemReference);
			}
		});
	}
}
