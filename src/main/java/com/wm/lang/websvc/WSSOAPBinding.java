/*
 * Lets WSDL binding code read and set the style and transport of a soap:binding without knowing
 * its SOAP version. The constructor picks the version once; every later call is forwarded to
 * whichever wrapped object was kept.
 */
package com.wm.lang.websvc;

import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap12.SOAP12Binding;

/**
 * Wraps either a SOAP 1.1 or a SOAP 1.2 binding behind one interface.
 */
public class WSSOAPBinding extends WSSOAPElement {

  /**
   * The constructor sets at most one of these two fields, so each call reaches a single binding.
   */
  private SOAPBinding soap11Binding = null;
  private SOAP12Binding soap12Binding = null;

  /**
   * Any other object leaves both fields null, so getStyle returns null.
   */
  public WSSOAPBinding(Object soapBinding) {
    if(soapBinding instanceof SOAPBinding) {
      soap11Binding = (SOAPBinding)soapBinding;
    }
    else if(soapBinding instanceof SOAP12Binding) {
      soap12Binding = (SOAP12Binding)soapBinding;
    }
  }

  public String getStyle() {
    if(soap11Binding != null) {
      return soap11Binding.getStyle();
    }
    else if(soap12Binding != null) {
      return soap12Binding.getStyle();
    }
    return null;
  }

  /**
   * With neither field set, the setters do nothing.
   */
  public void setStyle(String style) {
    if(soap11Binding != null) {
      soap11Binding.setStyle(style);
    }
    if(soap12Binding != null) {
      soap12Binding.setStyle(style);
    }
  }

  public void setTransportURI(String uri) {
    if(soap11Binding != null) {
      soap11Binding.setTransportURI(uri);
    }
    if(soap12Binding != null) {
      soap12Binding.setTransportURI(uri);
    }
  }

  @Override
  public ExtensibilityElement getElement() {
    // Null when the constructor got neither kind of binding.
    return soap11Binding != null ? (ExtensibilityElement)soap11Binding : (ExtensibilityElement)soap12Binding;
  }
}
