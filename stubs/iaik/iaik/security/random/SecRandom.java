package iaik.security.random;

import java.security.SecureRandom;

/**
 * Stand-in for the IAIK library's random source (see the README, Stand-ins): the JDK's
 * SecureRandom, one instance shared by every caller.
 */
public class SecRandom {

  private static final SecureRandom defaultRandom = new SecureRandom();

  private SecRandom() {
  }

  public static SecureRandom getDefault() {
    return defaultRandom;
  }
}
