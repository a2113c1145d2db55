package com.wm.util;

import java.net.URI;
import java.nio.file.Paths;

/**
 * URI helpers.
 */
public class URIParser {

  /**
   * Resolves a reference against a base URL or file path (a path gives a path). A reference that is absolute, or a
   * null base, gives the reference itself.
   */
  public static String abs2(String base, String ref) {
    if (base == null || ref == null) {
      return ref;
    }
    try {
      // Backslashes and spaces would make new URI throw, so Windows paths and names with spaces
      // are rewritten first.
      URI r = new URI(ref.replace('\\', '/').replace(" ", "%20"));
      if (r.isAbsolute()) {
        return ref;
      }
      URI b = new URI(base.replace('\\', '/').replace(" ", "%20"));
      // Example: base "dir/a.xsd" and reference "b.xsd" give dir/b.xsd, written with the
      // platform's separator.
      if (!b.isAbsolute()) {
        // a plain path stays a plain path, so one file is not reached under two forms
        return Paths.get(base).resolveSibling(ref).normalize().toString();
      }
      return b.resolve(r).toString().replace("%20", " ");
    } catch (Exception e) {
      return ref;
    }
  }
}
