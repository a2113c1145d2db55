package com.wm.data;

/**
 * Static helpers to read and write an IData through a cursor. The forms without a key read the
 * pair under the cursor; the keyed forms move the cursor to the first pair with the key.
 */
public class IDataUtil {

  public static Object get(IDataCursor cursor, String key) {
    // A missing key and a key whose value is null both give null.
    return cursor.first(key) ? cursor.getValue() : null;
  }

  public static String getString(IDataCursor cursor) {
    Object o = cursor.getValue();
    return o == null ? null : o.toString();
  }

  public static String getString(IDataCursor cursor, String key) {
    return cursor.first(key) ? getString(cursor) : null;
  }

  public static boolean getBoolean(IDataCursor cursor) {
    return toBoolean(cursor.getValue());
  }

  public static boolean getBoolean(IDataCursor cursor, String key) {
    // A missing key is false, and the cursor stays where it was.
    return cursor.first(key) && getBoolean(cursor);
  }

  public static int getInt(IDataCursor cursor) {
    // A missing or non-numeric value gives 0.
    return toInt(cursor.getValue(), 0);
  }

  public static IData getIData(IDataCursor cursor, String key) {
    Object o = get(cursor, key);
    return o instanceof IData ? (IData) o : null;
  }

  /**
   * Sets the value of the first pair with the key, or appends a pair.
   */
  public static void put(IDataCursor cursor, String key, Object value) {
    // Only the first pair with the key changes; later pairs with it keep their values.
    if (cursor.first(key)) {
      cursor.setValue(value);
    } else {
      // On an empty IData last() finds nothing, and insertAfter then still appends.
      cursor.last();
      cursor.insertAfter(key, value);
    }
  }

  /**
   * A Boolean, or the string "true" (any case).
   */
  public static boolean toBoolean(Object o) {
    // Spaces around "true" are ignored; anything else, null included, is false.
    return o instanceof Boolean ? ((Boolean) o).booleanValue() : o != null && "true".equalsIgnoreCase(o.toString().trim());
  }

  /**
   * A Number, or a string of digits; otherwise the default.
   */
  public static int toInt(Object o, int def) {
    if (o instanceof Number) {
      return ((Number) o).intValue();
    }
    try {
      // Example: " 42 " gives 42, while "4.2" or a number beyond int range gives def.
      return o == null ? def : Integer.parseInt(o.toString().trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }
}
