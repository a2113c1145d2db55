package com.wm.ext.iaik;

/**
 * Session resumption for incoming SSL connections. The JSSE context under each SSL context
 * keeps its own session cache, so init only records that resumption is on.
 */
public class wmSessionManager {

  private static boolean initialized;

  private wmSessionManager() {
  }

  public static synchronized void init() {
    initialized = true;
  }
}
