/*
 * Models a web service descriptor node: its flags, target namespace, WSDL URLs, persisted
 * namespace declarations, and its binders, operations and handlers. The object can be saved and
 * restored in two ways, getValues/setValues with Values and getAsData/setFromData with IData, and
 * each rebuilds the child binders, operations and handlers from nested entries. Operations are
 * held twice: binders map SOAP actions to operation names, and _operations maps each name to the
 * operation itself. The add, remove and update methods keep these two views in step. writeWSDL
 * calls toDefinition, which turns the records of each operation into generated schemas, lets each
 * binder add its bindings and returns a javax.wsdl Definition. writeWSDL then serializes it and
 * rewrites the text in several string passes, and one WSContext carries prefixes, schema buffers
 * and duplicate-name data through every step of a single generation.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.lang.schema.datatypev2.WmString;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSContext;
import com.wm.lang.websvc.WSElement;
import com.wm.lang.websvc.WSFault;
import com.wm.lang.websvc.WSHandler;
import com.wm.lang.websvc.WSHeader;
import com.wm.lang.websvc.WSMessage;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.websvc.WSReqMessage;
import com.wm.lang.websvc.WSRespMessage;
import com.wm.lang.websvc.resources.NSWebsvcExceptionBundle;
import com.wm.lang.wsdl.Binding;
import com.wm.lang.wsdl.ExtendedElement;
import com.wm.lang.wsdl.Folder;
import com.wm.lang.wsdl.Message;
import com.wm.lang.wsdl.Service;
import com.wm.lang.wsdl.WSD;
import com.wm.lang.wsdl.WsdlMerger;
import com.wm.lang.wsdl.generator.WSDGenerator;
import com.wm.lang.xml.Attribute;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.XqlQuery;
import com.wm.util.Config;
import com.wm.util.NCName;
import com.wm.util.Name;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPFault;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.wsdl.extensions.soap12.SOAP12Fault;
import javax.wsdl.extensions.soap12.SOAP12Header;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;

/**
 * Instances of this class represents web service descriptor
 * of WebMethods Namespace Service
 */
public class NSWSDescriptor extends NSNode implements ValuesCodable, IDataPortable {

	// Namespace Type Key
	/**
	 * TYPE_KEY for WSD Node in WM NameSpace
	 */
	public static final String TYPE_KEY = "webServiceDescriptor";

	/**
	 * TYPE_KEY for WSD Node in WM NameSpace
	 * instance of NSType
	 */
	public static final NSType TYPE = NSType.create(TYPE_KEY);

	/**
	 * Read once when the class loads. When true, the exceptions that WSDL generation and schema
	 * parsing catch and swallow are printed as stack traces; otherwise they leave no trace.
	 */
	private static boolean debug = new Boolean(System.getProperty("watt.server.WSDL.debug", "false")).booleanValue();

	/**
	 * WSD KEY for Inbound Flag
	 */
	public static final String KEY_WSD_INBOUND = "inbound";

	/**
	 * WSD KEY for WSI Compliant Flag
	 */
	public static final String KEY_WSD_WSI = "WSICompliant";

	/**
	 * WSD KEY for SOAP Protocol Flag
	 */
	public static final String KEY_WSD_SOAP_PROTOCOL = "SOAPProtocol";
	/**
	 * WSD KEY for Target Namespace Flag
	 */
	public static final String KEY_WSD_TARGET_NAMESPACE = "targetNamespace";
	/**
	 * WSD KEY for WSDL URL
	 */
	public static final String KEY_WSD_WSDL_URL = "WSDLURL";

	/**
	 * WSD KEY for Exteranl WSDL URL
	 */
	public static final String KEY_WSD_EXTERNAL_WSDL_URL = "externalWSDLURL";


	/**
	 * WSD KEY for External WSDL
	 */
	public static final String KEY_WSD_EXTERNAL_WSDL = "externalWSDL";

	/**
	 * WSD KEY for WSDL Attachment
	 */
	public static final String KEY_WSD_ATTACHMENT = "attachmentEnabled";

	/**
	 * WSD KEY for MTOM Threshold
	 */
	public static final String KEY_WSD_MTOM_THRESHOLD = "mtomThreshold";

	/**
	 * WSD KEY for Binder List
	 */
	public static final String KEY_WSD_BINDERLIST = "binderList";

	/**
	 * WSD KEY for Operation Map
	 */
	public static final String KEY_WSD_OPERATIONMAP = "operationMap";

	/**
	 * WSD KEY for Operation LIst
	 */
	public static final String KEY_WSD_OPERATIONLIST = "operationList";

	/**
	 * WSD KEY for Definition Name
	 */
	public static final String KEY_WSD_DEFINITION_NAME = "definitionName";


	/**
	 * WSD KEY for Namespace DEcls
	 */
	public static final String KEY_WSD_NAMESPACES = "namespaces";

	/**
	 * WSD KEY for Handler List
	 */
	public static final String KEY_WSD_HANDLERLIST = "handlerList";

	/** SOAP 1.1 Protocol */
	public static String DEFAULT_SOAP_PROTOCOL = "SOAP 1.1 Protocol";

	/**
	 * Stored as "true" or left out by getValues. Together with the external WSDL it decides the
	 * cached result of getWSDType.
	 */
	private boolean _inbound;

	private boolean _wsi;

	/**
	 * Null means the default SOAP 1.1 value, as getSOAPProtocol reports. setSOAPProtocol allows
	 * only the two exact protocol strings. toDefinition switches this field to each binder's
	 * protocol in turn, because createExtension reads it.
	 */
	private String _soapProtocol;

	private String _targetNamespace;

	private String _wsdlURL;

	private String _externalWSDL;

	private String _externalWSDLURL;

	private boolean _attachmentEnabled;

	private int _mtomThreshold;

	/**
	 * These declarations are what getNamespaces, getValues and getAsData export. setValues and
	 * setFromData replace them only when the stored namespace map has at least one entry, so an
	 * empty map keeps the current ones.
	 */
	private NamespaceDecl[] _nsdecls;

	/**
	 * Only the local part is persisted. On load the QName is rebuilt with the current target
	 * namespace, so the namespace held here is never saved on its own.
	 */
	private QName _definitionName;

	private WSDLFactory _factory;  // lazy (deferred) creation in "writeWSDL" or "toDefinition"

	private ExtensionRegistry _extregistry; // lazy (deferred) creation in "writeWSDL" or "toDefinition"

	/**
	 * Filled from the WSContext at the end of a writeWSDL call that returns. getNamespaceMap
	 * serves it from here, so a namespace change after that first run is not reflected until
	 * writeWSDL runs again.
	 */
	private HashMap<String, String> _namespaces;

	/**
	 * Keyed by operation name. Being a LinkedHashMap, getOperations, getValues and getAsData list
	 * operations in insertion order. A put with an existing name replaces the value but keeps its
	 * original position.
	 */
	private Map<String,WSOperation> _operations;

	/**
	 * Each binder added through addBinder or the createBinders helpers first gets a back-reference
	 * to this descriptor through setWSD.
	 */
	private Vector<WSBinder> _binders;

	private Vector<WSHandler> _handlers;

	/**
	 * Java runs field initializers like this one after the NSNode constructor returns, so the flag
	 * is false at the start of every constructor, even if the super call loaded stored values.
	 */
	private boolean wsdlWrittenOnce = false;

	/** WSDL Namespace Prefix */
	public static final String WSDL_NAMESPACE_PREFIX = "wsdl";
	/** XSD Namespace Prefix */
	public static final String XSD_NAMESPACE_PREFIX = "xsd";
	/** WSDN1 Namespace Prefix */
	public static final String WSDNS1_NAMESPACE_PREFIX = "wsdns1";
	/** HTTP Namespace Prefix */
	public static final String HTTP_NAMESPACE_PREFIX = "http";
	/** MIME Namespace Prefix */
	public static final String MIME_NAMESPACE_PREFIX = "mime";
	/** SOAP Namespace Prefix */
	public static final String SOAP_NAMESPACE_PREFIX = "soap";

	/** Web Service Namespace Prefix */
	public static final String WS_NAMESPACE_PREFIX   = "ns";

	/** WSDL Namespace */
	public static final String WSDL_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/";
	/** XSD Namespace */
	public static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

	/** WSDN1 Namespace */
	public static final String WSDNS1_NAMESPACE = "http://www.webmethods.com/";
	/** HTTP Namespace */
	public static final String HTTP_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/http/";
	/** MIME Namespace */
	public static final String MIME_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/mime/";
	/** SOAP Namespace */
	public static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/soap/";
	/** HTTP Transport */
	public static final String SOAP_TRANSPORT = "http://schema.xmlsoap.org/soap/http";

	/** SOAP 1.2 Namespace */
	public static final String SOAP12_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/soap12/";

	/**
	 * NSWSDescriptor Constructor
	 * @param ns instance of Namespace
	 * @param pkg instance of NSPackage
	 * @param nsName instance of NSName
	 */
	protected NSWSDescriptor(Namespace ns, NSPackage pkg, NSName nsName) {
		// This constructor builds a new, empty descriptor. The other two constructors instead rely
		// on the super call to load stored values.
		super(ns, pkg, nsName, TYPE);
		// The lists start empty here; the other constructors get them from setValues/setFromData.
		_binders = new Vector<WSBinder>();
		_operations = new LinkedHashMap<String,WSOperation>();
		_handlers = new Vector<WSHandler>();
		_nsdecls = new NamespaceDecl[0];

		String host = "localhost";
		try {
			InetAddress hostAddr = Config.getLocalHost();
			host = hostAddr.getHostName();

		} catch (UnknownHostException ex) {}
		setWSDLURL(this.buildWSDLURL(nsName));

	}

	/**
	 * @return true if wsdl generation is success.
	 * the WMWSDL should be written to disk only if the generation of wsdl was successfull
	 */
	public boolean isWsdlWrittenOnce() {
		// Becomes true only when a writeWSDL call reaches its end. Generation, merge and
		// text-rewrite failures before that point leave it false.
		return wsdlWrittenOnce;
	}
	/**
	 * NSWSDescriptor Constructor
	 * @param ns instance of Namespace
	 * @param values instance of IData
	 */
	protected NSWSDescriptor(Namespace ns, IData values) {
		// When the loaded data carries no WSDL URL, one is built from the node name. A stored URL
		// is kept as it is.
		super(ns, values);

		// nsName is set by the super call
		if (_wsdlURL == null)
			setWSDLURL(this.buildWSDLURL(nsName));
	}

	/**
	 * NSWSDescriptor Constructor
	 * @param ns instance of Namespace
	 * @param values instance of Values
	 */
	protected NSWSDescriptor(Namespace ns, Values values) {
		super(ns, values);

		// nsName is set by the super call
		if (_wsdlURL == null)
			setWSDLURL(this.buildWSDLURL(nsName));
	}

	/**
	 * Create an instance of NSWSDescriptor object.
	 * @param namespace
	 * @param values
	 * @return the new descriptor, or null if values is null
	 */
	public static NSWSDescriptor create(Namespace namespace, Values values) {
		if (values == null) return null;
		return new NSWSDescriptor(namespace, values);
	}

	/**
	 * Create an instance of NSWSDescriptor object.
	 * @param namespace
	 * @param anIData
	 * @return the new descriptor, or null if anIData is null
	 */
	public static NSWSDescriptor create(Namespace namespace, IData anIData) {
		if (anIData == null) return null;
		return new NSWSDescriptor(namespace, anIData);
	}

	/**
	 * Returns string representation of this class instance
	 * @return nsName.toString()
	 */
	public String toString() {
		return getNSName().toString();
	}


	/**
     * @return true if this service descriptor is inbound
	 */
	public boolean isInbound() {
		return _inbound;
	}

	/**
	 * Marks this service descriptor as inbound
	 * @param inbound
	 */
	public void setInbound(boolean inbound) {
		_inbound = inbound;
	}

	/**
     * @return true if this service descriptor is WSI Compliant
	 */
	public boolean isWSI() {
		return _wsi;
	}

	/**
	 * @param WSI
	 */
	public void setWSI(boolean wsi) {
		_wsi = wsi;
	}

	/**
	 * getDefinitionName
	 * @return _definitionName instance of QName
	 */
	public QName getDefinitionName() {
		return _definitionName;
	}

	/**
	 * setDefinitionName
	 * @param name instance of QName
	 */
	public void setDefinitionName(QName name) {
		_definitionName = name;
	}

	/**
	 * getNamespaces
	 * @return ns namespaces as "prefix:uri" strings
	 */
	public String[] getNamespaces() {
		// Each entry is the prefix, a colon, then the URI. For example, prefix "tns" with URI
		// "urn:a:b" gives "tns:urn:a:b". toDefinition splits at the first colon, so colons inside
		// the URI survive.
		String[] ns = new String[_nsdecls.length];
		for (int i = 0; i < _nsdecls.length; ++i) {
			ns[i] = _nsdecls[i].getPrefixWm() + ":" + _nsdecls[i].getUri();
		}
		return ns;
	}

	/**
	 * getPersistedNSDecls
	 * @return _nsdecls instance of NamespaceDecl[]
	 */
	public NamespaceDecl[] getPersistedNSDecls() {
		return _nsdecls;
	}

	/**
	 * setNamespaces
	 * @param ns instance of String[]
	 */
	public void setNamespaces(String[] ns) {
		// An entry is read as a prefix, then "{", then the URI. Without "{", the whole entry goes
		// to the one-argument NamespaceDecl constructor. The array replaces all previous
		// declarations.
		_nsdecls = new NamespaceDecl[ns.length];
		for (int i = 0; i < ns.length; ++i) {
			int indx = ns[i].indexOf("{");
			if (indx > -1)
				_nsdecls[i] = new NamespaceDecl(Name.create(ns[i].substring(0, indx)), Name.create(ns[i].substring(indx + 1)));
			else
				_nsdecls[i] = new NamespaceDecl(Name.create(ns[i]));

			//handle namespaceChange
			if (_nsdecls[i].getUri().toString().equals(SOAP12_NAMESPACE)) {
				// Declaring either SOAP binding namespace also switches the descriptor's protocol.
				// When both appear, the later entry in the array decides.
				setSOAPProtocol("SOAP 1.2 Protocol");
			} else if (_nsdecls[i].getUri().toString().equals(SOAP_NAMESPACE)) {
				setSOAPProtocol("SOAP 1.1 Protocol");
			}
			//end of namespaceChange handling
		}
	}

	private void setNamespaces(HashMap<String, String> ns) {
		if (ns == null)
			return;

		_nsdecls = new NamespaceDecl[ns.size()];
		Iterator<String> iter = ns.keySet().iterator();
		int i = 0;
		String key = null;
		while (iter.hasNext()) {
			key = iter.next();
			_nsdecls[i++] = new NamespaceDecl(Name.create(ns.get(key)), Name.create(key));
		}
	}

	/**
	 * getMTOMThreshold
	 * @return _mtomThreshold instance of int
	 */
	public int getMTOMThreshold() {
		return _mtomThreshold;
	}

	/**
	 * setMTOMTHreshold
	 * @param mtomThreshold instance of int
	 */
	public void setMTOMTHreshold(int mtomThreshold) {
		_mtomThreshold = mtomThreshold;
	}

	/**
	 * isAttachmentEnabled
	 * @return _attachmentEnabled instance of boolean
	 */
	public boolean isAttachmentEnabled() {
		return _attachmentEnabled;
	}

	/**
	 * setAttachmentEnabled
	 * @param attachmentEnabled instance of boolean
	 */
	public void setAttachmentEnabled(boolean attachmentEnabled) {
		_attachmentEnabled = attachmentEnabled;
	}

	/**
	 * getSOAPProtocol
	 * @return _soapProtocol instance of String
	 */
	public String getSOAPProtocol() {
		// An unset protocol reads as SOAP 1.1, so getValues can persist null while callers still
		// see a concrete protocol.
		return (_soapProtocol != null ? _soapProtocol : DEFAULT_SOAP_PROTOCOL);
	}

	/**
	 * setSOAPProtocol
	 * @param soapProtocol instance of String
	 */
	public void setSOAPProtocol(String soapProtocol) {
		//verify passed in parameter soapProtocol
		if (soapProtocol.equals("SOAP 1.1 Protocol") || soapProtocol.equals("SOAP 1.2 Protocol")) {
			// Only the two exact strings are stored. Any other value throws a RuntimeException,
			// and the current protocol is left unchanged.
			_soapProtocol = soapProtocol;
		} else {
			throw new RuntimeException ("Invalid Protocol:" + soapProtocol);
		}
	}


	/**
	 * getTargetNamespace
	 * @return _targetNamespace instance of String
	 */
	public String getTargetNamespace() {
		return _targetNamespace;
	}

	/**
	 * Get the prefix for the TargetNamespace.
	 * @return default prefix conventionally used for definitions namespace
	 */
	private String getDefaultPrefix(){
		String df = null;
		String[] namespacenames = getNamespaces();
		for (int n=0; n<namespacenames.length; n++) {
			String prefix = "";
			String url = namespacenames[n];
			int indx = namespacenames[n].indexOf(":");
			if (indx>-1) {
				prefix = namespacenames[n].substring(0,indx);
				url = namespacenames[n].substring(indx+1);
			}
			if (url.equals(getTargetNamespace()) && !prefix.equals("")) {
				df = prefix;
				break;
			}
		}
		if (df == null)
			df = "tns";

		return df;
	}
	/**
	 * setTargetNamespace
	 * @param targetNamespace instance of String
	 */
	public void setTargetNamespace(String targetNamespace) {
		_targetNamespace = targetNamespace;
	}

	/**
	     * cause of a namespace change we need to update the namespace decl of the service descriptor's namespace decl's uri
	     *
	     * @param prefix
	     * @param uri
	     */
	    public void updateNamespaceDecl(String prefix, String uri){
		    // Only the first declaration whose local name equals the prefix gets the new URI, and
		    // it is changed in place. When no declaration matches, nothing is added.
		    for(int i=0; i< _nsdecls.length ; i++){
		    	if ((_nsdecls[i] != null) && (_nsdecls[i].getLocalName() != null) && _nsdecls[i].getLocalName().equals(prefix) ) {
		    	    	_nsdecls[i].setUri(Name.create(uri));
	                    //uri has been set so get out of here
		    	    	break;
		    	}
		    }
	    }


	/**
	 * getExternalWSDLURL
	 * @return _externalWSDLURL
	 */
	public String getExternalWSDLURL() {
		return _externalWSDLURL;
	}

	/**
	 * setExternalWSDLURL
	 * @param String externalWSDLURL
	 */
	public void setExternalWSDLURL(String externalWSDLURL) {
		_externalWSDLURL = externalWSDLURL;
	}

	/**
	 * getWSDLURL
	 * @return _wsdlURL instance of String
	 */
	public String getWSDLURL() {
		return _wsdlURL;
	}

	/**
	 * setWSDLURL
	 * @param wsdlURL instance of String
	 */
	public void setWSDLURL(String wsdlURL) {
		_wsdlURL = wsdlURL;
	}

	/**
	 * getExternalWSDL
	 * @return _externalWSDL instance of String
	 */
	public String getExternalWSDL() {
		return _externalWSDL;
	}

	/**
	 * setExternalWSDL
	 * @param wsdl instance of String
	 */
	public void setExternalWSDL(String wsdl) {
		_externalWSDL = wsdl;
	}

	/**
	 * getBinderList
	 * @return _binders.listIterator()
	 */
	public ListIterator<WSBinder> getBinderList() {
		// The iterator runs over the internal Vector itself, so calling remove or set on it
		// changes this descriptor's binders directly.
		return _binders.listIterator();
	}

	/**
	 * addBinder
	 * @param binder instance of WSBinder
	 * @return true if the binder add was successful
	 */
	public boolean addBinder(WSBinder binder) {
		// The back-reference is set before the binder is added. A binder that is already present
		// is added a second time, because Vector.add always returns true.
		binder.setWSD(this);
		return _binders.add(binder);
	}

	public boolean removeBinder(WSBinder binder) {
		// Only the first equal binder is removed. Operations it contributed stay in _operations.
		return _binders.remove(binder);
	}

	public void addOperation(WSOperation operation) {
		// The map entry is written inside the per-binder overload. With no binders, the operation
		// is dropped without a trace: no binder receives it and it is not registered in the map.
		if (operation == null || _binders == null || _binders.size() < 1) return;
		/*  Each WSB is updated with the operation w/ its default Soap Action   */
		Enumeration<WSBinder> binderList = _binders.elements();
		while (binderList.hasMoreElements()) {
			WSBinder wsb = binderList.nextElement();
			addOperation(wsb, operation, null);
		}
	}

	public 	void removeOperation(WSOperation operation) {
		// The same guard applies: with no binders the map entry is not removed either. Otherwise
		// every binder drops the operation before its name leaves the map.
		if (operation == null || _binders == null || _binders.size() < 1) return;

		Enumeration<WSBinder> binderList = _binders.elements();
		while (binderList.hasMoreElements()) {
			WSBinder wsb = binderList.nextElement();
			// remove the operation from each binder
			wsb.removeOperation(operation);
		}
		_operations.remove(operation.getOperationName());
	}

	public void addOperation(WSBinder binder, WSOperation operation, String soapAction) {
		if (binder == null || operation == null) return;

		// The binder is updated before the map. An operation with the same name as an existing one
		// replaces it in the map but keeps the earlier position in the iteration order.
		binder.addOperation(operation,  soapAction);
		_operations.put(operation.getOperationName(), operation);
	}

	public boolean removeOperation(WSBinder binder, WSOperation operation, String soapAction) {
		if (binder == null || operation == null) return false;

		binder.removeOperation(operation,  soapAction);
		// The operation stays in the map while some binder still maps an action to it. In that
		// case the method returns false.
		WSOperation existOperation = null;
		// The loop stops at the first binder that still resolves the operation's name. Only when
		// none does is the map entry removed.
		for (int b = 0; b < _binders.size() && existOperation == null; b++)
			existOperation = _binders.get(b).getOperation(operation.getOperationName());

		// operation is not shared, so remove the operation from the hashmap also
		if (existOperation==null) {
			_operations.remove(operation.getOperationName());
			return true;
		}

		return false;
	}

	/**
	 * Binders are searched in list order, and the first one that resolves the SOAP action supplies
	 * the operation. Null is returned when no binder matches or none exist.
	 */
	public WSOperation findOperation(String soapAction) {
	    if(_binders == null)
	        return null;

		Enumeration binders = _binders.elements();

		WSOperation op = null;
		while (binders.hasMoreElements()) {
			WSBinder binder = (WSBinder)binders.nextElement();
			op = binder.findOperation(soapAction);
			if (op != null)
				return op;
		}
		return null;
	}

	/**
	 * The same first-match rule as findOperation, but the binder itself is returned instead of the
	 * operation.
	 */
	public WSBinder findBinder(String  soapAction) {
	    if(_binders == null)
	        return null;

		Enumeration binders = _binders.elements();

		while (binders.hasMoreElements()) {
			WSBinder binder = (WSBinder)binders.nextElement();
			if (binder.findOperation(soapAction) != null)
				return binder;

		}
		return null;
	}
	/**
	 * getOperations
	 * @return instance of WSOperation[]
	 */
	public WSOperation[] getOperations() {
		// Returns a new array in map order. Changing the array does not change the descriptor.
		WSOperation[] wsOperations = new WSOperation[_operations.size()];
		_operations.values().toArray(wsOperations);
		return wsOperations;
	}

	public WSOperation getOperation(String operationName) {
		return _operations.get(operationName);
	}

	public void updateOperation(String oldOperationName, String newOperationName, WSOperation op) {


		if (oldOperationName == null || newOperationName == null || op == null)
			return;

		// Nothing changes when the old name is unknown. Only map values equal to the old name are
		// rewritten in each binder; the SOAP action keys stay. For example, an action mapped to
		// "opA" is mapped to "opB" after renaming "opA" to "opB".
		if ( _operations.containsKey(oldOperationName) ) {
			// The renamed operation moves to the end of the iteration order. The binders' actions
			// are pointed at the new name.
			_operations.remove(oldOperationName);
			_operations.put(newOperationName, op);
			for (int b = 0; b < _binders.size(); b++) {
				IDataCursor c = _binders.get(b).getOperationMap().getCursor();
				while (c.next())
					if (oldOperationName.equals(c.getValue())) c.setValue(newOperationName);
				// Each binder's cursor is released once its map has been scanned.
				c.destroy();
			}
		}
	}

	/**
	 * getBinders
	 * @return _binders instance of WSBinder[]
	 */
	public WSBinder[] getBinders() {
		// Returns a copy, so adding to or removing from the returned array does not change the
		// binder list.
		WSBinder[] wsBinder = new WSBinder[_binders.size()];
		_binders.copyInto(wsBinder);
		return wsBinder;
	}

	/**
	 * getBinder
	 * @param binderName instance of String
	 * @return wsb instance of WSBinder
	  */
	public WSBinder getBinder(String binderName) {
		// The first binder whose name equals the argument is returned. Null is returned for a null
		// name or when nothing matches.
		WSBinder wsb, wsBinder=null;

		if (_binders==null || binderName == null) return wsBinder;

		Enumeration<WSBinder> binderList = _binders.elements();
		while (binderList.hasMoreElements()) {
			wsb = binderList.nextElement();
			if (binderName.equals(wsb.getBinderName())) {
				wsBinder = wsb;
				break;
			}
		}
		return wsBinder;
	}

	/**
     * @return service descriptor values including child nodes values
	 */
	public Values getValues() {

		// Booleans are written as "true" or as null, so false flags leave no value behind. The
		// definition name is stored by local part only. A null binder or handler leaves a null
		// slot at its index.
		Values[] binderList = null;
//	 recursive values for WSBinders
		if (_binders != null) {
			binderList = new Values[_binders.size()];
			for (int i = 0; i < binderList.length; ++i) {
				WSBinder wsBinder = _binders.get(i);
				if (wsBinder != null)
					binderList[i] = wsBinder.getValues();
			}
		}

//	 recursive values for WSOperation
		Values[] operationList = null;
		if (_operations != null) {
			operationList = new Values[_operations.size()];

			int i=0;
			for (Iterator<WSOperation> opIterator = _operations.values().iterator(); opIterator.hasNext();++i) {
				WSOperation wsOperation = opIterator.next();
				operationList[i] = wsOperation.getValues();
			}
		}

		Values[] handlerList = null;
//	 recursive values for WSHandlers
		if (_handlers != null) {
			handlerList = new Values[_handlers.size()];
			for (int i = 0; i < handlerList.length; ++i) {
				WSHandler wsHandler = _handlers.get(i);
				if (wsHandler != null)
					handlerList[i] = wsHandler.getValues();
			}
		}

		Values nsvalues = new Values();
//	 recursive values for NamespaceDecls
		if (_nsdecls != null && _nsdecls.length > 0) {
			for (int i = 0; i < _nsdecls.length; ++i) {
				// Declarations become a prefix-to-URI map. Two declarations with the same prefix
				// collapse into one entry.
				nsvalues.put(_nsdecls[i].getPrefixWm().toString(),_nsdecls[i].getUri().toString());
			}
		}

		Object[][] o = {
				{KEY_WSD_INBOUND, (_inbound ? "true" : null)},
				{KEY_WSD_WSI, (_wsi ? "true" : null)},
				{KEY_WSD_SOAP_PROTOCOL, _soapProtocol},
				{KEY_WSD_TARGET_NAMESPACE, _targetNamespace},
				{KEY_WSD_DEFINITION_NAME, (_definitionName != null ? _definitionName.getLocalPart() : null)},
				{KEY_WSD_ATTACHMENT, (_attachmentEnabled ? "true" : null)},
				{KEY_WSD_MTOM_THRESHOLD, new Integer(_mtomThreshold)},
				{KEY_WSD_WSDL_URL, _wsdlURL},
				{KEY_WSD_EXTERNAL_WSDL_URL, _externalWSDLURL},
				{KEY_WSD_EXTERNAL_WSDL, _externalWSDL},
				{KEY_WSD_BINDERLIST, binderList},
				{KEY_WSD_OPERATIONLIST, operationList},
				{KEY_WSD_NAMESPACES, nsvalues},
				{KEY_WSD_HANDLERLIST, handlerList}

		};
		// The descriptor keys are merged onto the values that NSNode produces for the base node
		// fields.
		return super.getValues().copyFrom(new Values(o));
	}

	/**
     * setValues set the service descriptor values including child nodes values
     * @param values
	 */
	public void setValues(Values values) {
		// A null argument changes nothing. Otherwise every scalar field is assigned from the
		// values, including the ones whose key is missing.
		if (values == null)
			return;

		super.setValues(values);

		_inbound = values.getBoolean(KEY_WSD_INBOUND);
		_wsi = values.getBoolean(KEY_WSD_WSI);
		_soapProtocol = values.getString(KEY_WSD_SOAP_PROTOCOL);
		_targetNamespace = values.getString(KEY_WSD_TARGET_NAMESPACE);
		_attachmentEnabled = values.getBoolean(KEY_WSD_ATTACHMENT);
		_mtomThreshold = values.getInt(KEY_WSD_MTOM_THRESHOLD);
		_wsdlURL = values.getString(KEY_WSD_WSDL_URL);
		_externalWSDL = values.getString(KEY_WSD_EXTERNAL_WSDL);
		_externalWSDLURL = values.getString(KEY_WSD_EXTERNAL_WSDL_URL);

//	 recursive values for QName
		String defName = values.getString(KEY_WSD_DEFINITION_NAME);
		// The target namespace must be read first, because it becomes the QName's namespace. A
		// null target namespace is stored as the empty namespace URI by javax.xml.namespace.QName.
		if (defName != null)
			_definitionName = new QName(_targetNamespace, defName);

//	 recursive values for WSHandlers
		Object h = values.get(KEY_WSD_HANDLERLIST);

		// Handler, binder and operation lists may arrive as a Vector, an ArrayList or an IData[].
		// A missing entry gives an empty collection. Any other type leaves the current collection
		// as it was.
		if(h instanceof Vector || h == null )
			_handlers = this.createHandlers((Vector)h);
		else if(h instanceof IData[])
			_handlers = this.createHandlers((IData[])h);
		else if (h instanceof ArrayList)
			_handlers=this.createHandlers((ArrayList)h);

//	 recursive values for WSBinders
		Object f = values.get(KEY_WSD_BINDERLIST);

		if(f instanceof Vector || f == null )
			_binders = this.createBinders((Vector)f);
		else if(f instanceof ArrayList)
			_binders = this.createBinders((ArrayList)f);
		else if(f instanceof IData[])
		_binders = this.createBinders((IData[])f);

//	 recursive values for WSOperation

		Object o = values.get(KEY_WSD_OPERATIONLIST);

		if(o instanceof Vector || o == null )
			_operations = this.createOperations((Vector)o);
		else if(o instanceof ArrayList)
			_operations = this.createOperations((ArrayList)o);
		else if(o instanceof IData[])
		_operations = this.createOperations((IData[])o);

//	 recursive values for NamespaceDecls

		Object n = values.get(KEY_WSD_NAMESPACES);
		// The nested map is read back as prefix/URI pairs. Values are cast to String, so a
		// non-string value throws ClassCastException.
		if (n != null && n instanceof IData) {
			IDataCursor idc = ((IData)n).getCursor();
			Vector<NamespaceDecl> nsdecls = new Vector<NamespaceDecl>();
			while (idc.next()) {
				String key = idc.getKey();
				String value = (String)idc.getValue();
				nsdecls.add(new NamespaceDecl( Name.create(key), Name.create(value)));
			}

			if (nsdecls.size() > 0) {
				_nsdecls = new NamespaceDecl[nsdecls.size()];
				nsdecls.toArray(_nsdecls);
			}
		}
	}

	/*
	 * createHandlers will create and return an instance of Vector filled with handler objects contained in
	 * parameter idata array[]
	 * @param v instance of IData[]
	 * @return nv instance of Vector
	 */
	private Vector<WSHandler> createHandlers(IData[] v) {
		// Each entry is loaded into a blank WSHandler through setFromData. A null array gives an
		// empty vector.
		if (v == null)
			return new Vector<WSHandler>();

		Vector<WSHandler> nv = new Vector<WSHandler>(v.length);

		for (int i = 0; i < v.length; ++i) {
			WSHandler handler = new WSHandler(null, null, null, null, null);
			handler.setFromData(v[i]);
			if (handler != null)
				nv.add(handler);
		}
		return nv;
	}

	/*
	 * createHandlers will create and return an instance of Vector filled with handler objects contained in
	 * parameter ArrayList
	 * @param v instance of ArrayList
	 * @return nv instance of Vector
	 */
	private Vector<WSHandler> createHandlers(ArrayList v) {
		if (v == null)
			  return new Vector<WSHandler>();

		// Elements are cast to IData without a check, so an element of another type throws
		// ClassCastException. The Vector variant below works the same way.
		int vSize = v.size();
		Vector<WSHandler> nv = new Vector<WSHandler>(vSize);
		for (int i = 0; i < vSize; ++i) {
			 Object o = v.get(i);
			 WSHandler handler = new WSHandler(null, null, null, null, null);
			 handler.setFromData((IData)o);
			 if (handler != null)
			   nv.add(handler);
		  }
		  return nv; 	
	}
	/*
	 * createHandlers will create and return an instance of Vector filled with handler objects contained in
	 * parameter vector
	 * @param v instance of vector
	 * @return nv instance of Vector
	 */
	private Vector<WSHandler> createHandlers(Vector v) {
		if (v == null)
			return new Vector<WSHandler>();

		int vSize = v.size();
		Vector<WSHandler> nv = new Vector<WSHandler>(vSize);
		for (int i = 0; i < vSize; ++i) {
			Object o = v.get(i);
			WSHandler handler = new WSHandler(null, null, null, null, null);
			handler.setFromData((IData)o);
			if (handler != null)
				nv.add(handler);
		}
		return nv;
	}


	/*
	 * createBinders will create and return an instance of Vector filled with binder objects contained in
	 * parameter iData[]
	 * @param v instance of iData[]
	 * @return nv instance of Vector
	 */
	private Vector<WSBinder> createBinders(IData[] v) {
		// WSBinder.create may return null, and such entries are dropped. Each binder that is kept
		// gets its back-reference to this descriptor.
		if (v == null)
			return new Vector<WSBinder>();

		Vector<WSBinder> nv = new Vector<WSBinder>(v.length);

		for (int i = 0; i < v.length; ++i) {
			WSBinder binder = WSBinder.create(v[i], this.getNamespace());
			if (binder != null) {
				nv.add(binder);
				binder.setWSD(this);
			}
		}
		return nv;
	}

	/*
	 * createBinders will create and return an instance of Vector filled with binder objects contained in
	 * parameter vector
	 * @param v instance of vector
	 * @return nv instance of Vector
	 */
	private Vector<WSBinder> createBinders(Vector v) {
		if (v == null)
			return new Vector<WSBinder>();

		// Unlike the handler variants, elements that are not IData are skipped here without an
		// error.
		int vSize = v.size();
		Vector<WSBinder> nv = new Vector<WSBinder>(vSize);
		for (int i = 0; i < vSize; ++i) {
			Object o = v.get(i);
			WSBinder binder = null;
			if (o instanceof IData)
				binder = WSBinder.create((IData)o, this.getNamespace());
			if (binder != null) {
				nv.add(binder);
				binder.setWSD(this);
			}
		}
		return nv;
	}

	/*
	 * createBinders will create and return an instance of Vector filled with binder objects contained in
	 * parameter ArrayList
	 * @param v instance of ArrayList
	 * @return nv instance of Vector
	 */
	private Vector<WSBinder> createBinders(ArrayList v) {
		  if (v == null)
			  return new Vector<WSBinder>();

		  int vSize = v.size();
		  Vector<WSBinder> nv = new Vector<WSBinder>(vSize);
		  for (int i = 0; i < vSize; ++i) {
			 Object o = v.get(i);
			 WSBinder binder = null;
			 if (o instanceof IData)
				 binder = WSBinder.create((IData)o, this.getNamespace());
			 if (binder != null) {
				 nv.add(binder);
				 binder.setWSD(this);
			 }
		  }
		  return nv;
	}
	/*
	 * createOperation will create and return an instance of Map filled with Operation objects contained in
	 * parameter idata[]
	 * @param v instance of iData[]
	 * @return nv instance of Map
	 */
	private Map<String,WSOperation> createOperations(IData[] v) {
		  if (v == null)
			  return new LinkedHashMap<String,WSOperation>();

		  // Operations are keyed by name. A later entry with a name already seen replaces the
		  // earlier operation but keeps the earlier position in the order.
		  Map<String,WSOperation> nv = new LinkedHashMap<String,WSOperation>(v.length);

		  for (int i = 0; i < v.length; ++i) {
			WSOperation op = WSOperation.create(v[i], this.getNamespace());
			if (op != null)
				nv.put(op.getOperationName(), op);
		  }
		  return nv;
	}


	/*
	 * createOperation will create and return an instance of Map filled with Operation objects contained in
	 * parameter vector
	 * @param v instance of vector
	 * @return nv instance of Map
	 */
	private Map<String,WSOperation> createOperations(Vector v) {
		if (v == null)
			return new LinkedHashMap<String,WSOperation>();

		int vSize = v.size();
		// Null results and elements that are not IData are skipped, so the map can hold fewer
		// operations than the list had entries.
		Map<String,WSOperation> nv = new LinkedHashMap<String,WSOperation>(vSize);
		for (int i = 0; i < vSize; ++i) {
			Object o = v.get(i);
			WSOperation op = null;
			if (o instanceof IData)
			 	op = WSOperation.create((IData)o, this.getNamespace());
			if (op != null)
				nv.put(op.getOperationName(), op);
		}
		return nv;
	}

	/*
	 * createOperation will create and return an instance of Map filled with Operation objects contained in
	 * parameter ArrayList
	 * @param v instance of ArrayList
	 * @return nv instance of Map
	 */
	private Map<String,WSOperation> createOperations(ArrayList v) {
		  if (v == null)
			  return new LinkedHashMap<String,WSOperation>();

		  int vSize = v.size();
		  Map<String,WSOperation> nv = new LinkedHashMap<String,WSOperation>(vSize);
		  for (int i = 0; i < vSize; ++i) {
			 Object o = v.get(i);
			 WSOperation op = null;
			 if (o instanceof IData)
				 op = WSOperation.create((IData)o, this.getNamespace());
			 if (op != null)
				nv.put(op.getOperationName(), op);
		  }
		  return nv;
	}
	/**
	 * @returns IData object filled with service descriptor values including child nodes.
	 */
	public IData getAsData() {

		// Unlike getValues, flags are inserted as Boolean values, so false is written out rather
		// than left absent. Null fields are still inserted under their keys.
		IData values = super.getAsData();
		IDataCursor ic = values.getCursor();

		ic.insertAfter(KEY_WSD_INBOUND, _inbound);
		ic.insertAfter(KEY_WSD_WSI, _wsi);
		ic.insertAfter(KEY_WSD_SOAP_PROTOCOL, _soapProtocol);
		ic.insertAfter(KEY_WSD_TARGET_NAMESPACE, _targetNamespace);
		ic.insertAfter(KEY_WSD_ATTACHMENT, _attachmentEnabled);
		ic.insertAfter(KEY_WSD_MTOM_THRESHOLD, new Integer(_mtomThreshold));
		ic.insertAfter(KEY_WSD_WSDL_URL, _wsdlURL);
		ic.insertAfter(KEY_WSD_EXTERNAL_WSDL, _externalWSDL);
		ic.insertAfter(KEY_WSD_EXTERNAL_WSDL_URL, _externalWSDLURL);
		ic.insertAfter(KEY_WSD_DEFINITION_NAME, (_definitionName != null ? _definitionName.getLocalPart() : null));

//	 recursive values for WSHandlers
			IData[] handlerList = null;
			if (_handlers != null) {
				handlerList = new IData[_handlers.size()];
				for (int i = 0; i < handlerList.length; ++i) {
					WSHandler wsHandler = _handlers.get(i);
					if (wsHandler != null)
						handlerList[i] = wsHandler.getAsData();
				}
			}
			// The handler, binder and operation lists are written as IData arrays, which
			// setFromData accepts back through its IData[] branch.
			ic.insertAfter(KEY_WSD_HANDLERLIST, handlerList);

//	 recursive values for WSBinders
			IData[] binderList = null;
			if (_binders != null) {
			    binderList = new IData[_binders.size()];
			    for (int i = 0; i < binderList.length; ++i) {
			        WSBinder wsBinder = _binders.get(i);
			        if (wsBinder != null)
			            binderList[i] = wsBinder.getAsData();
			    }
			}
			ic.insertAfter(KEY_WSD_BINDERLIST, binderList);

//	 recursive values for WSOperation
			IData[] operationList = null;
			if (_operations != null) {
			    operationList = new IData[_operations.size()];

			    int i=0;
			    for (Iterator<WSOperation> opIterator = this._operations.values().iterator(); opIterator.hasNext();++i) {
			        WSOperation wsOperation = opIterator.next();
			        operationList[i] = wsOperation.getAsData();
			    }
			}
			ic.insertAfter(KEY_WSD_OPERATIONLIST, operationList);

//	 recursive values for NamespaceDecls
			IData nsvalues = IDataFactory.create(0);

			if (_nsdecls != null && _nsdecls.length > 0) {
			    IDataCursor nsidc = nsvalues.getCursor();
			    // The cursor is moved to the end first, so each declaration is appended after the
			    // previous one and the array order is kept.
			    nsidc.last();
			    for (int i = 0; i < _nsdecls.length; ++i) {
			        nsidc.insertAfter(_nsdecls[i].getPrefixWm().toString(), _nsdecls[i].getUri().toString());
			    }
			}
			ic.insertAfter(KEY_WSD_NAMESPACES, nsvalues);

			ic.destroy();

			return values;
	}
	/**
	 * setFromData
	 * Overriden method defined in IData interface
	 * @param values instance of IData
	 */
	public void setFromData(IData values) {
		// Unlike setValues, each scalar field changes only when its key is present, so missing
		// keys keep the current values.
		if (values == null) return;

		super.setFromData(values);

		IDataCursor ic = values.getCursor();

		if (ic.first(KEY_WSD_INBOUND))
			_inbound = IDataUtil.getBoolean(ic);
		if (ic.first(KEY_WSD_WSI))
			_wsi = IDataUtil.getBoolean(ic);
		if (ic.first(KEY_WSD_SOAP_PROTOCOL))
			_soapProtocol = IDataUtil.getString(ic);
		if (ic.first(KEY_WSD_TARGET_NAMESPACE))
			_targetNamespace = IDataUtil.getString(ic);
		if (ic.first(KEY_WSD_ATTACHMENT))
			_attachmentEnabled = IDataUtil.getBoolean(ic);
		if (ic.first(KEY_WSD_MTOM_THRESHOLD))
			_mtomThreshold = IDataUtil.getInt(ic);
		if (ic.first(KEY_WSD_WSDL_URL))
			_wsdlURL = IDataUtil.getString(ic);
		if (ic.first(KEY_WSD_EXTERNAL_WSDL))
			_externalWSDL = IDataUtil.getString(ic);
		if (ic.first(KEY_WSD_EXTERNAL_WSDL_URL))
			_externalWSDLURL = IDataUtil.getString(ic);
		// The definition name is rebuilt only when its value is not null, and it uses whatever
		// target namespace is set after the loop above.
		if (ic.first(KEY_WSD_DEFINITION_NAME) && ic.getValue() != null)
			_definitionName = new QName(_targetNamespace, IDataUtil.getString(ic));

//	 recursive values for WSHandlers

		Object h = IDataUtil.get(ic, KEY_WSD_HANDLERLIST);

		// The list fields follow setValues: a missing key resets the collection to empty, and an
		// unrecognised type keeps it.
		if(h instanceof Vector || h == null )
			_handlers = this.createHandlers((Vector)h);
		else if(h instanceof IData[])
			_handlers = this.createHandlers((IData[])h);
		else if (h instanceof ArrayList)
			_handlers=this.createHandlers((ArrayList)h);

//	 recursive values for WSBinders

		Object f = IDataUtil.get(ic, KEY_WSD_BINDERLIST);
		if(f instanceof Vector || f == null )
			_binders = this.createBinders((Vector)f);
		else if(f instanceof ArrayList)
			_binders = this.createBinders((ArrayList)f);
		else if(f instanceof IData[])
			_binders = this.createBinders((IData[])f);

//	 recursive values for WSOperation

		Object o = IDataUtil.get(ic, KEY_WSD_OPERATIONLIST);
		if(o instanceof Vector || o == null )
			_operations = this.createOperations((Vector)o);
		else if(o instanceof ArrayList)
			_operations = this.createOperations((ArrayList)o);
		else if(o instanceof IData[])
			_operations = this.createOperations((IData[])o);

//	 recursive values for NamespaceDecls

		Object n = IDataUtil.get(ic, KEY_WSD_NAMESPACES);
		if (n != null && n instanceof IData) {
			IDataCursor idc = ((IData)n).getCursor();
			Vector<NamespaceDecl> nsdecls = new Vector<NamespaceDecl>();
			while (idc.next()) {
				String key = idc.getKey();
				String value = (String)idc.getValue();
				nsdecls.add(new NamespaceDecl( Name.create(key), Name.create(value)));
			}

			if (nsdecls.size() > 0) {
				_nsdecls = new NamespaceDecl[nsdecls.size()];
				nsdecls.toArray(_nsdecls);
			}
		}
	}

	/**
	 * Get the QName for all headers for given operation name and in or out message
	 * @param operationname
	 * @param inbound
	 * @return Vector filled with objects of QName type
	 */
	public Vector<QName> getHeaderQNames(String operationname, boolean inbound){
		// Uses the request message when inbound is true and the response otherwise. An unknown
		// operation or a missing message gives an empty vector.
		Vector<QName> headers = new Vector<QName>();
		WSOperation operation = getOperation(operationname);
		if (operation != null) {
			WSMessage message = null;
			if (inbound)
				message = operation.getWSRequest();
			else
				message = operation.getWSResponse();
			if (message != null) {
				String[] headernames = message.getHeaderNames();
				for (int i=0; i<headernames.length; i++) {
					String headerlocalpart = headernames[i];
					String headernamespace = "";
					// Names of the form {namespace}local are split at the closing brace. For
					// example, "{urn:h}Auth" gives namespace "urn:h" and local part "Auth". A name
					// without a brace keeps the whole string as the local part, with an empty
					// namespace.
					int indx = headernames[i].indexOf("}");
					if (indx > -1) {
						headerlocalpart = headernames[i].substring(indx + 1);
						headernamespace = headernames[i].substring(1, indx);
					}
					headers.add(new QName(headernamespace,headerlocalpart));
				}
			}
		}
		return headers;
	}

	/**
	 *  field types, the indexes of which correspond to NSField.java
	 */
	private static final String[] fieldtypenames = {"anyType", "string", "record", "object", "recref"};

	/**
	 * Indexed by NSField.getJavaWrapperType, this maps Java wrapper kinds to XSD type local names.
	 * parseNSRecord uses it for object fields that have no special case.
	 */
	private static final String[] objecttypes = {"anyType", "boolean", "byte", "string", "double", "float", "int", "long", "short", "dateTime", "byte", "decimal", "integer"};

	/**
	 * Marks where formatMessageFragment inserts include and import elements in the schema buffer
	 * it is working on. It lives on the descriptor rather than in WSContext, so it always refers
	 * to the buffer touched most recently.
	 */
	private int _attributeindx = -1;


	/**
	 * writeWSDL
	 * Generate WSDL for this NSWebservicedescriptor
	 */

	public String writeWSDL() throws NSException {
		// One context serves the whole call. toDefinition fills it with prefixes, the
		// resolved-duplicates map and schema buffers, and the text passes below read those values
		// back.
		WSContext wsdc = new WSContext(this);


		String wsdl="";

		try {
			// The factory and extension registry are created here or in toDefinition.
			// createExtension uses them without checking, so one of those must run before it is
			// called on a fresh instance.
			if(_factory == null) _factory = WSDLFactory.newInstance();
			if(_extregistry == null) _extregistry = _factory.newPopulatedExtensionRegistry();

			WSDLWriter writer = _factory.newWSDLWriter();

			// The definition is written into memory and decoded as UTF-8 before the text passes
			// run.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Definition definition = this.toDefinition(wsdc);
			writer.writeWSDL(definition, baos);
			wsdl = baos.toString("UTF-8");
			definition = null;
		} catch (WSDLException we) {
			// Both WSDL errors and any other failure are rethrown as the same NSException,
			// carrying the node name and the cause's message.
			throw new NSException(NSWebsvcExceptionBundle.class, NSWebsvcExceptionBundle.WSDL_GENERATION_EXCEPTION, "",
					new Object[] {getNSName().getNodeName().toString(), we.getMessage()}  );
		} catch (Exception e) {
			throw new NSException(NSWebsvcExceptionBundle.class, NSWebsvcExceptionBundle.WSDL_GENERATION_EXCEPTION, "",
					new Object[] {getNSName().getNodeName().toString(), e.getLocalizedMessage()}  );
		}

		// Header role and mustUnderstand attributes are added before any merge. That step returns
		// its input unchanged when the text cannot be parsed.
		wsdl = setSoapHeaderAttrbiutesInWSDL(wsdl, _wsdlURL);

		// Only WSDL-first and consumer descriptors merge the generated text with the stored
		// external WSDL. Provider descriptors keep the generated text.
		if(getWSDType() == TYPE_WSDL_FIRST || getWSDType() == TYPE_CONSUMER){
			WsdlMerger wsdlMerger = new WsdlMerger();
			wsdl = wsdlMerger.mergeWSDL(wsdl, _externalWSDL, _wsdlURL, _externalWSDLURL, getWSDType());
		}

		// replace the prefix of message references with the TNS prefix
		int indx=0;
		// Each message attribute value loses whatever comes before its first colon, and the TNS
		// prefix takes its place. For example, message="ns2:getFoo" with TNS prefix "tns" becomes
		// message="tns:getFoo". A value that reaches its closing quote without a colon is left
		// alone.
		while (indx < wsdl.length()) {
			indx = wsdl.indexOf("message=", indx);
			if (indx > -1) {
				// Nine characters skip the text message=" up to the start of the value.
				int start = indx + 9;
				indx += 9;
				while(indx < wsdl.length())  {
					if (wsdl.charAt(indx) == '"')
						break;
					if (wsdl.charAt(indx) == ':') {
						String tnsPrefix = wsdc.getTNSPrefix();
						wsdl = wsdl.substring(0,start) + tnsPrefix + wsdl.substring(indx);
						indx = wsdl.indexOf("message=", start);
						if (indx == -1)
							indx = wsdl.length();
						break;
					}
					indx++;
				}
			} else {
				break;
			}
		}

		WSBinder[] binders = this.getBinders();

		if (binders != null && binders.length > 0) {
			// A binder counts as encoded when its use is anything other than exactly "literal",
			// including null. The array rewrite and the import removal below both depend on this
			// flag.
			boolean hasEncodedBinding = false;

			for(int i=0;i<binders.length;i++){
				if(!"literal".equals(binders[i].getBindingUse())){
					hasEncodedBinding = true;
					break;
				}
			}

			// Every SOAP_ENC:Array restriction found in the text is rewritten. The enclosing
			// complexType body becomes a plain sequence of repeated item elements, which literal
			// bindings can use.
			indx = 0;
			String xsdprefix = wsdc.getPrefix(XSD_NAMESPACE);
			String soapEncPrefix = "SOAP_ENC";
			String wsdlPrefix = wsdc.getPrefix(WSDL_NAMESPACE);
			while (indx < wsdl.length()) {
				indx = wsdl.indexOf(soapEncPrefix + ":Array", indx);
				if (indx > -1) {
					// The complexType that contains the array reference is found as the last
					// opening complexType tag before it.
					int start = wsdl.substring(0, indx).lastIndexOf("<" + xsdprefix +":complexType");
					if (start > -1) {
						// With encoded bindings, the whole original definition is kept so that a
						// renamed ENC copy of it can follow the literal one. Definitions already
						// named ArrayOfENC or TableOfENC are such copies, and they are stepped
						// over.
						String orgDef = "";
						if(hasEncodedBinding){
							int complexTypeEnd = wsdl.substring(indx).indexOf("</"+xsdprefix+":complexType");
							orgDef = wsdl.substring(start, indx + complexTypeEnd);
							orgDef += "</" + xsdprefix +":complexType>";
							if(orgDef.startsWith("<" + xsdprefix +":complexType name=\"ArrayOfENC") ||
							   orgDef.startsWith("<" + xsdprefix +":complexType name=\"TableOfENC")) {
								indx = wsdl.indexOf(orgDef) + orgDef.length();
								continue;
							}
						}

						// The first quoted value after the tag's start is taken as the complexType
						// name.
						int namestart = wsdl.indexOf("\"", start);
						int nameend = wsdl.indexOf("\"", namestart + 1);
						int end = wsdl.indexOf(">", start);
						// The end of the opening tag also takes in one following newline, so the
						// new content starts on a fresh line.
						if(wsdl.charAt(end+1)=='\n') end++;
						//the following will give the real data type that was present in the
						//previous declaration of the above element
						//otherwise, we will default it to string
						String realtype="";

						//<xsd:complexContent>  its end </xsd:complexContent>
						//          <wsdl:arrayType
						String ccend = "</" + xsdprefix +":complexContent";
						// The text replaced runs from just after the opening tag to the end of the
						// complexContent close tag. Without such a close tag, the whole rewrite
						// stops.
						int complexcontent = wsdl.indexOf(ccend, end);
						int complexcontentEnd = wsdl.indexOf(">", complexcontent);

						if (complexcontent > -1 && complexcontentEnd > -1) {
							String cc = wsdl.substring(end+1, complexcontentEnd + 1);
							int typeindx = cc.indexOf(wsdlPrefix +":arrayType");
							typeindx = cc.indexOf("\"", typeindx);
							if (typeindx > -1) {
								// The arrayType attribute value is taken and trailing "[]" pairs
								// are stripped. For example, "xsd:string[][]" becomes
								// "xsd:string", while "xsd:string[,]" keeps its "[,]" for the
								// two-dimensional case.
								int closequote = cc.indexOf("\"", typeindx +1);
								if (closequote > -1) {
									realtype = cc.substring(typeindx+1, closequote);
								}
								while (realtype.endsWith("[]"))
									realtype = realtype.substring(0, realtype.length()-2);
							}
						} else {
							break;
						}
						String newdef = null;

						// A two-dimensional array becomes an unbounded element holding its own
						// unbounded item sequence. The item type is the element type with "[,]"
						// removed.
						if (realtype.endsWith("[,]")) {
							realtype = realtype.substring(0, realtype.length()-3);

							String arrayname = wsdl.substring(namestart+1, nameend);

							// The outer element name is "Array" followed by the type name after
							// its first five characters. For example, "TableOfstring" gives
							// "ArrayOfstring", and its items are named "ArrayOfstringItem".
							arrayname = "Array" + wsdl.substring(namestart+6, nameend);

							newdef =
									"<" + xsdprefix +":sequence>\n" +
											"\t\t\t<" + xsdprefix +":element name=\"" + arrayname + "\" maxOccurs=\"unbounded\">\n"  +
											"<" + xsdprefix +":complexType>\n" +
											"<" + xsdprefix +":sequence>\n" +

											"<" + xsdprefix +":element name=\"" + arrayname + "Item\"" +
											" type=\"" + realtype + "\"" +
											" maxOccurs=\"unbounded\"" + "/>" +
											"</" + xsdprefix +":sequence>\n" +
											"</" + xsdprefix +":complexType>\n" + "</" + xsdprefix +":element>\n" +
											"\t\t</" + xsdprefix +":sequence>";
						}
						else {
							// A one-dimensional array becomes a single unbounded element named
							// after the type plus "Item". For example, ArrayOfstring holds
							// ArrayOfstringItem elements of the item type.
							String arrayTypeName = wsdl.substring(namestart+1, nameend);
							//wsdns1 resolution
							String realTypePrefix = "";
							String realTypeLocalName = "";
							// A non-XSD item type has its prefix resolved through the persisted
							// declarations. If the context's resolved-duplicates map holds that
							// type, its original local name replaces the current one inside the
							// item element name.
							int realTypePrefixIndex = realtype.indexOf(':');
							if (realTypePrefixIndex > 0) {
								realTypePrefix = realtype.substring(0, realTypePrefixIndex);
								realTypeLocalName = realtype.substring(realTypePrefixIndex + 1);
							}
							if (realTypePrefix != null && !realTypePrefix.equals(xsdprefix)) {
								String realTypeNamespace = null;
								for (int i = 0; i < _nsdecls.length; ++i) {
									if (realTypePrefix.equals(_nsdecls[i].getPrefixWm().toString())) {
										realTypeNamespace = _nsdecls[i].getUri().toString();
										break;
									}
								}
								com.wm.util.QName realTypeQName = com.wm.util.QName.create(realTypeNamespace, realTypeLocalName);
								HashMap<com.wm.util.QName, com.wm.util.QName> duplicatesResolved = wsdc.getDuplicatesResolved();
								if (duplicatesResolved != null && duplicatesResolved.containsKey(realTypeQName)) {
									String originalTypeName = duplicatesResolved.get(realTypeQName).getNCName();
									arrayTypeName = arrayTypeName.replace(realTypeLocalName, originalTypeName);
								}
							}
							// end of wsdns1 resolution
							newdef =
									"<" + xsdprefix +":sequence>\n" +
											"\t\t\t<" + xsdprefix +":element name=\"" + arrayTypeName + "Item\" type=\"" + realtype + "\" maxOccurs=\"unbounded\"/>\n" +
											"\t\t</" + xsdprefix +":sequence>\n";
						}

						// With encoded bindings, the literal definition keeps the original name
						// and the original text follows as an ArrayOfENC or TableOfENC copy. The
						// ENCENC replacements stop a name that already had ENC from getting it
						// twice.
						if(hasEncodedBinding){
							String cTEnd = "</"+xsdprefix+":complexType>";

							orgDef = orgDef.replaceAll("<" + xsdprefix +":complexType name=\"ArrayOf", "<" + xsdprefix +":complexType name=\"ArrayOfENC");
							orgDef = orgDef.replaceAll("<" + xsdprefix +":complexType name=\"TableOf", "<" + xsdprefix +":complexType name=\"TableOfENC");

							orgDef = orgDef.replaceAll("<" + xsdprefix +":complexType name=\"ArrayOfENCENC", "<" + xsdprefix +":complexType name=\"ArrayOfENC");
							orgDef = orgDef.replaceAll("<" + xsdprefix +":complexType name=\"TableOfENCENC", "<" + xsdprefix +":complexType name=\"TableOfENC");

							// The rest of the text loses its first closing complexType tag,
							// because that tag belonged to the original definition, which now
							// closes inside the copy. The search then resumes after the copy.
							String wsdlStartPart = wsdl.substring(0,end + 1);
							String wsdlEndPart = wsdl.substring(complexcontentEnd + 1);
							wsdlEndPart = wsdlEndPart.replaceFirst(cTEnd, "");

							wsdl = wsdlStartPart +  newdef + cTEnd + "\n" + orgDef + wsdlEndPart;
							indx = wsdl.indexOf(orgDef) + orgDef.length();
							continue;
						}

						// Literal-only case: the complexContent block is replaced in place, and
						// the original closing complexType tag stays.
						wsdl = wsdl.substring(0,end + 1) + newdef + wsdl.substring(complexcontentEnd + 1);
					} else {
						break;
					}
				} else {
					break;
				}

			}

			//fix arrays references
			if(hasEncodedBinding && (wsdl.indexOf("name=\"ArrayOfENC") > -1 || wsdl.indexOf("name=\"TableOfENC") > -1)){
				// This renaming runs only when at least one ENC copy exists in the text.
				String tnsPrefix = wsdc.getTNSPrefix();
			    // References to array and table types are moved to the ENC names so that encoded
			    // bindings use the encoded copies, when such copies were made. The ENCENC collapse
			    // keeps references already using ENC from being doubled.
			    wsdl = wsdl.replaceAll("type=\""+tnsPrefix+":ArrayOf", "type=\""+tnsPrefix+":ArrayOfENC");
			    wsdl = wsdl.replaceAll("type=\""+tnsPrefix+":TableOf", "type=\""+tnsPrefix+":TableOfENC");

			    wsdl = wsdl.replaceAll("type=\""+tnsPrefix+":ArrayOfENCENC", "type=\""+tnsPrefix+":ArrayOfENC");
			    wsdl = wsdl.replaceAll("type=\""+tnsPrefix+":TableOfENCENC", "type=\""+tnsPrefix+":TableOfENC");
			}

			if(!hasEncodedBinding){
			  //remove the soap encoding import when no binding is encoded
			  int importIndex = wsdl.indexOf("<" + xsdprefix + ":import");
			  while(importIndex > -1){
			    // Import elements are assumed to end with "/>". An import without one ends the
			    // scan. Only imports that name the SOAP encoding namespace are cut.
			    int endTagIndex = wsdl.indexOf("/>",importIndex);
			    if(endTagIndex > -1){
			      String importPart = wsdl.substring(importIndex,endTagIndex);
			      if(importPart.indexOf("\"http://schemas.xmlsoap.org/soap/encoding/\"") > -1){
			        wsdl = wsdl.substring(0, importIndex) + wsdl.substring(endTagIndex + 2);
			      }
			      importIndex = wsdl.indexOf("<" + xsdprefix + ":import",endTagIndex);
			    } else {
			      importIndex = -1;
			    }
			  }
			}
		}


		// Caching the context's namespaces lets getNamespaceMap answer without generating the WSDL
		// again.
		_namespaces = wsdc.getNamespaces();
		wsdlWrittenOnce = true;
		return wsdl;
	}

	/**
	 * Built once and shared by every descriptor. It supplies the wsdl and xsd prefixes to the XQL
	 * queries over generated WSDL text.
	 */
	private static Values nsDecls = null;

	/**
	 * A run of tab characters. formatNSRecord takes its first tabs+1 characters as indentation, so
	 * the depth passed there must stay below the run's length.
	 */
	private static final String tabstring = "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";

	static final String WATT_CHECK_ACLS_INTERNALLY = "watt.server.checkAclsInternally";

	/**
	 * getNSDecls
	 * @return nsDecls instance Values
	 */
	public static synchronized Values getNSDecls() {
		// The synchronized getter makes sure only one thread builds the shared map.
		if (nsDecls == null) {
			nsDecls = new Values();
			nsDecls.put(NSWSDescriptor.WSDL_NAMESPACE_PREFIX, Name.create(WSDL_NAMESPACE));
			nsDecls.put(NSWSDescriptor.XSD_NAMESPACE_PREFIX, Name.create(XSD_NAMESPACE));
			nsDecls.put("xml", Name.create("http://www.w3.org/XML/1998/namespace"));
			nsDecls.put("xsi", Name.create("http://www.w3.org/2001/XMLSchema-instance"));
		}
		return nsDecls;
	}

	/**
	 * fixPrefixes
	 * @param wsdl instance of String
	 * @param fragment text after which the attribute is searched
	 * @param targetAttribute attribute whose value prefix is replaced
	 * @param updateValue replacement for the prefix
	 * @return wsdl instance of String
	 */
	private String fixPrefixes(String wsdl, String fragment, String targetAttribute, String updateValue) {
		int indx = 0;
		while (indx < wsdl.length()) {
			indx = wsdl.indexOf(fragment, indx);
			if (indx > -1) {
				// find the next targetAttribute
				indx = wsdl.indexOf(targetAttribute, indx);
				if (indx > -1) {
					int start = indx + targetAttribute.length() + 1;
					indx += targetAttribute.length() + 1;

					while(indx < wsdl.length())  {
						if (wsdl.charAt(indx) == '"')
							break;
						if (wsdl.charAt(indx) == ':') {
							wsdl = wsdl.substring(0,start) + updateValue + wsdl.substring(indx + 1);
							indx = wsdl.indexOf(fragment, start);
							if (indx == -1)
								indx = wsdl.length();
							break;
						}
						indx++;
					}
				}  else {
					break;
				}
			} else {
				break;
			}
		}
		return wsdl;
	}

	/**
	 * toDefinition
	 * @return definition instance of Definition
	 */
	public Definition toDefinition() throws WSDLException {
		// Uses a fresh context, so prefixes and schema buffers from this call are not visible to
		// later calls.
		return this.toDefinition(new WSContext(this));
	}

	public Definition toDefinition(WSContext wsdc) throws WSDLException {

		// The factory and registry are kept on the descriptor. createExtension and
		// createSchemaElement read the registry, so this method or writeWSDL must run before they
		// do.
		if(_factory == null) _factory = WSDLFactory.newInstance();
		if(_extregistry == null) _extregistry = _factory.newPopulatedExtensionRegistry();
		Definition definition = _factory.newDefinition();

		// The definition is named only when a definition name is set. Its namespace is always the
		// current target namespace.
		definition.setQName(getDefinitionName() != null ? new QName(getTargetNamespace(), getDefinitionName().getLocalPart()) : null);

		definition.setTargetNamespace(_targetNamespace);

		String[] namespacenames = getNamespaces();
		for (int n=0; n<namespacenames.length; n++) {

			String prefix = "";
			String url = namespacenames[n];
			int indx = namespacenames[n].indexOf(":");
			// Each persisted declaration is split at its first colon into prefix and URI. Both the
			// Definition and the context learn the pair, so later prefix lookups match the
			// declared namespaces. An entry without a colon binds the empty prefix.
			if (indx>-1) {
				prefix = namespacenames[n].substring(0,indx);
				url = namespacenames[n].substring(indx+1);
			}

			definition.addNamespace(prefix, url);

			wsdc.putPrefix(url, prefix);
		}

		// change to iterate through the operations to form an array of records
		ArrayList allrecords = new ArrayList();
		ArrayList allrecordnames = new ArrayList();

		WSOperation[] operations = getOperations();
		for (int op=0; op<operations.length; op++) {
			Vector records = operations[op].getAllRecordsForOperation(getWSDType());
			// The vector returned for the operation is emptied while its records are consumed.
			while (records.size() > 0) {
				NSRecord nsRec = (NSRecord)records.remove(0);
				// A record's namespace starts as the target namespace. A record XML namespace
				// overrides it, and a universal name overrides both and also supplies the local
				// name.
				String tns = getTargetNamespace();
				String localname = nsRec.getName();
				Name name = nsRec.getXmlNamespace();
				if (name!=null)
					tns = name.toString();
				com.wm.util.QName qn = nsRec.getUniversalName();
				if (qn != null) {
					tns = qn.getNamespace();
					localname = qn.getNCName();
				}

				qn = com.wm.util.QName.create(tns, localname);
				Message msg = Message.create(qn, null);
				msg.setNSRecord(nsRec);
				msg.setTypeNameURI(tns);
				msg.setUseSoapRpc(true);

				// Every message is marked RPC. It is also marked literal only when no binder is
				// encoded.
				if (!hasEncodedBinding()) {
					msg.setUseSoapLiteral(true);
				}

				Vector<Message> msgvector = null;
				if (allrecordnames.indexOf(tns) > -1) {
					msgvector = (Vector)allrecords.get(allrecordnames.indexOf(tns));
				} else {
					msgvector = new Vector<Message>();
					allrecords.add(msgvector);
					allrecordnames.add(tns);
				}
				msgvector.add(msg);
			}
		}

		// Each namespace group gets its own generator run over a WSD that holds only messages. Any
		// exception in this block is swallowed, so a failing group adds no schemas.
		for (int n=0; n<allrecords.size(); n++) {

			Vector<Message> msgvector = (Vector<Message>)allrecords.get(n);
			Message[] msgs = new Message[msgvector.size()];
			msgs = msgvector.toArray(msgs);

			try {
				WSD oldwsd = WSD.create(new Service[0],new Binding[0],msgs,new Folder[0],new ExtendedElement[0], this.getDefinitionName().getLocalPart(), this.getTargetNamespace());
				// The WSD is stored under its namespace, so that parseNSRecord and resolveType can
				// later find the generated message for a part.
				wsdc.putOldWSD((String)allrecordnames.get(n),oldwsd);

				IData generated = new WSDGenerator().generate(oldwsd,this,true);

				// Replaced for every group, so after the loop the context holds the map from the
				// last group that reached this point.
				wsdc.setDuplicatesResolved((HashMap)IDataUtil.get(generated.getCursor(), "DUPLICATES_RESOLVED"));

				String generatedwsdl = IDataUtil.getString(generated.getCursor(), "source");

				// The generator's output is searched for its literal "<wsdl:types>" and
				// "xsd:schema" tags. Schemas are cut out one at a time and their xsd: tags are
				// retagged with the prefix this descriptor uses for XSD.
				int start = generatedwsdl.indexOf("<wsdl:types>");
				int end = generatedwsdl.indexOf("</wsdl:types>");
				if (start > -1 && end > -1) {
					String xsdprefix = wsdc.getPrefix(XSD_NAMESPACE);
					String defaultTag = "xsd:schema";
					String usedTag = xsdprefix + ":schema";

					// Schemas are cut out one at a time at each closing schema tag, and the loop
					// stops at the first schema without one.
					String schemas = generatedwsdl.substring(start+"<wsdl:types>".length(), end).trim();
					while (schemas.length() > 0) {
						String endtag = "</" + defaultTag + ">";
						end = schemas.indexOf(endtag);
						if (end > -1) {
							String schemastring = schemas.substring(0,end);

							if (!defaultTag.equals(usedTag)) {
								schemastring = schemastring.replace("<xsd:", "<" + xsdprefix + ":").replace("</xsd:", "</" + xsdprefix + ":");
							}

							// Each schema is stored in the context under its own target namespace.
							// A later schema with the same namespace replaces the earlier buffer.
							int tnsindx = schemastring.indexOf("targetNamespace=\"");
							if (tnsindx > -1) {
								String tnsstring = schemastring.substring(tnsindx+"targetNamespace=\"".length(),
										schemastring.indexOf("\"", tnsindx+"targetNamespace=\"".length()));

								wsdc.getSchemastringBuffers().put(tnsstring, new StringBuffer(schemastring));

								if (!tnsstring.equals(_targetNamespace)) {

									// For a foreign namespace, the opening schema tag is scanned
									// for other places where that namespace string appears, which
									// are its xmlns declarations. The prefix used for it in the
									// WSDL comes from the context when it has one, and otherwise a
									// new one is made.
									int openTagEnd = schemastring.indexOf(">");
									int curindx = 0;
									while (curindx < openTagEnd) {
										int nsindx = schemastring.substring(curindx, openTagEnd).indexOf(tnsstring);
										if (nsindx == -1)
											break;
										if (curindx+nsindx != tnsindx+"targetNamespace=\"".length()) {

											String prefix = schemastring.substring(curindx,curindx+nsindx-2);
											if (wsdc.getPrefix(tnsstring) != null) {
												prefix = wsdc.getPrefix(tnsstring);
												if (definition.getNamespace(prefix) == null) {
													definition.addNamespace(prefix,tnsstring);
												}
											} else { //add the new prefix
												// Tries HDR1, HDR2 and so on, stopping at the first
												// prefix that is free or already bound to this
												// namespace. For example, with HDR1 bound elsewhere
												// and HDR2 free, HDR2 is declared.
												String newprefix = "HDR";
												int i = 1;

												String existingNS = definition.getNamespace(newprefix + i);

												while (existingNS != null && !tnsstring.equals(existingNS)) {
													i++;
													existingNS = definition.getNamespace(newprefix + i);
												}

												if (existingNS == null) {
													newprefix = newprefix + i;
													definition.addNamespace(newprefix, tnsstring);
												}

												wsdc.putPrefix(tnsstring, newprefix);
											}
										}
										curindx += nsindx + 1;
									}
								}
							}

						} else {
							break;
						}

						schemas = schemas.substring(end + endtag.length());
					}
				}
			} catch(Exception ex) {
				if (debug) {
					ex.printStackTrace();
				}
			}
		}

		// Makes sure the target namespace always has a schema buffer, with an already closed
		// opening tag. Later include and import elements for that buffer are inserted right after
		// that tag.
		String xsdprefix = wsdc.getPrefix(XSD_NAMESPACE);
		if (wsdc.getSchemastringBuffers().get(_targetNamespace) == null) {
			StringBuffer schemastring = new StringBuffer("<" + xsdprefix + ":schema  targetNamespace=\"" + _targetNamespace  + "\">\n");
			wsdc.getSchemastringBuffers().put(_targetNamespace, schemastring);
			_attributeindx = schemastring.length();
		}

		javax.wsdl.Service service = definition.createService();

		service.setQName(new QName(getTargetNamespace(), getNSName().getNodeName().toString()));

		// The descriptor's protocol is switched to each binder's protocol while that binder builds
		// its bindings, because createExtension reads it. The original protocol is restored after
		// the loop.
		String originalSOAPProtocol = getSOAPProtocol();

		WSBinder[] binders = getBinders();
		for (int b=0;b<binders.length;b++) {
			setSOAPProtocol(binders[b].getSOAPProtocol());
			// Style and use are cut to three letters each. For example, "document" with "literal"
			// gives "doclit", and "rpc" with "encoded" gives "rpcenc"; parseNSRecord compares
			// these codes.
			wsdc.setBinderStyleAndUse(binders[b].getBindingStyle().substring(0, 3) + binders[b].getBindingUse().substring(0, 3));
			binders[b].toDefinition(definition, service, null, this, wsdc);
		}

		setSOAPProtocol(originalSOAPProtocol);

		definition.addService(service);

		Types types = definition.createTypes();

		// Every buffer in the context becomes a schema, including the ones binders added through
		// formatMessageFragment. Types are attached only when at least one schema survives.
		Iterator iter = wsdc.getSchemastringBuffers().keySet().iterator();
		while (iter.hasNext()) {
			createSchemaElement(types, wsdc.getSchemastringBuffers().get(iter.next()), wsdc);
		}

		List schemaslist = types.getExtensibilityElements();
		if (schemaslist!=null && schemaslist.size()>0) {
			definition.setTypes(types);
		}

		return definition;
	}

	private void createSchemaElement(Types types, StringBuffer sb, WSContext wsdc) {
		// The closing tag is appended to the context's own buffer, so the buffer is complete only
		// after this call.
		sb.append("\t</" + wsdc.getPrefix(XSD_NAMESPACE) + ":schema>");

		Schema schema=null;
		try {

			schema = (Schema) _extregistry.createExtension(Types.class,new QName(XSD_NAMESPACE,"schema"));
			Document doc = new Document(sb.toString(),null,"UTF-8",false,true);
			// The XSD prefix is declared on the document before loading, because the buffer text
			// uses that prefix without declaring it.
			doc.assignNamespaceDecl(new NamespaceDecl(Name.create(wsdc.getPrefix(XSD_NAMESPACE)), Name.create(XSD_NAMESPACE)));

			doc.completeLoad();

			ElementNode schemanode = (ElementNode)doc.getFirstElement();

			if (schemanode != null) {
				boolean atleastone = false;
				Node child = schemanode.getFirstChildWm();
				while (child != null) {
					if (child instanceof ElementNode) {
						atleastone = true;
						break;
					}
					child = child.getNextSiblingWm();
				}

				// A schema without a single child element is dropped and never added to the types.
				if (!atleastone)
					return;
			}

			schema.setElement(schemanode);
			types.addExtensibilityElement(schema);

		} catch (WMDocumentException wde) {
			if (debug)
				wde.printStackTrace();
		} catch (IOException ioe) {
			if (debug)
				ioe.printStackTrace();
		} catch (WSDLException wsdle) {
			if (debug)
				wsdle.printStackTrace();
		}
	}

	/**
	 * Fetch NamespaceMap
	 * @return NamespaceMap instances of Map
	 */
	public HashMap getNamespaceMap() {

		// When no cached map exists, a full writeWSDL runs only to fill it. If that fails, a
		// URI-to-prefix map is built from the persisted declarations and returned without being
		// cached, so the next call tries the generation again.
		if (_namespaces != null)
			return _namespaces;

		if (_namespaces == null) {
			try {
				// Generate the WSDL for the WebService Descriptor
				writeWSDL();
			} catch (Throwable ex) {
				HashMap<String, String> namespaces = new HashMap<String, String>();
				NamespaceDecl[] nsdecls = getPersistedNSDecls();
				for (int i = 0; i < nsdecls.length; ++i) {
					namespaces.put(nsdecls[i].getUri().toString(), nsdecls[i].getPrefixWm().toString());
				}
				return namespaces;
			}
		}

		return _namespaces;
	}

	/**
	 * Format the message's content to WSDL
	 */
	public void formatMessageFragment(WSElement element, String msgname) {
		// A fresh context means the duplicate-element checks below cannot see other fragments.
		formatMessageFragment(element, msgname, new WSContext(this));
	}

	/**
	 * Format the message's content to WSDL
	 */
	public void formatMessageFragment(WSElement element, String msgname, WSContext wsdc) {
		StringBuffer sb = null;
		String targetns = null;
		String xsdNS = wsdc.getPrefix(XSD_NAMESPACE);
		int xmlnsindex = -1;
		if (element != null) {
			String elementname = element.getName();
			// Each element name is formatted at most once per context, so a message shared by
			// several operations gets only one schema entry.
			if (wsdc.getSchemasFormatted().contains(elementname)) {
				return;
			} else {
				wsdc.getSchemasFormatted().add(elementname);
			}
			targetns = resolveTargetNamespace(element);
			sb = wsdc.getSchemastringBuffers().get(targetns);

			// A new buffer's opening tag is left unclosed on purpose. At the end, the xmlns
			// declaration and ">" are inserted at xmlnsindex, ahead of any include or import
			// inserted at the same spot. For an existing buffer, inserts go right after its first
			// ">".
			if (sb == null) {
				sb = new StringBuffer("<" + xsdNS + ":schema  targetNamespace=\"" + targetns + "\"");
				xmlnsindex = sb.length();
				_attributeindx = sb.length();
				wsdc.getSchemastringBuffers().put(targetns, sb);
			} else {
				_attributeindx = sb.toString().indexOf(">") + 1;
			}

			// An owner type of 0 marks an element from an external schema, given as
			// {namespace}local. Its namespace is included when it equals the buffer's namespace
			// and imported otherwise, once per context. No element declaration is written for it.
			if (element.get_nsOwnerType() == 0) {
				String xsdURL = element.getSchemaURL();
				String xsdElement = element.getSchemaElement();
				String elementNamespace = null;
				String elementName = null;
				if (xsdElement != null) {
					int index = xsdElement.indexOf('}');
					if (index > 0) {
						elementName = xsdElement.substring(index + 1);
						elementNamespace = xsdElement.substring(1, index);
					}
				}
				if(elementNamespace != null && !wsdc.getExternalNSFormatted().contains(elementNamespace)) {
					wsdc.getExternalNSFormatted().add(elementNamespace);

					if(elementNamespace.equals(targetns)) {
						sb.insert(_attributeindx, "<" + xsdNS + ":include  schemaLocation=\"" + xsdURL + "\"/>");
					} else {
						sb.insert(_attributeindx, "<" + xsdNS + ":import namespace=\""+ elementNamespace +"\" schemaLocation=\"" + xsdURL + "\"/>");
					}
				}
				if (xmlnsindex > -1)
					sb.insert(xmlnsindex, " xmlns:" + wsdc.getPrefix(targetns) + "=\"" + targetns + "\">\n");
				return;
			}

			else {
				// Otherwise the record comes from the element itself, or from a node lookup by
				// document type. Only an NSRecord found there produces an element declaration.
				NSRecord inputSig = element.getNSRecord();
				if (inputSig == null) {
					NSNode innode = ns.getNode(NSName.create(element.getDocType()));
					if (innode != null && innode instanceof NSRecord) {
						inputSig = (NSRecord)innode;
					}
				}
				if (inputSig != null) {
					formatNSRecord(sb, inputSig, msgname, targetns, 2, element, wsdc);
				}
			}
		}
		if (xmlnsindex > -1)
			sb.insert(xmlnsindex, " xmlns:" + wsdc.getPrefix(targetns) + "=\"" + targetns + "\">\n");
	}

	/**
	 * Resolves the target namespace for the given element.
	 */
	public String resolveTargetNamespace(WSElement element) {
		// The namespace is resolved in this order: a {namespace} prefix on the element name (the
		// literal text "null" means the target namespace); the text before the last colon; the
		// record's universal name; and finally the target namespace. For example, "{urn:x}Req"
		// gives "urn:x".
		String targetns = null;
		String elementname = element.getName();
		int indx = elementname.lastIndexOf("}");
		if (indx > -1) {
			targetns = elementname.substring(1,indx);
			if(targetns.trim().equalsIgnoreCase("null")) {
				return _targetNamespace;
			}
		}
		else {
			// Everything before the last colon is returned as the namespace. For example,
			// "urn:a:Foo" gives "urn:a".
			indx = elementname.lastIndexOf(":");
			if (indx > -1)
				targetns = elementname.substring(0,indx);
		}

		if (targetns != null)
			return targetns;

		NSRecord record = element.getNSRecord();
		if (record != null) {
			com.wm.util.QName qname = record.getUniversalName();
			if (qname != null) {
				targetns = qname.getNamespace();
			}
		}

		if (targetns == null) {
			targetns = this._targetNamespace;
		}

		return targetns;
	}

	private boolean formatNSRecord(StringBuffer sb, NSRecord nsrecord, String msgname, String targetns, int tabs, WSElement element, WSContext wsdc) {
	    
		// Descriptors that are not providers write declarations only for elements added by the
		// client. Other elements return true without adding anything.
		if(getWSDType() != TYPE_PROVIDER && !element.isAddedByClient()){
			return true;
		}

		String xsdprefix = wsdc.getPrefix(XSD_NAMESPACE);
		if (nsrecord != null) {

			String recordname = nsrecord.getName() != null ? nsrecord.getName() : msgname;

			String elementname = recordname;

			// Headers and faults that have a universal name take their element name from it, and
			// their type from the record's node name.
			com.wm.util.QName qn = nsrecord.getUniversalName();
			if (qn != null && qn.getNCName() != null) {
				if ((element instanceof WSHeader || element instanceof WSFault)) {
					elementname = qn.getNCName();

					// fix to record name
					if (nsrecord.getNSName() != null)
						recordname = nsrecord.getNSName().getNodeName().toString();
				}
			}

			// Only the part after the first colon is kept as the type's local name.
			if (recordname.indexOf(':') > -1)
				recordname = recordname.substring(recordname.indexOf(':') + 1);

			String tnsprefix = null;
			if (targetns != null)
				tnsprefix = wsdc.getPrefix(targetns);

			// Element names already written are tracked per schema buffer in the context, so the
			// same name is never declared twice in one schema.
			Vector<String> elementsInSchema = wsdc.getSchemaElements().get(sb);
			if(wsdc.getSchemaElements().get(sb)==null) {
				elementsInSchema = new Vector<String>();
				wsdc.getSchemaElements().put(sb, elementsInSchema);
			}

			if (elementsInSchema.contains(elementname))  {
				return true;
			}

			elementsInSchema.add(elementname);

			// The type is qualified with the context's prefix for the namespace, falling back to
			// the literal prefix "tns". An example of the output is <xsd:element name="Req"
			// type="ns1:Req"/>.
			if (tnsprefix != null && !tnsprefix.trim().equals("")) {
				sb.append(tabstring.substring(0,++tabs) + "<" + xsdprefix +":element" +
						" name=\"" + elementname + "\"" +
						" type=\"" + tnsprefix + ":" + recordname + "\"" +
						"/>\n");
			}
			else {
				sb.append(tabstring.substring(0,++tabs) + "<" + xsdprefix +":element" +
						" name=\"" + elementname + "\"" +
						" type=\"tns:" + recordname + "\"" +
						"/>\n");
			}
			return true;
		}
		return false;
	}

	public ArrayList<String> parseNSRecord(Definition definition, javax.wsdl.Message message, String doctype, String type) {
		return parseNSRecord(definition, message, doctype, type, new WSContext(this));
	}

	public ArrayList<String> parseNSRecord(Definition definition, javax.wsdl.Message message, String doctype, String type, WSContext wsdc) {
		NSRecord oneSig = null;
		// Null is returned when the document type does not name an NSRecord. The other overloads
		// default the qualified name to null and create a fresh context where none is given.
		NSNode onenode = this.ns.getNode(NSName.create(doctype));
		if (onenode!=null && onenode instanceof NSRecord) {
			oneSig = (NSRecord)onenode;
			return parseNSRecord(definition, message, oneSig, type, wsdc);
		}
		return null;
	}

	public ArrayList<String> parseNSRecord(Definition definition, javax.wsdl.Message message, NSRecord oneSig, String type) {
		return parseNSRecord(definition, message, oneSig, type, null, new WSContext(this));
	}

	public ArrayList<String> parseNSRecord(Definition definition, javax.wsdl.Message message, NSRecord oneSig, String type, WSContext wsdc) {
		return parseNSRecord(definition, message, oneSig, type, null, wsdc);
	}


	public ArrayList<String> parseNSRecord(Definition definition, javax.wsdl.Message message, NSRecord oneSig, String type, com.wm.util.QName qName) {
		return parseNSRecord(definition, message, oneSig, type, qName, new WSContext(this));
	}

	/**
	 * Reads an NSRecord and adds the Part(s) to the Message.
	 */
	public ArrayList<String> parseNSRecord(Definition definition, javax.wsdl.Message message, NSRecord oneSig, String type, com.wm.util.QName qName, WSContext wsdc) {

		// Returns the names of the parts added to the message. It returns null when nothing was
		// added and an empty list when an exception occurred.
		ArrayList<String> parts = new ArrayList<String>();
		String name = oneSig.getName();
		NSField[] fields;
		boolean parsedOnce = false;
		boolean createWrapper = false; //determines if we need to create a wrapper element for this message/part : doc/literal 
		// Document/literal, and the headers and faults of RPC bindings, use one part named
		// "parameters" whose element is named after the message. Other cases get one typed part
		// per field.
		if (wsdc.getBinderStyleAndUse().equalsIgnoreCase("doclit")) {
			createWrapper = true; //create a part wrapper for parts of all constructs
		} else if ((wsdc.getBinderStyleAndUse().equalsIgnoreCase("rpclit") || wsdc.getBinderStyleAndUse().equalsIgnoreCase("rpcenc")) 
				  &&  (type.equals("FAULT") || type.equals("HEADER"))){
			createWrapper = true; //create a part wrapper for parts of FaultParts and HeaderParts. Not for BodyParts 
		}
		
		String arrayTypePrefix = "ArrayOf";
	
		try {
			if (oneSig != null && (fields = oneSig.getFields()) != null) {
				// The generated WSD stored by toDefinition for this namespace supplies the old
				// message, which resolveType uses to reuse generated type names.
				WSD oldWSD = wsdc.getOldWSD(message.getQName().getNamespaceURI());
				Message oldMsg = null;
				if (oldWSD != null) {
					oldMsg = oldWSD.getMessage(com.wm.util.QName.create(message.getQName().getNamespaceURI(),message.getQName().getLocalPart()));
				}
				for (int i = 0; i < fields.length; ++i) {
					String prefix = null;
					String uri = null;

					String fieldname = fields[i].getName();

					// Fields that carry xmlns declarations never become parts.
					if (fieldname.startsWith("@xmlns:")) continue;

					// In the body of a descriptor that is not a provider, fields named auth,
					// timeout, _port, _url or SOAP-FAULT are skipped and add no part.
					if ((getWSDType() != TYPE_PROVIDER && type.equals("BODY"))
							&& (fieldname.equals("auth")
									|| fieldname.equals("timeout")
									|| fieldname.equals("_port")
									|| fieldname.equals("_url")
									|| fieldname.equals("SOAP-FAULT")
							))
						continue;

					parsedOnce = true;

					javax.wsdl.Part part = definition.createPart();

					// Check for doc prefix to the fieldname
					int indx = fieldname.indexOf(":");
					// A prefix written on the field name is split off, so the part is named by the
					// local part only.
					if (indx > -1) {
						prefix = fieldname.substring(0,indx);
						fieldname = fieldname.substring(indx + 1);
					}
					String typename = fieldtypenames[fields[i].getType()];
					// A field without its own prefix takes one from its parent record's name,
					// resolved through the definition. Failing that, the prefix is the context's
					// prefix for the message namespace.
					if (prefix == null) {
						// Try the parent record
						String temp = fields[i].getParentRecord().getName();
						if (temp != null) {
							indx = temp.indexOf(":");
							if (indx > -1) {
								prefix = temp.substring(0,indx);
								uri = definition.getNamespace(prefix);
							}
						}

						if (prefix == null) { // Try the message.
							temp = message.getQName().toString();
							indx = temp.indexOf("}");
							if (indx > -1) {
								uri = temp.substring(1,indx);
								prefix = wsdc.getPrefix(uri);
							}
						}
					}

					// When a field has its own XML namespace, that namespace is used. When none of
					// the sources yields a URI, the target namespace is used.
					Name nsName = fields[i].getXmlNamespace();
					if (nsName != null) {
						uri = nsName.toString();
						if (uri == null) {
							nsName = oneSig.getXmlNamespace();
							if (nsName != null)
								uri = nsName.toString();
							if (uri == null) {
								if (qName != null)
									uri = qName.getNamespace();
								else {
									com.wm.util.QName universal = oneSig.getUniversalName();
									if (universal != null)
										uri = universal.getNamespace();
								}
							}
						}
					}

					if (uri == null)
						uri = _targetNamespace;

					if(!createWrapper){
						// A prefix is bound to the part's namespace before the typed parts below
						// need it.
						if (wsdc.getPrefix(uri) == null) {
							// Binds the first free BDY prefix to a namespace the context doesn't
							// know yet. For example, with BDY1 taken, BDY2 is declared.
							int fp=1;
							while(definition.getNamespace("BDY"+fp) != null){
								fp++;
							}
							String pfix = "BDY"+fp;
							definition.addNamespace(pfix,uri);
							wsdc.putPrefix(uri, pfix);
						}
						// Field names that are not valid NCNames are encoded before they become
						// part names.
						if(!NCName.validate(fieldname)){
							fieldname = NCName.encode(fieldname);
						}

						part.setName(fieldname);

						if (typename.equals("object")) {
							// Scalar object fields use a character type named after the field,
							// ArrayOfbyte for byte arrays, or the XSD type from objecttypes.
							// One-dimensional ones use ArrayOf plus that name in the part's
							// namespace. Deeper arrays get no type.
							switch(fields[i].getDimensions()) {
							case 0:
								// Just object = wrapper type
								switch(fields[i].getJavaWrapperType()) {
								case NSField.OBJECT_CHARACTER:
									if (prefix == null)
										prefix = wsdc.getPrefix(uri);
									part.setTypeName(new QName(uri,fieldname, prefix));
									break;
								case NSField.OBJECT_BYTE_ARRAY:
									if (prefix == null)
										prefix = wsdc.getPrefix(uri);
									part.setTypeName(new QName(uri,"ArrayOfbyte", prefix));
									break;
								default:
									typename = objecttypes[fields[i].getJavaWrapperType()];
									part.setTypeName(new QName(XSD_NAMESPACE,typename));
								}
								break;
							case 1:
								if (prefix == null)
									prefix = wsdc.getPrefix(uri);

								switch(fields[i].getJavaWrapperType()) {
								case NSField.OBJECT_CHARACTER:
									part.setTypeName(new QName(uri,arrayTypePrefix + fieldname, prefix));
									break;
								case NSField.OBJECT_BYTE_ARRAY:
									part.setTypeName(new QName(uri,arrayTypePrefix + "byte", prefix));
									break;
								default:
									typename = objecttypes[fields[i].getJavaWrapperType()];
									part.setTypeName(new QName(uri,arrayTypePrefix + typename, prefix));
								}
								break;
							default:
								break;
							}
						} else if (typename.equals("recref")) {
							// The type is named after the referenced record's node name, with
							// ArrayOf in front for any array dimension. A new prefix is declared
							// when the definition lacks it.
							NSRecord recref = ((NSRecordRef)fields[i]).getNSRecord();
							NSName recRefName = recref.getNSName();
							QName qn = null;

							if (prefix == null)
								prefix = wsdc.getPrefix(uri);

							if (fields[i].getDimensions() == 0)
								qn = new QName(uri, recRefName.getNodeName().toString(), prefix);
							else
								qn = new QName(uri, arrayTypePrefix + recRefName.getNodeName().toString(), prefix);

							part.setTypeName(qn);
							if (prefix != null && definition.getNamespace(prefix)==null){
								definition.addNamespace(prefix,uri);
								wsdc.putPrefix(uri, prefix);
							}
						} else if (typename.equals("record")) {

							// A record field takes its type name from the old message's matching
							// part, qualified by the part's namespace.
							NSRecord rec = (NSRecord)fields[i];
							String recName = rec.getName();
							QName qn = null;
							if (prefix == null)
								prefix = wsdc.getPrefix(uri);
							else {
								int colonIndx = recName.indexOf(":");
								if (colonIndx>-1) {
									prefix = recName.substring(0,colonIndx);
									recName = recName.substring(colonIndx+1);
								}
							}
							String typeLocalName = resolveType(oldMsg, part).getLocalPart();
							qn = new QName(uri,typeLocalName,prefix);
							part.setTypeName(qn);
							if (prefix != null && definition.getNamespace(prefix)==null) {
								definition.addNamespace(prefix,uri);
								wsdc.putPrefix(uri, prefix);
							}
						} else {
							// Scalar fields with string content are typed by the field name in the
							// part's namespace. Other content types reuse a resolved old type,
							// falling back to the XSD type named by the field type.
							if (fields[i].getDimensions() == 0) {
								QName qn = null;
								
								if (fields[i].getContentType() instanceof WmString) {
									qn = new QName(uri,fieldname);
									part.setTypeName(qn);
								} else if (fields[i].getContentType() != null) {
									qn = resolveType(oldMsg, part);
									if (qn != null) {
										part.setTypeName(qn);
									} else {
										// Normal case.
										part.setTypeName(new QName(XSD_NAMESPACE,typename));
									}
								} else {
									// Normal case.
									part.setTypeName(new QName(XSD_NAMESPACE,typename));
								}
							} else {

								if (prefix == null)
									prefix = wsdc.getPrefix(uri);

								// Arrays use ArrayOf, and two-dimensional fields use TableOf, plus
								// the field type name. For example, a string table becomes
								// TableOfstring unless an old type resolves first.
								String tableTypePrefix = arrayTypePrefix;
								if (fields[i].getDimensions() == 2) {
									tableTypePrefix = "TableOf";
								}

								QName qn = null;
								if (fields[i].getContentType() != null) {
									if (fields[i].getContentType() instanceof WmString) {
										qn = new QName(uri,fieldname);
										part.setTypeName(qn);
									} else {
										qn = resolveType(oldMsg, part);
									}
									if (qn != null) {
										part.setTypeName(qn);
									} else {
										// Normal case.
										part.setTypeName(new QName(uri, tableTypePrefix + typename, prefix));
									}
								} else {
									// Normal case.
									part.setTypeName(new QName(uri, tableTypePrefix + typename, prefix));
								}
							}
						}
					}else{
						// The wrapper part's element takes the message's namespace and local name.
						// Its prefix comes from the context, else "tns", else the first free tnsN.
						// For example, with tns and tns1 taken, tns2 is used.
						fieldname = "parameters";

						if (message.getQName().getNamespaceURI() != null) {
							uri = message.getQName().getNamespaceURI();
						}

						QName qn = null;
						prefix = wsdc.getPrefix(uri);
						if (prefix == null) {
							prefix = "tns";
							if(definition.getNamespace(prefix) != null) {
								int fp=1;
								while(definition.getNamespace("tns"+fp) != null){
									fp++;
								}
								prefix = "tns"+fp;
							}
						}
						qn = new QName(uri, message.getQName().getLocalPart(),prefix);
						part.setName(fieldname);
						part.setElementName(qn);

						if (prefix != null && definition.getNamespace(prefix)==null){
							definition.addNamespace(prefix,uri);
							wsdc.putPrefix(uri, prefix);
						}
					}

					if (typename.equals("object")) {
						typename = objecttypes[fields[i].getJavaWrapperType()];
					}

					message.addPart(part);
					parts.add(part.getName());
					// In wrapper mode the first field that is not skipped produces the single
					// part, and the loop stops there.
					if(createWrapper) break; //one part for whole record
				}
			}
			// The prefix here comes only from the context, so it can be null, and in that case no
			// namespace is declared.
			if(!parsedOnce && createWrapper){
				// no field produced a part, so add the wrapper part
				String fieldname = "parameters";
				String prefix = null;
				String uri = null;
				if (message.getQName().getNamespaceURI() != null) {
					uri = message.getQName().getNamespaceURI();
				} else {
					uri = _targetNamespace;
				}

				javax.wsdl.Part part = definition.createPart();

				QName qn = null;
				if (prefix == null)
					prefix = wsdc.getPrefix(uri);
				qn = new QName(uri, message.getQName().getLocalPart(),prefix);

				part.setName(fieldname);
				part.setElementName(qn);
				if (prefix != null && definition.getNamespace(prefix)==null){
					definition.addNamespace(prefix,uri);
					wsdc.putPrefix(uri, prefix);
				}

				message.addPart(part);
				parts.add(part.getName());
			}

			if (parts.size()==0) {
				parts = null;
			}

		} catch (Exception e) {
			if (debug)
				e.printStackTrace();
			// Any exception discards the parts already collected, so callers get an empty list
			// rather than a partial one.
			parts.clear();
		}
		return parts;
	}

   	/**
   	 * A message generated from a schema gives the type of its part with the same name. A message
   	 * generated from a record is searched for a pair whose first QName has the part's name, and
   	 * the pair's second QName is the type. Null is returned when nothing matches.
   	 */
   	private QName resolveType(Message oldMsg, javax.wsdl.Part part) {
		String typeLocalName = null;
		String typeNamespaceName = null;

		if (oldMsg != null) {
			if (oldMsg.getParts() != null) { //generated from schema
				com.wm.lang.wsdl.Part oldPart = oldMsg.getPart(part.getName());
				typeLocalName = oldPart.getType().getNCName();
				typeNamespaceName = oldPart.getType().getNamespace();
			} else if (oldMsg.getNSRecord() != null) { //generated from svc signature

				ArrayList list = oldMsg.getPartInfoFromRecord();

				for (int j=0; j<list.size(); j++) {
					com.wm.util.QName[] partQNames = (com.wm.util.QName[])list.get(j);
					com.wm.util.QName elementQName = partQNames[0];
					if (elementQName.getNCName().equals(part.getName())) {
						typeNamespaceName = partQNames[1].getNamespace();
						typeLocalName = partQNames[1].getNCName();
						break;
					}
				}
			}
		}

		if (typeLocalName != null) {
			return new QName(typeNamespaceName, typeLocalName);
		}

		return null;
	}

	/**
	 * Adds a Part for the given external schema element to the Message.
	 */
	public void parseExternalSchema(Definition definition, javax.wsdl.Message message, String elementName) {
		parseExternalSchema(definition, message, elementName, new WSContext(this));
	}

	/**
	 * Adds a Part for the given external schema element to the Message.
	 */
	public void parseExternalSchema(Definition definition, javax.wsdl.Message message, String elementName, WSContext wsdc) {

		// The element name must have the form {namespace}local. Without braces, both the namespace
		// and the local name stay null.
		String elementNamespace = null;
		String elementLocalName = null; 
		String prefix = null;
		
		if (elementName != null) {
			int index = elementName.indexOf('}');
			if (index > 0) {
				elementLocalName = elementName.substring(index + 1);
				elementNamespace = elementName.substring(1, index);
			}
		}
		
		// A namespace the context doesn't know gets the first free nsN prefix, recorded in both
		// the context and the definition.
		if (elementNamespace != null) {
			prefix = wsdc.getPrefix(elementNamespace);
			if (prefix == null) {
				prefix = generatePrefix("ns", wsdc, definition);
				wsdc.putPrefix(elementNamespace, prefix);
				definition.addNamespace(prefix, elementNamespace);
			}
		}
		
		QName qn = new QName(elementNamespace, elementLocalName, prefix);
		javax.wsdl.Part part = definition.createPart();
		part.setElementName(qn);
		part.setName(elementLocalName);
			
		message.addPart(part);
	}
	
	/**
	 * The namespace of the given QName is ignored, and only its local part is kept. The SOAP 1.1
	 * or 1.2 WSDL binding namespace is chosen from the current protocol, so a "body" name becomes
	 * the soap12 body under SOAP 1.2. Null is returned when the registry cannot create the
	 * element.
	 */
	public ExtensibilityElement createExtension(Class clazz, QName qname) {
		ExtensibilityElement element = null;
		String soapns = SOAP_NAMESPACE;
		if (getSOAPProtocol().equals("SOAP 1.2 Protocol"))
			soapns = SOAP12_NAMESPACE;

		qname = new QName(soapns, qname.getLocalPart());

		try {
			element = _extregistry.createExtension(clazz, qname);
		} catch (WSDLException we) {
			if (debug)
				we.printStackTrace();
			element = null;
		}
		return element;
	}

	/**
	 * returns NSName representation for given QName
	 * @param qname instance of QName
	 * @return the NSName as a string, or null if it cannot be resolved
	 */
	public static String resolveNSRecordname(com.wm.util.QName qname) {

		// Looks the QName up in the UID registry and returns null when no node is registered under
		// it.
		NSName name = UIDRegistry.resolve(qname);
		if (name != null)
			return name.toString();

		return null;
	}

	private String generatePrefix(String base, WSContext wsdc, Definition definition) {
		// Returns base plus the smallest i from 1 up that is neither a value in the context's
		// namespace map nor declared in the definition. For example, with ns1 in use, ns2 is
		// returned.
		int i=0;
		while(wsdc.getNamespaces().containsValue(base+(++i)) || definition.getNamespace(base+i) != null);
		return (base+i);
	}

	private String buildWSDLURL(NSName nsName){
		// The host falls back to "localhost" when the local host cannot be resolved. The port is
		// read from configuration before that lookup.
		String host = "localhost";
		String port = "5555";
		try{
			port = Config.getProperty("5555", "watt.server.port");
			InetAddress hostAddr = Config.getLocalHost();
			host = hostAddr.getHostName();
		}catch (UnknownHostException ex) {}
		return "http://"+host+":"+port+"/ws/"+nsName+"?WSDL";
	}


	/**
	 * getHandlers
	 * @return wsHandlers array of WSHandlers
	 */
	public WSHandler[] getHandlers() {
		// Returns a copy, and an empty array when no handler list exists.
		WSHandler[] wsHandlers = new WSHandler[0];
		if (_handlers!=null){
			wsHandlers = new WSHandler[_handlers.size()];
			_handlers.copyInto(wsHandlers);
		}
		return wsHandlers;
	}

	/**
	 * setHandlers
	 * @param handlers instance of WSHandler[]
	 */
	public void setHandlers(WSHandler[] handlers) {

		// A null argument empties the current list in place. Otherwise a new vector with the given
		// handlers, null entries included, replaces the old one.
		if (handlers == null) {
			if (this._handlers!= null) {
				this._handlers.clear();
			}
			return;
		}

		this._handlers = new Vector<WSHandler>(handlers.length);

		for (int i = 0; i < handlers.length; ++i)
			this._handlers.add(handlers[i]);
	}

	/**
	 * addHandler
	 * @param handler instance of WSHandler
	 */
	public void addHandler(WSHandler handler){
		// Null handlers are ignored. A missing list is created on first use.
		if (handler != null) {
			if (_handlers == null) {
				this._handlers = new Vector<WSHandler>(1);
			}
			this._handlers.add(handler);
		}
	}
	/**
	 * Read once when the class loads. When the property parses as true, every descriptor reports
	 * that ACLs must be checked internally, whatever its own flag says.
	 */
	static boolean check = new Boolean(Config.getProperty(WATT_CHECK_ACLS_INTERNALLY)).booleanValue();

	boolean checkAclsInternallyRequired = false;

	public boolean checkAclsInternally() {
		if (this.check)
			return true;
		return checkAclsInternallyRequired;
	}

	public void setCheckAclsInternally(boolean flag) {
		checkAclsInternallyRequired = flag;
	}

	/**
	 * Dots and hyphens become underscores. For example, "my-svc.v1" becomes "my_svc_v1".
	 */
	public static String wsdl2isname(String name) {
	  	if(name==null) return name;
		name = name.replace('.', '_');
		name = name.replace('-', '_');
		return name;
	}

	/**
	 * 0 means not yet computed. As a field initializer it is reset after the NSNode constructor
	 * returns.
	 */
	private int _wsdType = 0;

	//1.Provider case: 1. inbound = true, 2.wsdl file is not present, 3.For new service svc with no operation.
	/** TYPE_PROVIDER service provider */
	public static final int TYPE_PROVIDER = 1;
	//2.Wsdl-First case: 1. inbound = true, 2.wsdl file is available
	/** TYPE_WSDL_FIRST Wsdl availble */
	public static final int TYPE_WSDL_FIRST = 2;
	//3.Consumer case: 1. inbound = false
	/** TYPE_CONSUMER case when inbound = false */
	public static final int TYPE_CONSUMER = 3;

	public int getWSDType(){
		// The type is computed once and cached. Changing the inbound flag or the external WSDL
		// afterwards does not change it.
		if(_wsdType != 0) return _wsdType;

		if(!isInbound())
			_wsdType = TYPE_CONSUMER;
		else if(isInbound() && getExternalWSDL() != null)
			_wsdType = TYPE_WSDL_FIRST;
		else
			_wsdType = TYPE_PROVIDER;
		return _wsdType;
	}

	/**
	 * Sets mustUnderstand and Role parameters for soap headers in wsdl
	 * @param wsd
	 * @param wsdlURL
	 * @return the updated wsdl, or the given one if it cannot be processed
	 */
	public String setSoapHeaderAttrbiutesInWSDL(String wsd, String wsdlURL) {
		// Parses the WSDL text and matches binding operations to binder operations by name. The
		// first header under each input and output gets role and mustUnderstand attributes. Any
		// failure returns the text unchanged.
		String wsdlOperationName;
		XqlQuery xqlquery = null;
		Node[] wsdlOperations;
		String soapPrefix = null;
		String role = null;
		String mustUnderstand = "mustUnderstand";
		Document wsdlDoc;
		try {
			wsdlDoc = new Document(wsd, wsdlURL, null, false, true);
			xqlquery = new XqlQuery("/wsdl:definitions/wsdl:binding/wsdl:operation", getNSDecls());
			wsdlOperations = (Node[]) xqlquery.getNodeArray(wsdlDoc);
			WSBinder[] binders = this.getBinders();
			int op, bind, wsdlOp;
			for (bind = 0; bind < binders.length; bind++) {
				WSOperation[] operations = binders[bind].getOperations();
				for (op = 0; op < operations.length; op++) {
					for (wsdlOp = 0; (wsdlOperations != null) && (wsdlOp < wsdlOperations.length); wsdlOp++) {
						wsdlOperationName = wsdlOperations[wsdlOp].getAttributeValue(null, Name.create("name"));
						if(operations[op].getOperationName() != null && operations[op].getOperationName().equals(wsdlOperationName)) {
							Node findWsdlInputNode = getElementNodeFromWsdl(wsdlOperations[wsdlOp], "input");
							Node findWsdlInputHeaderNode = getElementNodeFromWsdl(findWsdlInputNode, "header");
							if(findWsdlInputHeaderNode != null) {
								soapPrefix = findWsdlInputHeaderNode.getPrefix();
								// The literal prefix "soap" marks SOAP 1.1, which uses the actor
								// attribute. Any other prefix is treated as SOAP 1.2 and uses
								// role.
								role = (soapPrefix.equals("soap")) ? "actor" : "role";
								WSReqMessage reqMsg = operations[op].getWSRequest();
								WSHeader[] reqHeaders = reqMsg.getWSHeaders();
								setHeaderRoleNMustUnderstandInWSDL(reqHeaders, findWsdlInputHeaderNode, soapPrefix, role, mustUnderstand);
							}
							Node findWsdlOutputNode = getElementNodeFromWsdl(wsdlOperations[wsdlOp], "output");
							Node findWsdlOutputHeaderNode = getElementNodeFromWsdl(findWsdlOutputNode, "header");
							if(findWsdlOutputHeaderNode != null) {
								soapPrefix = findWsdlOutputHeaderNode.getPrefix();
								role = (soapPrefix.equals("soap")) ? "actor" : "role";
								WSRespMessage respMsg = operations[op].getWSResponse();
								WSHeader[] respHeaders = respMsg.getWSHeaders();
								setHeaderRoleNMustUnderstandInWSDL(respHeaders, findWsdlOutputHeaderNode, soapPrefix, role, mustUnderstand);
							}
						}
					}
				}
			}
			// The changed document is serialized back to text, so the caller receives the WSDL
			// with the new attributes.
			StringBuffer sb = new StringBuffer();
			wsdlDoc.appendGeneratedMarkup(sb);
			return sb.toString();
		} catch (Exception e) {
			return wsd;
		}
	}

	/**
	 * Sets mustUnderstand and Role parameters for soap headers in the WSD node.
	 * This method is used while saving the WSD node and setting the header properties in WSD.
	 * @param wsd
	 * @param wsdlURL
	 * @param wsdNode
	 */
	public void setSoapHeaderAttrbiutesInWSD(String wsd, String wsdlURL, NSWSDescriptor wsdNode) {
		// Works in the opposite direction to setSoapHeaderAttrbiutesInWSDL: it copies role and
		// mustUnderstand from the WSDL header nodes into the headers of the given descriptor's
		// operations. Failures are ignored and leave the headers partly updated.
		String wsdlOperationName;
		XqlQuery xqlquery = null;
		Node[] wsdlOperations;
		String soapPrefix = null;
		String role = null;
		String mustUnderstand = "mustUnderstand";
		Document wsdlDoc;
		try {
			wsdlDoc = new Document(wsd, wsdlURL, null, false, true);
			xqlquery = new XqlQuery("/wsdl:definitions/wsdl:binding/wsdl:operation", getNSDecls());
			wsdlOperations = (Node[]) xqlquery.getNodeArray(wsdlDoc);
			WSBinder[] binders = wsdNode.getBinders();
			int op, bind, wsdlOp;
			for (bind = 0; bind < binders.length; bind++) {
				WSOperation[] operations = binders[bind].getOperations();
				for (op = 0; op < operations.length; op++) {
					for (wsdlOp = 0; (wsdlOperations != null) && (wsdlOp < wsdlOperations.length); wsdlOp++) {
						wsdlOperationName = wsdlOperations[wsdlOp].getAttributeValue(null, Name.create("name"));
						if(operations[op].getOperationName() != null && operations[op].getOperationName().equals(wsdlOperationName)) {
							Node findWsdlInputNode = getElementNodeFromWsdl(wsdlOperations[wsdlOp], "input");
							Node findWsdlInputHeaderNode = getElementNodeFromWsdl(findWsdlInputNode, "header");
							if(findWsdlInputHeaderNode != null) {
								soapPrefix = findWsdlInputHeaderNode.getPrefix();
								role = (soapPrefix.equals("soap")) ? "actor" : "role";
								WSReqMessage reqMsg = operations[op].getWSRequest();
								WSHeader[] reqHeaders = reqMsg.getWSHeaders();
								setHeaderRoleNMustUnderstandInWSD(reqHeaders, findWsdlInputHeaderNode, soapPrefix, role, mustUnderstand);
							}
							Node findWsdlOutputNode = getElementNodeFromWsdl(wsdlOperations[wsdlOp], "output");
							Node findWsdlOutputHeaderNode = getElementNodeFromWsdl(findWsdlOutputNode, "header");
							if(findWsdlOutputHeaderNode != null) {
								soapPrefix = findWsdlOutputHeaderNode.getPrefix();
								role = (soapPrefix.equals("soap")) ? "actor" : "role";
								WSRespMessage respMsg = operations[op].getWSResponse();
								WSHeader[] respHeaders = respMsg.getWSHeaders();
								setHeaderRoleNMustUnderstandInWSD(respHeaders, findWsdlOutputHeaderNode, soapPrefix, role, mustUnderstand);
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}


	/**
	 * Blank or missing roles give null, so no attribute is written. SOAP 1.2 maps Next, Ultimate
	 * Receiver and None to their role URIs, SOAP 1.1 maps only Next, and other values pass
	 * through.
	 */
	private String getHeaderRoleForWSDL(WSHeader header, String soapPrefix) {
		String soapProtocol = null, role = null;
		if(soapPrefix.equals("soap")) {
			soapProtocol = "SOAP 1.1 Protocol";
		} else {
			soapProtocol = "SOAP 1.2 Protocol";
		}

		if(header.getRole() != null && !header.getRole().trim().equals("")) {
			String shortName = header.getRole();
			if(soapProtocol.equals("SOAP 1.2 Protocol")) {
				if("Next".equalsIgnoreCase(shortName)) {
					role = "http://www.w3.org/2003/05/soap-envelope/role/next";
				} else if("Ultimate Receiver".equalsIgnoreCase(shortName)) {
					role = "http://www.w3.org/2003/05/soap-envelope/role/ultimateReceiver";
				} else if("None".equalsIgnoreCase(shortName)) {
					role = "http://www.w3.org/2003/05/soap-envelope/role/none";
				} else {
					role = shortName;
				}
			} else if(soapProtocol.equals("SOAP 1.1 Protocol")) {
				if("Next".equalsIgnoreCase(shortName)) {
					role = "http://schemas.xmlsoap.org/soap/actor/next";
				} else {
					role = shortName;
				}
			}
		}
		return role;
	}

	/**
	 * The reverse of getHeaderRoleForWSDL: known role URIs become the short names, other values
	 * pass through, and a blank value gives null.
	 */
	private String getHeaderRoleForWSD(WSHeader header, String soapPrefix,
			String roleFromWSDL) {
		String soapProtocol = null, role = null;
		if(soapPrefix.equals("soap")) {
			soapProtocol = "SOAP 1.1 Protocol";
		} else {
			soapProtocol = "SOAP 1.2 Protocol";
		}

		if(roleFromWSDL != null && !roleFromWSDL.trim().equals("")) {
			if(soapProtocol.equals("SOAP 1.2 Protocol")) {
				if("http://www.w3.org/2003/05/soap-envelope/role/next".equalsIgnoreCase(roleFromWSDL)) {
					role = "Next";
				} else if("http://www.w3.org/2003/05/soap-envelope/role/ultimateReceiver".equalsIgnoreCase(roleFromWSDL)) {
					role = "Ultimate Receiver";
				} else if("http://www.w3.org/2003/05/soap-envelope/role/none".equalsIgnoreCase(roleFromWSDL)) {
					role = "None";
				} else {
					role = roleFromWSDL;
				}
			} else if(soapProtocol.equals("SOAP 1.1 Protocol")) {
				if("http://schemas.xmlsoap.org/soap/actor/next".equalsIgnoreCase(roleFromWSDL)) {
					role = "Next";
				} else {
					role = roleFromWSDL;
				}
			}
		}
		return role;
	}

	/**
	 * A header that must be understood gives "1" under SOAP 1.1 and "true" under SOAP 1.2.
	 * Otherwise null is returned and no attribute is written.
	 */
	private String getHeaderMustUnderstandForWSDL(WSHeader header, String soapPrefix) {
		String soapProtocol = null;
		if(soapPrefix.equals("soap")) {
			soapProtocol = "SOAP 1.1 Protocol";
		} else {
			soapProtocol = "SOAP 1.2 Protocol";
		}

		String mustUnderstand = null;
		if(header.isMustUnderstand()) {
			if(soapProtocol.equals("SOAP 1.2 Protocol")) {
				mustUnderstand = "true";
			} else if(soapProtocol.equals("SOAP 1.1 Protocol")) {
				mustUnderstand = "1";
			}
		}
		return mustUnderstand;
	}

	/**
	 * For a given set of message headers, set the roles, mustUnderstand attributes
	 * to the corresponding soap:header node in the WSDL.
	 * @param headers
	 * @param headerNodeInWsdl 	soap:header node in the wsdl
	 * @param soapPrefix
	 * @param role
	 * @param mustUnderstand
	 */
	private void setHeaderRoleNMustUnderstandInWSDL(WSHeader[] headers,
			Node headerNodeInWsdl, String soapPrefix, String role, String mustUnderstand) {
		if(headers != null && headerNodeInWsdl != null) {
			int index = -1;
			Attribute attr = null;
			for(int h = 0; h < headers.length; h++) {
				// Only literal headers are touched. The header's QName local part is compared with
				// the message attribute after its prefix, so "tns:AuthHeader" matches a header
				// named AuthHeader.
				String headerName = ((ElementNode) headerNodeInWsdl).getAttributeValue(null, Name.create("message"));
				String use = ((ElementNode) headerNodeInWsdl).getAttributeValue(null, Name.create("use"));
				if("literal".equals(use)) {
					index = headerName.indexOf(':') + 1;
					headerName = headerName.substring(index);
					if(headers[h].getQName().getLocalPart().equals(headerName)) {
						String roleVal = getHeaderRoleForWSDL(headers[h], soapPrefix);
						if(roleVal != null) {
							attr = new Attribute((Document) headerNodeInWsdl.getOwnerDocument(), null, Name.create(role), roleVal);
							((ElementNode) headerNodeInWsdl).setAttributeNode(attr);
						}
						String mustUnderstandVal = getHeaderMustUnderstandForWSDL(headers[h], soapPrefix);
						if(mustUnderstandVal != null) {
							attr = new Attribute((Document) headerNodeInWsdl.getOwnerDocument(), null, Name.create(mustUnderstand), mustUnderstandVal);
							((ElementNode) headerNodeInWsdl).setAttributeNode(attr);
						}
					}
				}
			}
		}
	}

	/**
	 * For a given wsdl header node and a set of header parts of an operation, 
	 * set Role and mustUnderstand flags for the operation header parts in the WSD.
	 * @param headers
	 * @param headerNodeInWsdl
	 * @param soapPrefix
	 * @param role
	 * @param mustUnderstand
	 */
	private void setHeaderRoleNMustUnderstandInWSD(WSHeader[] headers, Node headerNodeInWsdl, String soapPrefix, String role, String mustUnderstand) {
		if(headers != null && headerNodeInWsdl != null) {
			int index = -1;
			for(int h = 0; h < headers.length; h++) {
				String headerName = ((ElementNode) headerNodeInWsdl).getAttributeValue(null, Name.create("message"));
				String use = ((ElementNode) headerNodeInWsdl).getAttributeValue(null, Name.create("use"));
				if("literal".equals(use)) {
					index = headerName.indexOf(':') + 1;
					headerName = headerName.substring(index);
					if(headers[h].getQName().getLocalPart().equals(headerName)) {
						// A missing role attribute leaves the header role null. mustUnderstand is
						// true only for "true" or "1" and false when absent.
						String roleVal = ((ElementNode) headerNodeInWsdl).getAttributeValue(null, Name.create(role));
						roleVal = getHeaderRoleForWSD(headers[h], soapPrefix, roleVal);
						headers[h].setRole(roleVal);
						String mustUnderstandVal = ((ElementNode) headerNodeInWsdl).getAttributeValue(null, Name.create(mustUnderstand));
						boolean mustUnderstandBoolVal = false;
						if(mustUnderstandVal != null && (mustUnderstandVal.equals("true") || mustUnderstandVal.equals("1"))) {
							mustUnderstandBoolVal = true;
						}
						headers[h].setMustUnderstand(mustUnderstandBoolVal);
					}
				}
			}
		}
	}


	/**
	 * Returns the first element child whose local name equals nodeType, ignoring case. It returns
	 * null for null arguments, when no child matches, or when walking the siblings fails.
	 */
	private Node getElementNodeFromWsdl(Node parentNode, String nodeType) {
		Node retNode = null;
		if(parentNode != null && nodeType != null) {
			retNode = (Node) parentNode.getFirstChild();
			try {
				while(retNode!=null) {
					if(retNode instanceof ElementNode && retNode.getLocalName() != null && retNode.getLocalName().equalsIgnoreCase(nodeType)) {
						break;
					}
					retNode = retNode.getNextSiblingWm();
				}
			} catch (WMDocumentException e) {
			    retNode = null;
			}
			return retNode;
		} else {
			return null;
		}
	}
	/**
	 * Takes the WSD's values as a parameter and checks the binding uses of its binders.
	 * @param values
	 * @return true if one or more binder uses are different.
	 * false otherwise
	 */
	public boolean isMixedUseInWSD(Values values){
		// Builds throwaway binders from the stored values and compares each binder's use with the
		// first one's. A null first use, or fewer than two binders, gives false.
		if(values==null) return false;
		Vector<WSBinder> binders = null;
		Object f = values.get(KEY_WSD_BINDERLIST);
		if(f instanceof Vector || f == null )
			binders = this.createBinders((Vector)f);
		else if(f instanceof ArrayList)
			binders = this.createBinders((ArrayList)f);
		else if(f instanceof IData[])
			binders = this.createBinders((IData[])f);

		if(binders==null||binders.size()==0) return false;
		String bindingUse = binders.get(0).getBindingUse();
		for(int i = 1; i < binders.size(); i++){
				if(bindingUse != null && !bindingUse.equals(binders.get(i).getBindingUse())) return true;
		}
		return false;
	}
	/**
	 * Checks if there are atleast two binding options for which different binding uses(literal/encoding)
	 * are specified.
	 *
	 * @param allPorts Map<String, javax.wsdl.Port>
	 * @return true if there are mixed uses
	 * false otherwise
	 */
	public static boolean isMixedUseInWSDL(Map allPorts){
		// Goes through the input, output and faults of every bound operation of every port. The
		// first non-null use becomes the reference, and the first non-null use that differs
		// returns true. For example, one port literal and another encoded gives true.
		List extElements = null;
		Iterator elementIterator = null;
		if(allPorts==null||allPorts.values()==null) return false;
		String firstUse = null;
		String tempUse = null;
		for(Iterator portIterator = allPorts.values().iterator(); portIterator.hasNext();){
			Port port = (Port) portIterator.next();
			javax.wsdl.Binding binding = port.getBinding();
			List bindingOperations = binding.getBindingOperations();
			for(Iterator bindingOperationIterator = bindingOperations.iterator();bindingOperationIterator.hasNext();){
				BindingOperation bindingOp = (BindingOperation) bindingOperationIterator.next();
				BindingInput bindinginput = bindingOp.getBindingInput();

				if(bindinginput != null){
					extElements = bindinginput.getExtensibilityElements();
					for(elementIterator = extElements.iterator();elementIterator.hasNext();){
						ExtensibilityElement extElement = (ExtensibilityElement) elementIterator.next();
						tempUse = getUse(extElement);
						if(firstUse == null) firstUse = tempUse;

						if(firstUse != null && tempUse != null && !firstUse.equals(tempUse)){
							return true;
						}
					}
				}

				BindingOutput bindingoutput = bindingOp.getBindingOutput();
				if(bindingoutput != null){
					extElements = bindingoutput.getExtensibilityElements();
					for(elementIterator = extElements.iterator();elementIterator.hasNext();){
						ExtensibilityElement extElement = (ExtensibilityElement) elementIterator.next();
						tempUse = getUse(extElement);

						if(firstUse == null) firstUse = tempUse;

						if(firstUse != null && tempUse != null && !firstUse.equals(tempUse)){
							return true;
						}
					}
				}

				Map bindingFaultsMap = bindingOp.getBindingFaults();
				if(bindingFaultsMap != null){
					for(Iterator faultIterator =  bindingFaultsMap.values().iterator(); faultIterator.hasNext();){
						BindingFault bindingFault = (BindingFault) faultIterator.next();
						if(bindingFault != null){
							extElements = bindingFault.getExtensibilityElements();
							for(elementIterator = extElements.iterator();elementIterator.hasNext();){
								ExtensibilityElement extElement = (ExtensibilityElement) elementIterator.next();
								tempUse = getUse(extElement);
								if(firstUse == null) firstUse = tempUse;
								if(firstUse != null && tempUse != null && !firstUse.equals(tempUse)){
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Extension elements that are not SOAP 1.1 or 1.2 body, header or fault elements give null, so
	 * the mixed-use check ignores them.
	 */
	private static String getUse(ExtensibilityElement extElement){
		if(extElement instanceof SOAPBody){
			return ((SOAPBody)extElement).getUse();
		}else if(extElement instanceof SOAP12Body){
			return ((SOAP12Body)extElement).getUse();
		}else if(extElement instanceof SOAPHeader){
			return ((SOAPHeader)extElement).getUse();
		}else if(extElement instanceof SOAP12Header){
			return ((SOAP12Header)extElement).getUse();
		}else if(extElement instanceof SOAPFault){
			return ((SOAPFault)extElement).getUse();
		}else if(extElement instanceof SOAP12Fault){
			return ((SOAP12Fault)extElement).getUse();
		}
		return null;
	}

	/**
	 * True when any binder's use is not exactly "literal", null included. A descriptor with no
	 * binders gives false.
	 */
	private boolean hasEncodedBinding(){
		boolean hasEncodedBinding = false;
		WSBinder[] binders = this.getBinders();
		if (binders != null && binders.length > 0) {
			for(int i=0;i<binders.length;i++){
				if(!"literal".equals(binders[i].getBindingUse())){
					hasEncodedBinding = true;
					break;
				}
			}
		}
		return hasEncodedBinding;
	}
}
