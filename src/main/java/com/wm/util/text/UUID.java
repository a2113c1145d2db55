package com.wm.util.text;

/**
 * Unique identifiers as text.
 */
public class UUID {

  /**
   * A new random identifier, such as "3b241101-e2bb-4255-8caf-4136c566a962".
   */
  public static String generate() {
    // A random version 4 identifier: 36 characters of lower-case hex in five groups joined by
    // hyphens.
    return java.util.UUID.randomUUID().toString();
  }
}
