package com.wm.ext.iaik;

/**
 * Session resumption for incoming SSL connections. The SSL library's stand-in (stubs/iaik) sets
 * up JSSE afresh for each connection, so it keeps no sessions to resume; init only records that
 * it was called.
 */
public class wmSessionManager {

  private static boolean initialized;

  private wmSessionManager() {
  }

  public static synchronized void init() {
    initialized = true;
  }
}
