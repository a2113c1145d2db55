package com.wm.io.comm;

/**
 * Receives the messages that a link delivers for a command it was registered for.
 */
public interface IMessageHandler {

  /**
   * @param link the link that delivers the message, or null
   * @param msg the message
   */
  public void handleMessage(Object link, IMessage msg);
}
