package iaik.x509;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Set;

/**
 * Stand-in for the IAIK library's X.509 certificate (see the README, Stand-ins): a JDK
 * certificate under this library's type, every call answered by the JDK certificate it wraps.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

  private static final long serialVersionUID = 1L;

  private final java.security.cert.X509Certificate cert;

  public X509Certificate(java.security.cert.X509Certificate cert) {
    this.cert = cert;
  }

  public void checkValidity() throws java.security.cert.CertificateExpiredException, java.security.cert.CertificateNotYetValidException {
    cert.checkValidity();
  }

  public void checkValidity(Date date) throws java.security.cert.CertificateExpiredException, java.security.cert.CertificateNotYetValidException {
    cert.checkValidity(date);
  }

  public int getVersion() { return cert.getVersion(); }
  public BigInteger getSerialNumber() { return cert.getSerialNumber(); }
  public Principal getIssuerDN() { return cert.getIssuerDN(); }
  public Principal getSubjectDN() { return cert.getSubjectDN(); }
  public Date getNotBefore() { return cert.getNotBefore(); }
  public Date getNotAfter() { return cert.getNotAfter(); }
  public byte[] getTBSCertificate() throws java.security.cert.CertificateEncodingException { return cert.getTBSCertificate(); }
  public byte[] getSignature() { return cert.getSignature(); }
  public String getSigAlgName() { return cert.getSigAlgName(); }
  public String getSigAlgOID() { return cert.getSigAlgOID(); }
  public byte[] getSigAlgParams() { return cert.getSigAlgParams(); }
  public boolean[] getIssuerUniqueID() { return cert.getIssuerUniqueID(); }
  public boolean[] getSubjectUniqueID() { return cert.getSubjectUniqueID(); }
  public boolean[] getKeyUsage() { return cert.getKeyUsage(); }
  public int getBasicConstraints() { return cert.getBasicConstraints(); }
  public boolean hasUnsupportedCriticalExtension() { return cert.hasUnsupportedCriticalExtension(); }
  public Set<String> getCriticalExtensionOIDs() { return cert.getCriticalExtensionOIDs(); }
  public Set<String> getNonCriticalExtensionOIDs() { return cert.getNonCriticalExtensionOIDs(); }
  public byte[] getExtensionValue(String oid) { return cert.getExtensionValue(oid); }
  public byte[] getEncoded() throws CertificateEncodingException { return cert.getEncoded(); }
  public PublicKey getPublicKey() { return cert.getPublicKey(); }
  public String toString() { return cert.toString(); }

  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
      NoSuchProviderException, SignatureException {
    cert.verify(key);
  }

  public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
      NoSuchProviderException, SignatureException {
    cert.verify(key, sigProvider);
  }
}
