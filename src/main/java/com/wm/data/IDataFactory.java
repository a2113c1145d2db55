package com.wm.data;

/**
 * Creates the in-memory IData.
 */
public class IDataFactory {

  public static IData create() {
    return new ISMemDataImpl();
  }

  public static IData create(int initialSize) {
    return new ISMemDataImpl(initialSize);
  }

  /**
   * Creates an IData from rows of {key, value}.
   */
  public static IData create(Object[][] rows) {
    // A null rows gives an empty IData; each row's first element must be a String or null.
    ISMemDataImpl data = new ISMemDataImpl(rows == null ? 10 : rows.length);
    if (rows != null) {
      for (int i = 0; i < rows.length; i++) {
        // Rows are added in order, and repeated keys are all kept.
        data.add((String) rows[i][0], rows[i][1]);
      }
    }
    return data;
  }
}
