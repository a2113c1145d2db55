package com.wm.security.ssl;

import com.wm.security.TrustManager;

import iaik.security.ssl.ChainVerifier;

import java.security.cert.X509Certificate;

/**
 * Verifies certificate chains against a set of trusted certificates (see ChainVerifier).
 */
public class wmChainVerifier extends ChainVerifier {

  private static wmChainVerifier defaultVerifier;

  /**
   * Returns the verifier shared by the listeners that name no CA directory of their own.
   */
  public static synchronized wmChainVerifier getDefaultVerifier() {
    // Made on first call. The class lock keeps two callers from each making one.
    if (defaultVerifier == null)
      defaultVerifier = new wmChainVerifier();
    return defaultVerifier;
  }

  /**
   * Adds the installation's trusted authorities (TrustManager's).
   */
  public void loadDefaultAuthorities() {
    // Takes TrustManager's certificates as they are at this call. Certificates trusted later are
    // not added.
    X509Certificate[] certs = TrustManager.getTrustedCertificates();
    for (int i = 0; i < certs.length; i++)
      addTrustedCertificate(certs[i]);
  }

  public boolean isTrustedChain(X509Certificate[] chain) {
    return verifyChain(chain);
  }
}
