package com.wm.util;

import java.util.regex.Pattern;

/**
 * Matches text against a wildcard pattern: '*' stands for any run of characters, '?' for one.
 */
public class StringMatcher {

  private final Pattern pattern;

  public StringMatcher(String wildcard, boolean ignoreCase) {
    StringBuilder re = new StringBuilder();
    // Splits around each '*' and '?' and keeps them as parts: "a*b?" gives "a", "*", "b", "?".
    // Other parts are quoted, so regex characters match literally.
    for (String part : wildcard.split("(?=[*?])|(?<=[*?])")) {
      re.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
    }
    // DOTALL lets '*' and '?' match line breaks too.
    pattern = Pattern.compile(re.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.DOTALL : Pattern.DOTALL);
  }

  public boolean match(String text) {
    return text != null && pattern.matcher(text).matches();
  }
}
