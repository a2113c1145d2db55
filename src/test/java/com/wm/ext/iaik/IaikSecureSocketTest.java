/*
 * Tests the TLS sockets of IaikSecureSocket with keys generated by TestKeys. It covers data in
 * both directions, refusal of servers the CA did not sign, the client context's suites, https
 * through NetURLConnection both directly and via a CONNECT proxy, client certificates that are
 * requested or required, and the messages for bad listener settings. serveOne serves one
 * connection on a background daemon thread while the test thread acts as client through exchange;
 * the returned future yields the client's credentials or rethrows the server's failure.
 * TrustManager's key and chain is global, so it is cleared after every test.
 */
package com.wm.ext.iaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.cert.X509CertIf;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.net.NetURLConnection;
import com.wm.net.resources.ServerListenerExceptionBundle;
import com.wm.net.socket.SocketFactories;
import com.wm.security.TrustManager;
import com.wm.util.Config;
import com.wm.util.ServerException;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.SSLContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.server.StandInServer;

public class IaikSecureSocketTest {

  /**
   * Daemon threads, so a server task stuck in accept or a read cannot keep the JVM alive.
   */
  private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r);
    t.setDaemon(true);
    return t;
  });

  @BeforeClass
  public static void keys() throws Exception {
    // Generates the keys and initialises TrustManager once before any test.
    TestKeys.make();
  }

  @After
  public void clearCredentials() {
    // Resets the client key and chain, so the next test starts with a client that presents no
    // certificate.
    TrustManager.setKeyAndChain(null);
  }

  /**
   * Listens on loopback and serves one connection in the background: checks the client's
   * certificate, answers one line upper-cased, and gives the client's credentials.
   */
  static Future<Object[]> serveOne(Values settings, int[] port) throws IOException {
    IaikSecureSocket provider = new IaikSecureSocket();
    // Port 0 picks a free loopback port, with a backlog of 5; the port is written into port[0]
    // before the task is submitted, so the caller can connect right away.
    ServerSocket ss = provider.createServerSocket(0, 5, InetAddress.getLoopbackAddress(), settings);
    port[0] = ss.getLocalPort();
    return pool.submit(() -> {
      // Serves exactly one connection; try-with-resources closes both the connection and the
      // listener when done.
      try (ServerSocket listener = ss; Socket s = listener.accept()) {
        // A 10-second read timeout bounds a failed handshake or a silent peer.
        s.setSoTimeout(10000);
        // If the client's certificate breaks the listener's clientAuth rule this throws, and the
        // future's get then raises ExecutionException.
        provider.checkClientCert(s);
        // Returns null when the client sent no certificate, as the request-mode test shows.
        Object[] credentials = IaikSecureSocket.getClientCredentials(s);
        String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
        OutputStream out = s.getOutputStream();
        out.write((line.toUpperCase() + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        return credentials;
      }
    });
  }

  /**
   * Sends one line, reads one reply line, and always closes the socket.
   */
  static String exchange(Socket s, String text) throws IOException {
    try (Socket socket = s) {
      socket.setSoTimeout(10000);
      socket.getOutputStream().write((text + "\n").getBytes(StandardCharsets.UTF_8));
      socket.getOutputStream().flush();
      return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
    }
  }

  /** A client socket made as NetURLConnection makes one for "https". */
  static Socket client(int port) throws IOException {
    return SocketFactories.getFactory("https", new Values()).createSocket("127.0.0.1", port);
  }

  static Values keystore(String alias, String password) {
    Values v = new Values();
    v.put("keyStoreLocation", TestKeys.path("server.p12"));
    v.put("keyStoreType", "PKCS12");
    v.put("password", password);
    v.put("alias", alias);
    return v;
  }

  /**
   * Builds the text that ServerListenerExceptionBundle gives for the key and arguments, so it can
   * be compared with the socket's IOException message.
   */
  private static String text(String key, Object... args) {
    return new ServerException(ServerListenerExceptionBundle.class, key, "", args).getMessage();
  }

  @Test
  public void clientSocketCarriesBytesBothWaysAndRefusesUntrustedServer() throws Exception {
    int[] port = new int[1];
    // The server certificate is signed by the CA in cadir, so the client accepts it.
    Future<Object[]> server = serveOne(TestKeys.pem("server", null), port);
    assertEquals("HELLO OVER TLS", exchange(client(port[0]), "hello over tls"));
    server.get(10, TimeUnit.SECONDS);

    // rogue is self-signed, and its issuer is not in cadir, so the client's handshake fails with
    // IOException; the server task is then cancelled.
    Future<Object[]> rogue = serveOne(TestKeys.pem("rogue", null), port);
    try {
      exchange(client(port[0]), "hello");
      fail("a server certificate no trusted authority signed was accepted");
    } catch (IOException expected) {
    }
    rogue.cancel(true);
  }

  // the client context NetURLConnection's https factory builds offers no export,
  // anonymous or NULL suite, nor SSL 2.0
  @Test
  public void clientContextOffersNoWeakSuitesNorSsl2() throws Exception {
    IaikSecureSocket factory = (IaikSecureSocket) SocketFactories.getFactory("https", new Values());
    for (CipherSuite suite : factory.gClientContext.getEnabledCipherSuites())
      assertTrue(suite.toString(), suite.getKeyLength() >= 8 && !suite.toString().contains("_anon_"));
    // minVersion is private, so it is read through reflection from the same client context.
    Field min = SSLContext.class.getDeclaredField("minVersion");
    min.setAccessible(true);
    assertEquals(768, min.get(factory.gClientContext));
  }

  // NetURLConnection for https, through a TLS front to the stand-in server, directly
  // and through a proxy's CONNECT tunnel with the POST body inside it
  @Test(timeout = 20000)
  public void httpsReachesStandInServer() throws Exception {
    StandInServer plain = new StandInServer(0, null, null);
    ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    Future<String> tunnel = pool.submit(() -> {
      Socket c = proxy.accept();
      String head = "";
      while (!head.endsWith("\r\n\r\n"))
        head += (char) c.getInputStream().read();
      c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      Socket t = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(head.split("[: ]")[2]));
      TestKeys.relay(c, t);
      TestKeys.relay(t, c);
      return head;
    });
    try (ServerSocket front = TestKeys.tlsFront(plain.start()); ServerSocket p = proxy) {
      URL url = new URL("https://127.0.0.1:" + front.getLocalPort() + "/invoke/wm.server/connect");
      // The first pass connects directly; setting the proxy host and port afterwards sends the
      // second pass through the CONNECT tunnel.
      for (int i = 0; i < 2; i++) {
        NetURLConnection uc = new NetURLConnection(url);
        uc.setRequestProperty("Content-Type", IDataBinCoder.CONTENT_TYPE);
        // The body is an encoded null document sent with the binary coder's content type; the
        // server's reply must carry $result ok.
        new IDataBinCoder().encode(uc.getOutputStream(), null);
        IData out = new IDataBinCoder().decode(uc.getInputStream());
        assertEquals("ok", IDataUtil.getString(out.getCursor(), "$result"));
        Config.setProperty("watt.net.secureProxyHost", "127.0.0.1");
        Config.setProperty("watt.net.secureProxyPort", String.valueOf(proxy.getLocalPort()));
      }
      // The head the proxy received must start with a CONNECT to the TLS front's port.
      assertTrue(tunnel.get(10, TimeUnit.SECONDS).startsWith("CONNECT 127.0.0.1:" + front.getLocalPort()));
    } finally {
      // Clearing the proxy settings in finally keeps later tests on direct connections, even after
      // a failure.
      Config.setProperty("watt.net.secureProxyHost", null);
      Config.setProperty("watt.net.secureProxyPort", null);
      plain.stop();
    }
  }

  // key and chain from PEM files or a keystore; a requested client certificate
  @Test
  public void serverSocketGivesClientCredentials() throws Exception {
    // The client key and its chain (client certificate, then CA) are set globally, so every client
    // socket presents them.
    TrustManager.setKeyAndChain(TrustManager.loadKeyAndChain(TestKeys.path("client.key"),
        new String[] {TestKeys.path("client.pem"), TestKeys.path("cadir/ca.pem")}));
    Values ks = keystore("server", TestKeys.PASS);
    // Gives the keystore settings the same request mode as the PEM case, so both listeners are
    // checked alike.
    ks.put("clientAuth", "request");
    for (Values settings : new Values[] {TestKeys.pem("server", "request"), ks}) {
      int[] port = new int[1];
      Future<Object[]> server = serveOne(settings, port);
      assertEquals("ABC", exchange(client(port[0]), "abc"));
      Object[] chain = server.get(10, TimeUnit.SECONDS);
      // The credentials are the two-certificate chain, client first, as the CN check shows.
      assertEquals(2, chain.length);
      assertEquals("CN=client", ((X509CertIf) chain[0]).getCertificate().getSubjectX500Principal().getName());
    }
  }

  // set-up errors
  @Test
  public void badServerSettingsGiveListenerTexts() throws Exception {
    Values missing = TestKeys.pem("server", null);
    missing.put("privKey", TestKeys.path("none.key"));
    // A missing key file, a certificate path that points at a key, an unknown alias and a wrong
    // keystore password must each map to their listener message.
    assertEquals(text(ServerListenerExceptionBundle.PRIVKEY_FILE_NOT_EXIST), setupError(missing));

    Values notCert = TestKeys.pem("server", null);
    notCert.put("certChain", new String[] {TestKeys.path("server.key")});
    assertEquals(text(ServerListenerExceptionBundle.BAD_CERTIFICATE, TestKeys.path("server.key")), setupError(notCert));

    assertEquals(text(ServerListenerExceptionBundle.ALIAS_NOT_EXIST, "nosuch"), setupError(keystore("nosuch", TestKeys.PASS)));
    assertTrue(setupError(keystore("server", "wrong")).contains("password"));
  }

  /**
   * Returns the IOException message; fail's AssertionError is not an IOException, so it propagates
   * and fails the test.
   */
  private static String setupError(Values settings) {
    try {
      new IaikSecureSocket().createServerSocket(0, 5, InetAddress.getLoopbackAddress(), settings).close();
      fail("server socket made with bad settings");
      return null;
    } catch (IOException e) {
      return e.getMessage();
    }
  }

  // client certificate requested versus required, and trusted
  @Test
  public void clientCertificateRequestAndRequire() throws Exception {
    int[] port = new int[1];
    Future<Object[]> request = serveOne(TestKeys.pem("server", "request"), port);
    // In request mode a client with no certificate still connects, and the credentials are null.
    assertEquals("NONE", exchange(client(port[0]), "none"));
    assertNull(request.get(10, TimeUnit.SECONDS));

    // In require mode the server must refuse a client with no certificate.
    assertServerRefuses(TestKeys.pem("server", "require"));
    // With the rogue key and chain the client does present a certificate, but an untrusted one, so
    // request mode refuses it.
    TrustManager.setKeyAndChain(TrustManager.loadKeyAndChain(TestKeys.path("rogue.key"), new String[] {TestKeys.path("rogue.pem")}));
    assertServerRefuses(TestKeys.pem("server", "request"));
  }

  /**
   * The client may or may not see the failure, depending on when the server drops it; only the
   * server's failure is asserted.
   */
  private static void assertServerRefuses(Values settings) throws Exception {
    int[] port = new int[1];
    Future<Object[]> server = serveOne(settings, port);
    try {
      exchange(client(port[0]), "x");
    } catch (IOException clientSeesFailure) {
    }
    try {
      server.get(10, TimeUnit.SECONDS);
      fail("server accepted the client");
    } catch (ExecutionException expected) {
    }
  }
}
