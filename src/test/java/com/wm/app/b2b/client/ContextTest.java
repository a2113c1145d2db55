/*
 * Exercises Context, the client session object, against a local server that is started before each
 * test and stopped after it, with one user and password and a session timeout of 1500 set at
 * startup. The tests connect to the demo add and order services and call them with Values and with
 * IData. They check failures for an unknown service, a bad password and an expired session, and
 * cover cluster failover and redirect, connecting from applet parameters, the coder chosen from
 * the server version, and TLS. Tests that stop the server start it again, so stopServer always has
 * a running server to stop.
 */
package com.wm.app.b2b.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.ext.iaik.TestKeys;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.IDataBinCoder;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import standin.server.StandInServer;

public class ContextTest {

    private StandInServer server;
    private String address;

    @Before
    public void startServer() throws IOException {
        // start returns the port the server listens on, so address is host:port for every connect
        // below.
        server = new StandInServer(0, "alice", "secret");
        // The second argument is the session timeout that connectInvokeDisconnect sleeps past and
        // coderChoiceAndExpiredSession waits out.
        server.configure(null, "1500", null, null);
        address = "127.0.0.1:" + server.start();
    }

    @After
    public void stopServer() throws IOException {
        server.stop();
    }

    /**
     * Builds the input for demo:add; both numbers go as strings and the reply's value is a string
     * too, e.g. 40 and 2 give "42".
     */
    private static Values add(String a, String b) {
        return new Values(new Object[][] { { "num1", a }, { "num2", b } });
    }

    /** Job 28: connect, invoke with Values and IData, errors, the pinger, disconnect and reconnect. */
    @Test
    public void connectInvokeDisconnect() throws Exception {
        Context c = new Context();
        c.connect(address, "alice", "secret");
        assertEquals("42", c.invoke("demo", "add", add("40", "2")).getString("value"));

        Values customer = new Values(new Object[][] { { "name", "Bob" } });
        Values[] items = { new Values(new Object[][] { { "item", "pen" }, { "qty", "2" }, { "price", "1.5" } }),
                           new Values(new Object[][] { { "item", "ink" }, { "qty", "1" }, { "price", "3" } }) };
        Values out = c.invoke("demo", "order", new Values(new Object[][] { { "customer", customer }, { "items", items } }));
        // The total is 2 x 1.5 + 1 x 3 = 6.0, given as a decimal string; lines hold one entry per
        // item in input order, so index 1 is the ink item.
        assertEquals("6.0", out.getString("total"));
        assertEquals("1 x ink at 3", out.getStringArray("lines")[1]);

        IData in = IDataFactory.create(new Object[][] { { "customer", IDataFactory.create(new Object[][] { { "name", "Eve" } }) },
            { "items", new IData[] { IDataFactory.create(new Object[][] { { "item", "cup" }, { "qty", "3" }, { "price", "2" } }) } } });
        // IData input works the same way; Values.use wraps the IData output so getString can read
        // the customer name from it.
        assertEquals("Eve", Values.use(c.invoke("demo", "order", in)).getString("customer"));

        try {
            c.invoke("demo", "missing", add("1", "2"));
            fail();
        } catch (ServiceException e) {
            // The server's message for an unknown service comes through unchanged as the
            // ServiceException text.
            assertEquals("Service demo:missing does not exist", e.getMessage());
        }
        Thread.sleep(2500); // longer than the session timeout: only the pinger keeps it
        assertEquals("3", c.invoke("demo", "add", add("1", "2")).getString("value"));

        // After disconnect the same Context object can connect again and keep working.
        c.disconnect();
        c.connect(address, "alice", "secret");
        assertEquals("3", c.invoke("demo", "add", add("1", "2")).getString("value"));
        c.disconnect();

        try {
            // A wrong password fails inside connect, before any invoke, and the server's refusal
            // is carried in the AccessException.
            new Context().connect(address, "alice", "wrong");
            fail();
        } catch (AccessException e) {
            assertTrue(e.getMessage().contains("Authorization Required"));
        }
    }

    /** Job 28: the Values given to Context(Values) go with the connect, beside the redirect key. */
    @Test
    public void connectPayload() throws Exception {
        Context c = new Context(new Values(new Object[][] { { "app", "demo" } }));
        c.connect(address, "alice", "secret");
        // connectInput is what the server received with the connect call; it holds both the
        // constructor's Values and the redirect key that Context adds.
        Values in = Values.use(server.connectInput);
        assertEquals("demo", in.getString("app"));
        assertEquals("oneRedir", in.getString("oneRedir"));
        c.disconnect();
    }

    /** Job 29: the same output on a thread of its own. */
    @Test
    public void invokeThreaded() throws Exception {
        Context c = new Context();
        c.connect(address, "alice", "secret");
        // invokeThreaded returns an object whose getValues gives the same output invoke would.
        assertEquals("5", c.invokeThreaded("demo", "add", add("2", "3")).getValues().getString("value"));
        c.disconnect();
    }

    /** Job 30: failover to the other member when the first stops, and a redirect from one to the other. */
    @Test
    public void clusterFailoverAndRedirect() throws Exception {
        // A second server with the same credentials forms a two-member cluster with the first.
        StandInServer second = new StandInServer(0, "alice", "secret");
        String other = "127.0.0.1:" + second.start();
        try {
            // a long session timeout keeps the pinger out of the way of the failover
            server.configure(null, "600000", address + "," + other, null);
            second.configure(null, "600000", address + "," + other, null);
            Context c = new Context();
            c.connect(address, "alice", "secret");
            assertTrue(c.isClusteredEnv());
            // Stopping the first member makes the next invoke fail over, and the package-visible
            // server field then names the member actually used.
            server.stop();
            assertEquals("3", c.invoke("demo", "add", add("1", "2")).getString("value"));
            assertEquals(other, c.server);
            c.disconnect();

            StandInServer third = new StandInServer(0, "alice", "secret");
            String redirecting = "127.0.0.1:" + third.start();
            // The third server lists itself and the second as members and redirects to the second,
            // so a context connected to it ends up on the second.
            third.configure(null, null, redirecting + "," + other, other);
            Context d = new Context();
            d.connect(redirecting, "alice", "secret");
            assertEquals("3", d.invoke("demo", "add", add("1", "2")).getString("value"));
            assertEquals(other, d.server);
            d.disconnect();
            third.stop();
        } finally {
            second.stop();
            // The first server was stopped above; starting it again gives stopServer a running
            // server to stop.
            server.start();
        }
    }

    /** Job 31: an applet's parameters configure the context and connect it. */
    @Test
    public void appletSetup() throws Exception {
        // Constructing an Applet throws HeadlessException without a display, so the test is
        // skipped there rather than failed.
        Assume.assumeFalse("an Applet needs a display", GraphicsEnvironment.isHeadless());
        // The parameters give server, user, password and SECURE; the constructor itself connects,
        // as isConnected shows.
        Context c = new Context(applet(Map.of("SERVER", address, "SERVERUSER", "alice", "SERVERPASS", "secret", "SECURE", "false")));
        assertTrue(c.isConnected());
        assertEquals("3", c.invoke("demo", "add", add("1", "2")).getString("value"));
        c.disconnect();
        try {
            // With a bad password the constructor itself throws AccessException.
            new Context(applet(Map.of("SERVER", address, "SERVERUSER", "alice", "SERVERPASS", "bad")));
            fail();
        } catch (AccessException e) {
        }
        // This server has no user or password, and the applet supplies only SERVER and FIXEDURI.
        StandInServer open = new StandInServer(0, null, null);
        try {
            Context f = new Context(applet(Map.of("SERVER", "127.0.0.1:" + open.start(), "FIXEDURI", "/invoke/")));
            assertEquals("3", f.invoke("demo", "add", add("1", "2")).getString("value"));
            f.disconnect();
        } finally {
            open.stop();
        }
    }

    /**
     * Builds an Applet whose stub answers getParameter from the map; absent names give null, and
     * the other stub methods return null or do nothing.
     */
    private static Applet applet(Map<String, String> params) {
        Applet a = new Applet();
        a.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int w, int h) { }
        });
        return a;
    }

    /** The coder follows the server version; a session the server dropped gives the AccessException. */
    @Test
    public void coderChoiceAndExpiredSession() throws Exception {
        Context c = new Context();
        c.connect(address, "alice", "secret");
        // A server of the default version gives an IDataBinCoder.
        assertTrue(c.getCoder() instanceof IDataBinCoder);
        // Interrupting the package-visible pinger thread stops the keepalive, and the two-second
        // sleep outlasts the 1500 timeout, so the server drops the session.
        c.pinger.interrupt();
        Thread.sleep(2000);
        try {
            c.invoke("demo", "add", add("1", "2"));
            fail();
        } catch (AccessException e) {
            assertTrue(e.getMessage().contains("Invalid Session"));
        }

        // Reporting version 3.0 makes a new connection pick the older Coder, and invoke still
        // works with it.
        server.configure("3.0", null, null, null);
        Context old = new Context();
        old.connect(address, "alice", "secret");
        assertTrue(old.getCoder() instanceof Coder);
        assertEquals("3", old.invoke("demo", "add", add("1", "2")).getString("value"));
        old.disconnect();
    }

    /** Job 36: with SECURE set, the context reaches the server through TLS (IaikSecureSocket). */
    @Test
    public void secureConnect() throws Exception {
        // tlsFront listens on a port of its own in front of the server's port; try-with-resources
        // closes it after the test.
        try (ServerSocket front = TestKeys.tlsFront(server.getPort())) {
            Context c = new Context();
            // setSecure is set before connect, which then reaches the front through TLS.
            c.setSecure(true);
            c.connect("127.0.0.1:" + front.getLocalPort(), "alice", "secret");
            assertEquals("42", c.invoke("demo", "add", add("40", "2")).getString("value"));
            c.disconnect();
        }
    }
}
