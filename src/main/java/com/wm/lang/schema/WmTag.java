package com.wm.lang.schema;

import com.wm.lang.schema.conv.Builder;
import com.wm.util.QName;

/**
 * A named component of a compiled schema: an element, an attribute or a type. Its owner is the
 * schema that declares it.
 */
public abstract class WmTag {

  protected String _name;
  protected QName _qname;
  /**
   * Set by the compilers. A copy of an element keeps the same owner.
   */
  protected Schema _owner;

  protected WmTag(String name) {
    _name = name;
  }

  public String getName() {
    return _name;
  }

  /**
   * The expanded name; null for an anonymous type.
   */
  public QName getQName() {
    return _qname;
  }

  public void setQName(QName qname) {
    _qname = qname;
    // A null QName clears the expanded name but keeps the old local name.
    if (qname != null) {
      _name = qname.getNCName();
    }
  }

  public Schema getOwner() {
    return _owner;
  }

  public void setOwner(Schema owner) {
    _owner = owner;
  }
}
