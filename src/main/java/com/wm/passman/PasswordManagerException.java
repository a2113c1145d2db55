package com.wm.passman;

import com.wm.util.LocalizedMessage;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A failure of the password manager or of a setting it guards. Its text is the entry for the code
 * in the named bundle, formatted with the arguments, or else the plain message.
 */
public class PasswordManagerException extends Exception {

  private static final long serialVersionUID = 1L;

  private final String code;
  private final String bundleName;
  private final String[] args;

  public PasswordManagerException(String code, String bundleName, String[] args, String msg) {
    super(msg);
    this.code = code;
    this.bundleName = bundleName;
    this.args = args;
  }

  public String getMessage() {
    if (bundleName != null && code != null) {
      try {
        return LocalizedMessage.format(ResourceBundle.getBundle(bundleName).getString(code), args);
      } catch (MissingResourceException e) {
        // no text for the code: the plain message stands
      }
    }
    return super.getMessage();
  }
}
