package com.wm.xsd.component;

import com.wm.util.QName;
import com.wm.xsd.graph.XSNode;

/**
 * A simple or complex type definition; a type without a name is anonymous and is coded where it
 * is used.
 */
public abstract class XSTypeDefinition implements XSNode {
  protected QName _name;

  /**
   * A null name makes the type anonymous: getQName returns null and the element holding it codes
   * it inline.
   */
  protected XSTypeDefinition(QName name) {
    _name = name;
  }

  /**
   * @return the name of the type, or null for an anonymous type.
   */
  public QName getQName() {
    return _name;
  }

  /**
   * @return true if this stands for a type defined elsewhere, by its name only.
   */
  public abstract boolean isReference();
}
