package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes Values to a stream and reads them back, in the RPC form: the binary form of
 * IDataBinCoder marked as RPC data and carrying the RPC2 version it was written with. Versions
 * below 2 (also -1, an unknown version) write strings as modified UTF-8 of at most 64 KB.
 */
public class Coder {

  public static final String CONTENT_TYPE = "application/x-wm-rpc";

  private final int version;

  public Coder(int rpc2Version) {
    version = rpc2Version;
  }

  public String getContentType() {
    return CONTENT_TYPE;
  }

  public void encode(OutputStream out, Values data) throws IOException {
    // Always marked RPC. IDataBinCoder.decode therefore rejects this output, and decode here
    // rejects IDataBinCoder's output.
    IDataBinCoder.write(out, IDataBinCoder.RPC, version, data);
  }

  /**
   * The Values read, or null for an empty stream or an encoded null.
   */
  public Values decode(InputStream in) throws IOException {
    Object o = IDataBinCoder.read(in, IDataBinCoder.RPC);
    // read returns only an IData or null, so the cast holds.
    return o == null ? null : Values.use((IData) o);
  }
}
