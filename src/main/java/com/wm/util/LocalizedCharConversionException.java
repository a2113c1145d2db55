package com.wm.util;

import java.io.CharConversionException;

/**
 * A character conversion error whose text comes from a bundle and a key.
 */
public class LocalizedCharConversionException extends CharConversionException {

  private static final long serialVersionUID = 1L;

  private final LocalizedMessage message;

  public LocalizedCharConversionException(Class bundleClass, String key, String sourceId, Object... args) {
    // No text is passed to the superclass, so getMessage builds the text from the bundle on each
    // call, in the default locale.
    message = new LocalizedMessage(bundleClass, key, sourceId, args);
  }

  public String getMessage() {
    return message.getLocalizedMessage();
  }
}
