package com.wm.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message given by a bundle and a key, with arguments. Its text is the bundle's entry for the
 * key, formatted with java.text.MessageFormat when there are arguments; where the bundle or the
 * entry is missing, the default text, or else the key, followed by the arguments.
 */
public class LocalizedMessage implements java.io.Serializable {

  private static final long serialVersionUID = 1L;

  private final String bundleName;
  /**
   * transient, so a deserialized message has a null loader. The lookup below then falls back to
   * this class's loader.
   */
  private final transient ClassLoader loader;
  private final String key;
  private final String dflt;
  private final Object[] args;

  public LocalizedMessage(Class bundleClass, String key, String dflt, Object... args) {
    this(bundleClass == null ? null : bundleClass.getName(), key, dflt, args,
        bundleClass == null ? null : bundleClass.getClassLoader());
  }

  public LocalizedMessage(String bundleName, String key, String dflt, Object[] args, ClassLoader loader) {
    this.bundleName = bundleName;
    this.key = key;
    this.dflt = dflt;
    // Never null afterwards. No arguments means an empty array.
    this.args = args == null ? new Object[0] : args;
    this.loader = loader == null ? LocalizedMessage.class.getClassLoader() : loader;
  }

  public String getKey() {
    return key;
  }

  public String getLocalizedMessage(Locale locale) {
    String pattern = null;
    // Without a bundle name or a key no lookup is tried, and the text comes from the default or
    // the key.
    if (bundleName != null && key != null) {
      try {
        pattern = ResourceBundle.getBundle(bundleName, locale == null ? Locale.getDefault() : locale,
            loader == null ? LocalizedMessage.class.getClassLoader() : loader).getString(key);
      } catch (MissingResourceException e) {
        pattern = null;
      }
    }
    if (pattern != null) {
      return format(pattern, args);
    }
    // An empty default counts as none. Example: key "36.12" with the argument "x" gives "36.12
    // [x]".
    String text = Strings.isEmpty(dflt) ? key : dflt;
    return args.length == 0 ? text : text + " " + Arrays.deepToString(args);
  }

  public String getLocalizedMessage() {
    return getLocalizedMessage(Locale.getDefault());
  }

  public String toString() {
    return getLocalizedMessage();
  }

  /**
   * Formats a bundle pattern with the arguments; a pattern with no arguments is returned as it
   * stands, so only patterns that take arguments double their apostrophes.
   */
  public static String format(String pattern, Object[] args) {
    // Without arguments, MessageFormat is not applied, so apostrophes stay as written. With
    // arguments, a pattern must write an apostrophe as two.
    if (args == null || args.length == 0) {
      return pattern;
    }
    try {
      return MessageFormat.format(pattern, args == null ? new Object[0] : args);
    } catch (IllegalArgumentException e) {
      // A malformed pattern comes back unformatted rather than as an exception.
      return pattern;
    }
  }
}
