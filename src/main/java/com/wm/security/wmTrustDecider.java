package com.wm.security;

import com.wm.security.ssl.wmChainVerifier;

import iaik.security.ssl.KeyAndCert;
import iaik.security.ssl.TrustDecider;

import java.security.cert.X509Certificate;

/**
 * Decides on a peer's certificate chain against TrustManager's trusted authorities, and gives
 * the credentials this side shows: those set here, or else TrustManager's client credentials.
 */
public class wmTrustDecider implements TrustDecider {

  /**
   * Each decider has its own verifier, separate from the shared default one, so authorities added
   * here stay out of the default verifier.
   */
  private final wmChainVerifier verifier = new wmChainVerifier();
  private KeyAndCert keyAndCert;

  /**
   * Takes the trusted authorities and, unless credentials were set, the client credentials from
   * TrustManager as they are now.
   */
  public void init() {
    verifier.loadDefaultAuthorities();
    // Credentials set through setKeyAndCert before init are kept. An object of another type from
    // TrustManager leaves none.
    if (keyAndCert == null) {
      Object kac = TrustManager.getKeyAndChain();
      if (kac instanceof KeyAndCert)
        keyAndCert = (KeyAndCert) kac;
    }
  }

  public void setKeyAndCert(KeyAndCert kac) {
    keyAndCert = kac;
  }

  public KeyAndCert getKeyAndCertificate() {
    return keyAndCert;
  }

  public boolean isTrustedPeer(X509Certificate[] chain) {
    // A null or empty chain is never trusted and never reaches the verifier.
    return chain != null && chain.length > 0 && verifier.isTrustedChain(chain);
  }
}
