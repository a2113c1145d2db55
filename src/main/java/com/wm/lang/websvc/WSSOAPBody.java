package com.wm.lang.websvc;

import java.util.List;

import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap12.SOAP12Body;

/**
 * Wraps either a SOAP 1.1 or a SOAP 1.2 body behind one interface.
 */
public class WSSOAPBody extends WSSOAPElement {

  private SOAPBody soap11Body = null;
  private SOAP12Body soap12Body = null;

  /**
   * Any other object leaves both fields null, so the getters return null.
   */
  public WSSOAPBody(Object soapBody) {
    // At most one field is ever set; a SOAP 1.1 body is checked first.
    if(soapBody instanceof SOAPBody) {
      soap11Body = (SOAPBody)soapBody;
    }
    else if(soapBody instanceof SOAP12Body) {
      soap12Body = (SOAP12Body)soapBody;
    }
  }

  public String getUse() {
    if(soap11Body != null) {
      return soap11Body.getUse();
    }
    else if(soap12Body != null) {
      return soap12Body.getUse();
    }
    return null;
  }

  public String getNamespaceURI() {
    if(soap11Body != null) {
      return soap11Body.getNamespaceURI();
    }
    else if(soap12Body != null) {
      return soap12Body.getNamespaceURI();
    }
    return null;
  }

  /**
   * Since at most one field is set, one body or none is updated.
   */
  public void setNamespaceURI(String uri) {
    if(soap11Body != null) {
      soap11Body.setNamespaceURI(uri);
    }
    if(soap12Body != null) {
      soap12Body.setNamespaceURI(uri);
    }
  }

  /**
   * @return the names of the message parts the body holds, or null for all of them
   */
  public List getParts() {
    if(soap11Body != null) {
      return soap11Body.getParts();
    }
    else if(soap12Body != null) {
      return soap12Body.getParts();
    }
    return null;
  }

  /**
   * SOAP 1.2 bodies hold a single encoding style, the first of the list.
   */
  public void setEncodingStyles(List styles) {
    if(soap11Body != null) {
      soap11Body.setEncodingStyles(styles);
    }
    if(soap12Body != null) {
      // Null or an empty list clears the style, and later entries are dropped: [a, b] sets a. Any
      // entry that is not a String throws ClassCastException.
      soap12Body.setEncodingStyle(styles == null || styles.isEmpty() ? null : (String)styles.get(0));
    }
  }

  @Override
  public ExtensibilityElement getElement() {
    // Null when the constructor was given neither kind.
    return soap11Body != null ? (ExtensibilityElement)soap11Body : (ExtensibilityElement)soap12Body;
  }
}
