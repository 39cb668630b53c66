/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * Results of the app's transport (IConnections) come back here. The stand-in opens no connections,
 * DNS queries, web requests or mails through the app, so every result names a reference it does
 * not know and is dropped. A reconnect request logs on again after a lost connection.
 */
package JavaVoipCommonCodebaseItf.Connections;

import android.util.Log;

import JavaVoipCommonCodebaseItf.Engine;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

public class Connections {

    private static final Connections instance = new Connections();

    public static Connections getInstance() {
        return instance;
    }

    public void ReconnectRequest() {
        IUserAccount.UserState state = Engine.getInstance().getUserState();
        if (state == IUserAccount.UserState.NoInternet || state == IUserAccount.UserState.Disconnected) {
            UserAccount.getInstance().StartLogin(UserAccount.getInstance().GetCurrentUserName());
        }
    }

    public void SetFastReconnect() {
        ReconnectRequest();
    }

    public void ConnectionResultTcpSslConnectionConnected(int iSystemReference, String sTargetAddress, int iPortNr) {
        drop("connected", iSystemReference);
    }

    public void ConnectionResultTcpSslConnectionData(int iSystemReference, byte[] bfData, int iDataLength) {
        drop("data", iSystemReference);
    }

    public void ConnectionResultTcpSslConnectionClosed(int iSystemReference, int iErrorCode, String sError) {
        drop("closed", iSystemReference);
    }

    public void ConnectionResultTcpSslConnectionError(int iSystemReference, int iError, int iErrorCode, String sError) {
        drop("error", iSystemReference);
    }

    public void ConnectionResultUdpConnectionData(int iSystemReference, byte[] bfData, int iDataLength) {
        drop("udp data", iSystemReference);
    }

    public void ConnectionResultWebResponseData(int iSystemReference, int iHttpResult, byte[] bfData, int iDataLength, String sHostUrl) {
        drop("web response", iSystemReference);
    }

    public void DnsQueryResultOk(int iSystemReference, String sHostName, String[] saIpAddresses, int iCount) {
        drop("dns", iSystemReference);
    }

    public void DnsQueryResultError(int iSystemReference, String sHostName, String sError) {
        drop("dns error", iSystemReference);
    }

    public void ConnectionMailResultOk(int iSystemReference) {
        drop("mail", iSystemReference);
    }

    public void ConnectionMailResultError(int iSystemReference, String sError) {
        drop("mail error", iSystemReference);
    }

    private void drop(String what, int iSystemReference) {
        Log.w("VoipEngine", "transport " + what + " for unknown reference " + iSystemReference);
    }
}
