/*
 * Reads a flag or sets a value in an IData through a fresh cursor; a null IData reads as false.
 */
package com.wm.data;

/**
 * Values-style static access to any IData.
 */
public class ValuesEmulator {

  public static boolean getBoolean(IData data, String key) {
    return data != null && IDataUtil.getBoolean(data.getCursor(), key);
  }

  public static void put(IData data, String key, String value) {
    IDataCursor c = data.getCursor();
    IDataUtil.put(c, key, value);
    c.destroy();
  }
}
