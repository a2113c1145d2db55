package com.wm.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * An interned name: create gives the same instance for the same text, so names may be
 * compared with ==.
 */
public final class Name {

  private static final ConcurrentHashMap<String, Name> names = new ConcurrentHashMap<String, Name>();

  private final String value;

  private Name(String value) {
    this.value = value;
  }

  /**
   * Returns the one Name for the text; null gives null.
   */
  public static Name create(String value) {
    // computeIfAbsent makes at most one Name per text even when threads race, so == holds. Names
    // are never removed.
    return value == null ? null : names.computeIfAbsent(value, Name::new);
  }

  public boolean equals(Object o) {
    // Also equal by value, for a Name compared with one made outside create.
    return o == this || (o instanceof Name && ((Name) o).value.equals(value));
  }

  public int hashCode() {
    return value.hashCode();
  }

  public String toString() {
    return value;
  }
}
