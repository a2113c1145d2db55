package com.wm.xsd.component;

import com.wm.util.QName;
import com.wm.xsd.graph.XSNode;

/**
 * An element declaration: global (scope 0), or local to a complex type (scope 1).
 */
public class XSElement implements XSNode {
  /**
   * Values returned by getScope.
   */
  public static final int SCOPE_GLOBAL = 0;
  public static final int SCOPE_LOCAL  = 1;

  private QName            _name;
  private XSTypeDefinition _type;
  private int              _scope;
  private boolean          _formQualified;
  private boolean          _nillable;

  /**
   * A null type makes this a reference to the global element of the same name.
   */
  XSElement(QName name, XSTypeDefinition type, int scope, boolean formQualified, boolean nillable) {
    _name          = name;
    _type          = type;
    _scope         = scope;
    _formQualified = formQualified;
    _nillable      = nillable;
  }

  public QName getQName() {
    return _name;
  }

  /**
   * @return the type, or null for a reference to the global element of the same name.
   */
  public XSTypeDefinition getTypeDefinition() {
    return _type;
  }

  public int getScope() {
    return _scope;
  }

  public boolean isFormQualified() {
    return _formQualified;
  }

  public boolean isNillable() {
    return _nillable;
  }

  /**
   * An anonymous type is coded inside the element.
   */
  public XSNode[] edges() {
    // Only an anonymous type is walked from here. A named type is coded on its own, and a null
    // type is a reference, so both give no edges.
    if (_type != null && _type.getQName() == null) {
      return new XSNode[] {_type};
    }
    return new XSNode[0];
  }
}
