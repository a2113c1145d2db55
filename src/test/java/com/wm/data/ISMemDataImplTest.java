/*
 * Tests the cursor of the in-memory IData: walking, searching by key, inserting and deleting at
 * the cursor, and how the position moves after each step, plus IDataUtil's typed reads and writes
 * through a cursor.
 */
package com.wm.data;

import static org.junit.Assert.*;

import org.junit.Test;

public class ISMemDataImplTest {

  /**
   * Concatenates the keys in order, so "aba" means three entries with a duplicate key.
   */
  static String keys(IData d) {
    StringBuilder sb = new StringBuilder();
    IDataCursor c = d.getCursor();
    for (boolean more = c.first(); more; more = c.next()) {
      sb.append(c.getKey());
    }
    return sb.toString();
  }

  @Test
  public void cursorWalksAndEdits() {
    IData d = IDataFactory.create();
    IDataCursor c = d.getCursor();
    // On an empty document, first and last return false, getKey is null and delete reports false.
    assertFalse(c.first());
    assertFalse(c.last());
    assertNull(c.getKey());
    assertFalse(c.delete());
    // Each insertAfter places the entry after the current one and moves the cursor onto it, so
    // duplicate keys are kept in insertion order.
    c.insertAfter("a", 1);
    c.insertAfter("b", 2);
    c.insertAfter("a", 3);
    assertEquals("aba", keys(d));
    assertTrue(c.first("a"));
    assertEquals(1, c.getValue());
    // A failed search for "zz" leaves the cursor on the "a" that the previous search found.
    assertFalse(c.first("zz"));
    assertEquals("a", c.getKey());
    assertTrue(c.next());
    // After deleting "b", next reaches the entry that followed it: the second "a", with value 3.
    assertTrue(c.delete());
    assertTrue(c.next());
    assertEquals(3, c.getValue());
    // Moving past the end returns false and getValue returns null; insertAfter from there appends
    // at the end, giving "aaz".
    assertFalse(c.next());
    assertNull(c.getValue());
    c.insertAfter("z", null);
    assertEquals("aaz", keys(d));
    // Deleting the first entry and calling next lands on the old second entry, a=3.
    c.first();
    c.delete();
    assertTrue(c.next());
    assertEquals("a", c.getKey());
    assertEquals(3, c.getValue());
    // A fresh cursor that was never positioned appends at the end, so the keys become "azn".
    d.getCursor().insertAfter("n", null);
    assertEquals("azn", keys(d));
  }

  @Test
  public void utilReadsTypedValues() {
    // getBoolean accepts the string "true" as well as a Boolean, and gives false for a missing
    // key.
    IDataCursor c = IDataFactory.create(new Object[][] {{"t", "true"}, {"f", Boolean.FALSE}, {"i", "7"}, {"x", 5}}).getCursor();
    assertTrue(IDataUtil.getBoolean(c, "t"));
    assertFalse(IDataUtil.getBoolean(c, "f"));
    assertFalse(IDataUtil.getBoolean(c, "missing"));
    c.first("i");
    // The overload without a key reads the current entry, parsing "7" to 7.
    assertEquals(7, IDataUtil.getInt(c));
    // getString turns the Integer 5 into "5"; getIData gives null for a value that is not an
    // IData.
    assertEquals("5", IDataUtil.getString(c, "x"));
    assertNull(IDataUtil.getIData(c, "x"));
    // put replaces the existing x in place and adds y, which was missing.
    IDataUtil.put(c, "x", "6");
    IDataUtil.put(c, "y", "new");
    assertEquals("6", IDataUtil.getString(c, "x"));
    assertEquals("new", IDataUtil.getString(c, "y"));
  }
}
