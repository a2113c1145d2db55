package com.wm.util;

/**
 * Character encoding helpers.
 */
public class EncUtil {

  /**
   * The encoding files are read in by default.
   */
  public static String getFileEncoding() {
    // The file.encoding property wins. The default charset is used only when it is not set.
    return System.getProperty("file.encoding", java.nio.charset.Charset.defaultCharset().name());
  }
}
