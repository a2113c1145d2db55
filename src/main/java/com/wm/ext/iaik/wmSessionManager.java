package com.wm.ext.iaik;

/**
 * Session resumption for incoming SSL connections. The SSL library's stand-in (stubs/iaik) sets
 * up JSSE afresh for each connection, so it keeps no sessions to resume, and init has nothing to
 * set up.
 */
public class wmSessionManager {

  /**
   * Not instantiable; the class offers only the static init.
   */
  private wmSessionManager() {
  }

  public static void init() {
  }
}
