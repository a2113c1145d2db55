package com.wm.util;

/**
 * String helpers.
 */
public class Strings {

  /**
   * null and "" both count as empty. A blank " " does not.
   */
  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  /**
   * Joins the parts; a null part is written as "null".
   */
  public static String cat(String... parts) {
    StringBuilder sb = new StringBuilder();
    for (String p : parts) {
      sb.append(p);
    }
    return sb.toString();
  }
}
