package iaik.security.ssl;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the IAIK library's SSL context (see the README, Stand-ins): the settings that the
 * sockets of a client or a server side share. The handshake itself is done by the JDK's JSSE,
 * which this class sets up for each socket from these settings:
 * <ul>
 * <li>Protocol versions are numbered as on the wire (2 is SSL 2.0, 768 SSL 3.0, 769 TLS 1.0, 770
 * TLS 1.1, 771 TLS 1.2, 772 TLS 1.3). The JDK no longer enables anything below TLS 1.2, so every
 * version up to 771 stands for TLS 1.2, and 772 and up for TLS 1.3; the range asked for becomes
 * the range between those two.</li>
 * <li>Cipher suites are mapped as {@link CipherSuite} says: a list with a suite of 128 bits or
 * more enables the JDK's default suites, a list without one enables none, and the handshake
 * fails.</li>
 * <li>The trust decider decides on the peer's chain, and gives the credentials shown when the
 * peer asks for a certificate; without one, a client trusts what the JDK's default trust store
 * trusts. On the server side the chain verifier, where set, decides on the client's chain.</li>
 * </ul>
 */
public abstract class SSLContext {

  CipherSuiteList enabledSuites = new CipherSuiteList(0);
  int minVersion = 768;
  int maxVersion = 772;
  PrintStream debugStream;
  SecureRandom random;
  TrustDecider trustDecider;
  ChainVerifier chainVerifier;
  KeyAndCert serverCredentials;
  boolean requestClientCertificate;

  public void setEnabledCipherSuites(CipherSuite[] suites) {
    enabledSuites = new CipherSuiteList(suites);
  }

  public CipherSuite[] getEnabledCipherSuites() {
    return enabledSuites.toArray();
  }

  public void setAllowedProtocolVersions(int min, int max) {
    minVersion = min;
    maxVersion = max;
  }

  /**
   * Sets the stream that a line on every completed handshake goes to; null for none.
   */
  public void setDebugStream(PrintStream out) {
    debugStream = out;
  }

  public PrintStream getDebugStream() {
    return debugStream;
  }

  public void setRandomGenerator(SecureRandom random) {
    this.random = random;
  }

  public void setTrustDecider(TrustDecider decider) {
    trustDecider = decider;
  }

  /**
   * Puts TLS over a connected socket, on the client or the server side; the handshake starts
   * with the first read or write, or when asked for.
   */
  javax.net.ssl.SSLSocket layer(Socket raw, boolean clientMode) throws IOException {
    TrustDecider decider = trustDecider;
    ChainVerifier verifier = chainVerifier;
    KeyAndCert own = clientMode ? (decider == null ? null : decider.getKeyAndCertificate()) : serverCredentials;
    javax.net.ssl.SSLContext jsse;
    try {
      jsse = javax.net.ssl.SSLContext.getInstance("TLS");
      jsse.init(new KeyManager[] {new Keys(own)}, new TrustManager[] {new Trust(decider, verifier)}, random);
    } catch (GeneralSecurityException e) {
      throw new SSLException(e);
    }
    String host = raw.getInetAddress().getHostAddress();
    javax.net.ssl.SSLSocket tls = (javax.net.ssl.SSLSocket) jsse.getSocketFactory().createSocket(raw, host, raw.getPort(), true);
    tls.setUseClientMode(clientMode);
    String low = protocol(minVersion), high = protocol(maxVersion);
    tls.setEnabledProtocols(low.equals(high) ? new String[] {low} : new String[] {low, high});
    boolean available = false;
    for (CipherSuite suite : enabledSuites.toArray())
      available |= suite.isAvailable();
    if (!available)
      tls.setEnabledCipherSuites(new String[0]);
    if (!clientMode && requestClientCertificate) {
      if (verifier != null && !verifier.verifyChain(null))
        tls.setNeedClientAuth(true);
      else
        tls.setWantClientAuth(true);
    }
    PrintStream out = debugStream;
    if (out != null)
      tls.addHandshakeCompletedListener(e -> out.println("SSL handshake with " + host + ": "
          + e.getSession().getProtocol() + ", " + e.getCipherSuite()));
    return tls;
  }

  private static String protocol(int version) {
    return version <= 771 ? "TLSv1.2" : "TLSv1.3";
  }

  /** Shows this side's credentials, if any, when a certificate is asked for. */
  private static final class Keys implements X509KeyManager {

    private final KeyAndCert own;

    Keys(KeyAndCert own) {
      this.own = own;
    }

    private String alias(String... keyTypes) {
      if (own != null && keyTypes != null)
        for (String type : keyTypes)
          if (own.getPrivateKey().getAlgorithm().equals(type))
            return "own";
      return null;
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
      return alias(keyTypes);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
      return alias(keyType);
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
      String alias = alias(keyType);
      return alias == null ? null : new String[] {alias};
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
      return getClientAliases(keyType, issuers);
    }

    public X509Certificate[] getCertificateChain(String alias) {
      return own == null ? null : own.getCertificateChain();
    }

    public PrivateKey getPrivateKey(String alias) {
      return own == null ? null : own.getPrivateKey();
    }
  }

  /** Hands the peer's chain to the trust decider or the chain verifier. */
  private static final class Trust implements X509TrustManager {

    private final TrustDecider decider;
    private final ChainVerifier verifier;

    Trust(TrustDecider decider, ChainVerifier verifier) {
      this.decider = decider;
      this.verifier = verifier;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      boolean trusted = verifier != null ? verifier.verifyChain(chain) : decider == null || decider.isTrustedPeer(chain);
      if (!trusted)
        throw new CertificateException("client certificate chain not trusted");
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      if (decider != null) {
        if (!decider.isTrustedPeer(chain))
          throw new CertificateException("server certificate chain not trusted");
        return;
      }
      try {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        ((X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(chain, authType);
      } catch (GeneralSecurityException e) {
        throw e instanceof CertificateException ? (CertificateException) e : new CertificateException(e);
      }
    }

    public X509Certificate[] getAcceptedIssuers() {
      return verifier != null ? verifier.getTrustedCertificates() : new X509Certificate[0];
    }
  }
}
