/*
 * Keeps one UdpConnection for each caller reference in a concurrent map. connect closes any
 * previous connection under that reference, then starts a thread that resolves the host, connects
 * a DatagramSocket and reads datagrams. Once connected, that thread starts a second one that
 * drains sendQueue, which send fills. close removes the entry and closes the socket, which ends
 * the receive loop. A connection that ends removes itself too, but only while it is still the
 * mapped one.
 */
package transport.sockets;

import app.communication.logging.AppLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * UDP "connections" of the engine: a datagram socket connected to one peer, receiving on its own
 * thread and sending the queued datagrams on a second one.
 */
public class UdpSocketManager {
	private static final UdpSocketManager instance = new UdpSocketManager();

	private final Map<Integer, UdpConnection> connections = new ConcurrentHashMap<Integer, UdpConnection>();

	public static UdpSocketManager getInstance() {
		return instance;
	}

	public void connect(int systemReference, String host, int port, UdpSocketCallback callback) {
		UdpConnection connection = new UdpConnection(systemReference, host, port, callback);
		UdpConnection previous = connections.put(systemReference, connection);
		if (previous != null) {
			previous.close();
		}
		// The thread starts only after the map holds the new connection, so sends made right after
		// connect are queued for it.
		new Thread(connection, "UdpConnection-" + systemReference).start();
	}

	public void send(int systemReference, byte[] data) {
		UdpConnection connection = connections.get(systemReference);
		if (connection != null) {
			connection.sendQueue.offer(data);
		}
	}

	/** Ends the connection; it reports onUdpConnectionCancelled once its thread has stopped. */
	public void close(int systemReference) {
		UdpConnection connection = connections.remove(systemReference);
		if (connection != null) {
			connection.close();
		}
	}

	private class UdpConnection implements Runnable {
		/**
		 * STOP is checked by identity, so an empty datagram from a caller, being another array, is
		 * still sent.
		 */
		private final byte[] STOP = new byte[0];

		final int systemReference;
		final String host;
		final int port;
		final UdpSocketCallback callback;
		final LinkedBlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<byte[]>();
		private volatile DatagramSocket socket;
		private volatile boolean closed = false;
		private InetAddress address;

		UdpConnection(int systemReference, String host, int port, UdpSocketCallback callback) {
			this.systemReference = systemReference;
			this.host = host;
			this.port = port;
			this.callback = callback;
		}

		void close() {
			// The flag is set before the socket is closed, so the threads that fail afterwards
			// report cancellation instead of an error or a close. If run has not yet created the
			// socket, the check after connecting catches it.
			closed = true;
			sendQueue.offer(STOP);
			DatagramSocket s = socket;
			if (s != null) {
				s.close();
			}
		}

		@Override
		public void run() {
			try {
				address = InetAddress.getByName(host);
				socket = new DatagramSocket();
				socket.connect(address, port);
			} catch (IOException e) {
				if (socket != null) {
					socket.close();
				}
				// The two-argument remove leaves a newer connection under the same reference in
				// place.
				connections.remove(systemReference, this);
				if (!closed) {
					callback.onUdpConnectionError(systemReference, address, port, e.toString());
				}
				return;
			}
			if (closed) {
				socket.close();
				callback.onUdpConnectionCancelled(systemReference, address, port);
				return;
			}
			callback.onUdpConnected(systemReference, address, port);

			new Thread(new Runnable() {
				@Override
				public void run() {
					sendLoop();
				}
			}, "UdpConnection-send-" + systemReference).start();

			byte[] buffer = new byte[65536];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				while (true) {
					// receive shrinks the packet length to the last datagram's size. Without this
					// reset, after a 20-byte datagram a 100-byte one would be cut to 20 bytes.
					packet.setLength(buffer.length);
					socket.receive(packet);
					// The shared buffer is reused for every datagram, so the callback gets its own
					// copy.
					callback.onUdpData(systemReference, Arrays.copyOf(buffer, packet.getLength()), packet.getLength(), packet.getAddress(), packet.getPort());
				}
			} catch (IOException e) {
				socket.close();
				// STOP ends the send thread, which would otherwise block forever on take.
				sendQueue.offer(STOP);
				connections.remove(systemReference, this);
				if (closed) {
					callback.onUdpConnectionCancelled(systemReference, address, port);
				} else {
					callback.onUdpConnectionClosed(systemReference, address, port, e.toString());
				}
			}
		}

		private void sendLoop() {
			try {
				while (true) {
					byte[] data = sendQueue.take();
					if (data == STOP) {
						return;
					}
					try {
						// The packet carries no address; the connected socket sends it to its
						// peer.
						socket.send(new DatagramPacket(data, data.length));
						callback.onUdpDataSent(systemReference, data.length, address, port);
					} catch (IOException e) {
						// Send failures after close are silent. Any other failure is reported for
						// that datagram, and the loop goes on with the next one.
						if (closed) {
							return;
						}
						AppLogger.warning("SOCKET", "udp send ref " + systemReference + ": " + e);
						callback.onUdpConnectionError(systemReference, address, port, e.toString());
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
