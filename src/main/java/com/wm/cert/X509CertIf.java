package com.wm.cert;

/**
 * An X.509 certificate as the server's certificate handling sees it.
 */
public interface X509CertIf {

  void setCertificate(iaik.x509.X509Certificate cert);

  /**
   * Null until setCertificate is called on the holders CertManager makes.
   */
  iaik.x509.X509Certificate getCertificate();
}
