package com.wm.passman;

import com.wm.util.security.WmSecureString;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each password under its handle, with the code of the encryption it is stored under, for
 * as long as the program runs.
 */
public class PasswordManager {

  private final Map<String, WmSecureString> passwords = new HashMap<String, WmSecureString>();
  private final Map<String, String> encCodes = new HashMap<String, String>();

  /**
   * The password kept under the handle, or null.
   */
  public synchronized WmSecureString retrievePassword(String handle) throws PasswordManagerException {
    return passwords.get(handle);
  }

  public synchronized void storePassword(String handle, WmSecureString pass) throws PasswordManagerException {
    storePassword(handle, pass, null);
  }

  public synchronized void storePassword(String handle, WmSecureString pass, String encCode)
      throws PasswordManagerException {
    passwords.put(handle, pass);
    encCodes.put(handle, encCode);
  }

  /**
   * The encryption code the handle's password was stored with, or null.
   */
  public synchronized String retrieveEncryptionCode(String handle) throws PasswordManagerException {
    return encCodes.get(handle);
  }

  public synchronized void removePassword(String handle) throws PasswordManagerException {
    passwords.remove(handle);
    encCodes.remove(handle);
  }
}
