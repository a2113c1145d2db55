package com.wm.util;

/**
 * A password read from settings kept in an older, obfuscated form. By the project's rules that
 * form is not decoded here: getClearPasswd hands back the value that was set, as it was given.
 */
public class Password {

  private String passwd;

  public Password(String passwd) {
    this.passwd = passwd;
  }

  /**
   * The String is kept exactly as given, null included, and returned as it is.
   */
  public void setPasswd(String passwd) {
    this.passwd = passwd;
  }

  public String getClearPasswd() {
    return passwd;
  }
}
