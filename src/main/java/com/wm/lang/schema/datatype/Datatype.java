package com.wm.lang.schema.datatype;

import com.wm.lang.schema.SimpleType;

/**
 * The first version of the datatypes. The compilers make datatypev2 datatypes only; this class
 * stands for simple types that say another version.
 */
public abstract class Datatype extends SimpleType {

  /**
   * getVersion returns this so version-1 types can be told from datatypev2 types, which return
   * dtVersion2.
   */
  public static final String VERSION = "dtVersion1";

  protected Datatype(String name) {
    super(name);
  }

  public String getVersion() {
    return VERSION;
  }
}
