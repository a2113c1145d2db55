package com.wm.lang.xml.token;

import java.io.FilterReader;
import java.io.Reader;

/**
* WmDocReader is a Reader of a document's characters that also knows the URL
* the document came from, against which its relative references resolve.
* @see com.wm.lang.xml.token.BlockInputBuffer#getBaseStreamUrl()
*/
public class WmDocReader
	extends FilterReader
{
  /** the URL of the document, may be null */
  private String baseStreamUrl;

  /**
  * @param in the Reader of the document's characters.
  * @param baseStreamUrl the URL of the document.
  */
  public WmDocReader( Reader in, String baseStreamUrl )
  {
    // Every read is passed through to in unchanged; this class only adds the URL.
    super( in );
    this.baseStreamUrl = baseStreamUrl;
  }

  /**
  * Returns the URL of the document.
  */
  public String getBaseStreamUrl()
  {
    // Null when the reader was made without a URL.
    return baseStreamUrl;
  }
}
