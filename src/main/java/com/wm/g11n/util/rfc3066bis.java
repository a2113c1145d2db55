package com.wm.g11n.util;

import java.util.IllformedLocaleException;
import java.util.Locale;

/**
 * Language tags as RFC 3066bis (RFC 4646 and its successor, BCP 47) defines them, such as "en",
 * "de-CH" or "zh-Hant-TW".
 */
public class rfc3066bis {

  /**
   * Whether the text is a well-formed language tag. "en_US" is not: the separator is '-'.
   */
  public static boolean isValid(String tag) {
    // An empty tag would only clear the builder without an error, so it is rejected first.
    if (tag == null || tag.length() == 0) {
      return false;
    }
    try {
      // Well-formed is enough; the subtags need not be registered.
      new Locale.Builder().setLanguageTag(tag);
      return true;
    } catch (IllformedLocaleException e) {
      return false;
    }
  }
}
