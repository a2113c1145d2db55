package com.wm.driver.comm.b2b;

/**
 * The envelope of a service invocation over the message link. It is built and read as a
 * WmMessage (see WmMessage.createMessage).
 */
public class InvokeMessage extends WmMessage {

  /**
   * Protected, so only this package and subclasses create it.
   */
  protected InvokeMessage() {
  }
}
