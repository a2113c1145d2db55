package com.wm.driver.comm.b2b;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.io.comm.CommException;
import com.wm.io.comm.IMessage;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The envelope that the message link sends and receives: an id that pairs a reply with its
 * request, the command ("interface:service"), a URL, the data, a message type, extra properties,
 * and the error it carries. On the wire it is the IData of getIData, written by the binary IData
 * coder; a reply keeps the id, command and type of its request and carries the error document
 * under ERROR.
 */
public class WmMessage implements IMessage {

  public static final String UUID = "$uuid";
  public static final String COMMAND = "$cmd";
  public static final String URL = "$url";
  public static final String DATA = "$data";
  public static final String TYPE = "$type";
  public static final String PROPERTIES = "$props";
  /**
   * ERROR_MESSAGE has the same text; one is a key of the envelope, the other of the error
   * document.
   */
  public static final String ERROR = "$error";
  /** The key of the error text in the error document. */
  public static final String ERROR_MESSAGE = "$error";

  protected String uuid;
  protected String cmd;
  protected String url;
  protected IData data;
  protected int type;
  protected Properties props;
  protected CommException error;
  protected IData errorDoc;

  protected WmMessage() {
  }

  public static WmMessage createMessage(String uuid, String cmd, String url, IData data, int type, Properties props) {
    WmMessage msg = new WmMessage();
    msg.uuid = uuid;
    msg.cmd = cmd;
    msg.url = url;
    msg.data = data;
    msg.type = type;
    msg.props = props;
    return msg;
  }

  /**
   * Reads an envelope from its IData form. An error document in it is not yet turned into the
   * message's error: checkForError does that.
   */
  public static WmMessage createMessage(IData envelope) {
    IDataCursor c = envelope.getCursor();
    // Each field is found by key, so pair order in the envelope does not matter; a missing or
    // non-numeric type reads as 0.
    WmMessage msg = createMessage(IDataUtil.getString(c, UUID), IDataUtil.getString(c, COMMAND),
        IDataUtil.getString(c, URL), IDataUtil.getIData(c, DATA), IDataUtil.toInt(IDataUtil.get(c, TYPE), 0), null);
    IData p = IDataUtil.getIData(c, PROPERTIES);
    if (p != null) {
      msg.props = new Properties();
      IDataCursor pc = p.getCursor();
      for (boolean more = pc.first(); more; more = pc.next()) {
        // Properties cannot hold null values, so such pairs are dropped.
        if (pc.getValue() != null) {
          msg.props.put(pc.getKey(), pc.getValue());
        }
      }
    }
    // Only kept here: getError returns null until checkForError runs.
    msg.errorDoc = IDataUtil.getIData(c, ERROR);
    return msg;
  }

  /**
   * The reply (or error message) to a message: the same id, command, URL, type and properties,
   * with other data.
   */
  public static WmMessage createCorelatedMessage(WmMessage msg, IData data) {
    // The props object is shared with the request, not copied, so a change to one shows in the
    // other.
    return createMessage(msg.uuid, msg.cmd, msg.url, data, msg.type, msg.props);
  }

  /**
   * Makes the error document that a received envelope carries the message's error, a
   * WmCommException. Returns whether there was one.
   */
  public static boolean checkForError(WmMessage msg) {
    if (msg.errorDoc == null) {
      return false;
    }
    // A document without an error text gives an exception with a null message.
    msg.error = new WmCommException(IDataUtil.getString(msg.errorDoc.getCursor(), ERROR_MESSAGE), msg.errorDoc);
    return true;
  }

  /**
   * The envelope as an IData. The error is written only when it carries an error document.
   */
  public IData getIData() {
    IData env = IDataFactory.create();
    IDataCursor c = env.getCursor();
    // Each insertAfter moves onto the new pair, so the pairs come out in this order.
    c.insertAfter(UUID, uuid);
    c.insertAfter(COMMAND, cmd);
    c.insertAfter(URL, url);
    c.insertAfter(DATA, data);
    // Boxed, so createMessage can read it back through toInt.
    c.insertAfter(TYPE, Integer.valueOf(type));
    if (props != null) {
      IData p = IDataFactory.create();
      IDataCursor pc = p.getCursor();
      for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
        Map.Entry e = (Map.Entry) it.next();
        // Properties has no set order, so these pairs may come out in any order.
        pc.insertAfter(e.getKey().toString(), e.getValue());
      }
      c.insertAfter(PROPERTIES, p);
    }
    // A plain CommException has no document and is not written, so the receiver sees no error.
    if (error instanceof WmCommException && ((WmCommException) error).getEncodedError() != null) {
      c.insertAfter(ERROR, ((WmCommException) error).getEncodedError());
    }
    return env;
  }

  public String getCommand() {
    return cmd;
  }

  public void setError(CommException error) {
    this.error = error;
  }

  public CommException getError() {
    return error;
  }

  public IData getData() {
    return data;
  }
}
