package iaik.security.ssl;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the IAIK library's chain verifier (see the README, Stand-ins): the server's check
 * of a client's certificate chain against a set of trusted certificates. A null entry in the set
 * lets a client through that shows no certificate.
 */
public class ChainVerifier {

  private final Set<X509Certificate> trusted = new LinkedHashSet<>();

  /**
   * Adds a trusted certificate; null accepts clients without a certificate.
   */
  public synchronized void addTrustedCertificate(X509Certificate cert) {
    trusted.add(cert);
  }

  /**
   * Returns the trusted certificates, the null entry left out.
   */
  public synchronized X509Certificate[] getTrustedCertificates() {
    ArrayList<X509Certificate> out = new ArrayList<>(trusted);
    out.remove(null);
    return out.toArray(new X509Certificate[0]);
  }

  /**
   * Tells whether the chain (own certificate first) is trusted: every certificate is within its
   * validity and signed by the next, and the chain holds a trusted certificate or ends in one
   * signed by a trusted certificate. An empty chain is trusted when null was added.
   */
  public synchronized boolean verifyChain(X509Certificate[] chain) {
    if (chain == null || chain.length == 0)
      return trusted.contains(null);
    try {
      for (int i = 0; i < chain.length; i++) {
        chain[i].checkValidity();
        if (trusted.contains(chain[i]))
          return true;
        if (i + 1 < chain.length) {
          chain[i].verify(chain[i + 1].getPublicKey());
          continue;
        }
        for (X509Certificate ca : trusted) {
          if (ca != null && ca.getSubjectX500Principal().equals(chain[i].getIssuerX500Principal())) {
            try {
              ca.checkValidity();
              chain[i].verify(ca.getPublicKey());
              return true;
            } catch (GeneralSecurityException e) {
              // another trusted certificate of the same name may have signed it
            }
          }
        }
      }
    } catch (GeneralSecurityException e) {
      return false;
    }
    return false;
  }
}
