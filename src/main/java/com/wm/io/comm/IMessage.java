package com.wm.io.comm;

import com.wm.data.IData;

/**
 * A message sent or received over a communication link: its data, and the error it carries.
 */
public interface IMessage {

  /**
   * The error this message carries, or null.
   */
  public CommException getError();

  /**
   * WmMessage returns null here when its envelope had no data.
   */
  public IData getData();
}
