/*
 * Lets code such as WSFault.toDefinition name a soap:fault, give it a namespace and set its
 * encoding without knowing the SOAP version. The constructor decides the version once; each call
 * then goes to whichever wrapped fault was kept.
 */
package com.wm.lang.websvc;

import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPFault;
import javax.wsdl.extensions.soap12.SOAP12Fault;

/**
 * Wraps either a SOAP 1.1 or a SOAP 1.2 fault behind one interface.
 */
public class WSSOAPFault extends WSSOAPElement {

  /**
   * At most one of the two is ever set, by the constructor.
   */
  private SOAPFault soap11Fault = null;
  private SOAP12Fault soap12Fault = null;

  /**
   * Any other object leaves both fields null, so the getters return null.
   */
  public WSSOAPFault(Object soapFault) {
    if(soapFault instanceof SOAPFault) {
      soap11Fault = (SOAPFault)soapFault;
    }
    else if(soapFault instanceof SOAP12Fault) {
      soap12Fault = (SOAP12Fault)soapFault;
    }
  }

  public String getName() {
    if(soap11Fault != null) {
      return soap11Fault.getName();
    }
    else if(soap12Fault != null) {
      return soap12Fault.getName();
    }
    return null;
  }

  public void setName(String name) {
    if(soap11Fault != null) {
      soap11Fault.setName(name);
    }
    if(soap12Fault != null) {
      soap12Fault.setName(name);
    }
  }

  public String getNamespaceURI() {
    if(soap11Fault != null) {
      return soap11Fault.getNamespaceURI();
    }
    else if(soap12Fault != null) {
      return soap12Fault.getNamespaceURI();
    }
    return null;
  }

  public void setNamespaceURI(String uri) {
    if(soap11Fault != null) {
      soap11Fault.setNamespaceURI(uri);
    }
    if(soap12Fault != null) {
      soap12Fault.setNamespaceURI(uri);
    }
  }

  /**
   * SOAP 1.2 faults keep a single encoding style, the first of the list; a null or empty list
   * clears it.
   */
  public void setEncodingStyles(java.util.List styles) {
    if(soap11Fault != null) {
      soap11Fault.setEncodingStyles(styles);
    }
    if(soap12Fault != null) {
      soap12Fault.setEncodingStyle(styles == null || styles.isEmpty() ? null : (String)styles.get(0));
    }
  }

  @Override
  public ExtensibilityElement getElement() {
    // This is the object that callers add to the binding fault, and it is null for an unrecognised
    // argument.
    return soap11Fault != null ? (ExtensibilityElement)soap11Fault : (ExtensibilityElement)soap12Fault;
  }
}
