/*
 * Exception type thrown by the handler registry. Each constructor passes its arguments unchanged
 * to the matching ServerException constructor, including the forms built from a resource bundle
 * class, a message key, a source id and substitution values.
 */
package com.wm.lang.jaxrpc;

import com.wm.util.ServerException;

/**
* An exception related to a JAX-RPC
*/
public class JAXRPCException extends ServerException {

  public JAXRPCException() {
    super();
  }

  public JAXRPCException(String msg) {
    super(msg);
  }

  public JAXRPCException(Throwable t) {
    super(t);
  }

  /**
   * The registry uses this form with an empty sourceId and the logical name as the single
   * parameter.
   */
  public JAXRPCException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
    super(bundleClass, bundleKey, sourceId, parameter);
  }

  public JAXRPCException(Class bundleClass, String bundleKey, String sourceId) {
    super(bundleClass, bundleKey, sourceId);
  }

  public JAXRPCException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
    super(bundleClass, bundleKey, sourceId, subs);
  }

  public JAXRPCException(Class bundleClass, String bundleKey, String sourceId, Throwable t, Object[] subs) {
    super(bundleClass, bundleKey, sourceId, t, subs);
  }
}
