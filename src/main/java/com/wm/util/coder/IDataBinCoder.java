package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Values;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;

/**
 * The binary form of an IData on the wire, shared by the client and the server.
 * <p>
 * A stream starts with the bytes 'W' 'M', a kind byte ('I' for IData, 'R' for RPC Values, see
 * Coder) and the version as an int, then holds one value. A value is a tag byte and its data:
 * null; a string; a document as Values or as another IData (a count, then each key and value in
 * order, repeated keys and null values kept); an array (the class name of its component type,
 * the length, each element); Integer, Long, Double, Float, Boolean; byte[]; any other
 * Serializable object in Java serialization; other objects as the string of toString().
 * Documents and arrays come back with the type they were sent with, so Values[] stays Values[].
 * Version 2 writes strings as UTF-8 of any length; version 1 as modified UTF-8 of at most 64 KB
 * (DataOutput.writeUTF). A reader takes the version from the stream.
 */
public class IDataBinCoder extends IDataCoder {

  public static final String CONTENT_TYPE = "application/x-wm-idatabin";

  /**
   * The kind byte keeps IData streams and RPC streams apart.
   */
  static final int IDATA = 'I';
  static final int RPC = 'R';

  /**
   * These tag numbers are part of the wire form. Renumbering one makes streams written earlier
   * unreadable.
   */
  private static final int NULL = 0, STRING = 1, VALUES = 2, DOC = 3, ARRAY = 4, INT = 5, LONG = 6, DOUBLE = 7,
      FLOAT = 8, BOOLEAN = 9, BYTES = 10, OBJECT = 11;

  private final int version;

  public IDataBinCoder() {
    // Version 2 by default: UTF-8 strings without the 64 KB limit.
    this(2);
  }

  public IDataBinCoder(int version) {
    this.version = version;
  }

  public String getContentType() {
    return CONTENT_TYPE;
  }

  public void encode(OutputStream out, IData data) throws IOException {
    write(out, IDATA, version, data);
  }

  public IData decode(InputStream in) throws IOException {
    // The cast holds because read returns only an IData or null.
    return (IData) read(in, IDATA);
  }

  static void write(OutputStream os, int kind, int version, IData data) throws IOException {
    // Buffered for the many small writes. The final flush pushes them to os without closing it.
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(os));
    out.write('W');
    out.write('M');
    out.write(kind);
    // The version comes before any value, so the reader knows which string form to expect.
    out.writeInt(version);
    writeValue(out, version, data);
    out.flush();
  }

  static Object read(InputStream is, int kind) throws IOException {
    DataInputStream in = new DataInputStream(is);
    // An empty stream gives null, not an error. A stream cut off after its first byte fails the
    // header check.
    int b = in.read();
    if (b < 0) {
      return null;
    }
    if (b != 'W' || in.read() != 'M' || in.read() != kind) {
      throw new IOException("Not an encoded " + (kind == IDATA ? "IData" : "RPC") + " stream");
    }
    int version = in.readInt();
    Object o = readValue(in, version);
    // Only a document, or null, may stand at the top of a stream.
    if (o != null && !(o instanceof IData)) {
      throw new IOException("The stream holds no document");
    }
    return o;
  }

  private static void writeString(DataOutputStream out, int version, String s) throws IOException {
    if (version >= 2) {
      byte[] b = s.getBytes(StandardCharsets.UTF_8);
      // The length counts bytes, not chars: "é" takes 2 bytes in UTF-8.
      out.writeInt(b.length);
      out.write(b);
    } else {
      // writeUTF throws UTFDataFormatException when the encoded string exceeds 65535 bytes.
      out.writeUTF(s);
    }
  }

  private static String readString(DataInputStream in, int version) throws IOException {
    if (version >= 2) {
      int n = in.readInt();
      // A negative length can only come from a corrupt stream.
      if (n < 0) {
        throw new IOException("Bad string length " + n);
      }
      byte[] b = new byte[n];
      in.readFully(b);
      return new String(b, StandardCharsets.UTF_8);
    }
    return in.readUTF();
  }

  private static void writeValue(DataOutputStream out, int version, Object o) throws IOException {
    if (o == null) {
      out.write(NULL);
    } else if (o instanceof String) {
      out.write(STRING);
      writeString(out, version, (String) o);
    } else if (o instanceof IData) {
      // Values and other IData get separate tags, so a Values reads back as a Values.
      out.write(o instanceof Values ? VALUES : DOC);
      IDataCursor c = ((IData) o).getCursor();
      // The count must precede the pairs, so the pairs are walked twice: once to count, once to
      // write.
      int n = 0;
      for (boolean more = c.first(); more; more = c.next()) {
        n++;
      }
      out.writeInt(n);
      for (boolean more = c.first(); more; more = c.next()) {
        String key = c.getKey();
        // A flag marks a null key, which writeString cannot take.
        out.writeBoolean(key != null);
        if (key != null) {
          writeString(out, version, key);
        }
        writeValue(out, version, c.getValue());
      }
      c.destroy();
    } else if (o instanceof byte[]) {
      out.write(BYTES);
      out.writeInt(((byte[]) o).length);
      out.write((byte[]) o);
    } else if (o instanceof Object[]) {
      Object[] a = (Object[]) o;
      out.write(ARRAY);
      // The component type's name lets the reader rebuild a Values[] or String[] instead of an
      // Object[].
      writeString(out, version, a.getClass().getComponentType().getName());
      out.writeInt(a.length);
      for (Object e : a) {
        writeValue(out, version, e);
      }
    } else if (o instanceof Integer) {
      out.write(INT);
      out.writeInt((Integer) o);
    } else if (o instanceof Long) {
      out.write(LONG);
      out.writeLong((Long) o);
    } else if (o instanceof Double) {
      out.write(DOUBLE);
      out.writeDouble((Double) o);
    } else if (o instanceof Float) {
      out.write(FLOAT);
      out.writeFloat((Float) o);
    } else if (o instanceof Boolean) {
      out.write(BOOLEAN);
      out.writeBoolean((Boolean) o);
    } else if (o instanceof Serializable) {
      out.write(OBJECT);
      // Serialized into a buffer first, so its length can be written ahead of it.
      java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
      ObjectOutputStream oo = new ObjectOutputStream(bo);
      oo.writeObject(o);
      oo.close();
      out.writeInt(bo.size());
      bo.writeTo(out);
    } else {
      // Such objects read back as a String, not as their own type.
      out.write(STRING);
      writeString(out, version, o.toString());
    }
  }

  private static Object readValue(DataInputStream in, int version) throws IOException {
    // read gives -1 at the end of the stream, which case -1 handles.
    int tag = in.read();
    switch (tag) {
      case NULL:
        return null;
      case STRING:
        return readString(in, version);
      case VALUES:
      case DOC: {
        // A DOC is rebuilt in the factory's default IData, not in its original class.
        IData doc = tag == VALUES ? new Values() : IDataFactory.create();
        IDataCursor c = doc.getCursor();
        for (int n = in.readInt(); n > 0; n--) {
          String key = in.readBoolean() ? readString(in, version) : null;
          // Each pair goes after the one read before it, so the written order and repeated keys
          // are kept.
          c.insertAfter(key, readValue(in, version));
        }
        c.destroy();
        return doc;
      }
      case ARRAY: {
        String type = readString(in, version);
        Class<?> component;
        try {
          // initialize is false, so naming a class does not run its static code. An unknown name
          // falls back to Object[].
          component = Class.forName(type, false, IDataBinCoder.class.getClassLoader());
        } catch (ClassNotFoundException e) {
          component = Object.class;
        }
        int n = in.readInt();
        // A negative length throws NegativeArraySizeException.
        Object[] a = (Object[]) Array.newInstance(component, n);
        for (int i = 0; i < n; i++) {
          Object e = readValue(in, version);
          // An element that is not of the component type becomes null, so storing it never fails.
          a[i] = component.isInstance(e) || e == null ? e : null;
        }
        return a;
      }
      case INT:
        return in.readInt();
      case LONG:
        return in.readLong();
      case DOUBLE:
        return in.readDouble();
      case FLOAT:
        return in.readFloat();
      case BOOLEAN:
        return in.readBoolean();
      case BYTES: {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
      }
      case OBJECT: {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        try {
          return new ObjectInputStream(new java.io.ByteArrayInputStream(b)).readObject();
        } catch (ClassNotFoundException e) {
          // Turned into an IOException so callers see only one exception type.
          throw new IOException("Unknown class in the stream: " + e.getMessage());
        }
      }
      case -1:
        throw new EOFException("The encoded data ends early");
      default:
        // An unknown tag stops reading, because the length of its data is unknown and it cannot be
        // skipped.
        throw new IOException("Bad tag " + tag + " in the encoded data");
    }
  }
}
