/*
 * Exercises HttpClient, built from the property block of HttpClientParms, against a local server
 * started fresh for each test. A listener attached by link records linkReconnect, linkError and
 * linkDown in the shared events list. The tests expect that list to stay empty on normal use and
 * to gain "down" when the server stops. They check connection reuse and pool size, message
 * handlers, service and link errors, a stale-connection retry, a 504 from a proxy, and the
 * parameter block. Proxy settings outlive the HttpClientParms that set them, so stop clears them
 * after each test.
 */
package com.wm.app.b2b.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.data.IDataUtil;
import com.wm.io.comm.CommException;
import com.wm.io.comm.ILinkListener;
import com.wm.io.comm.IMessage;
import com.wm.net.NetURLConnection;
import com.wm.util.Config;
import com.wm.util.Values;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.server.StandInServer;

public class HttpClientTest {

    private StandInServer server;
    private String url;
    /**
     * A Vector because the listener and the ten poolLimit threads add to it at the same time;
     * poolLimit also stores its sums here.
     */
    private final List<String> events = new Vector<String>();

    @Before
    public void start() throws Exception {
        server = new StandInServer(0, "alice", "secret");
        url = "127.0.0.1:" + server.start();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        // The proxy keys are cleared in both the system properties and Config, so a proxy set in
        // one test does not reach the next.
        for (String key : new String[] { "watt.net.proxyHost", "watt.net.proxyPort" }) {
            System.getProperties().remove(key);
            Config.setProperty(key, null);
        }
    }

    /**
     * Builds a client with the given host and password, a German locale and a listener that logs
     * link events; the link opens in the HttpClient constructor, so a refused login or an
     * unreachable host throws CommException here.
     */
    private HttpClient link(String host, String password) throws CommException {
        HttpClientParms parms = new HttpClientParms(host, new Properties());
        parms.setUserCredentials("alice", password);
        parms.setLocale(Locale.GERMANY);
        HttpClient client = new HttpClient(parms.getConnectionParameters());
        client.setLinkListener(new ILinkListener() {
            public void linkReconnect() {
                events.add("reconnect");
            }

            public void linkError(CommException e) {
                events.add("error");
            }

            public void linkDown() {
                events.add("down");
            }
        });
        return client;
    }

    private static Values add(String a, String b) {
        return new Values(new Object[][] { { "num1", a }, { "num2", b } });
    }

    private static String sum(HttpClient client, String a, String b) throws ServiceException {
        return IDataUtil.getString(client.sendReceive("demo:add", null, add(a, b)).getCursor(), "value");
    }

    /**
     * Reads the socket of the most recently added pooled connection by reflection; the private
     * socket field of com.wm.net.HttpURLConnection needs setAccessible. Comparing socket identity
     * shows whether the pool reused a connection.
     */
    private static Socket pooledSocket(HttpClient client) throws Exception {
        Object conn = ((HttpClient.HttpClientConnection) client.pool.connList.getLast()).conn;
        Field f = com.wm.net.HttpURLConnection.class.getDeclaredField("socket");
        f.setAccessible(true);
        return (Socket) f.get(conn);
    }

    /** Job 33: open, request/reply on one pooled connection, send with a handler, server error, close. */
    @Test
    public void messageLink() throws Exception {
        HttpClient client = link(url, "secret");
        // The connection block built by HttpClientParms carries protocol version 6.0 in mainArgs.
        assertEquals("6.0", ((Properties) client.getConnectionParms().get("mainArgs")).get("$version"));

        // The first call puts a connection in the pool, so pooledSocket has one to read.
        sum(client, "1", "2");
        Socket socket = pooledSocket(client);
        for (int i = 0; i < 3; i++)
            assertEquals(String.valueOf(40 + i), sum(client, "40", "" + i));
        // Three further calls, giving 40, 41 and 42, used the same socket, and the pool still
        // holds one connection.
        assertSame(socket, pooledSocket(client));
        assertEquals(1, client.pool.connList.size());

        // Capacity one is enough for the single expected reply; poll waits up to ten seconds for
        // the handler to run.
        final BlockingQueue<IMessage> replies = new ArrayBlockingQueue<IMessage>(1);
        // sendOnly returns without a reply, and the handler registered for demo:add receives it
        // instead.
        client.registerMessageHandler("demo:add", (link, msg) -> replies.add(msg));
        client.sendOnly("demo:add", null, add("1", "2"));
        assertEquals("3", IDataUtil.getString(replies.poll(10, TimeUnit.SECONDS).getData().getCursor(), "value"));

        try {
            client.sendReceive("demo:none", null, new Values());
            fail();
        } catch (ServiceException e) {
            assertEquals("Service demo:none does not exist", e.getMessage());
        }
        client.disconnect();
        // disconnect sets pool to null, and no link event fired during normal use or close.
        assertNull(client.pool);
        assertTrue(events.isEmpty());
    }

    /** Job 33: a stopped server gives linkDown and a ServiceException; disconnect still ends the threads. */
    @Test
    public void serverStopped() throws Exception {
        HttpClient client = link(url, "secret");
        sum(client, "1", "1");
        // With the server down, the next call throws ServiceException, and by then the listener
        // has recorded linkDown.
        server.stop();
        try {
            sum(client, "1", "1");
            fail();
        } catch (ServiceException e) {
            assertTrue(events.contains("down"));
        }
        // Restarting lets the @After stop find a running server; every client thread, named with
        // the HttpClient prefix, must end within five seconds of disconnect.
        server.start();
        client.disconnect();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("HttpClient")) {
                t.join(5000);
                assertFalse(t.getName(), t.isAlive());
            }
    }

    /** A pooled connection that went stale is retried once on a fresh one, without link events. */
    @Test
    public void staleConnectionRetried() throws Exception {
        HttpClient client = link(url, "secret");
        sum(client, "1", "1");
        // Closing the pooled socket from the client side leaves a dead connection in the pool; the
        // next call, 2 + 3, still returns 5 and raises no link event.
        pooledSocket(client).close();
        assertEquals("5", sum(client, "2", "3"));
        assertTrue(events.isEmpty());
        client.disconnect();
    }

    /** More callers than the pool's five connections wait for one, all get their reply, and no more than five are made. */
    @Test
    public void poolLimit() throws Exception {
        HttpClient client = link(url, "secret");
        List<Thread> threads = new Vector<Thread>();
        // Ten threads each call n + 1 twenty times, so each result from 1 to 10 should appear
        // exactly 20 times; a failure is logged as exception text and would leave a count short.
        for (int i = 0; i < 10; i++) {
            final String n = String.valueOf(i);
            threads.add(new Thread(() -> {
                for (int j = 0; j < 20; j++)
                    try {
                        events.add(sum(client, n, "1"));
                    } catch (ServiceException e) {
                        events.add(e.toString());
                    }
            }));
        }
        for (Thread t : threads)
            t.start();
        for (Thread t : threads)
            t.join();
        for (int i = 0; i < 10; i++)
            assertEquals(20, java.util.Collections.frequency(events, String.valueOf(i + 1)));
        // The connection list is printed if the pool ever grew past five.
        assertTrue(client.pool.connList.toString(), client.pool.connList.size() <= 5);
        client.disconnect();
    }

    /** Job 33: a gateway's 504 reaches the callers as the link's error. */
    @Test
    public void gatewayTimeout() throws Exception {
        HttpClient client = link(url, "secret");
        // The gateway replies 504 to every connection and drains what the client sends; the loop
        // ends when accept fails after the socket closes at the end of the try.
        try (ServerSocket gateway = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                while (true)
                    try (Socket s = gateway.accept()) {
                        s.getOutputStream().write("HTTP/1.1 504 Upstream Silent\r\nContent-Length: 0\r\n\r\n".getBytes());
                        s.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
                    } catch (IOException e) {
                        return;
                    }
            }).start();
            // The proxy is set on a new HttpClientParms, yet the existing client's next call goes
            // through it, so the setting is not tied to one parms object.
            new HttpClientParms(url, null).setProxy("127.0.0.1:" + gateway.getLocalPort(), null, null);
            try {
                sum(client, "1", "2");
                fail();
            } catch (ServiceException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Upstream Silent"));
            }
            try {
                // A new link through the same proxy fails in its constructor with the same status
                // text in its CommException.
                link(url, "secret");
                fail();
            } catch (CommException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Upstream Silent"));
            }
            client.disconnect();
        }
    }

    /** A refusal sent as a status line becomes the link error's text. */
    @Test
    public void wrongPassword() {
        // The wrong password is refused when the link opens, and the CommException text is the
        // status line's reason alone.
        try {
            link(url, "wrong");
            fail();
        } catch (CommException e) {
            assertEquals("Authorization Required", e.getMessage());
        }
    }

    /** Job 34: the block with and without credentials and a secondary end point; the proxy set is used, then cleared. */
    @Test
    public void parametersAndProxy() throws Exception {
        // Without credentials the block has no securityContext; the secondary end point goes into
        // mainArgs as SecondaryServer.
        HttpClientParms parms = new HttpClientParms(url, null);
        parms.setSecondaryEndPoint("127.0.0.1:1");
        parms.setLocale((Locale) null);
        parms.setLocale("en_US");
        Properties block = parms.getConnectionParameters();
        assertNull(block.get("securityContext"));
        Properties main = (Properties) block.get("mainArgs");
        assertEquals("127.0.0.1:1", main.get("SecondaryServer"));
        assertEquals("", main.get("locale"));

        // The .invalid host never resolves, so calls to it work only through the proxy set here;
        // once the proxy is cleared, the link fails with the host name as its message.
        HttpClientParms viaProxy = new HttpClientParms("link.invalid:5555", null);
        viaProxy.setProxy(url, null, null);
        HttpClient client = link("link.invalid:5555", "secret");
        assertEquals("5", sum(client, "2", "3"));
        client.disconnect();
        viaProxy.setProxy(null, null, null);
        try {
            link("link.invalid:5555", "secret");
            fail();
        } catch (CommException e) {
            assertEquals("link.invalid", e.getMessage());
        }

        // A one-element array lets the lambda hand back the line it read.
        String[] line = new String[1];
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The secure proxy reads only the first request line and closes, so the https request
            // to the unresolvable host fails with IOException; the join before the assert makes
            // the read line visible.
            viaProxy.setSecureProxy("127.0.0.1:" + proxy.getLocalPort(), null, null);
            Thread t = new Thread(() -> {
                try (Socket s = proxy.accept()) {
                    line[0] = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                } catch (IOException e) {
                }
            });
            t.start();
            try {
                new NetURLConnection(new URL("https://link.invalid:5555/wm-message"), new Values()).getInputStream();
                fail();
            } catch (IOException e) {
            }
            t.join();
            viaProxy.setSecureProxy(null, null, null);
        }
        // Through a secure proxy the client first sends an HTTP CONNECT for the target host and
        // port.
        assertEquals("CONNECT link.invalid:5555 HTTP/1.1", line[0]);
    }
}
