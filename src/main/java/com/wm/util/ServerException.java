package com.wm.util;

/**
 * A checked exception of the server and its clients, with a plain or a bundle-given text.
 */
public class ServerException extends LocalizedException {

  private static final long serialVersionUID = 1L;

  /**
   * These constructors set no bundle message, so getMessage returns the plain text, or the cause's
   * text.
   */
  public ServerException() {
    super();
  }

  public ServerException(String msg) {
    super(msg);
  }

  public ServerException(Throwable cause) {
    super(cause);
  }

  public ServerException(Class bundleClass, String key, String sourceId, Object... args) {
    super(bundleClass, key, sourceId, args);
  }

  public ServerException(Class bundleClass, String key, String sourceId, Throwable cause, Object[] args) {
    super(bundleClass, key, sourceId, cause, args);
  }
}
