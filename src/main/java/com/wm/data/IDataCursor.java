package com.wm.data;

/**
 * Walks and edits the pairs of an IData. A new cursor stands before the first pair.
 */
public interface IDataCursor {

  /** Moves to the first pair; false if there is none. */
  public boolean first();

  /** Moves to the first pair with the key; false (and the cursor stays) if there is none. */
  public boolean first(String key);

  /** Moves to the next pair; false at the end. */
  public boolean next();

  /** Moves to the last pair; false if there is none. */
  public boolean last();

  /** The key under the cursor, or null. */
  public String getKey();

  /** The value under the cursor, or null. */
  public Object getValue();

  /** Replaces the value under the cursor. */
  public void setValue(Object value);

  /** Inserts a pair after the cursor (after the last pair when it is on none) and moves onto it. */
  public void insertAfter(String key, Object value);

  /** Deletes the pair under the cursor; the cursor then stands before the pair that followed. */
  public boolean delete();

  /** Releases the cursor. */
  public void destroy();
}
