package com.wm.driver.comm.b2b;

import com.wm.data.IData;
import com.wm.io.comm.CommException;

/**
 * An error that the other end of the message link sent back in its reply envelope. It keeps the
 * error document as the server encoded it, so that the client can rebuild the server's exception.
 */
public class WmCommException extends CommException {

  private static final long serialVersionUID = 1L;

  private final IData encodedError;

  public WmCommException(String msg, IData encodedError) {
    super(msg);
    // The document may be null; WmMessage.getIData then writes no error.
    this.encodedError = encodedError;
  }

  /**
   * The error document from the reply envelope, or null.
   */
  public IData getEncodedError() {
    return encodedError;
  }
}
