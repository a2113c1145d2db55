package com.wm.lang.schema;

import com.wm.util.QName;

/**
 * An attribute declaration or use; a reference takes its name and type from the global
 * attribute it refers to.
 */
public class WmAttribute extends WmTag {

  SimpleType _type;
  WmAttribute _refAttribute;
  boolean _required;

  public WmAttribute(String name) {
    super(name);
  }

  public String getName() {
    // For a reference, the name and QName are always those of the referred attribute, and its own
    // _name is ignored.
    return _refAttribute != null ? _refAttribute.getName() : _name;
  }

  public QName getQName() {
    return _refAttribute != null ? _refAttribute.getQName() : _qname;
  }

  /**
   * The attribute's simple type; null stands for anySimpleType.
   */
  public SimpleType getType() {
    // A type set on the reference itself wins. Only when none is set does the referred attribute's
    // type apply, followed through chains of references.
    return _refAttribute != null && _type == null ? _refAttribute.getType() : _type;
  }

  public void setType(SimpleType type) {
    _type = type;
  }

  public void setRefAttribute(WmAttribute attribute) {
    _refAttribute = attribute;
  }

  public boolean isRequired() {
    // Not taken from the referred attribute: whether the attribute is required belongs to each
    // use.
    return _required;
  }

  public void setRequired(boolean required) {
    _required = required;
  }
}
