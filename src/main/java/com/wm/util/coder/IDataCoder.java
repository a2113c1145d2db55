package com.wm.util.coder;

import com.wm.data.IData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes an IData to a stream and reads it back, in the form its content type names.
 */
public abstract class IDataCoder {

  /**
   * Names the form that encode writes and decode reads, so a stream is decoded by the coder of the
   * same content type.
   */
  public abstract String getContentType();

  public abstract void encode(OutputStream out, IData data) throws IOException;

  /**
   * The document read, or null for an empty stream or an encoded null.
   */
  public abstract IData decode(InputStream in) throws IOException;
}
