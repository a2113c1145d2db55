package com.wm.security;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

/**
 * Loads keys and certificates from files: an RSA private key, a certificate chain, and the
 * certificates of a directory.
 */
public class Util {

  /** DER of the PKCS#8 version and the rsaEncryption algorithm identifier. */
  private static final byte[] PKCS8_RSA_HEADER = {
    0x02, 0x01, 0x00, 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00
  };

  private Util() {
  }

  /**
   * Loads an unencrypted RSA private key, PKCS#1 or PKCS#8, in PEM or DER form. Returns null if
   * the file holds no such key, or an encrypted one.
   */
  public static RSAPrivateKey loadRSAPrivateKey(File file) throws IOException {
    byte[] data = Files.readAllBytes(file.toPath());
    String text = new String(data, StandardCharsets.ISO_8859_1);
    boolean pkcs1 = text.contains("-----BEGIN RSA PRIVATE KEY-----");
    if (text.contains("-----BEGIN")) {
      if (text.contains("ENCRYPTED") || !(pkcs1 || text.contains("-----BEGIN PRIVATE KEY-----")))
        return null;
      int start = text.indexOf('\n', text.indexOf("-----BEGIN")) + 1;
      int end = text.indexOf("-----END");
      if (start <= 0 || end < start)
        return null;
      data = Base64.getMimeDecoder().decode(text.substring(start, end));
    }
    PrivateKey key = decode(pkcs1 ? wrapPKCS1(data) : data);
    if (key == null && !pkcs1)
      key = decode(wrapPKCS1(data));
    return key instanceof RSAPrivateKey ? (RSAPrivateKey) key : null;
  }

  private static PrivateKey decode(byte[] pkcs8) {
    try {
      return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    } catch (GeneralSecurityException | RuntimeException e) {
      return null;
    }
  }

  /** Puts a PKCS#1 RSA key into a PKCS#8 structure. */
  private static byte[] wrapPKCS1(byte[] pkcs1) {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(PKCS8_RSA_HEADER, 0, PKCS8_RSA_HEADER.length);
    body.write(0x04);
    writeLength(body, pkcs1.length);
    body.write(pkcs1, 0, pkcs1.length);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0x30);
    writeLength(out, body.size());
    out.write(body.toByteArray(), 0, body.size());
    return out.toByteArray();
  }

  private static void writeLength(ByteArrayOutputStream out, int length) {
    if (length < 0x80) {
      out.write(length);
      return;
    }
    int bytes = length > 0xffff ? 3 : length > 0xff ? 2 : 1;
    out.write(0x80 | bytes);
    for (int i = bytes - 1; i >= 0; i--)
      out.write(length >>> (8 * i));
  }

  /**
   * Loads the certificates of the named files (PEM or DER, blank names skipped) as one chain,
   * own certificate first. A file that is not a certificate, or no certificate at all, throws a
   * CertificateException; a missing file an IOException.
   */
  public static X509Certificate[] loadX509Chain(String[] files) throws CertificateException, IOException {
    CertificateFactory factory = CertificateFactory.getInstance("X.509");
    ArrayList<X509Certificate> chain = new ArrayList<>();
    for (int i = 0; files != null && i < files.length; i++) {
      if (files[i] == null || files[i].trim().length() == 0)
        continue;
      try (InputStream in = new FileInputStream(files[i].trim())) {
        for (Certificate cert : factory.generateCertificates(in))
          chain.add((X509Certificate) cert);
      }
    }
    if (chain.isEmpty())
      throw new CertificateException("no certificate in " + Arrays.toString(files));
    return chain.toArray(new X509Certificate[0]);
  }

  /**
   * Loads the certificates of the files in a directory; files that are not certificates are
   * skipped. Returns null if the directory yields none, or holds one certificate twice.
   */
  public static X509Certificate[] loadCertificatesFromDir(String dir) {
    File[] files = dir == null ? null : new File(dir).listFiles(File::isFile);
    if (files == null)
      return null;
    Arrays.sort(files);
    ArrayList<X509Certificate> certs = new ArrayList<>();
    for (File file : files) {
      X509Certificate[] loaded;
      try {
        loaded = loadX509Chain(new String[] {file.getPath()});
      } catch (CertificateException | IOException e) {
        continue;
      }
      for (X509Certificate cert : loaded) {
        if (certs.contains(cert))
          return null;
        certs.add(cert);
      }
    }
    return certs.isEmpty() ? null : certs.toArray(new X509Certificate[0]);
  }
}
