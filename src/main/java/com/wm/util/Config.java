package com.wm.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

/**
 * The program's settings in memory, over the Java system properties: a setting that was never
 * set here reads the system property as it is now.
 */
public class Config {

  /**
   * A Hashtable holds no null values, so a removal is stored as REMOVED instead.
   */
  private static final Hashtable<String, Object> props = new Hashtable<String, Object>();

  /** Stands for a setting removed here, which hides the system property of that name too. */
  private static final Object REMOVED = new Object();

  /**
   * The setting as text, or null.
   */
  public static String getProperty(String key) {
    Object o = props.get(key);
    // REMOVED is checked first, so a removed setting gives null even when a system property of
    // that name exists.
    return o == REMOVED ? null : o == null ? System.getProperty(key) : o.toString();
  }

  /**
   * The setting as text, or the default (which comes first) when it is not set.
   */
  public static String getProperty(String defaultValue, String key) {
    String s = getProperty(key);
    return s == null ? defaultValue : s;
  }

  /**
   * Sets a setting; null removes it.
   */
  public static void setProperty(String key, Object value) {
    // Only this table changes. The system property of the same name is left as it is.
    props.put(key, value == null ? REMOVED : value);
  }

  public static InetAddress getLocalHost() throws UnknownHostException {
    return InetAddress.getLocalHost();
  }

  /**
   * Adds the packages named by the setting watt.net.protocolPath (separated by '|') to the JVM's
   * protocol handler path, java.protocol.handler.pkgs, where java.net.URL looks for handlers.
   */
  public static void setProtocolPath() {
    String add = getProperty("watt.net.protocolPath");
    if (add == null || add.length() == 0) {
      return;
    }
    String pkgs = System.getProperty("java.protocol.handler.pkgs");
    // The added packages go first, so their handlers are found before those already on the path.
    // Calling again adds them once more.
    System.setProperty("java.protocol.handler.pkgs", pkgs == null || pkgs.length() == 0 ? add : add + "|" + pkgs);
  }
}
