package com.wm.security;

import java.util.HashMap;

/**
 * Keeps which security provider (a hardware module's, say) signs with the keys of a key class,
 * and a debug switch for the providers.
 */
public class WmSecurityProvider {

  /**
   * instances keeps one object per provider name. keyProviders maps a key class to a provider
   * name, and a later registration for the same key class replaces the earlier one.
   */
  private static final HashMap<String, WmSecurityProvider> instances = new HashMap<>();
  private static final HashMap<String, String> keyProviders = new HashMap<>();
  /**
   * Set and read only inside methods that hold the class lock.
   */
  private static boolean debug;

  private final String providerName;

  private WmSecurityProvider(String providerName) {
    this.providerName = providerName;
  }

  /**
   * Returns the one instance for a provider name, made on first use.
   */
  public static synchronized WmSecurityProvider getInstance(String providerName) {
    WmSecurityProvider p = instances.get(providerName);
    if (p == null) {
      p = new WmSecurityProvider(providerName);
      instances.put(providerName, p);
    }
    return p;
  }

  public static synchronized void setDebug(boolean on) {
    debug = on;
  }

  /**
   * Records that the keys of the class keyClass sign through the provider providerName.
   */
  public static synchronized void registerProviderForKey(String keyClass, String providerName) {
    // Creates the provider's instance before any key class points at its name.
    getInstance(providerName);
    keyProviders.put(keyClass, providerName);
    if (debug)
      System.err.println("WmSecurityProvider: keys of " + keyClass + " use " + providerName);
  }

  public String toString() {
    return "WmSecurityProvider[" + providerName + "]";
  }
}
