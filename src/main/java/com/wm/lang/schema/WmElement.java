package com.wm.lang.schema;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.schema.conv.Builder;
import com.wm.lang.schema.conv.Context;
import com.wm.lang.schema.util.HashSet;
import com.wm.util.LocalizedException;
import com.wm.util.QName;

/**
 * An element declaration: global, local, or a reference to a global element (then its name,
 * type and other properties are those of the referenced element, and only the occurrences are
 * its own). Local elements stand in the flattened content of their complex type.
 */
public class WmElement extends WmTag {

  /**
   * A negative bound, so test for UNBOUNDED before any numeric comparison such as max > 1.
   */
  public static final int UNBOUNDED = -1;

  ContentType _type;
  WmElement _refElement;
  /**
   * An element occurs once unless setOccurs says otherwise.
   */
  int _minOccurs = 1;
  int _maxOccurs = 1;
  boolean _nillable;
  boolean _abstract;
  String _defaultValue;
  QName _substitutionGroup;
  HashSet _substitutableFor;

  /**
   * An element of that name in no namespace; the compilers set the expanded name.
   */
  public WmElement(String name) {
    super(name);
    // Starts in no namespace. setQName later replaces the QName and sets _name from it.
    _qname = name == null ? null : QName.create((String)null, name);
  }

  public String getName() {
    return _refElement != null ? _refElement.getName() : _name;
  }

  public QName getQName() {
    return _refElement != null ? _refElement.getQName() : _qname;
  }

  /**
   * The element's type, a reference to a named complex type given as that type; null stands
   * for anyType.
   */
  public ContentType getType() {
    // A reference takes the global element's type. A complex type reference is resolved on each
    // call and gives null when unresolved, which callers treat as anyType.
    ContentType type = _refElement != null ? _refElement.getType() : _type;
    return type instanceof WmComplexTypeRef ? ((WmComplexTypeRef)type).resolve() : type;
  }

  public void setType(ContentType type) {
    _type = type;
  }

  /**
   * The global element this one refers to, or null.
   */
  public WmElement getRefElement() {
    return _refElement;
  }

  public void setRefElement(WmElement element) {
    _refElement = element;
  }

  public int getMinOccurs() {
    return _minOccurs;
  }

  /**
   * UNBOUNDED (-1) when there is no upper bound.
   */
  public int getMaxOccurs() {
    return _maxOccurs;
  }

  public void setOccurs(int min, int max) {
    _minOccurs = min;
    _maxOccurs = max;
  }

  public boolean isNillable() {
    // nillable, abstract and substitutableFor come from the referenced element, so setting them on
    // a reference has no effect on the getters.
    return _refElement != null ? _refElement.isNillable() : _nillable;
  }

  public void setNillable(boolean nillable) {
    _nillable = nillable;
  }

  public boolean isAbstract() {
    return _refElement != null ? _refElement.isAbstract() : _abstract;
  }

  public void setAbstract(boolean isAbstract) {
    _abstract = isAbstract;
  }

  /**
   * The default value; for the item of a SOAP-encoded array, the array type text (as
   * "xsd:string[]") that gives its dimensions.
   */
  public String getDefaultValue() {
    // Falls back to the referenced element only when this element has no value of its own.
    return _defaultValue == null && _refElement != null ? _refElement.getDefaultValue() : _defaultValue;
  }

  public void setDefaultValue(String value) {
    _defaultValue = value;
  }

  /**
   * The head named by the substitutionGroup attribute, or null.
   */
  public QName getSubstitutionGroup() {
    // Not taken from a referenced element, unlike getSubstitutableFor.
    return _substitutionGroup;
  }

  public void setSubstitutionGroup(QName head) {
    _substitutionGroup = head;
  }

  /**
   * The heads this element may substitute for: its head, that head's head and so on; null when
   * it belongs to no substitution group.
   */
  public HashSet getSubstitutableFor() {
    return _refElement != null ? _refElement.getSubstitutableFor() : _substitutableFor;
  }

  public void setSubstitutableFor(HashSet heads) {
    _substitutableFor = heads;
  }

  /**
   * A copy of this particle with other occurrences, for a group used in several places.
   */
  public WmElement copy(int min, int max) {
    // The copy shares the type, the referenced element and the substitutableFor set with this
    // element. Only the occurrences are its own.
    WmElement e = new WmElement(_name);
    e._qname = _qname;
    e._owner = _owner;
    e._type = _type;
    e._refElement = _refElement;
    e._nillable = _nillable;
    e._abstract = _abstract;
    e._defaultValue = _defaultValue;
    e._substitutionGroup = _substitutionGroup;
    e._substitutableFor = _substitutableFor;
    e.setOccurs(min, max);
    return e;
  }

  public NSField createRecord(Builder builder, Context context) {
    return builder.build(this, context);
  }

  /**
   * Adds to repeating the names of elements that occur more than once in one content model
   * below this element. visiting and done hold the complex types entered and finished.
   */
  public void collectRepeatingQNames(Context context, HashSet visiting, HashSet repeating, NSSchema[] schemas, HashSet done)
    throws LocalizedException
  {
    ContentType type = getType();
    // Only a complex type has content to scan. A simple type, or null for anyType, ends the walk
    // here.
    if (type instanceof WmComplexType) {
      ((WmComplexType)type).collectRepeatingQNames(context, visiting, repeating, schemas, done);
    }
  }
}
