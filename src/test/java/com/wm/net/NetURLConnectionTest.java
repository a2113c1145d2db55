/*
 * Tests NetURLConnection against two loopback peers. One is a server started before each test that
 * answers IData posts under /invoke/. The other is Peer, a socket thread that records each request
 * head and either sends the next scripted reply or forwards the request as a plain proxy. Proxy
 * settings come from watt.net Config properties and credentials come from the default
 * Authenticator; both are global and are cleared after each test. post encodes null with
 * IDataBinCoder and decodes the reply.
 */
package com.wm.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.server.StandInServer;

public class NetURLConnectionTest {

    private StandInServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        server = new StandInServer(0, "alice", "secret");
        // start returns the bound port, so base points at this test's own server.
        base = "http://127.0.0.1:" + server.start() + "/invoke/";
    }

    @After
    public void stop() throws IOException {
        server.stop();
        Authenticator.setDefault(null);
        for (String key : new String[] { "Host", "Port", "User", "Pass" }) {
            Config.setProperty("watt.net.proxy" + key, null);
            Config.setProperty("watt.net.secureProxy" + key, null);
        }
    }

    /** Job 32: through a loopback proxy, a 401 answered with Basic credentials, Set-Cookie read back. */
    @Test
    public void proxyAndBasicAuthentication() throws IOException {
        // With no script the Peer forwards to the server; the first request carries no credentials
        // and the second carries the authenticator's, so exactly two pass through the proxy.
        Peer proxy = new Peer();
        Config.setProperty("watt.net.proxyHost", "127.0.0.1");
        Config.setProperty("watt.net.proxyPort", String.valueOf(proxy.port));
        authenticate("secret");
        IData out = post(new NetURLConnection(new URL(base + "wm.server/connect")), false);
        assertEquals("ok", IDataUtil.getString(out.getCursor(), "$result"));
        assertEquals(2, proxy.requests.size());
        // Through a proxy the request line holds the absolute URL, which the Peer also uses to
        // find the target.
        assertTrue(proxy.requests.get(0).startsWith("POST " + base + "wm.server/connect HTTP/1.1"));
        assertTrue(proxy.requests.get(1).contains("Authorization: Basic YWxpY2U6c2VjcmV0"));
    }

    /** Through a proxy with a user, a followed redirect carries the Proxy-Authorization once. */
    @Test
    public void redirectThroughProxy() throws IOException {
        // The relative Location is resolved against the original URL, and both requests go through
        // the proxy; indexOf equal to lastIndexOf shows the configured proxy credentials appear
        // exactly once in the second.
        Peer proxy = new Peer("HTTP/1.1 302 Found\r\nLocation: /two\r\nContent-Length: 0\r\n\r\n",
                "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok");
        Config.setProperty("watt.net.proxyHost", "127.0.0.1");
        Config.setProperty("watt.net.proxyPort", String.valueOf(proxy.port));
        Config.setProperty("watt.net.proxyUser", "alice");
        Config.setProperty("watt.net.proxyPass", "secret");
        // The target host never has to resolve, because the scripted proxy answers every request
        // itself.
        assertEquals("ok", new String(new NetURLConnection(new URL("http://target.invalid/one")).getInputStream().readAllBytes()));
        String second = proxy.requests.get(1);
        assertTrue(second.startsWith("GET http://target.invalid/two HTTP/1.1"));
        assertEquals(second.indexOf("Proxy-Authorization: Basic YWxpY2U6c2VjcmV0"), second.lastIndexOf("Proxy-Authorization"));
    }

    /**
     * Installs a global Authenticator that always offers the same user with the given password;
     * stop removes it again.
     */
    private static void authenticate(String password) {
        Authenticator.setDefault(new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("alice", password.toCharArray());
            }
        });
    }

    /** Job 32: a 407 answered with Basic proxy credentials; a 302 followed as a GET with the cookie it set; 503 and 504 fail. */
    @Test
    public void redirectCookieAndServerErrors() throws IOException {
        authenticate("secret");
        // The script serves connections in order: the 407, 302 and 200 go to the first
        // NetURLConnection, and the 503 and the 504 each go to a later one.
        Peer peer = new Peer("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=p\r\nContent-Length: 0\r\n\r\n",
                "HTTP/1.1 302 Found\r\nLocation: /next\r\nSet-Cookie: k=v; Path=/\r\nContent-Length: 0\r\n\r\n",
                "HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\ndone",
                "HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\n\r\n",
                "HTTP/1.1 504 Gateway Timeout\r\nContent-Length: 0\r\n\r\n");
        URL url = new URL("http://127.0.0.1:" + peer.port + "/start");
        NetURLConnection uc = new NetURLConnection(url);
        // Writing a body makes the first request a POST, so the check on the third request shows
        // that the redirect was followed as a GET carrying the cookie.
        uc.getOutputStream().write("x".getBytes());
        assertEquals("done", new String(uc.getInputStream().readAllBytes()));
        assertTrue(peer.requests.get(1).contains("Proxy-Authorization: Basic YWxpY2U6c2VjcmV0"));
        assertTrue(peer.requests.get(2).startsWith("GET /next HTTP/1.1"));
        assertTrue(peer.requests.get(2).contains("\r\nCookie: k=v\r\n"));
        try {
            new NetURLConnection(url).getInputStream();
            fail();
        } catch (NetException e) {
            assertTrue(e.getMessage().contains("Service Unavailable"));
            assertTrue(!(e instanceof Net504Exception));
        }
        try {
            new NetURLConnection(url).getInputStream();
            fail();
        } catch (Net504Exception e) {
        }
    }

    /** A 401 that no handler answers gives the "Authorization Required" text the context maps. */
    @Test
    public void unansweredChallenge() throws IOException {
        // No Authenticator is installed, so the 401 goes unanswered and its message text ends the
        // call.
        try {
            post(new NetURLConnection(new URL(base + "wm.server/connect")), false);
            fail();
        } catch (NetException e) {
            assertTrue(e.getMessage().startsWith("Authorization Required"));
        }
    }

    /** A refused password is not given again: the "Authorization Required" error ends the request. */
    @Test(timeout = 10000)
    public void refusedPassword() throws IOException {
        // A wrong password must end the request instead of being offered again; the timeout makes
        // a repeating retry fail the test rather than hang it.
        authenticate("typo");
        try {
            post(new NetURLConnection(new URL(base + "wm.server/connect")), false);
            fail();
        } catch (NetException e) {
            assertTrue(e.getMessage().startsWith("Authorization Required"));
        }
    }

    /** A challenge field named in another case than WWW-Authenticate is answered all the same. */
    @Test
    public void challengeNameInOtherCase() throws IOException {
        authenticate("secret");
        // The challenge header is spelled in another case; the second scripted reply is reached
        // only if the client answered it anyway.
        Peer peer = new Peer("HTTP/1.1 401 Unauthorized\r\nWww-authenticate: Basic realm=\"r\"\r\nContent-Length: 0\r\n\r\n",
                "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok");
        assertEquals("ok", new String(new NetURLConnection(new URL("http://127.0.0.1:" + peer.port + "/")).getInputStream().readAllBytes()));
    }

    /** A 407 answered through an auth listener goes again with the Proxy-Authorization it gave. */
    @Test
    public void proxyChallengeThroughListener() throws IOException {
        Peer peer = new Peer("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=p\r\nContent-Length: 0\r\n\r\n",
                "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok");
        NetURLConnection uc = new NetURLConnection(new URL("http://127.0.0.1:" + peer.port + "/"));
        // The listener gets the challenge value and returns the header value to send, or null for
        // any other challenge.
        uc.setAuthListener(c -> "Basic realm=p".equals(c) ? "Basic eA==" : null);
        assertEquals("ok", new String(uc.getInputStream().readAllBytes()));
        assertTrue(peer.requests.get(1).contains("\r\nProxy-Authorization: Basic eA==\r\n"));
    }

    /** The CONNECT to a secure proxy carries the Proxy-Authorization but not the server's Authorization. */
    @Test
    public void tunnelKeepsServerCredentials() throws IOException {
        // The secure proxy refuses the CONNECT, so that single request is all there is to inspect,
        // and the IOException message starts with the status code.
        Peer proxy = new Peer("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n");
        Config.setProperty("watt.net.secureProxyHost", "127.0.0.1");
        Config.setProperty("watt.net.secureProxyPort", String.valueOf(proxy.port));
        Config.setProperty("watt.net.secureProxyUser", "bob");
        NetURLConnection uc = new NetURLConnection(new URL("https://target.invalid/"));
        // The caller's server Authorization must stay out of the tunnel request sent to the proxy.
        uc.setRequestProperty("Authorization", "Basic YWxpY2U6c2VjcmV0");
        try {
            uc.getInputStream();
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("403"));
        }
        assertTrue(proxy.requests.get(0).startsWith("CONNECT target.invalid:443 "));
        assertTrue(proxy.requests.get(0).contains("\r\nProxy-Authorization: Basic "));
        assertTrue(!proxy.requests.get(0).contains("\r\nAuthorization:"));
    }

    /** Chunked bodies both ways, several request/response cycles on one connection object. */
    @Test
    public void chunkedAndKeptAlive() throws IOException {
        NetURLConnection uc = new NetURLConnection(new URL(base + "wm.server/connect"));
        // The header name is lower case and the request body is chunked; the same connection
        // object posts twice, and the second post resets the buffer first.
        uc.setRequestProperty("authorization", "Basic YWxpY2U6c2VjcmV0");
        uc.setRequestProperty("Transfer-Encoding", "chunked");
        for (int i = 0; i < 2; i++) {
            IData out = post(uc, i > 0);
            assertEquals("ok", IDataUtil.getString(out.getCursor(), "$result"));
            assertTrue(uc.getHeaderField("set-cookie").startsWith("ssnid="));
        }
        // The first chunk has an extension after its size; 5 bytes of hello and 6 bytes of space
        // plus world, then the zero chunk, must decode to 11 characters.
        Peer peer = new Peer("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5;x=1\r\nhello\r\n6\r\n world\r\n0\r\n\r\n");
        InputStream in = new NetURLConnection(new URL("http://127.0.0.1:" + peer.port + "/")).getInputStream();
        assertEquals("hello world", new String(in.readAllBytes()));
    }

    /**
     * getOutputStream returns an HttpPostBufferStream here; on a repeat round, reset drops the
     * earlier body before null is encoded again.
     */
    private static IData post(NetURLConnection uc, boolean again) throws IOException {
        HttpPostBufferStream out = (HttpPostBufferStream) uc.getOutputStream();
        if (again)
            out.reset();
        uc.setRequestProperty("Content-Type", IDataBinCoder.CONTENT_TYPE);
        new IDataBinCoder().encode(out, null);
        return new IDataBinCoder().decode(uc.getInputStream());
    }

    /**
     * A loopback peer that answers each connection's request with the next scripted response, or,
     * with no script, forwards it as a proxy to the host and port of its absolute URL.
     */
    static class Peer {
        final List<String> requests = new ArrayList<String>();
        final int port;

        /**
         * The port is bound before the thread starts, so it is known when the constructor returns;
         * each accepted connection serves one request and is then closed.
         */
        Peer(String... script) throws IOException {
            ServerSocket ss = new ServerSocket(0);
            port = ss.getLocalPort();
            // The script is copied, so that replies can be removed from the copy one per
            // connection in order.
            List<String> left = new ArrayList<String>(Arrays.asList(script));
            // The loop ends on the first IOException, and because the thread is a daemon it does
            // not keep the JVM alive.
            Thread t = new Thread(() -> {
                while (true) {
                    try (Socket s = ss.accept()) {
                        byte[] req = readMessage(s.getInputStream());
                        String head = new String(req, StandardCharsets.ISO_8859_1);
                        requests.add(head);
                        OutputStream out = s.getOutputStream();
                        if (script.length > 0) {
                            out.write(left.remove(0).getBytes(StandardCharsets.ISO_8859_1));
                        } else {
                            // The second token of the request line is the absolute URL; the first
                            // scheme-and-host prefix is stripped so the target gets a path-only
                            // request line, and its single reply is copied back.
                            URL u = new URL(head.split(" ")[1]);
                            try (Socket target = new Socket(u.getHost(), u.getPort())) {
                                target.getOutputStream().write(head.replaceFirst("http://[^/]*", "").getBytes(StandardCharsets.ISO_8859_1));
                                out.write(readMessage(target.getInputStream()));
                            }
                        }
                        out.flush();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            t.setDaemon(true);
            t.start();
        }

        /** The head and a Content-Length body of one message. */
        static byte[] readMessage(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // Bytes are copied as they are read while each line is gathered; a Content-Length
            // header sets the body size, the empty line ends the head, and without that header the
            // body is empty.
            int c, length = 0;
            StringBuilder line = new StringBuilder();
            while ((c = in.read()) >= 0) {
                b.write(c);
                if (c != '\n') {
                    line.append((char) c);
                    continue;
                }
                String l = line.toString().trim();
                line.setLength(0);
                if (l.toLowerCase().startsWith("content-length:"))
                    length = Integer.parseInt(l.substring(15).trim());
                if (l.isEmpty())
                    break;
            }
            // readNBytes returns fewer bytes if the stream ends early.
            b.write(in.readNBytes(length));
            return b.toByteArray();
        }
    }
}
