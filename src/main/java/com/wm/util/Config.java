package com.wm.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Map;

/**
 * The program's settings in memory, seeded from the Java system properties.
 */
public class Config {

  private static final Hashtable<String, Object> props = new Hashtable<String, Object>();

  static {
    for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
      props.put(e.getKey().toString(), e.getValue());
    }
  }

  /**
   * The setting as text, or null.
   */
  public static String getProperty(String key) {
    Object o = props.get(key);
    return o == null ? null : o.toString();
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
    if (value == null) {
      props.remove(key);
    } else {
      props.put(key, value);
    }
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
    System.setProperty("java.protocol.handler.pkgs", pkgs == null || pkgs.length() == 0 ? add : add + "|" + pkgs);
  }
}
