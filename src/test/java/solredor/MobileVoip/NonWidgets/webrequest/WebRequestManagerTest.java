/*
 * Runs a small HTTP server on a background thread that serves one connection at a time on
 * 127.0.0.1. It answers each request with its request line and body. The test then drives the
 * WebRequestManager singleton: GET, POST, the domain-fronted POST over a list of hosts, and
 * cancel. Callbacks arrive on another thread, so each one is flattened to a string in a blocking
 * queue, and next waits up to ten seconds for it. The server closes after each test, which ends
 * its accept loop.
 */
package solredor.MobileVoip.NonWidgets.webrequest;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * GET, POST and the domain-fronted POST of the engine's web requests, against an HTTP server the
 * test runs on 127.0.0.1; the server answers with the request line and the body it got.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WebRequestManagerTest {
    private final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final WebRequestCallback callback = (ref, code, data, length, host) ->
            results.add(ref + " " + code + " [" + new String(data, 0, length) + "] " + host);
    private ServerSocket server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        base = "127.0.0.1:" + server.getLocalPort();
        new Thread(() -> {
            while (!server.isClosed()) {
                // Each socket is closed by try-with-resources after its one reply, which matches
                // the Connection: close header.
                try (Socket socket = server.accept()) {
                    // ISO-8859-1 maps each byte to one char, so the Content-Length in bytes equals
                    // the number of chars to read.
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                    String requestLine = in.readLine();
                    int length = 0;
                    // Headers end at the first empty line. "content-length:" is 15 chars long, so
                    // substring(15) leaves the number.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        if (line.toLowerCase().startsWith("content-length:")) {
                            length = Integer.parseInt(line.substring(15).trim());
                        }
                    }
                    char[] body = new char[length];
                    // read may return fewer chars than asked, so it is repeated until the whole
                    // body has arrived.
                    for (int got = 0; got < length; ) {
                        got += in.read(body, got, length - got);
                    }
                    // Any path containing /missing gets 404, so error statuses reach the callback
                    // too.
                    int status = requestLine.contains("/missing") ? 404 : 200;
                    // A request without a body leaves a trailing space, as in "GET /info?x=1
                    // HTTP/1.1 ".
                    String answer = requestLine + " " + new String(body);
                    socket.getOutputStream().write(("HTTP/1.1 " + status + " X\r\nContent-Length: " + answer.length()
                            + "\r\nConnection: close\r\n\r\n" + answer).getBytes("ISO-8859-1"));
                } catch (Exception e) {
                    // closed by tearDown
                }
            }
        }).start();
    }

    @After
    public void tearDown() throws Exception {
        // Closing the socket makes a waiting accept throw, and the loop then stops because
        // isClosed is true.
        server.close();
    }

    private String next() throws InterruptedException {
        String result = results.poll(10, TimeUnit.SECONDS);
        // A missing callback becomes "timeout", so the failing assertEquals shows what was
        // expected.
        return (result != null) ? result : "timeout";
    }

    @Test
    public void getAndPostReturnTheStatusAndTheBody() throws Exception {
        WebRequestManager.getInstance().start(1, "http://" + base + "/info?x=1", callback);
        assertEquals("1 200 [GET /info?x=1 HTTP/1.1 ] http://" + base + "/info?x=1", next());

        WebRequestManager.getInstance().startPost(2, "http://" + base + "/post", "a=b".getBytes(), callback);
        assertEquals("2 200 [POST /post HTTP/1.1 a=b] http://" + base + "/post", next());

        WebRequestManager.getInstance().start(3, "http://" + base + "/missing", callback);
        assertEquals("3 404 [GET /missing HTTP/1.1 ] http://" + base + "/missing", next());
    }

    @Test
    public void domainFrontedPostTakesTheFirstDomainThatAnswers() throws Exception {
        int closedPort;
        // The port is opened and closed again, leaving one that nobody listens on, so connecting
        // there is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = closed.getLocalPort();
        }
        WebRequestManager.getInstance().startDomainFrontPost(4, false,
                Arrays.asList("127.0.0.1:" + closedPort, base), "/api/call", "data".getBytes(), callback);
        // The first host refuses, so the POST goes to the second one. The reported host is that
        // domain alone, without the path.
        assertEquals("4 200 [POST /api/call HTTP/1.1 data] http://" + base, next());

        WebRequestManager.getInstance().startDomainFrontPost(5, false,
                Arrays.asList("127.0.0.1:" + closedPort), "/api/call", "data".getBytes(), callback);
        // When no domain answers, the callback gets code -1, no data, and the last host tried.
        assertEquals("5 -1 [] http://127.0.0.1:" + closedPort, next());
    }

    @Test
    public void aCancelledRequestReportsNothing() throws Exception {
        // The echo server is closed. The new socket is never accepted, so the request stays
        // pending instead of being answered.
        server.close();
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            WebRequestManager.getInstance().start(6, "http://127.0.0.1:" + silent.getLocalPort() + "/slow", callback);
            // The pause lets the request get under way before cancel is called.
            Thread.sleep(300);
            WebRequestManager.getInstance().cancel(6);
            // Two seconds with no result show that the cancelled request never reached the
            // callback.
            assertEquals(null, results.poll(2, TimeUnit.SECONDS));
        } finally {
            silent.close();
        }
    }
}
