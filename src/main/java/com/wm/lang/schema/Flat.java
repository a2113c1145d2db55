package com.wm.lang.schema;

import com.wm.util.QName;

/**
 * The flattened content of the complex type whose record is being built: it keeps each element
 * name once, since all occurrences of a name share one field.
 */
public class Flat {

  WmComplexType _type;
  java.util.HashSet<QName> _names = new java.util.HashSet<QName>();

  public Flat(WmComplexType type) {
    _type = type;
  }

  public WmComplexType getComplexType() {
    return _type;
  }

  /**
   * True when the name is new in this content.
   */
  public boolean add(QName name) {
    return _names.add(name);
  }
}
