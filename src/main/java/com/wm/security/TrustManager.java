package com.wm.security;

/**
 * The SSL client credentials (key and certificate chain) in use on each thread. A client saves
 * the current ones, sets its own for a call, and restores them afterwards.
 */
public class TrustManager {

    private static final ThreadLocal<Object> keyAndChain = new ThreadLocal<Object>();

    public static Object getKeyAndChain() {
        return keyAndChain.get();
    }

    public static void setKeyAndChain(Object credentials) {
        keyAndChain.set(credentials);
    }

    /**
     * Loads client credentials from a PEM (PKCS#8) or DER private key file and the files of its
     * certificate chain, own certificate first, as {key, X509Certificate[] chain}. Returns null if
     * the file holds no usable key.
     */
    public static Object loadKeyAndChain(String privKey, String[] chain)
            throws java.security.cert.CertificateException, java.io.IOException {
        java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
        java.security.cert.X509Certificate[] certs = new java.security.cert.X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++)
            try (java.io.InputStream in = new java.io.FileInputStream(chain[i])) {
                certs[i] = (java.security.cert.X509Certificate) cf.generateCertificate(in);
            }
        byte[] b = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(privKey));
        String pem = new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
        if (pem.contains("-----BEGIN PRIVATE KEY-----"))
            b = java.util.Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        try {
            return new Object[] { java.security.KeyFactory.getInstance("RSA")
                    .generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(b)), certs };
        } catch (java.security.GeneralSecurityException e) {
            return null;
        }
    }
}
