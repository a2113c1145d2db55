/*
 * Keeps one shared registry of JAX-RPC handlers, split into an inbound set and an outbound set
 * that a boolean flag selects. Each direction has four Hashtables that register fills together and
 * unregister empties together: name to handler, name to the optional HandlerInfo, handler back to
 * name, and header QName to the list of names whose handler reports that header. register calls
 * the handler's init before it reads the headers, so a handler can take its headers from the
 * HandlerInfo given to init. findHandlers maps a header QName through that name list back to
 * handler instances, and list and toString render one direction's entries. main and the nested
 * sample handlers run registration, lookup, removal and a duplicate name.
 */
package com.wm.lang.jaxrpc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.jaxrpc.resources.JAXRPCExceptionBundle;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;

public class JAXHandlerRegistry {
	
  /**
   * Data elements
   */
  static final JAXHandlerRegistry _JAXHandlerRegistry = new JAXHandlerRegistry();
  /**
   * These are the values passed as the direction flag: true selects the four In maps and false
   * selects the four Out maps.
   */
  public static final boolean INBOUND = true; 
  public static final boolean OUTBOUND = false; 

  // each handler is named using a logical name 
  // for each direction, there is a registry of : 
  // 1. mapping between logical name and handler instance 
  private Hashtable logical2HandlerIn = new Hashtable();
  private Hashtable logical2HandlerOut = new Hashtable();

  // 2. mapping between logical name and HandlerInfo -- saved for later retrieval
  private Hashtable logical2HandlerInfoIn = new Hashtable();
  private Hashtable logical2HandlerInfoOut = new Hashtable();

  // 3. mapping between handler instance and logical name
  private Hashtable handlerIn2Logical = new Hashtable();
  private Hashtable handlerOut2Logical = new Hashtable();

  // 4. mapping between qname -- these are headers
  // and the list of handlers understand a given header
  private Hashtable qname2HandlerIn = new Hashtable();
  /**
   * Values are ArrayLists of logical names, not handlers, appended in registration order;
   * findHandlers keeps that order.
   */
  private Hashtable qname2HandlerOut = new Hashtable();


  /**
   * The message codes
   */  
  public static final int FAC_SOAP_HANDLER_REGISTER_FAILED = 8;
  /**
   * Each code is passed as the first argument to JournalLogger.logError just before the matching
   * JAXRPCException is thrown.
   */
  public static final int FAC_SOAP_HANDLER_INIT_FAILED = 9;
  public static final int FAC_SOAP_HANDLER_DESTROY_FAILED = 10;
  public static final int FAC_SOAP_HANDLER_NOT_REGISTERED = 12;
  
  
  /**
   * Returns a reference to the one and only instance of this
   * registry.
   */
  public static JAXHandlerRegistry current() { 
    // Returns the instance created when the class initializes, so every caller reads and writes
    // the same maps.
    return (_JAXHandlerRegistry); 
  }

  private JAXHandlerRegistry() {
    // this cannot be instantiated externally, only 
    // through the singleton instance 
  }
 
  /**
   * Empties all eight maps for both directions without calling destroy on any registered handler.
   */
  public void clear() {
    qname2HandlerIn.clear();
    qname2HandlerOut.clear();
    logical2HandlerIn.clear();
    logical2HandlerOut.clear();
    logical2HandlerInfoIn.clear();
    logical2HandlerInfoOut.clear();
    handlerIn2Logical.clear();
    handlerOut2Logical.clear();
  }  

  public boolean register(String logicalName, Handler handler, boolean in) throws JAXRPCException {
    // Passes a null HandlerInfo, so init receives null, no HandlerInfo entry is stored, and list
    // reports no policyType for this handler.
    return(register(logicalName, handler, null, in));    
  }

  public boolean register(String logicalName, Handler handler, HandlerInfo info, boolean in) throws JAXRPCException {    
    // A null name or handler returns false without logging; every other failure throws, so true
    // means the handler was stored.
    if ((handler == null || logicalName == null)) {
      return(false);
    }

    Hashtable handlerToLogicalMap;
    Hashtable logicalToHandlerMap;
    Hashtable logicalToHandlerInfoMap;
    Hashtable qname2HandlerMap;

    if (in) {
      handlerToLogicalMap = handlerIn2Logical;
      logicalToHandlerMap = logical2HandlerIn;
      logicalToHandlerInfoMap = logical2HandlerInfoIn;
      qname2HandlerMap = qname2HandlerIn;
    } else {
      handlerToLogicalMap = handlerOut2Logical;
      logicalToHandlerMap = logical2HandlerOut;
      logicalToHandlerInfoMap = logical2HandlerInfoOut;
      qname2HandlerMap = qname2HandlerOut;
    }

    // A name already used in the same direction is rejected before init, so the new handler is
    // never initialized; the same name in the other direction is allowed because those maps are
    // separate.
    if (logicalToHandlerMap.containsKey(logicalName)) {
      JournalLogger.logError(JAXHandlerRegistry.FAC_SOAP_HANDLER_REGISTER_FAILED, 88, logicalName);
      throw new JAXRPCException(JAXRPCExceptionBundle.class, JAXRPCExceptionBundle.JAX_HANDLER_ALREADY_REGISTERED,
                                "", logicalName);
    }
    // init must run before getHeaders because HandlerDynamic returns the headers it stored in
    // init. If init throws, nothing has been put into any map yet, so the registry is unchanged.
    try {
      handler.init(info);
    } catch (Exception ex) {
      JournalLogger.logError(JAXHandlerRegistry.FAC_SOAP_HANDLER_INIT_FAILED, 88, logicalName, ex.getMessage());
      throw new JAXRPCException(JAXRPCExceptionBundle.class, JAXRPCExceptionBundle.JAX_HANDLER_INIT_ERROR, "", 
                                new Object[] { logicalName, ex, ex.getMessage() });
    }
    // Headers are read once here, and unregister calls getHeaders again to know which lists to
    // prune, so a handler must report the same headers both times.
    QName[] qnames = handler.getHeaders();
    if (qnames != null) {
      for (int i = 0; i < qnames.length; i++) {
        // get list of handlers which know about this QName
        ArrayList handlerList = (ArrayList)qname2HandlerMap.get(qnames[i]);
        // The first handler for a QName creates its list. Registering InOne (local1) and then
        // InTwo (local1, local2) gives local1 -> [InOne, InTwo] and local2 -> [InTwo].
        if (handlerList == null) {
          handlerList = new ArrayList();
        }
        // add the handler name to the list
        handlerList.add(logicalName);
        // update the map 
        qname2HandlerMap.put(qnames[i], handlerList);
      }
    }

    // insert into various caches
    logicalToHandlerMap.put(logicalName, handler);
    // The HandlerInfo is stored only when present, because Hashtable.put throws
    // NullPointerException on a null value.
    if(info != null) {
      logicalToHandlerInfoMap.put(logicalName, info);
    }
    // The reverse map is keyed by the handler instance, so one instance registered under two names
    // in one direction keeps only the later name here.
    handlerToLogicalMap.put(handler, logicalName);
    return(true);
  }



  public boolean unregister(String logicalName, boolean in) throws JAXRPCException {
    Hashtable handlerToLogicalMap;
    Hashtable logicalToHandlerMap;
    Hashtable logicalToHandlerInfoMap;
    Hashtable qname2HandlerMap;

    if (in) {
      handlerToLogicalMap = handlerIn2Logical;
      logicalToHandlerMap = logical2HandlerIn;
      logicalToHandlerInfoMap = logical2HandlerInfoIn;
      qname2HandlerMap = qname2HandlerIn;
    } else {
      handlerToLogicalMap = handlerOut2Logical;
      logicalToHandlerMap = logical2HandlerOut;
      logicalToHandlerInfoMap = logical2HandlerInfoOut;
      qname2HandlerMap = qname2HandlerOut;
    }

    // An unknown or null name is rejected before any map is touched, so a failed call leaves the
    // registry as it was.
    if ((logicalName == null) || (!logicalToHandlerMap.containsKey(logicalName))) {
      JournalLogger.logError(JAXHandlerRegistry.FAC_SOAP_HANDLER_NOT_REGISTERED, 88, logicalName);
      throw new JAXRPCException(JAXRPCExceptionBundle.class, JAXRPCExceptionBundle.JAX_HANDLER_NOT_REGISTERED, "",
                                logicalName);
    }

    Handler handler = (Handler) logicalToHandlerMap.remove(logicalName);
    if (handler == null) {
      JournalLogger.logError(JAXHandlerRegistry.FAC_SOAP_HANDLER_NOT_REGISTERED, 88, logicalName);
      throw new JAXRPCException(JAXRPCExceptionBundle.class, JAXRPCExceptionBundle.JAX_HANDLER_NOT_REGISTERED, "",
                                logicalName);
    }

    // These entries are removed before destroy runs, so the handler can no longer be found by name
    // even if destroy throws.
    logicalToHandlerInfoMap.remove(logicalName);
    handlerToLogicalMap.remove(handler);

    // Headers are read before destroy, while the handler is still in its initialized state.
    QName[] qnames = handler.getHeaders();
    try {
      handler.destroy();
    } catch (Exception ex) {
      JournalLogger.logError(JAXHandlerRegistry.FAC_SOAP_HANDLER_DESTROY_FAILED, 88, logicalName, ex.getMessage());
      throw new JAXRPCException(JAXRPCExceptionBundle.class, JAXRPCExceptionBundle.JAX_HANDLER_DESTROY_ERROR, "",
                                new Object[] { logicalName, ex, ex.getMessage() });
    } finally {
      if (qnames != null) {
        for (int i = 0; i < qnames.length; i++) {
          ArrayList handlerList = (ArrayList)qname2HandlerMap.get(qnames[i]);
          if (handlerList != null) {
            // ArrayList.remove(Object) removes only the first occurrence of the name.
            handlerList.remove(logicalName);
            // if the list is empty remove it from the map
            if (handlerList.isEmpty()) {
              // An emptied list is dropped from the map. Unregistering InTwo after the example in
              // register leaves local1 -> [InOne] and removes local2.
              qname2HandlerMap.remove(qnames[i]);
            } else {
              // Puts back the same list object that was already changed in place.
              qname2HandlerMap.put(qnames[i], handlerList);
            }
          }
        }
      }
    }
    return(true);
  }


  /**
   * Returns null for a name that is not registered in that direction; a null key makes
   * Hashtable.get throw NullPointerException.
   */
  public Handler find(String key, boolean in) {
    if (in) {
      return (Handler) logical2HandlerIn.get(key);
    } else {
      return (Handler) logical2HandlerOut.get(key);
    }
  }

  /**
   * Reverse lookup by handler instance, using that handler's equals and hashCode.
   */
  public String find(Handler handler, boolean in) {
    if (in) {
      return (String) handlerIn2Logical.get(handler);
    } else {
      return (String) handlerOut2Logical.get(handler);
    }
  } 

  /**
   * Returns null, not an empty array, when no handler in the direction reports the header;
   * otherwise the handlers come back in the order they were registered for that QName.
   */
  public Handler[] findHandlers(QName qname, boolean inbound) {
    Hashtable qn_handler_map;
    Hashtable logical_handler_map;

    if (inbound) {
      logical_handler_map = logical2HandlerIn;
      qn_handler_map = qname2HandlerIn;
    } else {
      logical_handler_map = logical2HandlerOut;
      qn_handler_map = qname2HandlerOut;
    }

    if (qn_handler_map == null) {
      return(null);
    }
    ArrayList handlerList = (ArrayList) qn_handler_map.get(qname);
    if ((handlerList == null) || (handlerList.isEmpty())) {
      return(null);
    }
    Handler[] handlers = new Handler[handlerList.size()];
    for (int i = 0; i < handlers.length; i++) {
      // Each stored name is turned back into a handler through find in the same direction.
      handlers[i] = find((String) handlerList.get(i), inbound);
    }
    return(handlers);
  }


  /**
   * Builds one IData per handler in the direction, holding descriptiveName, className, an optional
   * policyType and an optional Headers array. The order follows Hashtable enumeration, not
   * registration order.
   */
  public IData[] list(boolean in) {
    Vector v = new Vector();

    Hashtable logical_handler_map;
    Hashtable logical_handlerInfo_map;
    Hashtable qname_handler_map;

    if (in) {
      logical_handler_map = logical2HandlerIn;
      logical_handlerInfo_map = logical2HandlerInfoIn;
      qname_handler_map = qname2HandlerIn;
    } else {
      logical_handler_map = logical2HandlerOut;
      logical_handlerInfo_map = logical2HandlerInfoOut;
      qname_handler_map = qname2HandlerOut;
    }
    for (Enumeration keys = logical_handler_map.keys(); keys.hasMoreElements(); ) {
      String key = (String) keys.nextElement();
      Handler handler = find(key, in);
      IData tuple = IDataFactory.create();
      IDataCursor tuplecr = tuple.getCursor();
      tuplecr.insertAfter("descriptiveName", key);
      tuplecr.insertAfter("className", handler.getClass().getName());

      HandlerInfo info = (HandlerInfo) logical_handlerInfo_map.get(key);
      if (info != null) {
        Map config = info.getHandlerConfig();
        if (config != null) {
          // policyType comes from the "policyType" entry of the HandlerInfo config map; it is
          // added only if it is non-blank after trimming, and it is stored untrimmed.
          String policyType = (String) config.get("policyType");
          if ((policyType != null) && (policyType.trim().length() > 0)) {
            tuplecr.insertAfter("policyType", policyType);
          }          
        }
      }
      // Headers are asked of the handler again rather than taken from the QName index, and the
      // Headers key is left out when the handler returns null.
      QName[] qnames = handler.getHeaders();
      if (qnames != null) {
        IData[] qn = new IData[qnames.length];
        for (int i = 0; i < qnames.length; i++) {
          qn[i] = IDataFactory.create();
          IDataCursor qncr = qn[i].getCursor();
          qncr.insertAfter("namespace", qnames[i].getNamespaceURI());
          qncr.insertAfter("localName", qnames[i].getLocalPart());
          qncr.destroy();
        }      
        tuplecr.insertAfter("Headers", qn);  
      }
      v.addElement(tuple);
    }
    // Copies the Vector into an array; a direction with no handlers gives a zero-length array.
    IData[] list = new IData[v.size()];
    for (int i = 0; i < v.size(); i++) {
      list[i] = (IData) v.elementAt(i);
    }
    return(list);
  }

  public String toString() {
    return(toString("List of registered handlers:"));
  }

  /**
   * Writes one numbered line per handler, such as "  (1) InOne : <class name>", with numbering
   * restarting at 1 for the outbound section.
   */
  public String toString(String title) {
    StringBuffer sb = new StringBuffer();
    sb.append(title + "\n");
    sb.append(" Inbound:\n");
    int index = 1;
    for (Enumeration keys = logical2HandlerIn.keys(); keys.hasMoreElements(); ) {
      String logicalName = (String) keys.nextElement();
      Handler handler = find(logicalName, true); 
      String handlerName = handler.getClass().getName();
      sb.append("  (" + index + ") " + logicalName + " : " + handlerName + "\n");
      index++;
    }
    sb.append("\n");
    sb.append("\n");
    sb.append(" Outbound:\n");
    index = 1;
    for (Enumeration keys = logical2HandlerOut.keys(); keys.hasMoreElements(); ) {
      String logicalName = (String) keys.nextElement();
      Handler handler = find(logicalName, false); 
      String handlerName = handler.getClass().getName();
      sb.append("  (" + index + ") " + logicalName + " : " + handlerName + "\n");
      index++;
    }
    return(sb.toString());
  }

  /**
   * Runs the sample handlers through registration, lookup, removal and listing; lookup and list
   * results are dropped, so the only output is the handlers' own console lines and any exception
   * trace.
   */
  public static void main(String args[]) {
    try {
      JAXHandlerRegistry jaxReg = current();
      jaxReg.init(); 

      jaxReg.list(JAXHandlerRegistry.INBOUND);
      jaxReg.list(JAXHandlerRegistry.OUTBOUND);

      Handler h = null;
      h = jaxReg.find("InThree", JAXHandlerRegistry.INBOUND);
      h = jaxReg.find("InOne", JAXHandlerRegistry.INBOUND);
      h = jaxReg.find("InTwo", JAXHandlerRegistry.INBOUND);
      h = jaxReg.find("InSix", JAXHandlerRegistry.INBOUND);
      // These names were never registered, so find returns null.
      h = jaxReg.find("noneIn", JAXHandlerRegistry.INBOUND);
      h = jaxReg.find("noneOut", JAXHandlerRegistry.OUTBOUND);
      Handler[] hList = null;
      hList = jaxReg.findHandlers(new QName("ns1", "local1"), JAXHandlerRegistry.INBOUND);
      hList = jaxReg.findHandlers(new QName("ns1", "local2"), JAXHandlerRegistry.INBOUND);
      hList = jaxReg.findHandlers(new QName("ns1", "local3"), JAXHandlerRegistry.INBOUND);
      hList = jaxReg.findHandlers(new QName("ns1", "local4"), JAXHandlerRegistry.INBOUND);
      // local6 and local7 come only from the HandlerInfo given to HandlerDynamic, so they resolve
      // only because init ran before getHeaders.
      hList = jaxReg.findHandlers(new QName("ns1", "local6"), JAXHandlerRegistry.INBOUND);
      hList = jaxReg.findHandlers(new QName("ns1", "local7"), JAXHandlerRegistry.INBOUND);
      // No handler reports this header, so findHandlers returns null.
      hList = jaxReg.findHandlers(new QName("ns1", "none"), JAXHandlerRegistry.INBOUND);

      jaxReg.unregister("InTwo", JAXHandlerRegistry.INBOUND);
      jaxReg.unregister("InThree", JAXHandlerRegistry.INBOUND);
      jaxReg.unregister("InOne", JAXHandlerRegistry.INBOUND);
      jaxReg.unregister("InSix", JAXHandlerRegistry.INBOUND);
      jaxReg.unregister("OutTwo", JAXHandlerRegistry.OUTBOUND);
      jaxReg.unregister("OutThree", JAXHandlerRegistry.OUTBOUND);
      jaxReg.unregister("OutOne", JAXHandlerRegistry.OUTBOUND);
      jaxReg.unregister("OutSix", JAXHandlerRegistry.OUTBOUND);
      jaxReg.list(JAXHandlerRegistry.INBOUND);
      jaxReg.list(JAXHandlerRegistry.OUTBOUND);
    
      // The second registration of the same name throws, and the catch below prints it; the first
      // DuplicateIn stays registered.
      jaxReg.initDuplicate();

    } catch (JAXRPCException ex) {
      ex.printStackTrace();
    }
  }



  /**
   * Registers four handlers in each direction; inbound, InOne and InTwo share local1 and InThree
   * reports local3 to local5.
   */
  private void init() throws JAXRPCException {
    boolean inbound = JAXHandlerRegistry.INBOUND;
    boolean outbound = JAXHandlerRegistry.OUTBOUND;
    register("InOne", new HandlerOne(), inbound);
    register("InTwo", new HandlerTwo(), inbound);
    register("InThree", new HandlerThree(), inbound);
    // The HandlerInfo carries no config map and lists the two headers that HandlerDynamic reports
    // after init.
    register("InSix", new HandlerDynamic(),
             new HandlerInfo(HandlerDynamic.class, null, new QName[] {
                                                         new QName("ns1", "local6"),
                                                         new QName("ns1", "local7") 
                                                         }), 
             inbound);

    // add the outbound handlers
    register("OutSix", new HandlerDynamic(),
             new HandlerInfo(HandlerDynamic.class, null, new QName[] {
                                                         new QName("ns1", "local6"),
                                                         new QName("ns1", "local7") 
                                                         }), 
             outbound);
    register("OutThree", new HandlerThree(), outbound);
    register("OutTwo", new HandlerTwo(), outbound);
    register("OutOne", new HandlerOne(), outbound);
  }

  private void initDuplicate() throws JAXRPCException {
    register("DuplicateIn", new HandlerOne(), JAXHandlerRegistry.INBOUND);
    register("DuplicateIn", new HandlerOne(), JAXHandlerRegistry.INBOUND);
  }
  
    /**
     * A sample handler that returns true from every handle method, prints each lifecycle call, and
     * reports ns1/local1. It is an inner class, so each instance is tied to the registry that
     * created it.
     */
    class HandlerOne implements Handler {
      public boolean handleRequest(MessageContext context) {        return(true);      }
      public boolean handleResponse(MessageContext context) {        return(true);      }
      public boolean handleFault(MessageContext context) {        return(true);      }
      public void init(HandlerInfo info) {
        System.out.println("HandlerOne:init invoked with:" + info);
      }
      public void destroy() {
        System.out.println("HandlerOne:destroy invoked");
      }
      public QName[] getHeaders() {
        System.out.println("HandlerOne:getHeaders invoked");
        return(new QName[] {new QName("ns1", "local1")});      }
    }  

  /**
   * Overrides only the lifecycle calls and reports local1 and local2, so it shares the local1 list
   * with HandlerOne.
   */
  class HandlerTwo extends HandlerOne {
    HandlerTwo() {
      super();
    }
    public void init(HandlerInfo info) {
      System.out.println("HandlerTwo:init invoked with:" + info);
    }
    public void destroy() {
      System.out.println("HandlerTwo:destroy invoked");
    }
    public QName[] getHeaders() {
      System.out.println("HandlerTwo:getHeaders invoked");
      return(new QName[] {new QName("ns1", "local1"), new QName("ns1", "local2")});
    }
  }
  
  /**
   * Reports three headers that no other sample handler reports.
   */
  class HandlerThree extends HandlerOne {
     HandlerThree() {
       super();
     }
    public void init(HandlerInfo info) {
      System.out.println("HandlerThree:init invoked with:" + info);
    }
    public void destroy() {
      System.out.println("HandlerThree:destroy invoked");
     }
    public QName[] getHeaders() {
      System.out.println("HandlerThree:getHeaders invoked");
      return(new QName[] {new QName("ns1", "local3"),
                          new QName("ns1", "local4"),
                          new QName("ns1", "local5") });
    }
  }

  /**
   * getHeaders returns the headers of the HandlerInfo stored in init, so this handler must be
   * registered with a non-null HandlerInfo; with the three-argument register, getHeaders would
   * dereference null.
   */
  class HandlerDynamic extends HandlerOne {
    HandlerDynamic() {
      super();
    }
    private HandlerInfo handlerInfo;
    public void init(HandlerInfo info) {
      System.out.println("HandlerDynamic:init invoked with:" + info);
      handlerInfo = info;
    }
    public void destroy() {
      System.out.println("HandlerDynamic:destroy invoked");
    }
    public QName[] getHeaders() {
      System.out.println("HandlerDynamic:getHeaders invoked");
      return(handlerInfo.getHeaders());
    }
  }
}
