package com.wm.lang.schema;

/**
 * The type of an element or attribute: simple (1) or complex (2).
 */
public abstract class ContentType extends WmTag {

  public static final int SIMPLE = 1;
  public static final int COMPLEX = 2;

  protected ContentType(String name) {
    super(name);
  }

  /**
   * Returns SIMPLE or COMPLEX. BuilderImpl casts to WmComplexType whenever the value is not
   * SIMPLE.
   */
  public abstract int getType();
}
