/*
 * Checks that the RSA private key loader reads the same key from a PKCS#8 file and a traditional
 * PKCS#1 file, and returns null for a password-encrypted PKCS#8 key and for the client.pem file.
 */
package com.wm.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.wm.ext.iaik.TestKeys;

import java.io.File;
import java.security.interfaces.RSAPrivateKey;

import org.junit.Test;

public class UtilTest {

  @Test
  public void rsaKeyLoadsFromPkcs8AndPkcs1ButNotEncrypted() throws Exception {
    TestKeys.make();
    TestKeys.openssl("rsa", "-in", "client.key", "-traditional", "-out", "client-pkcs1.key");
    // Password-encrypted PKCS#8 copy of the key; the loader is given only a file, so it must
    // return null here.
    TestKeys.openssl("pkcs8", "-topk8", "-in", "client.key", "-v2", "aes128", "-passout", "pass:secret", "-out", "client-enc.key");
    RSAPrivateKey pkcs8 = Util.loadRSAPrivateKey(new File(TestKeys.path("client.key")));
    assertNotNull(pkcs8);
    // Equality shows that both encodings decode to the same key.
    assertEquals(pkcs8, Util.loadRSAPrivateKey(new File(TestKeys.path("client-pkcs1.key"))));
    assertNull(Util.loadRSAPrivateKey(new File(TestKeys.path("client-enc.key"))));
    assertNull(Util.loadRSAPrivateKey(new File(TestKeys.path("client.pem"))));
  }
}
