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
 * The SSL client credentials (key and certificate chain) in use on each thread. A client saves
 * the current ones, sets its own for a call, and restores them afterwards. Also the certificate
 * authorities this installation trusts, and the maker of the trust deciders that consult them.
 */
public class TrustManager {

    private static final ThreadLocal<Object> keyAndChain = new ThreadLocal<Object>();

    public static Object getKeyAndChain() {
        return keyAndChain.get();
    }

    public static void setKeyAndChain(Object credentials) {
        keyAndChain.set(credentials);
    }

    private static X509Certificate[] authorities = new X509Certificate[0];
    private static TrustDeciderManager manager;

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
