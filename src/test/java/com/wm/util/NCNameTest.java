/*
 * Checks that NCName encoding yields valid names that decode back to the input, escaping the
 * offending characters as _xHHHH_ sequences and leaving already valid names unchanged.
 */
package com.wm.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class NCNameTest {

  @Test
  public void encodeGivesANameThatDecodesBack() {
    // Inputs include text that already looks like an escape, so the round trip shows it is not
    // mistaken for one.
    String[] names = {"1st name", "a:b", "_x0041_", "a_x6806:", "plain_name"};
    for (String s : names) {
      String e = NCName.encode(s);
      assertTrue(e, NCName.validate(e));
      assertEquals(s, NCName.decode(e));
    }
    assertEquals("_x0031_st_x0020_name", NCName.encode("1st name"));
    assertEquals("plain_name", NCName.encode("plain_name"));
  }
}
