package com.wm.driver.comm.b2b;

/**
 * The credentials a client link presents: a user name and password for Basic authentication,
 * and/or the key and certificate chain for SSL.
 */
public class WmSecurityContext {

  private String user;
  private String password;
  private Object sslCredentials;

  public WmSecurityContext(String user, String password) {
    // Basic and SSL credentials are independent: setting one leaves the other, so both may be
    // present.
    setBasicCredentials(user, password);
  }

  /**
   * @param keyAndChain the key and chain as TrustManager loads them
   */
  public WmSecurityContext(Object keyAndChain) {
    // getUser and getPassword stay null until setBasicCredentials is called.
    setSSLCredentials(keyAndChain);
  }

  public void setBasicCredentials(String user, String password) {
    this.user = user;
    this.password = password;
  }

  public void setSSLCredentials(Object keyAndChain) {
    this.sslCredentials = keyAndChain;
  }

  public String getUser() {
    return user;
  }

  public String getPassword() {
    return password;
  }

  public Object getSSLCredentials() {
    return sslCredentials;
  }
}
