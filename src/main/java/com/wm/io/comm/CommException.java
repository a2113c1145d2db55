package com.wm.io.comm;

/**
 * A failure on a communication link: either a text of its own or another exception that it wraps.
 */
public class CommException extends Exception {

  private static final long serialVersionUID = 1L;

  public CommException(String msg) {
    super(msg);
  }

  public CommException(Throwable wrapped) {
    // A wrapped exception lends its message; a null one leaves both message and cause null.
    super(wrapped == null ? null : wrapped.getMessage(), wrapped);
  }

  /**
   * The exception this one wraps, or null when it carries only a text.
   */
  public Throwable getWrappedException() {
    return getCause();
  }
}
