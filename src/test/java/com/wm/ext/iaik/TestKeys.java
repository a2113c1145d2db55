/*
 * Creates the test keys and certificates by running openssl in target/ssl-test, at most once per
 * JVM, then points watt.security.CADir at the CA directory and initialises TrustManager. make is
 * synchronized and guarded by a flag that is set only when every step succeeds. The class also
 * builds listener settings from the PEM files, starts a TLS front that forwards connections to a
 * plain port, and provides the one-way relay threads that the front and the proxy test use.
 */
package com.wm.ext.iaik;

import com.wm.security.TrustManager;
import com.wm.util.Config;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Test keys made once per run with openssl in target/ssl-test: name.key (PEM PKCS#8) and name.pem
 * for a CA (also in cadir, which the setting watt.security.CADir names), server and client
 * (signed by the CA) and a self-signed rogue; server.p12 holds the server's key and chain.
 */
public final class TestKeys {

  public static final String PASS = "changeit";
  /**
   * A relative path, so it resolves against the process working directory.
   */
  public static final File DIR = new File("target/ssl-test");
  public static final File CADIR = new File(DIR, "cadir");

  /**
   * Read and written only inside synchronized make; it is set last, so a failed run is tried again
   * on the next call.
   */
  private static boolean made;

  private TestKeys() {
  }

  public static String path(String name) {
    return new File(DIR, name).getPath();
  }

  public static synchronized void make() throws IOException, InterruptedException {
    if (made)
      return;
    CADIR.mkdirs();
    // A self-signed CA with critical basicConstraints CA:TRUE, valid for two days, without a
    // passphrase on the key (-nodes).
    openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem", "-subj", "/CN=Test CA",
        "-days", "2", "-addext", "basicConstraints=critical,CA:TRUE");
    // The copy in cadir is what TrustManager loads as trusted, through the setting below.
    Files.copy(new File(DIR, "ca.pem").toPath(), new File(CADIR, "ca.pem").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    String[] names = {"server", "client"};
    for (int i = 0; i < names.length; i++) {
      openssl("req", "-newkey", "rsa:2048", "-nodes", "-keyout", names[i] + ".key", "-out", names[i] + ".csr", "-subj", "/CN=" + names[i]);
      // Serials i + 2 give the server 2 and the client 3, distinct from each other within this CA.
      openssl("x509", "-req", "-in", names[i] + ".csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial", String.valueOf(i + 2),
          "-days", "2", "-out", names[i] + ".pem");
    }
    // The keystore holds the server key, its certificate and the CA certificate under alias
    // "server", protected by PASS.
    openssl("pkcs12", "-export", "-in", "server.pem", "-inkey", "server.key", "-certfile", "ca.pem", "-name", "server",
        "-out", "server.p12", "-passout", "pass:" + PASS);
    // The rogue is self-signed and its certificate never goes into cadir, so nothing here makes it
    // trusted.
    openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "rogue.key", "-out", "rogue.pem", "-subj", "/CN=rogue", "-days", "2");
    // The setting must be in place before TrustManager.init, which is what makes the CA directory
    // take effect.
    Config.setProperty("watt.security.CADir", CADIR.getPath());
    TrustManager.init();
    made = true;
  }

  /** Settings of a listener with name's PEM key and chain (own certificate, then the CA's). */
  public static Values pem(String name, String clientAuth) {
    Values v = new Values();
    v.put("privKey", path(name + ".key"));
    // The chain lists the own certificate first, then the CA's.
    v.put("certChain", new String[] {path(name + ".pem"), path("cadir/ca.pem")});
    v.put("caDir", CADIR.getPath());
    if (clientAuth != null)
      v.put("clientAuth", clientAuth);
    return v;
  }

  /** A TLS front on loopback (the server's key) that relays each connection to a plain port. */
  public static ServerSocket tlsFront(int plainPort) throws Exception {
    // The front needs server.key and server.pem, so the keys are made first.
    make();
    ServerSocket front = new IaikSecureSocket().createServerSocket(0, 5, InetAddress.getLoopbackAddress(), pem("server", null));
    // The accept loop runs until the front is closed, when accept throws and the thread ends.
    Thread t = new Thread(() -> {
      try {
        while (true) {
          Socket tls = front.accept();
          Socket plain = new Socket(InetAddress.getLoopbackAddress(), plainPort);
          relay(tls, plain);
          // Two relays, one per direction, make up each forwarded connection.
          relay(plain, tls);
        }
      } catch (IOException closed) {
      }
    });
    t.setDaemon(true);
    t.start();
    return front;
  }

  /**
   * Copies until end of stream, then closes both sockets, which also ends the relay running in the
   * other direction.
   */
  static void relay(Socket from, Socket to) {
    Thread t = new Thread(() -> {
      try (Socket a = from; Socket b = to) {
        a.getInputStream().transferTo(b.getOutputStream());
      } catch (IOException e) {
      }
    });
    t.setDaemon(true);
    t.start();
  }

  public static void openssl(String... args) throws IOException, InterruptedException {
    String[] cmd = new String[args.length + 1];
    cmd[0] = "openssl";
    System.arraycopy(args, 0, cmd, 1, args.length);
    // Runs in DIR so the short file names land there; stderr is merged so the error text can go
    // into the exception.
    Process p = new ProcessBuilder(cmd).directory(DIR).redirectErrorStream(true).start();
    // The output is read fully before waitFor, so openssl cannot block on a full pipe.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (p.waitFor() != 0)
      throw new IOException("openssl " + Arrays.toString(args) + ": " + out);
  }
}
