package com.wm.lang.schema.datatypev2;

import com.wm.util.QName;

/**
 * The string datatype and the types derived from it (normalizedString, token, language, Name,
 * NCName, ID, ... and the user's string restrictions).
 */
public class WmString extends Datatype {

  /**
   * Because derive keeps this class, every restriction of a string type is a WmString too.
   */
  public WmString(QName qname, Datatype base) {
    super(qname, base);
  }
}
