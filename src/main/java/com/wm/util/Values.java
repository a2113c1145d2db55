package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ISMemDataImpl;

/**
 * An ordered key/value table with typed getters. It is an IData, and can wrap any other IData:
 * reads and writes then go to the wrapped one.
 */
public class Values implements IData {

  /**
   * All state lives in the wrapped IData. A Values made by use shares it with the caller.
   */
  private IData data;

  public Values() {
    data = IDataFactory.create();
  }

  /**
   * Creates the table from rows of {key, value}.
   */
  public Values(Object[][] rows) {
    data = IDataFactory.create(rows);
  }

  private Values(IData data) {
    this.data = data;
  }

  /**
   * Wraps an IData; a Values is returned as it is, and null gives an empty table.
   */
  public static Values use(IData data) {
    if (data instanceof Values) {
      return (Values) data;
    }
    // Wraps by reference, not by copy, so writes through the Values change the given IData.
    return data == null ? new Values() : new Values(data);
  }

  public IData getIData() {
    return data;
  }

  public IDataCursor getCursor() {
    return data.getCursor();
  }

  public Object get(String key) {
    return IDataUtil.get(data.getCursor(), key);
  }

  public String getString(String key) {
    return IDataUtil.getString(data.getCursor(), key);
  }

  public boolean getBoolean(String key) {
    return IDataUtil.getBoolean(data.getCursor(), key);
  }

  public int getInt(String key) {
    // 0 is the default handed to toInt.
    return IDataUtil.toInt(get(key), 0);
  }

  public String[] getStringArray(String key) {
    Object o = get(key);
    // A null value passes through the cast as null. A String[] is returned itself, not copied.
    if (o == null || o instanceof String[]) {
      return (String[]) o;
    }
    if (o instanceof Object[]) {
      Object[] a = (Object[]) o;
      String[] s = new String[a.length];
      for (int i = 0; i < a.length; i++) {
        // Elements are converted to text one by one, and null elements stay null.
        s[i] = a[i] == null ? null : a[i].toString();
      }
      return s;
    }
    // Any other single value becomes a one-element array: 5 gives {"5"}.
    return new String[] {o.toString()};
  }

  public Values getValues(String key) {
    Object o = get(key);
    // A value that is not an IData gives null, as a missing key does. A nested IData is wrapped,
    // not copied.
    return o instanceof IData ? use((IData) o) : null;
  }

  /**
   * Sets the value of the first pair with the key, or appends a pair.
   */
  public Object put(String key, Object value) {
    IDataUtil.put(data.getCursor(), key, value);
    return value;
  }

  public Object remove(String key) {
    IDataCursor c = data.getCursor();
    // Only the first pair with the key is removed. Later pairs with the same key stay.
    if (!c.first(key)) {
      return null;
    }
    Object o = c.getValue();
    c.delete();
    return o;
  }

  public boolean containsKey(String key) {
    return data.getCursor().first(key);
  }

  public int size() {
    int n = 0;
    IDataCursor c = data.getCursor();
    // Counted by walking every pair on each call. Repeated keys count once each.
    for (boolean more = c.first(); more; more = c.next()) {
      n++;
    }
    return n;
  }

  /**
   * Puts every pair of the other table into this one and returns this one.
   */
  public Values copyFrom(Values other) {
    if (other != null) {
      IDataCursor c = other.getCursor();
      for (boolean more = c.first(); more; more = c.next()) {
        // Pairs go in the other table's order, each through put.
        put(c.getKey(), c.getValue());
      }
    }
    return this;
  }

  public boolean equals(Object o) {
    // Equal to any IData with the same values, not only to a Values. hashCode uses the same
    // helper, so the two agree.
    return o instanceof IData && ISMemDataImpl.equalValues(this, o);
  }

  public int hashCode() {
    return ISMemDataImpl.hashValue(this);
  }

  public String toString() {
    return data.toString();
  }
}
