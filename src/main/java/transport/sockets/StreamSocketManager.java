package transport.sockets;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The open stream connections by system reference; a connection leaves the table when it ends or
 * is closed.
 */
abstract class StreamSocketManager {
	private final Map<Integer, StreamConnection> connections = new ConcurrentHashMap<Integer, StreamConnection>();

	void open(final StreamConnection connection) {
		// Reusing a reference aborts the older connection, which then reports nothing.
		StreamConnection previous = connections.put(connection.systemReference, connection);
		if (previous != null) {
			previous.abort();
		}
		connection.start(new Runnable() {
			@Override
			public void run() {
				// Removes only this connection, never a newer one under the same reference.
				connections.remove(connection.systemReference, connection);
			}
		});
	}

	public void send(int systemReference, byte[] data) {
		StreamConnection connection = connections.get(systemReference);
		// Data for an unknown or ended reference is dropped.
		if (connection != null) {
			connection.send(data);
		}
	}

	/** Sends what is queued, then closes the connection; nothing is reported. */
	public void close(int systemReference) {
		// Removed first, so later sends to this reference are dropped.
		StreamConnection connection = connections.remove(systemReference);
		if (connection != null) {
			connection.close();
		}
	}

	/** Closes the connection at once, dropping what is queued; nothing is reported. */
	public void abort(int systemReference) {
		StreamConnection connection = connections.remove(systemReference);
		if (connection != null) {
			connection.abort();
		}
	}
}
