package iaik.security.ssl;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

/**
 * Stand-in for the IAIK library's credentials (see the README, Stand-ins): a certificate chain,
 * own certificate first, and the private key of that certificate.
 */
public class KeyAndCert {

  private final X509Certificate[] chain;
  private final RSAPrivateKey key;

  public KeyAndCert(X509Certificate[] chain, RSAPrivateKey key) {
    this.chain = chain;
    this.key = key;
  }

  public X509Certificate[] getCertificateChain() {
    return chain;
  }

  public RSAPrivateKey getPrivateKey() {
    return key;
  }
}
