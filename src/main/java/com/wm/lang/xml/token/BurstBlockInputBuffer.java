package com.wm.lang.xml.token;

import com.wm.lang.xml.token.resources.TokenCharConversionExceptionBundle;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedCharConversionException;

import java.io.BufferedInputStream;
import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
* BurstBlockInputBuffer is a BlockInputBuffer that reads its Reader
* a whole block (BLOCK_SIZE characters) at a time.
* It is designed for parsing streams, not for editing.
*
* @see com.wm.lang.xml.token.InputBuffer
* @see com.wm.lang.xml.token.BlockInputBuffer
*/
public final class BurstBlockInputBuffer
	extends BlockInputBuffer
{
  /**
   * Message codes passed to JournalLogger.
   */
  static final int XML0001 = 1;
  static final int XMLPARSER002 = 2;

  //--CONSTRUCTORS-------------------------------------------------------

  /**
   * Construct an empty input.
   */
  public BurstBlockInputBuffer()
  {
  }

  /**
   * Construct an new input to parse a stream of characters in real time.
   * @param reader the Reader that provides characters on demand.
   */
  public BurstBlockInputBuffer( Reader reader )
  {
    this.reader = reader;
  }

  /**
  * Construct an new input to parse a stream of characters in real time.
  * @param inStream the InputStream that provides bytes on demand, converted
  * to characters by the file encoding.
  */
  public BurstBlockInputBuffer( InputStream inStream )
  {
    this( inStream, EncUtil.getFileEncoding() );
  }

  /**
  * Construct an new input to parse a stream of characters in real time.
  * @param inStream the InputStream that provides bytes on demand, converted
  * to characters by the named encoding.
  * @param encoding the name of the character encoding to be used to
  * convert bytes from inStream.
  */
  public BurstBlockInputBuffer( InputStream inStream, String encoding )
  {
    try
    {
      this.reader = new InputStreamReader( new BufferedInputStream( inStream ),
        encoding );
    }
    catch ( UnsupportedEncodingException ueex )
    {
      // On an unknown encoding the error is logged and the platform default encoding is used
      // instead.
      JournalLogger.logError( XMLPARSER002, 42, encoding );
      this.reader = new InputStreamReader( inStream );
    }
  }

  //--PUBLIC-METHODS-----------------------------------------------------

  /**
  * Not supported; does nothing.
  * @param source ignored.
  */
  public void write( String source )
  {}

  /**
  * Write an array of characters to the input.
  * @param source the array of characters to be buffered.
  * @param startOffset the offset in source from which to begin buffering
  * @param length the number of characters to be buffered.
  */
  public void write( char [] source, int startOffset, int length )
  {
    if ( length == 0 )
    {
      return;
    }
    // The first write creates block 0 and sets lastBlockSize to full so getNext() treats block 0
    // as completely available.
    if ( lastBlockNumber == -1 )
    {
      block = new char[ BLOCK_SIZE ];
      blockList.addElement( block );
      blockNumber = 0;
      blockStartPos = 0;
      position = 0;
      lastBlockNumber = 0;
      lastBlockSize = BLOCK_SIZE;
      blockStartPos = 0;
    }
    // The fast path applies only when the data fits in the current block; otherwise it is copied a
    // character at a time, adding new blocks as each fills.
    if ( position + length <= BLOCK_SIZE )
    {
      if ( length == 1 )
      {
        block[ position++ ] = source[ startOffset ];
      }
      else
      {
        System.arraycopy( source, startOffset, block, position, length );
        position += length;
      }
    }
    else
    {
      for ( int i = 0; i < length; i++ )
      {
        if ( position == BLOCK_SIZE )
        {
          block = new char[ BLOCK_SIZE ];
          blockList.addElement( block );
          position = 0;
          blockNumber = ++lastBlockNumber;
          blockStartPos += BLOCK_SIZE;
        }
        block[ position++ ] = source[ startOffset++ ];
      }
    }
  }

  /**
  * Not supported; does nothing.
  * @param reader ignored.
  */
  public void pushReader( Reader reader )
  {}

  /**
  * Not supported; does nothing.
  * @param c ignored.
  */
  public void overwrite( char c )
  {}

  /**
  * Return the next character from the stream.
  * @return the next character from the stream, or -1 at the end of input.
  */
  public final int getNext()
    throws IOException
  {
    // Blocks before the last are full, so stepping is pure indexing with no read.
    if ( blockNumber < lastBlockNumber )
    {
      if ( ++position < BLOCK_SIZE )
      {
        return block[ position ];
      }
      block = (char []) blockList.elementAt( ++blockNumber );
      position = 0;
      blockStartPos += BLOCK_SIZE;
      return block[ 0 ];
    }
    // Inside the last block, only its first lastBlockSize characters are valid.
    if ( ++position < lastBlockSize )
    {
      return block[ position ];
    }
    if ( this.reader == null )
    {
      // Undo the increment so the position stays on the last character when input is exhausted.
      --position;
      return -1;
    }
    block = new char[ BLOCK_SIZE ];
    try
    {
      // read may return fewer than requested, so it loops until the block is full or end of input,
      // so that only the final block is ever short.
      lastBlockSize = this.reader.read( block );
      if ( lastBlockSize != BLOCK_SIZE && lastBlockSize != -1 )
      {
        do
        {
          int charsRead = this.reader.read( block, lastBlockSize, BLOCK_SIZE - lastBlockSize );
          if ( charsRead == -1 )
          {
            break;
          }
          lastBlockSize += charsRead;
        } while ( lastBlockSize != BLOCK_SIZE );
      }
    }
    catch ( CharConversionException e )
    {
      // On failure block had been replaced with the unfilled new array; restore the current block
      // and undo the position increment.
      if ( blockNumber != -1 )
      {
        block = (char []) blockList.elementAt( blockNumber );
        --position;
      }
      close();
      throw new LocalizedCharConversionException(TokenCharConversionExceptionBundle.class,
		TokenCharConversionExceptionBundle.INCORRECT_CHAR_ENCODING,
		"", e.getMessage());
    }
    catch ( IOException e )
    {
      if ( JournalLogger.isLogEnabledDebug( XML0001, 42 ) )
      {
        JournalLogger.logDebug( XML0001, 42, e.getMessage() );
      }
      if ( blockNumber != -1 )
      {
        block = (char []) blockList.elementAt( blockNumber );
        --position;
      }
      close();
      return -1;
    }
    // Nothing more was read, so the previous block stays current and lastBlockSize is reset to
    // full. This matches blocks that were filled with nothing left to read; an empty input has
    // no block and keeps a size of 0.
    if ( lastBlockSize <= 0 )
    {
      if ( blockNumber >= 0 )
      {
        block = (char []) blockList.elementAt( blockNumber );
      }
      lastBlockNumber = blockNumber;
      lastBlockSize = blockNumber >= 0 ? BLOCK_SIZE : 0;
      close();
      --position;
      return -1;
    }
    blockList.addElement( block );
    blockNumber++;
    lastBlockNumber++;
    position = 0;
    blockStartPos += BLOCK_SIZE;
    // if there was a short read, close and clean up
    if ( lastBlockSize != BLOCK_SIZE )
    {
      close();
    }
    return block[ 0 ];
  }

  /**
  * Not supported; does nothing.
  */
  public void truncate()
  {}

  /**
  * Close the input stream.
  */
  public void close()
  {
    try
    {
      if ( this.reader != null )
      {
        this.reader.close();
      }
    }
    catch ( IOException ioex )
    {}
    // A null reader marks the end of input for getNext(); close errors are ignored. The base URL
    // is kept first.
    getBaseStreamUrl();
    this.reader = null;
  }

  @Override
  InputBuffer createLikeInstance( Reader reader )
  {
    return new BurstBlockInputBuffer( reader );
  }

  /**
   * Runs an exerciser routine on the BurstBlockInputBuffer class.
   * @param argv an array of command line arguments. This
   * array is not used.
   */
  public static void main( String [] argv )
    throws IOException
  {
    BlockInputBuffer.baseMain( argv, new BurstBlockInputBuffer() );
  }

}
