package transport.sockets;

import app.communication.logging.AppLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One stream connection (TCP or TLS): connects and reads on its own thread, writes the queued
 * data on a second one. After close() or abort() no result is reported any more.
 */
abstract class StreamConnection implements Runnable {
	/**
	 * Compared by identity, so an empty array queued by a caller is written, not taken as the end.
	 */
	private static final byte[] CLOSE = new byte[0];

	final int systemReference;
	final String host;
	final int port;

	private final LinkedBlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<byte[]>();
	private volatile Socket socket;
	private volatile boolean stopped = false;
	private Runnable onEnd;

	StreamConnection(int systemReference, String host, int port) {
		this.systemReference = systemReference;
		this.host = host;
		this.port = port;
	}

	/** Turns the connected plain socket into the one to read and write (TLS wraps it here). */
	abstract Socket wrap(Socket plain) throws IOException;

	/** The socket is ready; returns false when the connection must not be used (it is then closed). */
	abstract boolean connected(Socket socket);

	abstract void data(byte[] data, int length);

	/** Connecting failed. */
	abstract void failed(String error);

	/** The connection broke after it was up. */
	abstract void lost(String error);

	abstract void closedByPeer();

	void start(Runnable onEnd) {
		this.onEnd = onEnd;
		new Thread(this, "StreamConnection-" + systemReference).start();
	}

	void send(byte[] data) {
		sendQueue.offer(data);
	}

	/** Sends what is queued, then closes. */
	void close() {
		stopped = true;
		sendQueue.offer(CLOSE);
		// Before the connection is up there is nothing to flush, so closing becomes an abort.
		if (!(socket != null && socket.isConnected())) {
			abort();
		}
	}

	/** Closes at once; queued data is dropped. */
	void abort() {
		stopped = true;
		sendQueue.clear();
		sendQueue.offer(CLOSE);
		closeSocket();
	}

	private void closeSocket() {
		Socket s = socket;
		try {
			if (s != null) {
				s.close();
			}
		} catch (IOException e) {
			AppLogger.warning("SOCKET", "close ref " + systemReference + ": " + e);
		}
	}

	@Override
	public void run() {
		try {
			Socket plain = new Socket();
			// Published before connect, so abort() on another thread can close it and end a
			// blocking connect.
			socket = plain;
			InputStream in;
			try {
				plain.connect(new InetSocketAddress(host, port));
				socket = wrap(plain);
				in = socket.getInputStream();
			} catch (IOException e) {
				closeSocket();
				// A failure after close() or abort() is expected and not reported.
				if (!stopped) {
					failed(e.toString());
				}
				return;
			}
			// A stopped connection is never announced. A false from connected() closes it with no
			// further report.
			if (stopped || !connected(socket)) {
				closeSocket();
				return;
			}

			new Thread(new Runnable() {
				@Override
				public void run() {
					writeLoop();
				}
			}, "StreamConnection-send-" + systemReference).start();

			byte[] buffer = new byte[16384];
			try {
				while (true) {
					int n = in.read(buffer);
					if (n < 0) {
						if (!stopped) {
							closedByPeer();
						}
						break;
					}
					// Each chunk is copied, so the buffer can be reused for the next read.
					if (n > 0 && !stopped) {
						data(Arrays.copyOf(buffer, n), n);
					}
				}
			} catch (IOException e) {
				if (!stopped) {
					lost(e.toString());
				}
			}
			stopped = true;
			sendQueue.offer(CLOSE);
			closeSocket();
		} finally {
			// Runs on every path, so the manager always drops this connection once its thread
			// ends.
			onEnd.run();
		}
	}

	private void writeLoop() {
		try {
			OutputStream out = socket.getOutputStream();
			while (true) {
				byte[] data = sendQueue.take();
				if (data == CLOSE) {
					break;
				}
				out.write(data);
				out.flush();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			AppLogger.warning("SOCKET", "send ref " + systemReference + ": " + e);
		}
		// Closing makes the reading thread end; it reports a loss unless close() was asked for.
		closeSocket();
	}
}
