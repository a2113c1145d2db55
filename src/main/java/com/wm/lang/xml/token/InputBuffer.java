package com.wm.lang.xml.token;

import java.io.IOException;

/**
* InputBuffer is a buffer of the characters of an input that can be read one
* at a time, stepped back over, marked and reset, and read again by offset.
* @see com.wm.lang.xml.token.BlockInputBuffer
*/
public interface InputBuffer
{
  /**
  * Return the next character from the input.
  * @return the next character, or -1 at the end of input.
  */
  int getNext() throws IOException;

  /**
  * Get the character before the current one without advancing the pointer.
  */
  int getLast();

  /**
  * Push back the specified number of characters read by getNext().
  */
  void pushBack( int delta );

  /**
  * Identify the current position, for a later reset().
  */
  void mark();

  /**
  * Move back to the position identified by mark().
  */
  void reset();

  /**
  * The characters from the mark to the current position plus an offset, both inclusive.
  */
  String getSelection( int offset );

  /**
  * Get the binary offset of the current input pointer.
  */
  long getPosition();

  /**
  * Skip all characters up to and including a character.
  * @return true if it was found, false at the end of input.
  */
  boolean readUntil( int find ) throws IOException;

  /**
  * Skip all characters up to and including a string.
  * @return true if it was found, false at the end of input.
  */
  boolean readUntil( String match ) throws IOException;

  /**
  * Free the text of the blocks before the one holding an offset.
  */
  void purge( long beforeOffset );

  /**
  * The characters from start up to but not including end.
  */
  String getString( long start, long end );
}
