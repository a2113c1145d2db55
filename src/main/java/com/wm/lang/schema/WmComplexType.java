package com.wm.lang.schema;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.schema.conv.Builder;
import com.wm.lang.schema.conv.Context;
import com.wm.lang.schema.conv.resources.ConverterMessageBundle;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.schema.util.HashSet;
import com.wm.util.LocalizedException;
import com.wm.util.QName;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A complex type: its elements, flattened from its sequences, choices, alls and groups (each
 * with the occurrences it has there), its attributes, or its simple content. A type derived by
 * extension also has the elements and attributes of its base.
 */
public class WmComplexType extends ContentType {

  /**
   * Added as the last entry of every type's hierarchy.
   */
  public static final QName ANY_TYPE = QName.create("http://www.w3.org/2001/XMLSchema", "anyType");

  ContentType _base;
  boolean _extension;
  Vector<WmElement> _particles = new Vector<WmElement>();
  Vector<WmAttribute> _attributes = new Vector<WmAttribute>();
  SimpleType _simpleType;
  boolean _mixed;
  NSSchema[] _schemas;
  int _internalType;

  public WmComplexType(QName qname) {
    // Null for an anonymous type.
    super(qname == null ? null : qname.getNCName());
    _qname = qname;
  }

  public int getType() {
    return COMPLEX;
  }

  /**
   * The base type (a SimpleType, WmComplexType or WmComplexTypeRef) and whether the type
   * extends it (else it restricts it).
   */
  public void setBase(ContentType base, boolean extension) {
    _base = base;
    _extension = extension;
  }

  /**
   * The base complex type, or null.
   */
  WmComplexType getBaseComplexType() {
    // A reference resolves on demand and may give null when the named type is in none of its
    // schemas. A simple base also gives null.
    return _base instanceof WmComplexTypeRef ? ((WmComplexTypeRef)_base).resolve()
      : _base instanceof WmComplexType ? (WmComplexType)_base : null;
  }

  public void addElement(WmElement particle) {
    _particles.addElement(particle);
  }

  public void addAttribute(WmAttribute attribute) {
    _attributes.addElement(attribute);
  }

  public void setSimpleType(SimpleType simple) {
    _simpleType = simple;
  }

  public boolean isMixed() {
    return _mixed;
  }

  public void setMixed(boolean mixed) {
    _mixed = mixed;
  }

  public void setSchemas(NSSchema[] schemas) {
    _schemas = schemas;
  }

  public int getInternalType() {
    return _internalType;
  }

  public void setInternalType(int type) {
    _internalType = type;
  }

  Vector<WmElement> allElements() {
    WmComplexType base = getBaseComplexType();
    // A restriction inherits no elements: its own particles stand for the whole content. This
    // returns the live vector, so callers must not change it.
    if (base == null || !_extension) {
      return _particles;
    }
    // The base's elements come first, then this type's own, which is the document order of an
    // extension. The walk follows the whole chain of extensions.
    Vector<WmElement> all = new Vector<WmElement>(base.allElements());
    all.addAll(_particles);
    return all;
  }

  Vector<WmAttribute> allAttributes() {
    WmComplexType base = getBaseComplexType();
    // Unlike elements, attributes are inherited under both extension and restriction.
    if (base == null) {
      return _attributes;
    }
    Vector<WmAttribute> all = new Vector<WmAttribute>();
    for (WmAttribute a : base.allAttributes()) {
      // An own attribute with the same QName replaces the base's. With base (a, b) and own (b, c),
      // the result is a, b, c, where b is the own b.
      if (find(_attributes, a.getQName()) == null) {
        all.addElement(a);
      }
    }
    all.addAll(_attributes);
    return all;
  }

  static WmAttribute find(Vector<WmAttribute> attributes, QName name) {
    for (WmAttribute a : attributes) {
      // Two null QNames match each other.
      if (name == null ? a.getQName() == null : name.equals(a.getQName())) {
        return a;
      }
    }
    return null;
  }

  /**
   * The elements of the content (WmElement), in document order.
   */
  public Enumeration elements() {
    return allElements().elements();
  }

  /**
   * The attributes (WmAttribute).
   */
  public Enumeration attributes() {
    return allAttributes().elements();
  }

  /**
   * The attribute of that name, or null.
   */
  public Object getAttribute(QName name) {
    return find(allAttributes(), name);
  }

  /**
   * The type of the simple content, or null when the content is not simple.
   */
  public SimpleType getSimpleType() {
    if (_simpleType != null) {
      return _simpleType;
    }
    if (_base instanceof SimpleType) {
      return (SimpleType)_base;
    }
    WmComplexType base = getBaseComplexType();
    // The base == this test stops a type that is its own base from recursing without end.
    return base == null || base == this ? null : base.getSimpleType();
  }

  /**
   * The names of this type and of the types it derives from, anyType last.
   */
  public HashSet getTypeHeirarchy() {
    HashSet hierarchy = new HashSet();
    for (ContentType t = this; t != null; ) {
      if (t.getQName() != null) {
        hierarchy.add(t.getQName());
      }
      if (t instanceof WmComplexType) {
        WmComplexType ct = (WmComplexType)t;
        // A complex type moves on to its simple base or its base complex type. Datatypes follow
        // getBaseType, and any other simple type ends the walk.
        t = ct._base instanceof SimpleType ? ct._base : ct.getBaseComplexType();
      }
      else {
        Datatype base = t instanceof Datatype ? ((Datatype)t).getBaseType() : null;
        t = base;
      }
      // Stops when the next type's name is already in the set, which ends a cycle of derivations.
      if (t != null && hierarchy.contains(t.getQName())) {
        break;
      }
    }
    // anyType is added even when the walk ended before reaching it.
    hierarchy.add(ANY_TYPE);
    return hierarchy;
  }

  public NSField createRecord(Builder builder, Context context) {
    return builder.build(this, context);
  }

  /**
   * Adds to repeating the names of elements that occur more than once in one content model of
   * this type or of the types below it.
   */
  public void collectRepeatingQNames(Context context, HashSet repeating, NSSchema[] schemas) throws LocalizedException {
    // Each top-level call starts with empty visiting and done sets.
    collectRepeatingQNames(context, new HashSet(), repeating, schemas, new HashSet());
  }

  void collectRepeatingQNames(Context context, HashSet visiting, HashSet repeating, NSSchema[] schemas, HashSet done)
    throws LocalizedException
  {
    // The done check must come before the visiting check. A finished type is never removed from
    // visiting, so the order lets a type shared by several elements be scanned once instead of
    // being taken for recursion.
    if (done.contains(this)) {
      return;
    }
    // The type has been entered but not finished, so it contains itself.
    if (visiting.contains(this)) {
      // a type within itself: a record of its own for a named type, else endless
      if (_qname != null && context.createDocsForTypes()) {
        return;
      }
      // Thrown for a recursive anonymous type, and for a named one when type documents are off.
      // The display name is "" for an anonymous type.
      throw new LocalizedException(ConverterMessageBundle.class, ConverterMessageBundle.CONTENT_TYPE_RECURSION, "",
                                   _qname == null ? "" : _qname.toDisplayString());
    }
    visiting.add(this);
    java.util.HashSet<QName> seen = new java.util.HashSet<QName>();
    for (WmElement e : allElements()) {
      // A second occurrence of the same QName in this type's flattened content marks it. In a, b,
      // a only a repeats. The same name in two different types does not count.
      if (!seen.add(e.getQName())) {
        repeating.add(e.getQName());
      }
      e.collectRepeatingQNames(context, visiting, repeating, schemas, done);
    }
    // The type is marked done only after all its elements, so a reference back to it during the
    // walk still meets visiting.
    done.add(this);
  }
}
