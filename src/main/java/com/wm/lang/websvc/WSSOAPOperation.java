package com.wm.lang.websvc;

import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Operation;

/**
 * Wraps either a SOAP 1.1 or a SOAP 1.2 operation behind one interface.
 */
public class WSSOAPOperation extends WSSOAPElement {

  private ExtensibilityElement operation = null;

  /**
   * Any other element is not kept, so getElement returns null.
   */
  public WSSOAPOperation(ExtensibilityElement soapOperation) {
    // The element is kept untyped, as this wrapper offers nothing but getElement.
    if(soapOperation instanceof SOAPOperation || soapOperation instanceof SOAP12Operation) {
      operation = soapOperation;
    }
  }

  @Override
  public ExtensibilityElement getElement() {
    return operation;
  }
}
