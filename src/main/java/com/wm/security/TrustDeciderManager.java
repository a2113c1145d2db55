package com.wm.security;

/**
 * Makes the trust deciders that SSL connections consult.
 */
public class TrustDeciderManager {

  /**
   * Returns a new wmTrustDecider; call its init before use.
   */
  public Object createTrustDecider() {
    return new wmTrustDecider();
  }
}
