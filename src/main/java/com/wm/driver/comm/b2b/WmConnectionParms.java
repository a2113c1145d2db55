package com.wm.driver.comm.b2b;

import java.util.Properties;

/**
 * The parameters of a WmConnection: the Properties block of the message link, as
 * HttpClientParms.getConnectionParameters() builds it ("url", "securityContext" and the link
 * arguments under "mainArgs"). Once connected, the arguments also hold what the server reported
 * ("$version", "$rpc2ver").
 */
public class WmConnectionParms {

  private final Properties linkParms;

  public WmConnectionParms(Properties linkParms) {
    this.linkParms = linkParms;
  }

  public Properties getProperties() {
    // The object itself, not a copy; changes to it reach the connection.
    return linkParms;
  }

  /**
   * @return the link argument of that key, or def when it is not set
   */
  public String getArg(String key, String def) {
    // A mainArgs entry that is not a Properties throws ClassCastException.
    Properties args = (Properties) linkParms.get("mainArgs");
    Object value = args == null ? null : args.get(key);
    // Non-string values come back through toString; a missing mainArgs also gives def.
    return value == null ? def : value.toString();
  }
}
