/*
 * Checked exception whose text is built from a bundle and a key on each getMessage call, through
 * the LocalizedMessage kept in the field message. Constructors given a bundle and a key fill that
 * field; the protected ones given only a plain text or a cause leave it null, and then every text
 * getter falls back to Exception's own message.
 */
package com.wm.util;

import java.util.Locale;

/**
 * An exception whose text comes from a bundle and a key, with arguments (see LocalizedMessage).
 */
public class LocalizedException extends Exception {

  private static final long serialVersionUID = 1L;

  private LocalizedMessage message;

  protected LocalizedException() {
    super();
  }

  protected LocalizedException(String msg) {
    super(msg);
  }

  protected LocalizedException(Throwable cause) {
    super(cause);
  }

  public LocalizedException(Class bundleClass, String key, String sourceId, Object... args) {
    message = new LocalizedMessage(bundleClass, key, sourceId, args);
  }

  public LocalizedException(Class bundleClass, String key, String sourceId, Throwable cause, Object[] args) {
    super(cause);
    message = new LocalizedMessage(bundleClass, key, sourceId, args);
  }

  /**
   * The one substitution becomes a one-element argument array; with no default text, a missing
   * bundle entry shows the key followed by that substitution.
   */
  public LocalizedException(String bundleName, String key, String substitution, ClassLoader loader) {
    message = new LocalizedMessage(bundleName, key, "", new Object[] {substitution}, loader);
  }

  public LocalizedException(String bundleName, String key, Object[] substitutions, ClassLoader loader) {
    message = new LocalizedMessage(bundleName, key, "", substitutions, loader);
  }

  public LocalizedException(String bundleName, String key, Throwable cause, Object[] substitutions, ClassLoader loader) {
    super(cause);
    message = new LocalizedMessage(bundleName, key, "", substitutions, loader);
  }

  public String getMessage() {
    return message == null ? super.getMessage() : message.getLocalizedMessage();
  }

  public String getLocalizedMessage() {
    return getMessage();
  }

  public String getLocalizedMessage(Locale locale) {
    return message == null ? super.getMessage() : message.getLocalizedMessage(locale);
  }
}
