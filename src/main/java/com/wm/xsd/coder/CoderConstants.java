package com.wm.xsd.coder;

import com.wm.util.Name;
import com.wm.util.QName;

/**
 * Names that the coders and the coding context share.
 */
public interface CoderConstants {

  /**
   * XSD_PREFIX is bound to XSD_NAMESPACE only when the given prefixes hold none for it.
   */
  Name XSD_NAMESPACE  = Name.create("http://www.w3.org/2001/XMLSchema");
  Name XSD_PREFIX     = Name.create("xsd");
  Name WSDL_NAMESPACE = Name.create("http://schemas.xmlsoap.org/wsdl/");
  Name SOAP_ENCODING_NAMESPACE = Name.create("http://schemas.xmlsoap.org/soap/encoding/");

  /**
   * The base of generated prefixes: a namespace put under it gets ns1, ns2, ...
   */
  Name PREFIX_FOR_GENERATED_NAMESPACE_PREFIX = Name.create("ns");

  QName TYPE_QNAME    = QName.create(XSD_NAMESPACE, Name.create("QName"));
  QName TYPE_NOTATION = QName.create(XSD_NAMESPACE, Name.create("NOTATION"));
  QName TYPE_STRING   = QName.create(XSD_NAMESPACE, Name.create("string"));
  QName TYPE_ANYTYPE  = QName.create(XSD_NAMESPACE, Name.create("anyType"));
  /**
   * The base that every SOAP-encoded array type restricts.
   */
  QName SOAP_ARRAY      = QName.create(SOAP_ENCODING_NAMESPACE, Name.create("Array"));
  /**
   * The global attribute that array types reference. WSDL_ARRAY_TYPE names the attribute on that
   * reference that carries the item type.
   */
  QName SOAP_ARRAY_TYPE = QName.create(SOAP_ENCODING_NAMESPACE, Name.create("arrayType"));
  QName WSDL_ARRAY_TYPE = QName.create(WSDL_NAMESPACE, Name.create("arrayType"));
}
