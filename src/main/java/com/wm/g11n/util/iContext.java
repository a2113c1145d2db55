package com.wm.g11n.util;

import java.util.Locale;

/**
 * The locale that a client works in. Its text form is the RFC 3066bis language tag, such as
 * "en-US", which is what the client sends as its Accept-Language.
 */
public class iContext {

  private final Locale locale;

  public iContext(Locale locale) {
    // A null locale makes toString throw.
    this.locale = locale;
  }

  /**
   * The context of the JVM's default locale.
   */
  public static iContext getDefault() {
    return new iContext(Locale.getDefault());
  }

  public String toString() {
    // The separator is '-': Locale.US gives "en-US", never "en_US".
    return locale.toLanguageTag();
  }
}
