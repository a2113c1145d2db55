package com.wm.xsd.component;

import com.wm.util.QName;
import com.wm.xsd.graph.XSNode;

/**
 * An attribute declaration, or a reference to a global attribute; the reference to
 * soapenc:arrayType in a SOAP-encoded array carries the array type.
 */
public class XSAttribute implements XSNode {
  private QName        _name;
  private XSSimpleType _type;
  private boolean      _required;
  private boolean      _reference;
  private QName        _arrayItemType;
  /**
   * The number of array dimensions: 1 writes [], 2 writes [,].
   */
  private int          _arrayDimensions;

  /**
   * A null type writes no type attribute.
   */
  XSAttribute(QName name, XSSimpleType type, boolean required) {
    _name     = name;
    _type     = type;
    _required = required;
  }

  /**
   * A reference to the global attribute of that name.
   */
  XSAttribute(QName name, boolean required) {
    _name      = name;
    _reference = true;
    _required  = required;
  }

  /**
   * A reference to soapenc:arrayType with the array type.
   */
  XSAttribute(QName name, QName arrayItemType, int arrayDimensions) {
    // Never required, and with no type of its own, only the item type that the array attribute
    // carries.
    this(name, false);
    _arrayItemType   = arrayItemType;
    _arrayDimensions = arrayDimensions;
  }

  public QName getQName() {
    return _name;
  }

  public XSSimpleType getTypeDefinition() {
    return _type;
  }

  public boolean isRequired() {
    return _required;
  }

  public boolean isReference() {
    return _reference;
  }

  /**
   * @return the item type of a SOAP-encoded array, or null.
   */
  public QName getArrayItemType() {
    return _arrayItemType;
  }

  public int getArrayDimensions() {
    return _arrayDimensions;
  }

  /**
   * An anonymous type is coded inside the attribute.
   */
  public XSNode[] edges() {
    // A named type is written as the type attribute instead, so it gives no edge.
    if (_type != null && _type.getQName() == null) {
      return new XSNode[] {_type};
    }
    return new XSNode[0];
  }
}
