package transport.sockets;

import java.io.IOException;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * TLS connections of the engine: TCP, then a handshake with the default SSLContext, then the
 * server's certificate is checked against the service name.
 */
public class SslSocketManager extends StreamSocketManager {
	private static final SslSocketManager instance = new SslSocketManager();

	public static SslSocketManager getInstance() {
		return instance;
	}

	/**
	 * @param serviceName the server name sent in the handshake and required in the certificate;
	 *                    the host when empty
	 */
	public void connect(int systemReference, final String host, final int port, String serviceName, final SslSocketCallback callback) {
		// A null or empty service name falls back to the host, for both SNI and the certificate
		// check.
		final String name = (serviceName == null || serviceName.isEmpty()) ? host : serviceName;
		open(new StreamConnection(systemReference, host, port) {
			@Override
			Socket wrap(Socket plain) throws IOException {
				try {
					// autoClose is true, so closing the TLS socket also closes the plain one.
					SSLSocket ssl = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket(plain, name, port, true);
					// Handshaking here makes a handshake failure a connect failure through
					// failed(), rather than a loss on the first read.
					ssl.startHandshake();
					return ssl;
				} catch (NoSuchAlgorithmException e) {
					throw new IOException(e);
				}
			}

			@Override
			boolean connected(Socket socket) {
				// An SSLSocket checks the certificate chain but not the name, so the default
				// verifier checks the name here.
				if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(name, ((SSLSocket) socket).getSession())) {
					callback.onSslConnectionError(systemReference, "Certificate does not match " + name, false);
					return false;
				}
				callback.onSslConnected(systemReference, host, port);
				return true;
			}

			@Override
			void data(byte[] data, int length) {
				callback.onSslData(systemReference, data, length);
			}

			@Override
			void failed(String error) {
				callback.onSslConnectionError(systemReference, error, true);
			}

			@Override
			void lost(String error) {
				callback.onSslConnectionClosed(systemReference, true);
			}

			@Override
			void closedByPeer() {
				callback.onSslConnectionClosed(systemReference, false);
			}
		});
	}
}
