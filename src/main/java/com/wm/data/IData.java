package com.wm.data;

/**
 * An ordered list of key/value pairs. Keys may repeat and values may be null; the pairs are
 * read and changed through a cursor.
 */
public interface IData {

  /**
   * Returns a new cursor, placed before the first pair.
   */
  public IDataCursor getCursor();
}
