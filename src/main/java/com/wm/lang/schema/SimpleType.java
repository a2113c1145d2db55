package com.wm.lang.schema;

/**
 * A simple type: the datatypes of com.wm.lang.schema.datatypev2 (version "dtVersion2") and of
 * com.wm.lang.schema.datatype (version 1).
 */
public abstract class SimpleType extends ContentType {

  protected SimpleType(String name) {
    super(name);
  }

  public int getType() {
    return SIMPLE;
  }

  /**
   * "dtVersion2" for the datatypev2 classes.
   */
  public abstract String getVersion();
}
