package com.wm.security;

import com.wm.util.Config;

import iaik.security.ssl.KeyAndCert;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The process-wide SSL trust settings: the certificate authorities this installation trusts and
 * the client credentials (key and certificate chain) shown to servers that ask for them.
 */
public class TrustManager {

  private static Object keyAndChain;
  private static X509Certificate[] authorities = new X509Certificate[0];
  private static TrustDeciderManager manager;

  private TrustManager() {
  }

  /**
   * Returns the client credentials now in use (a key and chain from loadKeyAndChain), or null.
   */
  public static synchronized Object getKeyAndChain() {
    return keyAndChain;
  }

  public static synchronized void setKeyAndChain(Object kac) {
    keyAndChain = kac;
  }

  /**
   * Loads client credentials from a PEM or DER RSA private key file and the files of its
   * certificate chain, own certificate first. Returns null if the file holds no usable key.
   */
  public static Object loadKeyAndChain(String privKey, String[] chain) throws CertificateException, IOException {
    X509Certificate[] certs = Util.loadX509Chain(chain);
    java.security.interfaces.RSAPrivateKey key = Util.loadRSAPrivateKey(new File(privKey));
    return key == null ? null : new KeyAndCert(certs, key);
  }

  /**
   * Loads the trusted authorities: the certificates in the directory of the setting
   * watt.security.CADir, or, without that setting, the authorities of the JDK's trust store.
   */
  public static synchronized void init() {
    String dir = Config.getProperty("watt.security.CADir");
    X509Certificate[] certs = null;
    if (dir != null && dir.trim().length() > 0) {
      certs = Util.loadCertificatesFromDir(dir.trim());
    } else {
      try {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        certs = ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers();
      } catch (GeneralSecurityException e) {
        certs = null;
      }
    }
    authorities = certs == null ? new X509Certificate[0] : certs;
    if (manager == null)
      manager = new TrustDeciderManager();
  }

  public static synchronized TrustDeciderManager getManager() {
    return manager;
  }

  /**
   * Returns the trusted authorities that init loaded.
   */
  public static synchronized X509Certificate[] getTrustedCertificates() {
    return authorities.clone();
  }
}
