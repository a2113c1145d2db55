package com.wm.util;

import java.security.Provider;
import java.security.Security;

/**
 * Security helpers.
 */
public class SecurityUtil {

  private SecurityUtil() {
  }

  /**
   * Returns the provider for RSA key generation. No FIPS provider is installed with this
   * library, so it is the first installed provider that generates RSA key pairs.
   */
  public static Provider getFipsProvider() {
    Provider[] rsa = Security.getProviders("KeyPairGenerator.RSA");
    // getProviders gives null, not an empty array, when nothing matches. The first entry is the
    // most preferred provider.
    return rsa == null ? null : rsa[0];
  }
}
