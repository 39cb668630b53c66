/*
 * Resolves host names on a new thread for each query and reports the addresses or the error to a
 * DnsResolverCallback, keyed by an integer reference the caller chooses. Query, cancel and the
 * worker threads share a map from reference to thread. A worker reports only if it can still
 * remove its own entry, so cancel, or a newer query under the same reference, silences the older
 * thread. The class also lists the active network's DNS servers.
 */
package transport.sockets;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import shared.MobileVoip.MobileApplication;

/**
 * Host-name lookups of the engine through the system resolver, each on its own thread.
 */
public class DnsResolver {
	private static final DnsResolver instance = new DnsResolver();

	/** The running queries; a query that is no longer here was cancelled and reports nothing. */
	private final Map<Integer, Thread> queries = new ConcurrentHashMap<Integer, Thread>();

	public static DnsResolver getInstance() {
		return instance;
	}

	public void query(final int systemReference, final String hostName, final DnsResolverCallback callback) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String[] ipAddresses = null;
				String error = null;
				try {
					InetAddress[] addresses = InetAddress.getAllByName(hostName);
					ipAddresses = new String[addresses.length];
					for (int i = 0; i < addresses.length; i++) {
						ipAddresses[i] = addresses[i].getHostAddress();
					}
				} catch (UnknownHostException e) {
					// Only UnknownHostException is caught; in that case ipAddresses stays null and
					// the error branch below reports this text.
					error = e.toString();
				}
				// The two-argument remove succeeds only if this very thread is still mapped, so a
				// cancelled or replaced query drops its result.
				if (queries.remove(systemReference, Thread.currentThread())) {
					if (ipAddresses != null) {
						callback.onDnsSuccess(systemReference, hostName, ipAddresses);
					} else {
						callback.onDnsError(systemReference, hostName, error);
					}
				}
			}
		}, "DnsQuery-" + systemReference);
		// The entry goes in before the thread starts. Otherwise a fast lookup could finish first,
		// find no entry and report nothing.
		queries.put(systemReference, thread);
		thread.start();
	}

	/**
	 * The lookup thread is not stopped; it runs to the end, and its result is discarded.
	 */
	public void cancel(int systemReference) {
		queries.remove(systemReference);
	}

	/** @return the DNS servers of the active network, comma-separated; empty when unknown */
	public String getDnsServerIpAddresses() {
		StringBuilder servers = new StringBuilder();
		// getActiveNetwork needs API 23, so older devices always get an empty string.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ConnectivityManager manager = (ConnectivityManager) MobileApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
			Network network = manager.getActiveNetwork();
			LinkProperties properties = (network != null) ? manager.getLinkProperties(network) : null;
			if (properties != null) {
				for (InetAddress server : properties.getDnsServers()) {
					if (servers.length() > 0) {
						servers.append(',');
					}
					servers.append(server.getHostAddress());
				}
			}
		}
		return servers.toString();
	}
}
