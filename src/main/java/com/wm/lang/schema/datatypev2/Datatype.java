package com.wm.lang.schema.datatypev2;

import com.wm.lang.schema.SimpleType;
import com.wm.util.QName;

import java.util.Vector;

/**
 * A simple type of XML Schema: a built-in type, or one derived from its base type by
 * restriction with facets (Constraint).
 */
public class Datatype extends SimpleType {

  public static final String VERSION = "dtVersion2";

  /** The whiteSpace facet's values, as the facet holds them. */
  public static final int WS_COLLAPSE = 1;
  public static final int WS_REPLACE = 2;
  public static final int WS_PRESERVE = 3;

  Datatype _base;
  Vector<Constraint> _constraints = new Vector<Constraint>();

  public Datatype(QName qname, Datatype base) {
    // A null qname gives a type without a name, as anonymous types have.
    super(qname == null ? null : qname.getNCName());
    _qname = qname;
    _base = base;
  }

  public String getVersion() {
    return VERSION;
  }

  /**
   * The type this one is derived from; null for anySimpleType.
   */
  public Datatype getBaseType() {
    return _base;
  }

  public Constraint[] getConstraints() {
    Constraint[] c = new Constraint[_constraints.size()];
    _constraints.copyInto(c);
    return c;
  }

  /**
   * Adds a facet. Enumeration and pattern values given one by one gather in one facet.
   */
  public void addConstraint(String name, String value, boolean fixed) {
    // A second enumeration or pattern value joins the first facet of that name. Any other facet is
    // added anew each time, even when repeated.
    if (name.equals("enumeration") || name.equals("pattern")) {
      for (Constraint c : _constraints) {
        if (c.getName().equals(name)) {
          c.addValue(value);
          return;
        }
      }
    }
    else if (name.equals("whiteSpace")) {
      // The whiteSpace value is stored as its number: "preserve" gives "3", "replace" gives "2",
      // and any other text gives "1" (collapse).
      value = String.valueOf(value.equals("preserve") ? WS_PRESERVE : value.equals("replace") ? WS_REPLACE : WS_COLLAPSE);
    }
    _constraints.addElement(new Constraint(name, new String[] {value}, fixed));
  }

  /**
   * A new type restricting this one, of the same class.
   */
  public Datatype derive(QName qname) {
    // Only WmString keeps its class on derivation; every other type derives a plain Datatype.
    return this instanceof WmString ? new WmString(qname, this) : new Datatype(qname, this);
  }
}
