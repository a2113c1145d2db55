package com.wm.lang.schema;

import java.util.Enumeration;

/**
 * A compiled schema: the global components of one target namespace. The namespace node
 * com.wm.lang.ns.NSSchema implements it.
 */
public interface Schema {

  /**
   * The target namespace; null for a schema without one.
   */
  public String getTargetNamespace();

  /**
   * The global element of that local name, or null.
   */
  public WmElement getElement(String ncname);

  public WmElement[] getElements();

  /**
   * The named types (ContentType), simple and complex.
   */
  public Enumeration types();
}
