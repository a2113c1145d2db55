package iaik.security.ssl;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

/**
 * Stand-in for the IAIK library's server-side SSL context (see the README, Stand-ins and
 * {@link SSLContext} for what it maps onto JSSE): the server's credentials, the client
 * certificate request and the verifier of the client's chain.
 */
public class SSLServerContext extends SSLContext {

  /** The key type of RSA credentials, the only type this stand-in keeps. */
  private static final int RSA = 1;

  public SSLServerContext() {
  }

  public void setEnabledCipherSuiteList(CipherSuiteList suites) {
    enabledSuites = suites;
  }

  public void addServerCredentials(X509Certificate[] chain, RSAPrivateKey key) {
    serverCredentials = new KeyAndCert(chain, key);
  }

  /**
   * Returns the server's credentials of a key type (1 for RSA), or null.
   */
  public KeyAndCert getServerCredentials(int keyType) {
    return keyType == RSA ? serverCredentials : null;
  }

  /**
   * Takes the temporary RSA key of the export suites; JSSE has no export suites, so it is
   * never shown to a client and is not kept.
   */
  public void addTemporaryParameter(KeyPair keyPair) {
  }

  /**
   * Drops the enabled suites the credentials cannot serve: without credentials only the
   * anonymous suites remain.
   */
  public void updateCipherSuites() {
    if (serverCredentials == null)
      for (CipherSuite suite : enabledSuites.toArray())
        if (!suite.toString().contains("_anon_"))
          enabledSuites.remove(suite);
  }

  /**
   * Asks clients for a certificate; the client may still send none unless the chain verifier
   * refuses an empty chain.
   */
  public void setRequestClientCertificate(boolean request) {
    requestClientCertificate = request;
  }

  public void setChainVerifier(ChainVerifier verifier) {
    chainVerifier = verifier;
  }
}
