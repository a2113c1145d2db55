package com.wm.lang.schema;

import com.wm.util.QName;

/**
 * The flattened content of the complex type whose record is being built: it keeps each element
 * name once, since all occurrences of a name share one field.
 */
public class Flat {

  /**
   * A java.util.HashSet, so QName.equals decides whether a name is new. A null name counts once.
   */
  java.util.HashSet<QName> _names = new java.util.HashSet<QName>();

  /**
   * True when the name is new in this content.
   */
  public boolean add(QName name) {
    return _names.add(name);
  }
}
