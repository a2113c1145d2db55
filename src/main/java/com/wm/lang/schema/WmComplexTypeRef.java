package com.wm.lang.schema;

import com.wm.lang.ns.NSSchema;
import com.wm.util.QName;

/**
 * A named complex type by its name. It finds the type among the schemas it is given, unless the
 * compiler has already bound it.
 */
public class WmComplexTypeRef extends ContentType {

  NSSchema[] _schemas;
  WmComplexType _resolved;

  public WmComplexTypeRef(Schema owner, QName typeName) {
    // typeName must not be null.
    super(typeName.getNCName());
    _qname = typeName;
    _owner = owner;
  }

  public int getType() {
    return COMPLEX;
  }

  public void setSchemas(NSSchema[] schemas) {
    _schemas = schemas;
  }

  public void setResolved(WmComplexType type) {
    _resolved = type;
  }

  /**
   * The complex type, or null when it is in none of the schemas.
   */
  public WmComplexType resolve() {
    // A found type is kept and returned without another search. A failed search is repeated on the
    // next call because _resolved stays null.
    if (_resolved == null && _schemas != null) {
      String xmlns = _qname.getNamespace();
      // The loop goes on past a schema of the right namespace that lacks the type, so a later
      // schema with the same target namespace can still supply it.
      for (int i = 0; i < _schemas.length && _resolved == null; i++) {
        String tns = _schemas[i].getTargetNamespace();
        // The type's namespace must equal the target namespace. A null namespace matches only a
        // schema without one.
        if (xmlns == null ? tns == null : xmlns.equals(tns)) {
          _resolved = _schemas[i].getComplexType(_qname.getNCName());
        }
      }
    }
    return _resolved;
  }
}
