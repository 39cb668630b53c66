package transport.sockets;

/**
 * Result of a DnsResolver query, delivered on the query's own thread.
 */
public interface DnsResolverCallback {
	/**
	 * ipAddresses holds one address literal per resolved address.
	 */
	void onDnsSuccess(int iSystemReference, String sHostName, String[] ipAddresses);

	/**
	 * sError is the text of the lookup's exception.
	 */
	void onDnsError(int iSystemReference, String sHostName, String sError);
}
