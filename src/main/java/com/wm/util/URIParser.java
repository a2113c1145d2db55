package com.wm.util;

import java.io.File;
import java.net.URI;

/**
 * URI helpers.
 */
public class URIParser {

  /**
   * Resolves a reference against a base URL or file path. A reference that is absolute, or a
   * null base, gives the reference itself.
   */
  public static String abs2(String base, String ref) {
    if (base == null || ref == null) {
      return ref;
    }
    try {
      URI r = new URI(ref.replace('\\', '/').replace(" ", "%20"));
      if (r.isAbsolute()) {
        return ref;
      }
      URI b = new URI(base.replace('\\', '/').replace(" ", "%20"));
      if (!b.isAbsolute()) {
        b = new File(base).getAbsoluteFile().toURI();
      }
      return b.resolve(r).toString().replace("%20", " ");
    } catch (Exception e) {
      return ref;
    }
  }
}
