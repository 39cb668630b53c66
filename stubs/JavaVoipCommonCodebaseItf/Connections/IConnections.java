/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * The app's transport, which the engine uses for its network traffic (sockets, DNS, web requests,
 * mail) and to learn the state of the device's network. Results go back through Connections.
 */
package JavaVoipCommonCodebaseItf.Connections;

import java.util.List;

public interface IConnections {

    String IConnectionsGetCurrentWifiSsid();

    String IConnectionsGetCurrentWifiBssid();

    String IConnectionsGetCurrentNetworkCountryIso();

    String IConnectionsGetCurrentSimCountryIso();

    String IConnectionsGetCurrentNetworkCountryOperator();

    String IConnectionsGetCurrentSimCountryOperator();

    boolean IConnectionsIsRoaming();

    void IConnectionsCancelDnsQuery(int iSystemReference);

    int IConnectionsGetCurrentInternetConnectionType();

    String IConnectionsGetCurrentNativeCellularNetworkType();

    int IConnectionsGetSignalStrength();

    boolean IConnectionsIsAppInBackground();

    boolean IConnectionsIsDataConnectionAvailable();

    void IConnectionsSendData(int iSystemReference, byte[] bfData, int iDataLength);

    boolean IConnectionsStartUdpConnection(int iSystemReference, String sTargetAddress, int iPortNr);

    boolean IConnectionsStartTcpConnection(int iSystemReference, String sTargetAddress, int iPortNr);

    boolean IConnectionsCancelConnection(int iSystemReference);

    boolean IConnectionsDnsQuery(int iSystemReference, String sTargetName);

    String IConnectionsDnsSystemGetDnsServerIpAddresses();

    boolean IConnectionsStartMail(int iSystemReference, String sRecipient, String sSubject, String sBody);

    void IConnectionsCancelMail(int iSystemReference);

    boolean IConnectionsStartWebRequest(int iSystemReference, String sUrl);

    boolean IConnectionsStartWebRequestPost(int iSystemReference, String sUrl, byte[] additionalSend);

    boolean IConnectionsStartWebRequestDomainFrontPost(int iSystemReference, boolean bUseHttps, List<String> domainList, String relativeUrl, byte[] additionalSend);

    void IConnectionsCancelWebRequest(int iSystemReference);

    boolean IConnectionsStartSslConnection(int iSystemReference, String sTargetAddress, int iPortNr, String sSslServiceName);

    void IConnectionsSetIgnoreUdpData(boolean bIgnore);
}
