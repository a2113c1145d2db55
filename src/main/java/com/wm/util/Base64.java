package com.wm.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of text.
 */
public class Base64 {

  /**
   * Encodes the text's bytes in the platform encoding; with lineBreaks, as MIME lines of 76
   * characters.
   */
  public static String encode(String text, boolean lineBreaks) {
    // getBytes() uses the platform encoding, so the same text can encode differently on other
    // machines. encodeUTF8 does not depend on it.
    byte[] b = text.getBytes();
    return lineBreaks ? java.util.Base64.getMimeEncoder().encodeToString(b) : java.util.Base64.getEncoder().encodeToString(b);
  }

  public static String encodeUTF8(String text) {
    return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }
}
