package com.wm.io.comm;

/**
 * Hears the state changes of a communication link.
 */
public interface ILinkListener {

  /**
   * The link works again after it was down.
   */
  public void linkReconnect();

  /**
   * The link reported an error, such as a gateway timeout.
   */
  public void linkError(CommException e);

  /**
   * The link failed and cannot reach its end point.
   */
  public void linkDown();
}
