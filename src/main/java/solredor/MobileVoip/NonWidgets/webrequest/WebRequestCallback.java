package solredor.MobileVoip.NonWidgets.webrequest;

/**
 * Result of a WebRequestManager request, delivered on the request's own thread.
 */
public interface WebRequestCallback {
	/**
	 * @param iHttpErrorCode the HTTP status, -1 when no HTTP answer came
	 * @param bfData the body (also of an error answer), empty when there is none
	 * @param sHostUrl the URL of the host that answered
	 */
	void onResult(int dwSystemReference, int iHttpErrorCode, byte[] bfData, int iDataLength, String sHostUrl);
}
