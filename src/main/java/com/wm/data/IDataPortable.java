package com.wm.data;

/**
 * An object that can be turned into an IData and set again from one.
 */
public interface IDataPortable {

  public IData getAsData();

  /**
   * Sets this object back from an IData like the one getAsData returns.
   */
  public void setFromData(IData data);
}
