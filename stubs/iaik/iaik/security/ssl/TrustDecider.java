package iaik.security.ssl;

import java.security.cert.X509Certificate;

/**
 * Stand-in for the IAIK library's trust decider (see the README, Stand-ins): the party that
 * decides, during a handshake, whether the peer's certificate chain is trusted, and which
 * credentials this side shows when the peer asks for a certificate.
 */
public interface TrustDecider {

  /**
   * Tells whether the peer's chain (own certificate first) is trusted.
   */
  boolean isTrustedPeer(X509Certificate[] chain);

  /**
   * Returns the credentials to show to a peer that asks for a certificate, or null for none.
   */
  KeyAndCert getKeyAndCertificate();
}
