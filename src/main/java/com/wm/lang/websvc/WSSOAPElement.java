package com.wm.lang.websvc;

import javax.wsdl.extensions.ExtensibilityElement;

/**
 * Base of the wrappers that put a SOAP 1.1 or a SOAP 1.2 WSDL extension
 * element behind one interface.
 */
public abstract class WSSOAPElement {

  /**
   * @return the wrapped element, or null when the wrapper was given
   * an object of another kind
   */
  public abstract ExtensibilityElement getElement();
}
