package com.wm.cert;

/**
 * Makes the X509CertIf objects that hold certificates.
 */
public class CertManager {

  private CertManager() {
  }

  /**
   * Returns an array of n new, empty certificate holders.
   */
  public static X509CertIf[] newInstanceArray(int n) {
    X509CertIf[] certs = new X509CertIf[n];
    // Every slot gets its own holder, so no entry is null; n of 0 gives an empty array, and a
    // negative n throws.
    for (int i = 0; i < n; i++)
      certs[i] = new Cert();
    return certs;
  }

  private static final class Cert implements X509CertIf {

    private iaik.x509.X509Certificate cert;

    public void setCertificate(iaik.x509.X509Certificate cert) {
      this.cert = cert;
    }

    public iaik.x509.X509Certificate getCertificate() {
      return cert;
    }
  }
}
