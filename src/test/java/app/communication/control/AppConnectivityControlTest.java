/*
 * Tests AppConnectivityControl under Robolectric by sending its IConnections* requests to real
 * sockets and DNS on the loopback address. A subclass records each callback into a blocking queue
 * after the normal handling has run. Each test issues requests and then pulls events in order with
 * next(). next() waits up to ten seconds and returns "timeout" when nothing arrives, so a missing
 * callback fails as a mismatched string instead of hanging. setUp builds a fresh control joined to
 * the application's controls, and tearDown stops it unless the test already did. The last tests
 * swap the active network through the ConnectivityManager shadow, count connectivity receivers,
 * and fake a chooser activity to catch the mail intent.
 */
package app.communication.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import shared.MobileVoip.ConnectionType;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * The engine's transport requests (IConnections*) reach sockets and DNS on this machine and their
 * results come back through AppConnectivityControl's callbacks (and from there to Connections).
 * Servers are opened by the test on 127.0.0.1 only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppConnectivityControlTest {
    /**
     * Resolved once for the whole class. A literal address needs no name lookup, and servers bound
     * to it accept only connections made on this machine.
     */
    private static final InetAddress LOCALHOST = loopback();

    /**
     * Written by the control's callback threads and read by the test thread. The blocking queue
     * keeps events in arrival order and lets next() wait for them.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private MobileApplication app;
    private AppConnectivityControl control;
    /**
     * Set by a test that calls stop() itself, so tearDown does not stop the control a second time.
     */
    private boolean stopped = false;

    /**
     * Wraps the checked exception so the static field initializer can use this method. A failure
     * surfaces as an IllegalStateException when the class loads.
     */
    private static InetAddress loopback() {
        try {
            return InetAddress.getByName("127.0.0.1");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's transport, recording each result once it has gone on to the engine. */
    private class RecordingControl extends AppConnectivityControl {
        /**
         * Passes the application context straight through. Nothing is recorded until one of the
         * overridden callbacks runs.
         */
        RecordingControl(Context context) {
            super(context);
        }

        /**
         * Every override calls super first and only then queues its event. A test that has seen an
         * event therefore knows the control had already handled that result.
         */
        @Override public void onTcpConnected(int ref, String host, int port) { super.onTcpConnected(ref, host, port); events.add("tcp connected " + ref); }
        /**
         * Only the first length bytes are decoded, because the buffer handed over may be larger
         * than the data received.
         */
        @Override public void onTcpData(int ref, byte[] data, int length) { super.onTcpData(ref, data, length); events.add("tcp data " + ref + " " + new String(data, 0, length)); }
        @Override public void onTcpConnectionClosed(int ref) { super.onTcpConnectionClosed(ref); events.add("tcp closed " + ref); }
        @Override public void onTcpConnectionError(int ref, String error) { super.onTcpConnectionError(ref, error); events.add("tcp error " + ref); }
        @Override public void onUdpConnected(int ref, InetAddress address, int port) { super.onUdpConnected(ref, address, port); events.add("udp connected " + ref); }
        /**
         * Received datagrams are decoded the same way. For example, a 9-byte reply "echo:ping"
         * becomes "udp data 13 echo:ping".
         */
        @Override public void onUdpData(int ref, byte[] data, int length, InetAddress address, int port) { super.onUdpData(ref, data, length, address, port); events.add("udp data " + ref + " " + new String(data, 0, length)); }
        @Override public void onUdpDataSent(int ref, int length, InetAddress address, int port) { super.onUdpDataSent(ref, length, address, port); events.add("udp sent " + ref + " " + length); }
        @Override public void onUdpConnectionCancelled(int ref, InetAddress address, int port) { super.onUdpConnectionCancelled(ref, address, port); events.add("udp cancelled " + ref); }
        @Override public void onSslConnected(int ref, String host, int port) { super.onSslConnected(ref, host, port); events.add("ssl connected " + ref); }
        @Override public void onSslData(int ref, byte[] data, int length) { super.onSslData(ref, data, length); events.add("ssl data " + ref + " " + new String(data, 0, length)); }
        /**
         * The exception flag is part of the event, so a test can tell a clean close from one
         * caused by an exception.
         */
        @Override public void onSslConnectionClosed(int ref, boolean exception) { super.onSslConnectionClosed(ref, exception); events.add("ssl closed " + ref + " " + exception); }
        @Override public void onSslConnectionError(int ref, String error, boolean exception) { super.onSslConnectionError(ref, error, exception); events.add("ssl error " + ref + " " + exception); }
        /**
         * The resolved addresses are joined with commas, which lets the DNS test look for one
         * address inside the list.
         */
        @Override public void onDnsSuccess(int ref, String host, String[] ips) { super.onDnsSuccess(ref, host, ips); events.add("dns " + ref + " " + String.join(",", ips)); }
        @Override public void onDnsError(int ref, String host, String error) { super.onDnsError(ref, host, error); events.add("dns error " + ref); }
    }

    @Before
    public void setUp() {
        // Uses the application instance Robolectric created and initializes it again for each
        // test.
        app = MobileApplication.instance;
        app.initialize();
        control = new RecordingControl(app);
        // Joins the control to the application's appControl and appUserControl before any test
        // issues a request.
        control.setHosts(app.appControl, app.appUserControl);
    }

    @After
    public void tearDown() {
        if (!stopped) {
            control.stop();
        }
    }

    private String next() throws InterruptedException {
        // A null from the poll means ten seconds passed with no event. Returning "timeout" makes
        // assertEquals report a readable mismatch instead of a NullPointerException.
        String event = events.poll(10, TimeUnit.SECONDS);
        return (event != null) ? event : "timeout";
    }

    /** Accepts one connection, answers "echo:" + what it reads, then closes. */
    private static void echoOnce(final ServerSocket server) {
        // accept() blocks until the control connects, so the server runs on its own thread. It
        // reads once into a 64-byte buffer. A 5-byte "hello" gives back "echo:hello".
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                byte[] buffer = new byte[64];
                int n = in.read(buffer);
                out.write(("echo:" + new String(buffer, 0, n)).getBytes());
                out.flush();
                // The pause keeps the socket open briefly before try-with-resources closes it.
                // This lets the reply arrive as data before the peer's close is reported.
                Thread.sleep(100);
            } catch (Exception e) {
                // An exception here only ends the server thread. The test then sees "timeout"
                // instead of the expected event.
                throw new IllegalStateException(e);
            }
        }).start();
    }

    @Test
    public void tcpConnectionCarriesDataBothWaysAndReportsThePeersClose() throws Exception {
        // Port 0 lets the system pick a free port. A backlog of 1 is enough for the single client.
        try (ServerSocket server = new ServerSocket(0, 1, LOCALHOST)) {
            echoOnce(server);
            assertTrue(control.IConnectionsStartTcpConnection(11, "127.0.0.1", server.getLocalPort()));
            // The data is sent right after the start call, without waiting for the connected
            // event. The test still expects the order connected, echoed data, then closed once the
            // server thread closes its socket.
            control.IConnectionsSendData(11, "hello".getBytes(), 5);

            assertEquals("tcp connected 11", next());
            assertEquals("tcp data 11 echo:hello", next());
            assertEquals("tcp closed 11", next());
        }
    }

    @Test
    public void tcpConnectionToAClosedPortIsAnError() throws Exception {
        int port;
        // Opens a server only to learn a free port, then closes it. By the time the control
        // connects, nothing listens there, so the connection is refused and reported as an error.
        try (ServerSocket server = new ServerSocket(0, 1, LOCALHOST)) {
            port = server.getLocalPort();
        }
        control.IConnectionsStartTcpConnection(12, "127.0.0.1", port);
        assertEquals("tcp error 12", next());
    }

    @Test
    public void udpDatagramsGoOutAndComeBackAndCancelEndsTheConnection() throws Exception {
        // A one-shot UDP echo server on loopback. It answers to the sender's address taken from
        // the received packet.
        try (final DatagramSocket server = new DatagramSocket(0, LOCALHOST)) {
            new Thread(() -> {
                try {
                    DatagramPacket packet = new DatagramPacket(new byte[64], 64);
                    server.receive(packet);
                    byte[] answer = ("echo:" + new String(packet.getData(), 0, packet.getLength())).getBytes();
                    server.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).start();

            control.IConnectionsStartUdpConnection(13, "127.0.0.1", server.getLocalPort());
            // The test waits for the connected event before sending, so the datagram goes out on
            // an established connection.
            assertEquals("udp connected 13", next());
            control.IConnectionsSendData(13, "ping".getBytes(), 4);
            // sending and receiving report from two threads: either may come first
            Set<String> both = new HashSet<>(Arrays.asList(next(), next()));
            assertEquals(new HashSet<>(Arrays.asList("udp sent 13 4", "udp data 13 echo:ping")), both);

            // Cancelling reports through onUdpConnectionCancelled and produces no close event.
            control.IConnectionsCancelConnection(13);
            assertEquals("udp cancelled 13", next());
        }
    }

    @Test
    public void sslConnectionIsCheckedAgainstTheServiceName() throws Exception {
        // Loads the key and certificate from a test resource. The same store serves as key
        // material and trust material, so the self-signed certificate is trusted.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("conn-test-tls.p12")) {
            keys.load(in, "testpass".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "testpass".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        // Saves the process-wide default context and hostname verifier so the finally block can
        // restore them. Leaving them replaced would carry over into later tests in the same JVM.
        SSLContext defaultContext = SSLContext.getDefault();
        HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        SSLContext.setDefault(tls);
        // The self-signed test certificate names "localhost".
        HttpsURLConnection.setDefaultHostnameVerifier((name, session) -> "localhost".equals(name));
        // A backlog of 2 matches the server thread, which accepts exactly two clients: one for
        // connection 14 and one for connection 15.
        try (SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 2, LOCALHOST)) {
            new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (Socket socket = server.accept()) {
                        byte[] buffer = new byte[64];
                        int n = socket.getInputStream().read(buffer);
                        // The second client fails the name check and sends nothing. Its read
                        // returns no data or throws, and the empty catch ends that pass of the
                        // loop.
                        if (n > 0) {
                            socket.getOutputStream().write(("echo:" + new String(buffer, 0, n)).getBytes());
                            socket.getOutputStream().flush();
                        }
                        Thread.sleep(100);
                    } catch (Exception e) {
                        // the second client gives up after the handshake
                    }
                }
            }).start();

            // The host is given as an IP address while "localhost" is the service name. This test
            // expects the name check to be made against that service name.
            control.IConnectionsStartSslConnection(14, "127.0.0.1", server.getLocalPort(), "localhost");
            control.IConnectionsSendData(14, "secret".getBytes(), 6);
            assertEquals("ssl connected 14", next());
            assertEquals("ssl data 14 echo:secret", next());
            // After the server thread closes the socket, the close is reported with the exception
            // flag false.
            assertEquals("ssl closed 14 false", next());

            // The same server with a service name the verifier rejects. The connection ends in an
            // error event whose exception flag is false.
            control.IConnectionsStartSslConnection(15, "127.0.0.1", server.getLocalPort(), "other.test");
            assertEquals("ssl error 15 false", next());
        } finally {
            SSLContext.setDefault(defaultContext);
            HttpsURLConnection.setDefaultHostnameVerifier(defaultVerifier);
        }
    }

    @Test
    public void dnsQueryAnswersWithTheAddresses() throws Exception {
        // "localhost" may resolve to more than one address, such as an IPv6 loopback, so the test
        // only requires that the list contains 127.0.0.1.
        control.IConnectionsDnsQuery(16, "localhost");
        String event = next();
        assertTrue(event, event.startsWith("dns 16 ") && event.contains("127.0.0.1"));

        // The .invalid top-level domain is reserved never to resolve, so the lookup must end in
        // the error callback.
        control.IConnectionsDnsQuery(17, "name.invalid");
        assertEquals("dns error 17", next());
    }

    @Test
    public void connectionTypeFollowsTheActiveNetworkAndStopUnregistersTheReceivers() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network maps to connectionTypeWiFi. Setting the network to null then
        // maps to connectionTypeNoInternet.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(ConnectionType.connectionTypeWiFi, control.getConnectionType());
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(ConnectionType.connectionTypeNoInternet, control.getConnectionType());

        // Counts receivers before start() because the application may already have its own
        // registered. start() adds two for CONNECTIVITY_ACTION, and stop() removes both.
        int before = connectivityReceivers();
        control.start();
        assertEquals(before + 2, connectivityReceivers());
        control.stop();
        stopped = true;
        assertEquals(before, connectivityReceivers());
        // The active network is still null from the earlier step, so no data connection is
        // reported after stopping.
        assertFalse(control.IConnectionsIsDataConnectionAvailable());
    }

    @Test
    public void aNetworkThatComesBackMakesTheEngineLogOnAgain() {
        BaseActivity.setActive(false);   // no call going on (the flag is static: an earlier test's call may have left it set)
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, setting the account leaves the user in NoInternet instead of
        // logging on.
        shadowOf(manager).setActiveNetworkInfo(null);
        app.appUserControl.setUserAccount("demo", "demo1234", null, null, 0, null, 0);
        // Runs the main-looper work posted by setUserAccount before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IUserAccount.UserState.NoInternet, app.appUserControl.getUserState());

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(manager).setActiveNetworkInfo(wifi);
        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi);
        app.sendBroadcast(connected);   // the first event after the start only records the link
        // A no-connectivity broadcast followed by the connected one again is the loss and return
        // of the network that makes the engine log on. The looper is then idled so the logon runs.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        app.sendBroadcast(connected);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IUserAccount.UserState.LoggedOn, app.appUserControl.getUserState());
    }

    @Test
    public void mailRequestOpensTheMailChooserWithRecipientSubjectAndBody() throws Exception {
        // Robolectric resolves no activity for a chooser by default. Registering one for
        // ACTION_CHOOSER allows the chooser activity to be started.
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "ChooserActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);

        assertTrue(control.IConnectionsStartMail(18, "support@voip-provider.example", "Log", "text"));
        Intent started = null;
        // Polls for the started activity up to 100 times at 50 ms intervals, about five seconds,
        // so the start can happen after the request returns.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            started = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        // The chooser carries the actual send intent as its EXTRA_INTENT extra.
        Intent mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@voip-provider.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("text", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Counts every registered receiver whose filter includes CONNECTIVITY_ACTION, even when the
     * filter lists other actions as well.
     */
    private int connectivityReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            IntentFilter filter = wrapper.getIntentFilter();
            if (filter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                count++;
            }
        }
        return count;
    }
}
