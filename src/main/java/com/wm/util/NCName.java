package com.wm.util;

/**
 * Turns any text into a legal XML NCName and back. A character that may not stand in an NCName
 * at its place becomes "_xHHHH_" (its UTF-16 code in hex); an underscore followed by "x" and four
 * hex digits is escaped itself (what follows may become an escape's closing "_"), so
 * decode(encode(s)) gives s.
 */
public class NCName {

  public static boolean validate(String s) {
    if (s == null || s.length() == 0) {
      return false;
    }
    for (int i = 0; i < s.length(); i++) {
      if (!isNameChar(s.charAt(i), i == 0)) {
        return false;
      }
    }
    return true;
  }

  public static String encode(String s) {
    if (s == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // An underscore that starts "_xHHHH" is itself written as "_x005F_", so decode does not take
      // it for an escape, even without a closing "_".
      if (isNameChar(c, i == 0) && !(c == '_' && isEscape(s, i, false))) {
        sb.append(c);
      } else {
        // Each UTF-16 unit is escaped on its own: "1a" gives "_x0031_a", and a character outside
        // the BMP gives two escapes.
        sb.append(String.format("_x%04X_", (int) c));
      }
    }
    return sb.toString();
  }

  public static String decode(String s) {
    // Text without "_x" can hold no escape and is returned as it is.
    if (s == null || s.indexOf("_x") < 0) {
      return s;
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '_' && isEscape(s, i, true)) {
        sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
        // Together with the loop's i++, this skips the seven characters of the escape.
        i += 6;
      } else {
        sb.append(s.charAt(i));
      }
    }
    return sb.toString();
  }

  /**
   * Whether "_xHHHH" stands at i, followed by the closing "_" when closed.
   */
  private static boolean isEscape(String s, int i, boolean closed) {
    // The bounds are checked first: a closed escape needs index i+6 inside the text, an open one
    // needs i+5.
    if (i + (closed ? 6 : 5) >= s.length() || s.charAt(i + 1) != 'x' || (closed && s.charAt(i + 6) != '_')) {
      return false;
    }
    for (int j = i + 2; j < i + 6; j++) {
      if (Character.digit(s.charAt(j), 16) < 0) {
        return false;
      }
    }
    return true;
  }

  private static boolean isNameChar(char c, boolean first) {
    if (c == ':') {
      return false;
    }
    if (Character.isLetter(c) || c == '_') {
      return true;
    }
    return !first && (Character.isDigit(c) || c == '.' || c == '-' || c == '\u00B7'
        || Character.getType(c) == Character.NON_SPACING_MARK || Character.getType(c) == Character.COMBINING_SPACING_MARK);
  }
}
