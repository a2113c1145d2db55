package com.wm.net.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Error messages of the server's listeners and their SSL set-up.
 */
public class ServerListenerExceptionBundle extends B2BListResourceBundle {

  public static final String BAD_CERTIFICATE = String.valueOf(101);
  public static final String KEYSTORE_LOC_NOT_SPECIFIED = String.valueOf(102);
  public static final String KEYSTORE_NOT_INSTANTIATED = String.valueOf(103);
  public static final String KEYSTORE_FILE_NOT_EXIST = String.valueOf(104);
  public static final String PASSWORD_NOT_SPECIFIED = String.valueOf(105);
  public static final String ALIAS_NOT_EXIST = String.valueOf(106);
  public static final String PRIVATE_KEY_NOT_EXIST = String.valueOf(107);
  public static final String PRIVKEY_NOT_SPECIFIED = String.valueOf(108);
  public static final String PRIVKEY_FILE_NOT_EXIST = String.valueOf(109);
  public static final String NO_PEER_CERT_CHAIN = String.valueOf(110);
  public static final String PEER_CERT_CHAIN_NOT_TRUSTED = String.valueOf(111);

  public int getFacility() {
    return 47;
  }

  public Object[][] getContents() {
    return contents;
  }

  static final Object[][] contents = {
    {BAD_CERTIFICATE, "Cannot load the certificate chain for the private key {0}: a certificate is not valid"},
    {KEYSTORE_LOC_NOT_SPECIFIED, "Keystore location is not specified"},
    {KEYSTORE_NOT_INSTANTIATED, "Keystore cannot be instantiated with provider {0}: {1}"},
    {KEYSTORE_FILE_NOT_EXIST, "Keystore file {0} does not exist"},
    {PASSWORD_NOT_SPECIFIED, "Keystore password is not specified for keystore {0}"},
    {ALIAS_NOT_EXIST, "Alias {0} does not exist in the keystore"},
    {PRIVATE_KEY_NOT_EXIST, "Keystore holds no private key for alias {0}"},
    {PRIVKEY_NOT_SPECIFIED, "Private key is not specified"},
    {PRIVKEY_FILE_NOT_EXIST, "Private key file does not exist"},
    {NO_PEER_CERT_CHAIN, "Client sent no certificate chain, but one is required"},
    {PEER_CERT_CHAIN_NOT_TRUSTED, "Client certificate chain is not trusted"}
  };
}
