package com.wm.util.coder;

import com.wm.util.Values;

/**
 * An object that can be turned into Values and set again from them.
 */
public interface ValuesCodable {

  public Values getValues();

  /**
   * Sets this object from Values of the kind getValues returns.
   */
  public void setValues(Values values);
}
