/*
 * Runs each GET or POST on a new thread and keeps it in a shared map under its system reference
 * until it ends; only a request still in that map calls back. A POST to several domains tries them
 * in order and stops at the first HTTP status of any value. cancel removes the entry and drops the
 * open connection. A new request under the same reference displaces the old one, which then ends
 * without a callback.
 */
package solredor.MobileVoip.NonWidgets.webrequest;

import app.communication.logging.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HTTP(S) requests by system reference over HttpURLConnection, each on its own thread. A
 * cancelled request reports nothing.
 */
public class WebRequestManager {
	private static final WebRequestManager instance = new WebRequestManager();

	/**
	 * Concurrent because callers add and cancel on their own threads while each request thread
	 * removes its own entry; put replaces an older request of the same reference.
	 */
	private final Map<Integer, Request> requests = new ConcurrentHashMap<Integer, Request>();

	public static WebRequestManager getInstance() {
		return instance;
	}

	/** GET of url. */
	public void start(int systemReference, String url, WebRequestCallback callback) {
		run(new Request(systemReference, callback, new String[] {url}, null, null));
	}

	/** POST of body to url. */
	public void startPost(int systemReference, String url, byte[] body, WebRequestCallback callback) {
		run(new Request(systemReference, callback, new String[] {url}, null, body));
	}

	/**
	 * POST of body to relativeUrl on each domain in turn, until one answers; the answer names that
	 * domain.
	 */
	public void startDomainFrontPost(int systemReference, boolean useHttps, List<String> domains, String relativeUrl, byte[] body, WebRequestCallback callback) {
		String[] hosts = new String[domains.size()];
		String[] urls = new String[domains.size()];
		for (int i = 0; i < hosts.length; i++) {
			hosts[i] = (useHttps ? "https://" : "http://") + domains.get(i);
			urls[i] = hosts[i] + (relativeUrl.startsWith("/") ? "" : "/") + relativeUrl;
		}
		// A null body becomes an empty one, so this is always a POST; an empty domain list gives a
		// callback with -1 and an empty host.
		run(new Request(systemReference, callback, urls, hosts, (body != null) ? body : new byte[0]));
	}

	public void cancel(int systemReference) {
		Request request = requests.remove(systemReference);
		if (request != null) {
			request.cancel();
		}
	}

	private void run(Request request) {
		// The entry must exist before the thread starts, since run checks it before each attempt.
		requests.put(request.systemReference, request);
		new Thread(request, "WebRequest-" + request.systemReference).start();
	}

	private class Request implements Runnable {
		final int systemReference;
		final WebRequestCallback callback;
		final String[] urls;
		final String[] hosts;
		final byte[] body;
		private volatile HttpURLConnection connection;

		/** hosts: what to report for each url (the url itself when null); body: null for a GET */
		Request(int systemReference, WebRequestCallback callback, String[] urls, String[] hosts, byte[] body) {
			this.systemReference = systemReference;
			this.callback = callback;
			this.urls = urls;
			this.hosts = hosts;
			this.body = body;
		}

		void cancel() {
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		@Override
		public void run() {
			int code = -1;
			byte[] data = new byte[0];
			String host = "";
			// A status of any code, even 500, ends the list; so does losing the entry to cancel or
			// to a newer request under the same reference.
			for (int i = 0; i < urls.length && code == -1 && requests.get(systemReference) == this; i++) {
				host = (hosts != null) ? hosts[i] : urls[i];
				connection = null;
				try {
					connection = (HttpURLConnection) new URL(urls[i]).openConnection();
					if (body != null) {
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.setFixedLengthStreamingMode(body.length);
						OutputStream out = connection.getOutputStream();
						out.write(body);
						out.close();
					}
					code = connection.getResponseCode();
					// From 400 on, the body comes from the error stream, which may be null; that
					// gives an empty body.
					InputStream in = (code >= 400) ? connection.getErrorStream() : connection.getInputStream();
					data = (in != null) ? readAll(in) : new byte[0];
				} catch (IOException e) {
					AppLogger.warning("WebRequest", "ref " + systemReference + " " + urls[i] + ": " + e);
				} finally {
					// Disconnects after every attempt; called from cancel(), the same disconnect
					// makes a blocked attempt fail with an IOException.
					cancel();
				}
			}
			// remove(key, value) succeeds only while this request still owns the reference, so a
			// cancelled or displaced request reports nothing.
			if (requests.remove(systemReference, this)) {
				callback.onResult(systemReference, code, data, data.length, host);
			}
		}

		private byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		}
	}
}
