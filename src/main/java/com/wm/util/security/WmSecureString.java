package com.wm.util.security;

import java.util.Arrays;

/**
 * A password or other secret held as characters rather than as a shared String.
 */
public class WmSecureString {

  private final char[] value;

  public WmSecureString(String value) {
    // A null value throws NullPointerException here. The characters are copied into this object's
    // own array.
    this.value = value.toCharArray();
  }

  public int length() {
    return value.length;
  }

  public boolean equals(Object o) {
    // Compares the characters, so two separately built secrets with the same text are equal.
    return o instanceof WmSecureString && Arrays.equals(value, ((WmSecureString) o).value);
  }

  public int hashCode() {
    return Arrays.hashCode(value);
  }

  /**
   * The clear value.
   */
  public String toString() {
    return new String(value);
  }
}
