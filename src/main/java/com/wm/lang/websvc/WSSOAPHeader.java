/*
 * Lets binding code read and set the message, part, namespace and encoding of a soap:header
 * without knowing its SOAP version. The constructor keeps the argument in the field of its type;
 * each accessor then forwards to that one object.
 */
package com.wm.lang.websvc;

import java.util.List;

import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap12.SOAP12Header;
import javax.xml.namespace.QName;

/**
 * Wraps either a SOAP 1.1 or a SOAP 1.2 header behind one interface.
 */
public class WSSOAPHeader extends WSSOAPElement {

  /**
   * At most one of the two is non-null, so the getters never have to choose between two values.
   */
  private SOAPHeader soap11Header = null;
  private SOAP12Header soap12Header = null;

  /**
   * Any other object leaves both fields null, so the getters return null and the setters do nothing.
   */
  public WSSOAPHeader(Object soapHeader) {
    if(soapHeader instanceof SOAPHeader) {
      soap11Header = (SOAPHeader)soapHeader;
    }
    else if(soapHeader instanceof SOAP12Header) {
      soap12Header = (SOAP12Header)soapHeader;
    }
  }

  /**
   * The message is the QName of the WSDL message that supplies the header part.
   */
  public QName getMessage() {
    if(soap11Header != null) {
      return soap11Header.getMessage();
    }
    else if(soap12Header != null) {
      return soap12Header.getMessage();
    }
    return null;
  }

  public void setMessage(QName message) {
    if(soap11Header != null) {
      soap11Header.setMessage(message);
    }
    if(soap12Header != null) {
      soap12Header.setMessage(message);
    }
  }

  /**
   * Names the part, within that message, that the header carries.
   */
  public String getPart() {
    if(soap11Header != null) {
      return soap11Header.getPart();
    }
    else if(soap12Header != null) {
      return soap12Header.getPart();
    }
    return null;
  }

  public void setPart(String part) {
    if(soap11Header != null) {
      soap11Header.setPart(part);
    }
    if(soap12Header != null) {
      soap12Header.setPart(part);
    }
  }

  public void setNamespaceURI(String uri) {
    if(soap11Header != null) {
      soap11Header.setNamespaceURI(uri);
    }
    if(soap12Header != null) {
      soap12Header.setNamespaceURI(uri);
    }
  }

  /**
   * SOAP 1.2 headers hold a single encoding style, the first of the list.
   */
  public void setEncodingStyles(List styles) {
    if(soap11Header != null) {
      soap11Header.setEncodingStyles(styles);
    }
    if(soap12Header != null) {
      // A null or empty list clears the SOAP 1.2 style instead of throwing on get(0).
      soap12Header.setEncodingStyle(styles == null || styles.isEmpty() ? null : (String)styles.get(0));
    }
  }

  @Override
  public ExtensibilityElement getElement() {
    // Null when the constructor got neither kind of header.
    return soap11Header != null ? (ExtensibilityElement)soap11Header : (ExtensibilityElement)soap12Header;
  }
}
