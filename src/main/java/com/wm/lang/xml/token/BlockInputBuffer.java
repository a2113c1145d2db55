package com.wm.lang.xml.token;

import com.wm.util.List;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
* BlockInputBuffer is an InputBuffer implementation that
* divides characters into fixed size blocks that can be stored independently.
* @see com.wm.lang.xml.token.InputBuffer
*/
public abstract class BlockInputBuffer
	implements InputBuffer
{

  //--MEMBER-DATA--------------------------------------------------------

  /**
   * The number of characters in a block.
   */
  static final int BLOCK_SIZE = 8 * 1024;

  /** the power of 2 that BLOCK_SIZE is equal to */
  static final int BLOCK_SIZE_POW2 = 13;

  /** the initial capacity of blockList */
  static final int INITIAL_CAPACITY = 32;

  /** the Reader from which we are reading, may be null */
  Reader reader;

  /** all blocks of read characters */
  List blockList = new List( INITIAL_CAPACITY );

  /** the number of the last block in blockList */
  int lastBlockNumber = -1;

  /** the size of the last block in blockList */
  int lastBlockSize;

  /** total size of all blocks if read all from source */
  int totalSize = -1;

  /** number of blocks whose text has been purged */
  int purgedBlockCount;

  /** the current block */
  char[] block;

  /** the number of the current block */
  int blockNumber = -1;

  /** the binary offset of the current block's first character */
  long blockStartPos = -BLOCK_SIZE;

  /** the position within the current block of the current character */
  int position = -1;

  /** the marked block */
  char[] markBlock;

  /** the number of the marked block */
  int markBlockNumber;

  /** the binary offset of the marked block's first character */
  long markBlockStartPos;

  /** the position within the marked block */
  int markPosition;

  /** the base URL of a WmDocReader input */
  String baseStreamUrl;

  /** the dummy block of purged text */
  static char[] purgeBlock = null;

  /** the replacement text for a purged block */
  static final String purgeText = "*PURGED*";

  //--PUBLIC-METHODS-----------------------------------------------------

  /**
  * Get the character at the specified binary offset.
  * @param offset the binary offset of the desired character.
  * @return the character at offset.
  */
  public char getChar( long offset )
  {
    // Offsets split into block number and position by shift and mask, which only works because
    // BLOCK_SIZE is 2 to the power BLOCK_SIZE_POW2. For example offset 8200 is block 1, position 8
    // (8200 - 8192).
    int targetBlockNumber = (int) ( offset >> BLOCK_SIZE_POW2 );
    // The mask binds after the subtraction, so this is offset & 8191, the low 13 bits.
    int targetPosition = (int) ( offset & BLOCK_SIZE - 1 );
    return ( (char []) blockList.elementAt( targetBlockNumber ) )[ targetPosition ];
  }

  /**
  * Get a search key string that spans some part of the buffer.
  * @param start the binary offset of the first character of the string.
  * @param end the binary offset just after the last character of the string.
  * @return the string of characters from start up to but not including end,
  * or the empty string in the case that end is not after start.
  */
  public String getString( long start, long end )
  {
    return getOrAppendString( null, start, end );
  }

  /**
  * Appends the characters from start to end to a StringBuffer.
  * @param sb the StringBuffer to whom the characters will be appended.
  * @param start the binary offset of the first character of the string.
  * @param end the binary offset just after the last character of the string.
  */
  public void appendString( StringBuffer sb, long start, long end )
  {
    getOrAppendString( sb, start, end );
  }

  /**
  * Purge text from blocks that are before a specific offset.
  * @param beforeOffset the binary offset indicating the high
  * water mark for purging. All blocks before (and not including) the
  * block containing beforeOffset have their text removed.  Text
  * previously purged will remain purged by subsequent calls to
  * purge().
  */
  public void purge( long beforeOffset )
  {
    // A non-positive offset or a buffer with no blocks yet leaves nothing to purge.
    if ( beforeOffset <= 0 || lastBlockNumber < 0 )
    {
      return;
    }
    // Block holding beforeOffset; that block itself is kept and only earlier ones are purged.
    int beforeBlockNumber = (int) ( beforeOffset >> BLOCK_SIZE_POW2 );
    if ( beforeBlockNumber > lastBlockNumber )
    {
      // Past the end, purging may cover every block, but a partly filled last block is kept
      // because more reads may still land in it.
      beforeBlockNumber = lastBlockNumber + 1;
      if ( lastBlockSize != BLOCK_SIZE )
      {
        --beforeBlockNumber;
      }
    }
    // purgedBlockCount only grows, so blocks already purged are never touched again and a lower
    // offset is a no-op.
    if ( beforeBlockNumber <= purgedBlockCount )
    {
      return;
    }
    // The filler block is shared by all instances and built once, on first need, by repeating
    // purgeText across BLOCK_SIZE characters.
    if ( purgeBlock == null )
    {
      purgeBlock = new char[ BLOCK_SIZE ];
      for ( int i = 0, j = 0, maxj = purgeText.length(); i < BLOCK_SIZE; ++i )
      {
        purgeBlock[ i ] = purgeText.charAt( j );
        if ( ++j == maxj )
        {
          j = 0;
        }
      }
    }
    while ( purgedBlockCount < beforeBlockNumber )
    {
      // Purged slots keep their place in blockList so block numbers and offsets stay valid; reads
      // there return filler text instead of failing.
      blockList.setElementAt( purgeBlock, purgedBlockCount++ );
    }
  }

  /**
  * Get the total size of the buffer in terms of characters buffered
  * in memory.
  * @return the number of characters read from the input and stored
  * in memory.  I.e., the length of the string that would be returned
  * by getString( 0, this.size() ).
  */
  public int size()
  {
    // Counts the blocks present now; 0 before any block. Example: last block 2 holding 100 chars
    // gives 2*8192+100 = 16484.
    totalSize = lastBlockNumber < 0 ? 0 : (lastBlockNumber << BLOCK_SIZE_POW2) + lastBlockSize;
    return totalSize;
  }

  /**
  * Get the binary offset of the current input pointer.
  * @return the binary offset of the current input pointer.
  */
  public long getPosition()
  {
    return blockStartPos + position;
  }

  /**
  * Get the last character read without advancing the pointer.
  * @return the last character read.
  */
  public int getLast()
  {
    // At position 0 the previous character is the final slot of the prior block. At the very start
    // there is none, so -1 is returned.
    if ( position > 0 )
    {
      return block[ position - 1 ];
    }
    else if ( blockNumber > 0 )
    {
      return ( (char []) blockList.elementAt( blockNumber - 1 ) )[ BLOCK_SIZE - 1 ];
    }
    return -1;
  }

  /**
  * Get the most recent character read by getNext().
  * @return the most recent character read by getNext().
  * If getNext() has not yet been called, return -1.
  */
  public int getCurrent()
  {
    // position is -1 until getNext() has been called, so this returns -1 before any read.
    if ( position >= 0 )
    {
      return block[ position ];
    }
    else
    {
      return -1;
    }
  }

  /**
  * Set the current input position to a desired binary offset.
  * @param offset the binary offset to re-position the input to.
  */
  public void gotoPosition( long offset )
  {
    blockNumber = (int) ( offset >> BLOCK_SIZE_POW2 );
    position = (int) ( offset & BLOCK_SIZE - 1 );
    block = (char []) blockList.elementAt( blockNumber );
    // Keeps blockStartPos in step with blockNumber so getPosition() returns the same offset that
    // was passed in.
    blockStartPos = blockNumber << BLOCK_SIZE_POW2;
  }

  /**
  * Skip all characters up to and including a character. The current
  * position of the input buffer after the match succeeds is at the
  * found character.
  * @param find the character to scan forward to.
  * @return true if the character was found, false if the end of the
  * input was reached.
  * @throws IOException if reading the input fails.
  */
  public boolean readUntil( int find )
    throws IOException
  {
    int next;
    for (  ; ; )
    {
      next = getNext();
      // Stops on the match or end of input, leaving the position on the matching character.
      if ( next == find || next == -1 )
      {
        break;
      }
    }
    if ( next == -1 )
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  /**
  * Skip all characters up to and including a string. The current
  * position of the input buffer after the match succeeds is at the
  * last character of the match string.
  * @param match the string to scan forward to.
  * @return true if the string was found, false if the end of the
  * input was reached.
  */
  public boolean readUntil( String match )
    throws IOException
  {
    if ( match == null )
    {
      return false;
    }
    if ( match.length() == 1 )
    {
      // A one-character match goes through the simpler single-character scan.
      return readUntil( match.charAt( 0 ) );
    }
    int matchLen = match.length();
    int matchChar = match.charAt( 0 );
    int matchPos = 0;

    // keep track of where the initial match occured
    // so we can back off to that point because a match
    // could fail and still have set a new beginning
    // of the match by finding another prefix for
    // the string to find.
    char [] backoffBlock = null;
    int backoffBlockNumber = 0;
    int backoffPosition = 0;
    long backoffBlockStartPos = 0;

    for (  ; ; )
    {
      int next = getNext();
      if ( next == -1 )
      {
        return false;
      }
      else if ( next == matchChar )
      {
        // The position of the first matched character is saved so a failed partial match can
        // restart one character after it, which catches overlapping prefixes.
        if ( matchPos == 0 )
        {
          backoffBlock = block;
          backoffBlockNumber = blockNumber;
          backoffPosition = position;
          backoffBlockStartPos = blockStartPos;
        }
        if ( ++matchPos == matchLen )
        {
          return true;
        }
        matchChar = match.charAt( matchPos );
        continue;
      }
      // After a mismatch the scan rewinds to the saved start; the next getNext() resumes one
      // character after where that partial match began.
      if ( matchPos > 0 )
      {
        matchPos = 0;
        matchChar = match.charAt( 0 );
        block = backoffBlock;
        blockNumber = backoffBlockNumber;
        position = backoffPosition;
        blockStartPos = backoffBlockStartPos;
      }
    }
  }

  /**
  * Push the most recent character read by getNext() back onto the
  * input stream to be read by the next call to getNext().
  */
  public void pushBack()
  {
    pushBack( 1 );
  }

  /**
  * Push back the specified number of characters read by getNext() onto the
  * input stream to be read by the next calls to getNext().
  * @param delta the number of characters to push back.
  */
  public void pushBack( int delta )
  {
    // A negative position means the target lies in an earlier block.
    position -= delta;
    if ( position < 0 )
    {
      // Within one block back, step to the previous block. At block 0 (or before any block) the
      // position clamps to -1, before the first character.
      if ( position >= -BLOCK_SIZE )
      {
        if ( blockNumber <= 0 )
        {
          position = -1;
        }
        else
        {
          block = (char []) blockList.elementAt( --blockNumber );
          position += BLOCK_SIZE;
          blockStartPos -= BLOCK_SIZE;
        }
      }
      else
      {
        // Pushing back more than a block recomputes block and position from the absolute offset.
        gotoPosition( blockStartPos + position );
      }
    }
  }

  /**
   * Identifies the current position within the input. This is used in
  * conjunction with reset() to move the current position of the stream
  * back to its prior cursor position.
  * <P>
  * <B>Note:</B> Only one mark position is allowed.
  */
  public void mark()
  {
    // Only one mark is held; calling mark() again overwrites it.
    markBlock = block;
    markBlockNumber = blockNumber;
    markPosition = position;
    markBlockStartPos = blockStartPos;
  }

  /**
   * Resets the current position within the input to the previously
   * identified position.
   * <P>
   * <B>Note:</B> Only one mark position is allowed.
   */
  public void reset()
  {
    block = markBlock;
    blockNumber = markBlockNumber;
    position = markPosition;
    blockStartPos = markBlockStartPos;
  }

  /**
   * Returns a search key string that spans from the mark position to
  * the current position plus an offset, both inclusive.
  * @param offset an offset from the current position to end the
  * current selection.  If offset == 0, the selection ends at the
  * current position.  If offset is -1, it ends one character
  * before the current position, et cetera.
  */
  public String getSelection( int offset )
  {
    if ( offset == 0 )
    {
      return getOrAppendString( null, markBlockNumber, markPosition, blockNumber, position );
    }
    // With the end still inside the current block, the block-relative form is used without going
    // through an absolute offset.
    long offsetPosition = position + offset;
    if ( offsetPosition >= 0 && offsetPosition < BLOCK_SIZE )
    {
      return getOrAppendString( null, markBlockNumber, markPosition, blockNumber, (int) offsetPosition );
    }
    // Otherwise the end spills into another block, so it is turned into an absolute offset and
    // split again.
    offsetPosition += blockStartPos;
    int endBlockNumber = (int) ( offsetPosition >> BLOCK_SIZE_POW2 );
    int endPosition = (int) ( offsetPosition & BLOCK_SIZE - 1 );
    return getOrAppendString( null, markBlockNumber, markPosition, endBlockNumber, endPosition );
  }

  /**
   * Returns the base stream URL for the input.
  */
  public String getBaseStreamUrl()
  {
    // Kept in baseStreamUrl, so it is still known once the reader is closed at the end of input.
    if ( reader instanceof WmDocReader )
    {
      baseStreamUrl = ( (WmDocReader) this.reader ).getBaseStreamUrl();
    }
    return baseStreamUrl;
  }

  //--PROTECTED-METHODS--------------------------------------------------

  /**
  * Get or append a search key string that spans some part of the buffer.
  * @param sb the StringBuffer onto which any characters are to be appended.
  * If sb is null, produce and return a String.
  * @param start the binary offset of the first character of the string.
  * @param end the binary offset just after the last character of the string.
  * @return the string of characters from start up to but not including end,
  * the empty string if the range is empty, or null after appending to sb.
  */
  String getOrAppendString( StringBuffer sb, long start, long end )
  {
    // end is exclusive, so the last included character is end - 1; an empty range makes the end
    // fall before the start, and the block form returns "".
    int startBlockNumber = (int) ( start >> BLOCK_SIZE_POW2 );
    // The cast binds before the mask here; the result matches the parenthesized form because only
    // the low 13 bits are kept.
    int startPosition = (int) start & BLOCK_SIZE - 1;
    int endBlockNumber = (int) ( ( end - 1 ) >> BLOCK_SIZE_POW2 );
    int endPosition = (int) ( ( end - 1 ) & BLOCK_SIZE - 1 );
    return getOrAppendString( sb, startBlockNumber, startPosition,
      endBlockNumber, endPosition );
  }

  /**
  * Get or append a search key string that spans some part of the buffer.
  * @param sb the StringBuffer onto which any characters are to be appended.
  * If sb is null, produce and return a String.
  * @param startBlockNumber the block number of the first block of the string.
  * @param startPosition the position within startBlockNumber of the first
  * character of the string.
  * @param endBlockNumber the block number of the last block of the string.
  * @param endPosition the position within endBlockNumber of the last
  * character of the string.
  * @return the string of characters between start and end, inclusive,
  * the empty string if the range is empty, or null after appending to sb.
  */
  String getOrAppendString( StringBuffer sb, int startBlockNumber, int startPosition,
    int endBlockNumber, int endPosition )
  {
    // Inclusive range within one block; an end before the start yields "".
    if ( startBlockNumber == endBlockNumber )
    {
      if ( endPosition >= startPosition )
      {
        if ( sb == null )
        {
          return new String( (char []) blockList.elementAt( startBlockNumber ), startPosition,
            endPosition + 1 - startPosition );
        }
        else
        {
          sb.append( (char []) blockList.elementAt( startBlockNumber ), startPosition,
            endPosition + 1 - startPosition );
        }
      }
      else
      {
        return "";
      }
    }
    else if ( endBlockNumber >= startBlockNumber )
    {
      if ( sb == null )
      {
        // Length = whole blocks between the two ends plus the partial ends. Example: block 0 pos
        // 8190 to block 1 pos 1 gives 8192 + 1 - 8190 + 1 = 4 chars.
        char [] stringChars = new char[ ( ( endBlockNumber - startBlockNumber ) <<
          BLOCK_SIZE_POW2 ) + endPosition - startPosition + 1 ];
        System.arraycopy( blockList.elementAt( startBlockNumber ), startPosition,
          stringChars, 0, BLOCK_SIZE - startPosition );
        // startPosition is reused as the write index into stringChars.
        startPosition = BLOCK_SIZE - startPosition;
        while ( ++startBlockNumber < endBlockNumber )
        {
          System.arraycopy( blockList.elementAt( startBlockNumber ), 0,
            stringChars, startPosition, BLOCK_SIZE );
          startPosition += BLOCK_SIZE;
        }
        System.arraycopy( blockList.elementAt( endBlockNumber ), 0,
          stringChars, startPosition, endPosition + 1 );
        return new String( stringChars );
      }
      else
      {
        sb.append( (char []) blockList.elementAt( startBlockNumber ), startPosition,
          BLOCK_SIZE - startPosition );
        while ( ++startBlockNumber < endBlockNumber )
        {
          sb.append( (char []) blockList.elementAt( startBlockNumber ), 0, BLOCK_SIZE );
        }
        sb.append( (char []) blockList.elementAt( endBlockNumber ), 0, endPosition + 1 );
      }
    }
    else
    {
      return "";
    }
    // null means the characters were appended to sb rather than returned.
    return null;
  }

  /**
   * Lets baseMain build test buffers of the same concrete type as the sample.
   */
  abstract InputBuffer createLikeInstance( Reader reader );

  /**
   * Runs an exerciser routine on one of the derived classes.
   * @param argv an array of command line arguments. This
  * array is not used.
   * @param sampleBuffer the instance used to create the buffers under test.
   */
  public static void baseMain( String [] argv,  BlockInputBuffer sampleBuffer )
    throws IOException
  {
    System.out.println( "Note: BLOCK_SIZE = " + BLOCK_SIZE );
    String testStr;
    int n;
    InputBuffer testBuf;
    // first test with two characters more than one block
    System.out.println( "Testing read until end..." );
    testBuf = getTestBuffer( sampleBuffer, BLOCK_SIZE + 2 );
    // Empty loop bodies only drain the input to its end.
    while ( testBuf.getNext() != -1 )
    {}
    showString( testBuf, 0, BLOCK_SIZE + 2 );
    // next test with three full blocks
    System.out.println( "Testing getNext()..." );
    n = 3;
    testBuf = getTestBuffer( sampleBuffer, n * BLOCK_SIZE );
    StringBuffer sb = new StringBuffer();
    long i;
    for ( i = 0; i < 100; i++ )
    {
      char c = (char) testBuf.getNext();
      // c is a char, so this comparison with -1 never succeeds; the loops rely on their counters
      // to stop.
      if ( c == -1 )
      {
        System.out.println( "prematurely hit EOF" );
        break;
      }
      sb.append( c );
    }
    testStr = sb.toString();
    showString( testStr, 0, 100 );
    // read to end of first block
    System.out.println( "Testing getLast() in middle of block..." );
    System.out.println( "  getLast() = '" + (char) testBuf.getLast() + "'" );
    System.out.println( "Testing read until end of first block..." );
    sb = new StringBuffer();
    for (  ; i < BLOCK_SIZE; i++ )
    {
      char c = (char) testBuf.getNext();
      if ( c == -1 )
      {
        System.out.println( "prematurely hit EOF" );
        break;
      }
      sb.append( c );
    }
    testStr = sb.toString();
    showString( testStr, 100, BLOCK_SIZE );
    System.out.println( "Testing getLast() at end of first block..." );
    System.out.println( "  getLast() = '" + (char) testBuf.getLast() + "'" );
    // read one char into second block
    System.out.println( "Testing getNext() into second block..." );
    System.out.println( "  getNext() = '" + (char) testBuf.getNext() + "'" );
    System.out.println( "Testing getLast() at start of second block..." );
    System.out.println( "  getLast() = '" + (char) testBuf.getLast() + "'" );
    // back up 10 characters, then mark in first block
    System.out.println( "Testing pushBack(10) into previous block + getNext() across blocks..." );
    System.out.println( "  Note: mark() is called immediately after pushBack(10)." );
    testBuf.pushBack( 10 );
    testBuf.mark();
    sb = new StringBuffer();
    // i is stepped back by 10 to match the pushBack, so indexes keep tracking the stream offset.
    for ( i -= 10; i < BLOCK_SIZE + 10; i++ )
    {
      char c = (char) testBuf.getNext();
      if ( c == -1 )
      {
        System.out.println( "prematurely hit EOF" );
        break;
      }
      sb.append( c );
    }
    testStr = sb.toString();
    showString( testStr, BLOCK_SIZE - 9, BLOCK_SIZE + 11 );
    // test a reset(), should be same output
    System.out.println( "Testing reset() to mark; should be same output as before..." );
    testBuf.reset();
    for ( i -= 20, sb = new StringBuffer(); i < BLOCK_SIZE + 10; i++ )
    {
      char c = (char) testBuf.getNext();
      if ( c == -1 )
      {
        System.out.println( "prematurely hit EOF" );
        break;
      }
      sb.append( c );
    }
    testStr = sb.toString();
    showString( testStr, BLOCK_SIZE - 9, BLOCK_SIZE + 11 );
    // test a getSelection()
    System.out.println( "Testing getSelection(0) after reading 10 more chars..." );
    for (  ; i < BLOCK_SIZE + 20; i++ )
    {
      char c = (char) testBuf.getNext();
      if ( c == -1 )
      {
        System.out.println( "prematurely hit EOF" );
        break;
      }
    }
    testStr = testBuf.getSelection( 0 );
    showString( testStr, BLOCK_SIZE - 10, BLOCK_SIZE + 21 );
    System.out.println( "Testing getSelection(-10) immediately afterwards..." );
    testStr = testBuf.getSelection( -10 );
    showString( testStr, BLOCK_SIZE - 10, BLOCK_SIZE + 11 );
    System.out.println( "Testing getSelection(-20) immediately afterwards..." );
    testStr = testBuf.getSelection( -20 );
    showString( testStr, BLOCK_SIZE - 10, BLOCK_SIZE );
    System.out.println( "Testing getSelection(-22) immediately afterwards..." );
    testStr = testBuf.getSelection( -22 );
    showString( testStr, BLOCK_SIZE - 10, BLOCK_SIZE - 2 );
    System.out.println( "Testing reading until end of buffer..." );
    i = testBuf.getPosition();
    while ( testBuf.getNext() != -1 )
    {}
    showString( testBuf, i, n * BLOCK_SIZE );
    System.out.println( "Testing reading to end of buffer that doesn't fill last block..." );
    testBuf = getTestBuffer( sampleBuffer, BLOCK_SIZE + BLOCK_SIZE / 2 );
    while ( testBuf.getNext() != -1 )
    {}
    showString( testBuf, 0, BLOCK_SIZE + BLOCK_SIZE / 2 );
    System.out.println( "Testing readUntil('9') and getPosition()..." );
    testBuf = getTestBuffer( sampleBuffer, 256 );
    testBuf.readUntil( '9' );
    System.out.println( "  getPosition() = " + testBuf.getPosition() );
    showString( testBuf, 0, testBuf.getPosition() + 1 );
    System.out.println( "Testing readUntil(\"1:1\") and getPosition()..." );
    n = 3;
    testBuf = getTestBuffer( sampleBuffer, n * BLOCK_SIZE );
    testBuf.readUntil( "1:1" );
    System.out.println( "  getPosition() = " + testBuf.getPosition() );
    showString( testBuf, 0, testBuf.getPosition() + 1 );
    //
    System.out.println( "Testing one block for single-block retrievals..." );
    testBuf = getTestBuffer( sampleBuffer, 256 );
    readToEnd( testBuf );
    showString( testBuf, 0, 256 );
    showString( testBuf, 0, 1 );
    showString( testBuf, 0, 10 );
    showString( testBuf, 255, 256 );
    showString( testBuf, 246, 256 );
    showString( testBuf, 100, 200 );
    //
    System.out.println( "Testing multi-block for single-block retrievals..." );
    n = 3;
    testBuf = getTestBuffer( sampleBuffer, BLOCK_SIZE * n );
    readToEnd( testBuf );
    showString( testBuf, 0, 10 );
    showString( testBuf, BLOCK_SIZE - 10, BLOCK_SIZE );
    showString( testBuf, BLOCK_SIZE, BLOCK_SIZE + 10 );
    showString( testBuf, ( n - 1 ) * BLOCK_SIZE, ( n - 1 ) * BLOCK_SIZE + 10 );
    showString( testBuf, n * BLOCK_SIZE - 10, n * BLOCK_SIZE );
    //
    System.out.println( "Testing multi-block for cross-block retrievals..." );
    n = 3;
    testBuf = getTestBuffer( sampleBuffer, BLOCK_SIZE * n );
    readToEnd( testBuf );
    showString( testBuf, 0, n * BLOCK_SIZE );
    showString( testBuf, BLOCK_SIZE - 10, BLOCK_SIZE + 10 );
    showString( testBuf, ( n - 1 ) * BLOCK_SIZE - 10, ( n - 1 ) * BLOCK_SIZE + 10 );
    showString( testBuf, BLOCK_SIZE - 10, ( n - 1 ) * BLOCK_SIZE + 10 );
    //
    System.out.println( "Testing purge of first block from first block" );
    n = 5;
    testBuf = getTestBuffer( sampleBuffer, BLOCK_SIZE * n );
    for ( i = 0; i < 256; i++ )
    {
      testBuf.getNext();
    }
    testBuf.purge( 0 );
    showString( testBuf, 0, 256 );
    testBuf.purge( 100 );
    showString( testBuf, 0, 256 );
    //
    System.out.println( "Testing purge of second block from second block" );
    for ( ; i < BLOCK_SIZE + 100; i++ )
    {
      testBuf.getNext();
    }
    testBuf.purge( BLOCK_SIZE );
    showString( testBuf, 0, BLOCK_SIZE + 100 );
    testBuf.purge( BLOCK_SIZE + 50 );
    showString( testBuf, 0, BLOCK_SIZE + 100 );
    //
    System.out.println( "Testing purge of middle of 2nd block from 3rd block" );
    for ( ; i < BLOCK_SIZE * 2 + 100; i++ )
    {
      testBuf.getNext();
    }
    testBuf.purge( BLOCK_SIZE + 100 );
    showString( testBuf, 0, BLOCK_SIZE );
    showString( testBuf, BLOCK_SIZE + 1, BLOCK_SIZE * 2 );
    showString( testBuf, BLOCK_SIZE * 2 + 1, BLOCK_SIZE * 2 + 100 );
    //
    System.out.println( "Testing purge of blocks 1-4 from block 5" );
    for ( ; i < BLOCK_SIZE * 4 + 100; i++ )
    {
      testBuf.getNext();
    }
    testBuf.purge( BLOCK_SIZE * 4 + 50 );
    showString( testBuf, BLOCK_SIZE, BLOCK_SIZE * 4 );
    showString( testBuf, BLOCK_SIZE * 4 + 1, BLOCK_SIZE * 4 + 50 );
    //
    System.out.println( "Testing purge of last block after completing read" );
    for ( ; i < BLOCK_SIZE * 5; i++ )
    {
      testBuf.getNext();
    }
    testBuf.purge( BLOCK_SIZE * 5 );
    showString( testBuf, BLOCK_SIZE * 4 + 1, BLOCK_SIZE * 5 );
  }

  private static void showString( InputBuffer testBuf, int start, long end )
  {
    showString( testBuf, start, (int) end );
  }

  private static void showString( InputBuffer testBuf, long start, int end )
  {
    showString( testBuf, (int) start, end );
  }

  /**
   * Fills size characters with repeated "block:offset " labels for their own offsets, so printed
   * text shows where it came from.
   */
  static InputBuffer getTestBuffer( BlockInputBuffer sampleBuffer, int size )
  {
    char [] testChars = new char[ size ];
    String writing = new String( getPositionString( 0 ) + " " );
    int blockNum = 0;
    int blockOffset = 0;
    for ( int i = 0, j = 0; i < size; i++ )
    {
      testChars[ i ] = writing.charAt( j );
      // block size test
      if ( ++blockOffset == BLOCK_SIZE )
      {
        blockNum++;
        blockOffset = 0;
      }
      // length test
      j++;
      if ( j == writing.length() )
      {
        j = 0;
        writing = new String( getPositionString( i + 1 ) + " " );
      }
    }
    return sampleBuffer.createLikeInstance( new StringReader(
      new String( testChars ) ) );
  }

  static void readToEnd( InputBuffer testBuf )
    throws IOException
  {
    while ( testBuf.getNext() != -1 )
    {}
  }

  static void showString( InputBuffer testBuf, int start, int end )
  {
    String testStr = testBuf.getString( start, end );
    showString( testStr, start, end );
  }

  static void showString( String testStr, int start, int end )
  {
    int length = testStr.length();
    if ( length > 20 )
    {
      testStr = testStr.substring( 0, 10 ) + " ... " + testStr.substring( length - 10, length );
    }
    System.out.println( "  getString(" + getPositionString( start ) + ", "
      + getPositionString( end ) + ") => length " + length + ", \"" + testStr + "\"" );
  }

  /**
   * Formats an offset as block:offset. For example 8200 gives "1:8".
   */
  static String getPositionString( int pos )
  {
    int block = pos >> BLOCK_SIZE_POW2;
    int offset = pos & ( BLOCK_SIZE - 1 );
    return new String( block + ":" + offset );
  }

}
