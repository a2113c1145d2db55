package com.wm.driver.comm.b2b;

import com.wm.app.b2b.client.HttpClient;
import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.io.comm.CommException;

/**
 * A connection to a server over the message link: it opens the link that its parameters
 * describe and sends commands ("interface:service") with their data through it.
 */
public class WmConnection {

  private final WmConnectionParms parms;
  private final HttpClient link;

  /**
   * Connects to the server.
   * @throws CommException when the server cannot be reached or refuses the connection
   */
  public WmConnection(WmConnectionParms parms) throws CommException {
    this.parms = parms;
    // The link opens here, so an unreachable server fails the constructor.
    this.link = new HttpClient(parms.getProperties());
  }

  public WmConnectionParms getConnectionParms() {
    // The same parameters object, so what the server reports later can be read from it.
    return parms;
  }

  /**
   * Sends a command and waits for the reply.
   * @return the reply data
   * @throws ServiceException the server's error, or the link's
   */
  public IData sendReceive(String cmd, IData data) throws ServiceException {
    return link.sendReceive(cmd, null, data);
  }

  public void disconnect() {
    link.disconnect();
  }
}
