/*
 * Wraps either a SOAP 1.1 or a SOAP 1.2 address extension and delegates the location URI and the
 * element to whichever one was given. Any other object leaves both null, so getLocationURI and
 * getElement return null and setLocationURI does nothing.
 */
package com.wm.lang.websvc;

import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;

public class WSSOAPAddress extends WSSOAPElement {

  private SOAPAddress soap11Address = null;
  private SOAP12Address soap12Address = null;

  public WSSOAPAddress(Object soapAddress) {
    if(soapAddress instanceof SOAPAddress) {
      soap11Address = (SOAPAddress)soapAddress;
    }
    else if(soapAddress instanceof SOAP12Address) {
      soap12Address = (SOAP12Address)soapAddress;
    }
  }

  public String getLocationURI() {
    if(soap11Address != null) {
      return soap11Address.getLocationURI();
    }
    else if(soap12Address != null) {
      return soap12Address.getLocationURI();
    }
    return null;
  }

  public void setLocationURI(String uri) {
    if(soap11Address != null) {
      soap11Address.setLocationURI(uri);
    }
    if(soap12Address != null) {
      soap12Address.setLocationURI(uri);
    }
  }

  @Override
  public ExtensibilityElement getElement() {
    return soap11Address != null ? (ExtensibilityElement)soap11Address : (ExtensibilityElement)soap12Address;
  }
}
