/*
 * Stores an IData as parallel key and value lists that add, insertAfter and delete change at the
 * same index. Each Cursor holds only its own index into them, so an insert or delete through one
 * cursor shifts the pairs under other cursors on the same instance. equalValues and hashValue
 * compare and hash by content, recursing into IData and arrays.
 */
package com.wm.data;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The in-memory IData: an ordered list of pairs that allows repeated keys and null values.
 */
public class ISMemDataImpl implements IData {

  final ArrayList<String> keys;
  final ArrayList<Object> values;

  public ISMemDataImpl() {
    this(10);
  }

  public ISMemDataImpl(int initialSize) {
    // At least 1, so a zero or negative initialSize never reaches ArrayList, whose constructor
    // throws on a negative capacity.
    keys = new ArrayList<String>(Math.max(initialSize, 1));
    values = new ArrayList<Object>(Math.max(initialSize, 1));
  }

  public IDataCursor getCursor() {
    return new Cursor();
  }

  void add(String key, Object value) {
    keys.add(key);
    values.add(value);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer("{");
    for (int i = 0; i < keys.size(); i++) {
      sb.append(i == 0 ? "" : ", ").append(keys.get(i)).append('=');
      Object v = values.get(i);
      sb.append(v instanceof Object[] ? Arrays.deepToString((Object[]) v) : String.valueOf(v));
    }
    return sb.append('}').toString();
  }

  /**
   * Compares two values by content: IData pair by pair, arrays element by element.
   */
  public static boolean equalValues(Object a, Object b) {
    if (a == b) {
      return true;
    }
    if (a == null || b == null) {
      return false;
    }
    if (a instanceof IData && b instanceof IData) {
      IDataCursor ca = ((IData) a).getCursor();
      IDataCursor cb = ((IData) b).getCursor();
      boolean na = ca.first(), nb = cb.first();
      while (na && nb) {
        String ka = ca.getKey(), kb = cb.getKey();
        // Keys must match, null matching only null, and values must be equal by the same recursive
        // rules.
        if (!(ka == null ? kb == null : ka.equals(kb)) || !equalValues(ca.getValue(), cb.getValue())) {
          return false;
        }
        na = ca.next();
        nb = cb.next();
      }
      // Both walks must end together: {a=1} against {a=1, b=2} leaves nb true, so false.
      return na == nb;
    }
    if (a instanceof Object[] && b instanceof Object[]) {
      Object[] x = (Object[]) a, y = (Object[]) b;
      if (x.length != y.length) {
        return false;
      }
      for (int i = 0; i < x.length; i++) {
        if (!equalValues(x[i], y[i])) {
          return false;
        }
      }
      return true;
    }
    if (a.getClass().isArray() && b.getClass().isArray()) {
      // Primitive arrays are wrapped in one-element arrays so deepEquals compares their contents.
      return Arrays.deepEquals(new Object[] {a}, new Object[] {b});
    }
    return a.equals(b);
  }

  /**
   * A hash code that agrees with equalValues.
   */
  public static int hashValue(Object a) {
    if (a instanceof IData) {
      int h = 1;
      IDataCursor c = ((IData) a).getCursor();
      for (boolean more = c.first(); more; more = c.next()) {
        h = 31 * h + (c.getKey() == null ? 0 : c.getKey().hashCode());
        h = 31 * h + hashValue(c.getValue());
      }
      return h;
    }
    if (a instanceof Object[]) {
      int h = 1;
      for (Object o : (Object[]) a) {
        h = 31 * h + hashValue(o);
      }
      return h;
    }
    return a == null ? 0 : a.getClass().isArray() ? Arrays.deepHashCode(new Object[] {a}) : a.hashCode();
  }

  /**
   * The cursor: pos is the index of the current pair, -1 when it is on none (as a new cursor).
   */
  class Cursor implements IDataCursor {
    int pos = -1;

    public boolean first() {
      pos = keys.isEmpty() ? -1 : 0;
      return pos == 0;
    }

    public boolean first(String key) {
      // indexOf finds the first pair whose key equals the argument, a null key included; on a miss
      // pos is left unchanged.
      int i = keys.indexOf(key);
      if (i < 0) {
        return false;
      }
      pos = i;
      return true;
    }

    public boolean next() {
      if (pos + 1 < keys.size()) {
        pos++;
        return true;
      }
      // At the end pos rests one past the last pair, where getValue returns null and insertAfter
      // appends.
      pos = keys.size();
      return false;
    }

    public boolean last() {
      pos = keys.size() - 1;
      return pos >= 0;
    }

    private boolean on() {
      return pos >= 0 && pos < keys.size();
    }

    public String getKey() {
      return on() ? keys.get(pos) : null;
    }

    public Object getValue() {
      return on() ? values.get(pos) : null;
    }

    public void setValue(Object value) {
      if (on()) {
        values.set(pos, value);
      }
    }

    public void insertAfter(String key, Object value) {
      // With pairs a,b,c: on b (pos 1) the pair goes at 2; from a new cursor or past the end it
      // goes at 3.
      pos = pos < 0 ? keys.size() : Math.min(pos + 1, keys.size());
      keys.add(pos, key);
      values.add(pos, value);
    }

    public boolean delete() {
      if (!on()) {
        return false;
      }
      keys.remove(pos);
      values.remove(pos);
      // Stepping back makes the next next() land on the pair that followed the deleted one.
      pos--;
      return true;
    }

    public void destroy() {
      pos = -1;
    }
  }
}
