package iaik.utils;

import iaik.x509.X509Certificate;

import java.nio.charset.Charset;

/**
 * Stand-in for the IAIK library's utilities (see the README, Stand-ins): the text encoding
 * setting, which nothing in the stand-in converts text with, and the conversion of JDK
 * certificates into this library's certificate type.
 */
public class Util {

  private Util() {
  }

  /**
   * Checks the name of the encoding the library is to use between text and bytes; an unknown
   * name throws.
   */
  public static void setEncoding(String name) {
    Charset.forName(name);
  }

  /**
   * Returns the chain as this library's certificates; null stays null.
   */
  public static X509Certificate[] convertCertificateChain(java.security.cert.X509Certificate[] chain) {
    if (chain == null)
      return null;
    X509Certificate[] out = new X509Certificate[chain.length];
    for (int i = 0; i < chain.length; i++)
      out[i] = chain[i] instanceof X509Certificate ? (X509Certificate) chain[i] : new X509Certificate(chain[i]);
    return out;
  }
}
