/*
 * Checks that Config reads system properties as they are at call time, that the two-argument
 * getter falls back to its first argument, and that a value set through Config hides the system
 * property, even when that value is null.
 */
package com.wm.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ConfigTest {

  @Test
  public void settingsReadTheSystemPropertiesAsTheyAreNow() {
    String key = "watt.test.configOverlay";
    System.setProperty(key, "a");
    assertEquals("a", Config.getProperty(key));
    System.clearProperty(key);
    assertNull(Config.getProperty(key));
    assertEquals("dflt", Config.getProperty("dflt", key));
    Config.setProperty(key, "b");
    System.setProperty(key, "a");
    assertEquals("b", Config.getProperty(key));
    Config.setProperty(key, null);
    // After a null is set through Config, the lookup gives null even though the system property
    // still holds a.
    assertNull(Config.getProperty(key));
    System.clearProperty(key);
  }
}
