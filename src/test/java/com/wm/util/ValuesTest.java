/*
 * Checks Values as an ordered key table: typed getters, insertion order kept across replace and
 * remove, and content equality including nested records made by IDataFactory. It also checks
 * wrapping of plain IData and that Name and QName instances are interned.
 */
package com.wm.util;

import static org.junit.Assert.*;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import org.junit.Test;

public class ValuesTest {

  @Test
  public void orderedTableWithTypedGetters() {
    Values v = new Values(new Object[][] {{"b", "true"}, {"a", null}, {"n", "12"}});
    // Replacing b keeps it in the first position, as the cursor below shows.
    v.put("b", Boolean.FALSE);
    v.put("c", new Values[] {new Values()});
    assertEquals(4, v.size());
    assertTrue(v.containsKey("a"));
    assertNull(v.get("a"));
    assertFalse(v.getBoolean("b"));
    assertEquals(12, v.getInt("n"));
    // A missing key reads as 0.
    assertEquals(0, v.getInt("zz"));
    // remove returns the old value; the keys that remain keep their order.
    assertEquals("12", v.remove("n"));
    IDataCursor c = v.getCursor();
    c.first();
    assertEquals("b", c.getKey());
    c.next();
    assertEquals("a", c.getKey());
    // Elements of an Object array are converted to strings.
    assertArrayEquals(new String[] {"1", "2"}, new Values(new Object[][] {{"s", new Object[] {1, "2"}}}).getStringArray("s"));
    // Upper-case TRUE still reads as true.
    assertTrue(ValuesEmulator.getBoolean(new Values(new Object[][] {{"f", "TRUE"}}), "f"));
  }

  @Test
  public void equalsByContentAndWrapping() {
    Values a = new Values(new Object[][] {{"k", new String[] {"x"}}, {"d", new Values(new Object[][] {{"i", 1}})}});
    // The nested record is built by IDataFactory rather than Values, yet the two are equal with
    // equal hash codes.
    Values b = new Values(new Object[][] {{"k", new String[] {"x"}}, {"d", IDataFactory.create(new Object[][] {{"i", 1}})}});
    assertEquals(a, b);
    assertEquals(a.hashCode(), b.hashCode());
    // Lacking key d makes the record unequal.
    assertNotEquals(a, new Values(new Object[][] {{"k", new String[] {"x"}}}));
    IData raw = IDataFactory.create();
    // use wraps the IData, so puts reach raw and getIData returns it.
    Values w = Values.use(raw);
    w.put("x", "1");
    assertEquals("1", raw.getCursor().first("x") ? "1" : null);
    assertSame(raw, w.getIData());
    // A Values passed to use comes back as is; null gives an empty Values.
    assertSame(a, Values.use(a));
    assertEquals(0, Values.use(null).size());
    // copyFrom returns the receiver and overwrites k with the copied value.
    assertSame(a, a.copyFrom(new Values(new Object[][] {{"k", "y"}})));
    assertEquals("y", a.getString("k"));
    assertEquals("i", a.getValues("d").getCursor().first() ? "i" : null);
  }

  @Test
  public void namesAreInterned() {
    // A separate String with the same text yields the same Name.
    assertSame(Name.create("anyType"), Name.create(new String("anyType")));
    assertNull(Name.create(null));
    QName q = QName.create("urn:x", "e");
    assertSame(q, QName.create(Name.create("urn:x"), Name.create("e")));
    // A null namespace gives a different QName.
    assertNotSame(q, QName.create(null, "e"));
    assertEquals("urn:x", q.getNamespace());
    assertSame(Name.create("e"), q.getLocalName());
    // The display form joins namespace and local name with a colon, or shows only the local name
    // when there is no namespace.
    assertEquals("urn:x:e", q.toDisplayString());
    assertEquals("e", QName.create(null, "e").toDisplayString());
  }
}
