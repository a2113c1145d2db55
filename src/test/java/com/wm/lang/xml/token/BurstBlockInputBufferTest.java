/*
 * Tests BurstBlockInputBuffer, which reads characters from a Reader or an encoded InputStream in
 * blocks of BlockInputBuffer.BLOCK_SIZE. It also lets the caller move about in what has been read:
 * mark and reset, pushBack, gotoPosition, random getString and getChar, and purge of early blocks.
 * text and drain build and consume inputs that cross block borders. The transcript printed by main
 * is checked as well.
 */
package com.wm.lang.xml.token;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharConversionException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;

import org.junit.Test;

public class BurstBlockInputBufferTest {

  static final int B = BlockInputBuffer.BLOCK_SIZE;

  /**
   * Cycles from a to z, so index i holds 'a' + i % 26 and index 25 holds the first z.
   */
  static String text(int n) {
    StringBuilder sb = new StringBuilder(n);
    for (int i = 0; i < n; i++) {
      sb.append((char) ('a' + i % 26));
    }
    return sb.toString();
  }

  /**
   * Stops at -1, which getNext returns once the input is used up.
   */
  static String drain(InputBuffer buf) throws IOException {
    StringBuilder sb = new StringBuilder();
    for (int c; (c = buf.getNext()) != -1; ) {
      sb.append((char) c);
    }
    return sb.toString();
  }

  @Test
  public void readerLongerThanOneBlock() throws IOException {
    String s = text(B + 100);
    BurstBlockInputBuffer buf = new BurstBlockInputBuffer(new StringReader(s));
    assertEquals('a', buf.getNext());
    // The mark is set after 'a' was read; readUntil stops at position 25 on the z of xyz,
    // getSelection(0) gives the 26 characters from index 0, and reset makes the next read return
    // 'b'.
    buf.mark();
    assertTrue(buf.readUntil("xyz"));
    assertEquals(25, buf.getPosition());
    assertEquals("abcdefghijklmnopqrstuvwxyz", buf.getSelection(0));
    buf.reset();
    assertEquals('b', buf.getNext());
    // Two characters were already read, so putting the first two of s in front rebuilds the whole
    // input.
    assertEquals(s, s.substring(0, 2) + drain(buf));
    assertEquals(-1, buf.getNext());
    assertEquals(B + 100, buf.size());
    // A string across the border at B shows that both blocks stay available after reading.
    assertEquals(s.substring(B - 5, B + 5), buf.getString(B - 5, B + 5));
    assertEquals(s.charAt(B + 3), buf.getChar(B + 3));
    // After moving to B - 1 and pushing back two, the next read returns the character at index B -
    // 2.
    buf.gotoPosition(B - 1);
    buf.pushBack(2);
    assertEquals(s.charAt(B - 2), buf.getNext());
    // purge(B + 1) replaces the first block with the *PURGED* filler, while text from B onward
    // still reads normally.
    buf.purge(B + 1);
    assertEquals("*PURGED*", buf.getString(0, 8));
    assertEquals(s.substring(B, B + 3), buf.getString(B, B + 3));
  }

  @Test
  public void inputStreamWithEncoding() throws IOException {
    String s = "gr\u00fc\u00df \u20ac " + text(B);
    BurstBlockInputBuffer buf = new BurstBlockInputBuffer(new ByteArrayInputStream(s.getBytes("UTF-8")), "UTF-8");
    assertEquals(s, drain(buf));
    assertEquals(s.length(), buf.size());
    // an unknown encoding falls back to the platform default
    buf = new BurstBlockInputBuffer(new ByteArrayInputStream("abc".getBytes()), "no-such-encoding");
    assertEquals("abc", drain(buf));
  }

  @Test
  public void emptyInputStaysAtEnd() throws IOException {
    // Reads past the end keep returning -1, and size stays zero.
    BurstBlockInputBuffer buf = new BurstBlockInputBuffer(new StringReader(""));
    assertEquals(-1, buf.getNext());
    assertEquals(-1, buf.getNext());
    assertEquals(0, buf.size());
  }

  @Test
  public void pushBackAtStartRereadsFirstChar() throws IOException {
    BurstBlockInputBuffer buf = new BurstBlockInputBuffer(new StringReader("abc"));
    // At the start pushBack has nothing to undo, so the first character is read again instead of
    // failing.
    buf.pushBack();
    assertEquals('a', buf.getNext());
    buf.pushBack();
    assertEquals('a', buf.getNext());
    assertEquals('b', buf.getNext());
  }

  @Test
  public void sizeFollowsReading() throws IOException {
    BurstBlockInputBuffer buf = new BurstBlockInputBuffer(new StringReader(text(2 * B + 7)));
    // size counts only loaded text: one block after the first read, and the full 2 * B + 7 after
    // draining.
    buf.getNext();
    assertEquals(B, buf.size());
    drain(buf);
    assertEquals(2 * B + 7, buf.size());
  }

  @Test
  public void baseUrlSurvivesEndOfInput() throws IOException {
    // The base URL comes from the WmDocReader wrapper and is still reported after the input ends;
    // a plain Reader gives null.
    BurstBlockInputBuffer buf = new BurstBlockInputBuffer(new WmDocReader(new StringReader("<a/>"), "file:/doc/a.xml"));
    assertEquals("file:/doc/a.xml", buf.getBaseStreamUrl());
    drain(buf);
    assertEquals("file:/doc/a.xml", buf.getBaseStreamUrl());
    assertNull(new BurstBlockInputBuffer(new StringReader("x")).getBaseStreamUrl());
  }

  @Test
  public void badEncodingGivesBundleText() {
    // Every read throws CharConversionException; the buffer must turn it into an IOException whose
    // message puts a fixed sentence in front of the original text.
    Reader bad = new Reader() {
      public int read(char[] c, int off, int len) throws IOException {
        throw new CharConversionException("byte 0xC3");
      }

      public void close() {
      }
    };
    try {
      new BurstBlockInputBuffer(bad).getNext();
      fail();
    } catch (IOException e) {
      assertEquals("Incorrect character encoding in the input: byte 0xC3", e.getMessage());
    }
  }

  @Test
  public void exerciserTranscript() throws IOException {
    // main's transcript is captured and System.out is restored in finally; the lines are matched
    // with contains, so other output may differ.
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      BurstBlockInputBuffer.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    String t = buf.toString();
    assertTrue(t.contains("getString(0:0, 1:2) => length 8194, \"0:0 0:4 0: ... 0:8184 0:8\""));
    assertTrue(t.contains("getString(0:8183, 1:11) => length 20, \" 0:8184 0:8191 1:6 1\""));
    assertTrue(t.contains("getPosition() = 94"));
    assertTrue(t.contains("getPosition() = 8204"));
    assertTrue(t.contains("getString(4:1, 5:0) => length 8191, \"PURGED**PU ... D**PURGED*\""));
  }
}
