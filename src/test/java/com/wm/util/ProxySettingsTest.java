/*
 * Tests how proxy settings move between setters, Config, the password manager and pipelines. Each
 * test starts and ends with the HTTP, secure and FTP hosts cleared and the skip list removed from
 * Config, with a fresh PasswordManager handed to ProxySettings. The checks cover save and load,
 * password masking in pipelines, a mask sent back keeping the stored password, and port
 * validation. They also cover clearing by a blank host, the skip-list format, and a changed secure
 * password reaching Config.
 */
package com.wm.util;

import static com.wm.util.ProxySettings.*;
import static org.junit.Assert.*;

import com.wm.net.NetURLConnection;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;

import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProxySettingsTest {

  /**
   * A new instance per test; clear hands it to ProxySettings so stored passwords land here.
   */
  PasswordManager pm = new PasswordManager();

  /**
   * Builds an HTTP proxy pipeline with the given host, port and password, user hu, and a skip list
   * with spaces and an empty entry.
   */
  static Values pipe(String host, String port, String pass) {
    return new Values(new Object[][] {{HTTP_HOST_PROP_KEY, host}, {HTTP_PORT_PROP_KEY, port},
        {HTTP_USER_PROP_KEY, "hu"}, {HTTP_PASS_PROP_KEY, pass}, {"watt.net.proxySkipList", "a, *.b,,c"}});
  }

  /**
   * A missing password reads as the text null, as the end of the first test expects.
   */
  String pass() throws Exception {
    return String.valueOf(pm.retrievePassword("wm.is.admin.proxy.http"));
  }

  @Before
  @After // leaves no proxy in Config for other tests
  public void clear() throws Exception {
    ProxySettings.setPasswordManager(pm);
    // Empty hosts for the three proxy kinds clear them.
    ProxySettings.refreshFromPipeline(new Values(new Object[][] {{HTTP_HOST_PROP_KEY, ""},
        {SECURE_HOST_PROP_KEY, ""}, {FTP_HOST_PROP_KEY, ""}}));
    Config.setProperty("watt.net.proxySkipList", null);
  }

  @Test
  public void saveLoadPipelineAndClear() throws Exception {
    ProxySettings.setProxy("proxy.example:8080", "hu", "hpass");
    ProxySettings.setSecureProxy("sproxy.example:8443", "su", "spass");
    // The FTP proxy comes from a pipeline with separate host and port, which read back joined as
    // host:port.
    ProxySettings.refreshFromPipeline(new Values(new Object[][] {{FTP_HOST_PROP_KEY, "fproxy.example"},
        {FTP_PORT_PROP_KEY, "2121"}, {FTP_USER_PROP_KEY, "fu"}, {FTP_PASS_PROP_KEY, "fpass"}}));
    ProxySettings.save();
    ProxySettings.load();
    assertEquals("proxy.example:8080 hu hpass sproxy.example:8443 su spass fproxy.example:2121 fu fpass",
        getHttpProxyHostAndPort() + " " + getHttpProxyUser() + " " + getHttpProxyPass() + " "
        + getHttpSecureProxyHostAndPort() + " " + getSecureHttpProxyUser() + " " + getSecureHttpProxyPass()
        + " " + getFtpProxyHostAndPort() + " " + getFtpProxyUser() + " " + getFtpProxyPass());
    // The HTTP password is also held by the password manager.
    assertEquals("hpass", pass());

    Values p = new Values();
    ProxySettings.addSettingsToPipeline(p);
    // All three passwords appear masked in the pipeline.
    assertEquals("******** ******** ********", p.get(HTTP_PASS_PROP_KEY) + " "
        + p.get(SECURE_PASS_PROP_KEY) + " " + p.get(FTP_PASS_PROP_KEY));
    try {
      // A non-numeric port is rejected with PasswordManagerException.
      ProxySettings.refreshFromPipeline(pipe("other.example", "80a", "x"));
      fail();
    } catch (PasswordManagerException e) {
      assertEquals("invalid http port: 80a", e.getMessage());
    }

    // A whitespace-only host clears the HTTP proxy and its stored password.
    ProxySettings.refreshFromPipeline(new Values(new Object[][] {{HTTP_HOST_PROP_KEY, " "}}));
    assertEquals("null null null", getHttpProxyHost() + " " + getHttpProxyPass() + " " + pass());
  }

  @Test
  public void maskKeepsStoredPasswordAndSkipListIsBarTerminated() throws Exception {
    ProxySettings.refreshFromPipeline(pipe("proxy.example", "8080", "first"));
    // Sending back the eight-asterisk mask keeps the first password instead of storing the mask.
    ProxySettings.refreshFromPipeline(pipe("proxy.example", "8081", "********"));
    assertEquals("first", pass());
    Values p = new Values();
    ProxySettings.addSettingsToPipeline(p);
    // Entries are trimmed, the empty one is dropped, and each is followed by a bar.
    assertEquals("a|*.b|c|", p.get("http.nonProxyHosts"));
  }

  @Test
  public void saveGivesConnectionsPasswordsAndSkipList() throws Exception {
    ProxySettings.refreshFromPipeline(pipe("proxy.example", "8080", "hpass"));
    ProxySettings.setSecureProxy("sproxy.example:8443", "su", "spass");
    ProxySettings.save();
    // save copies the plain passwords into Config.
    assertEquals("hpass spass", Config.getProperty(HTTP_PASS_PROP_KEY) + " " + Config.getProperty(SECURE_PASS_PROP_KEY));
    // x.b matches *.b in the skip list, so no proxy is allowed for it.
    assertFalse(new NetURLConnection(new URL("http://x.b/")).isProxyAllowed("x.b"));
    ProxySettings.load();
    Values p = new Values();
    ProxySettings.addSettingsToPipeline(p);
    // The skip list survives save and load in the same bar-terminated form.
    assertEquals("a|*.b|c|", p.get("http.nonProxyHosts"));
  }

  @Test
  public void changedSecurePasswordReachesConfig() throws Exception {
    Values p = new Values(new Object[][] {{SECURE_HOST_PROP_KEY, "sproxy.example"},
        {SECURE_PORT_PROP_KEY, "8443"}, {SECURE_PASS_PROP_KEY, "first"}});
    ProxySettings.refreshFromPipeline(p);
    ProxySettings.addSettingsToPipeline(p);
    // The pipeline now holds the masked value; replacing it with second must store the new
    // password.
    p.put(SECURE_PASS_PROP_KEY, "second");
    ProxySettings.refreshFromPipeline(p);
    ProxySettings.addSettingsToPipeline(p);
    assertEquals("second", Config.getProperty(SECURE_PASS_PROP_KEY));
  }
}
