package com.wm.xsd.component;

import com.wm.util.QName;
import com.wm.xsd.graph.XSNode;

/**
 * A complex type: its content, and for a SOAP-encoded array the type it restricts. A complex type
 * without content is a reference to a type defined elsewhere.
 */
public class XSComplexType extends XSTypeDefinition {
  private XSContentType _content;
  private QName         _baseTypeName;
  private boolean       _soapArrayType;

  XSComplexType(QName name, XSContentType content, QName baseTypeName, boolean soapArrayType) {
    super(name);
    _content       = content;
    _baseTypeName  = baseTypeName;
    _soapArrayType = soapArrayType;
  }

  public XSContentType getContentType() {
    return _content;
  }

  void setContentType(XSContentType content) {
    _content = content;
  }

  public QName getBaseTypeName() {
    return _baseTypeName;
  }

  public boolean isSoapArrayType() {
    return _soapArrayType;
  }

  /**
   * The factory creates global types with no content and sets the content afterwards, so while
   * that content is being built the type reads as a reference.
   */
  public boolean isReference() {
    return _content == null;
  }

  public XSNode[] edges() {
    // A reference has no edges, so only its name is written.
    return _content == null ? new XSNode[0] : new XSNode[] {_content};
  }
}
