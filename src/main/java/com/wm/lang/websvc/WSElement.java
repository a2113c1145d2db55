package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

import java.util.List;

import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.WSDLElement;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

/**
 * The WSElement class is the base of the parts of a web service
 * descriptor: binders, messages, bodies, headers and faults. An element
 * has a name and names the document type that describes its content,
 * through its owner: a document type (nsOwnerType 3), the input (1) or
 * output (2) signature of a service, or an element of an external schema (0).
 */
public class WSElement {

	// attribute keys
	public static final String KEY_WSE_NAME = "name";
	public static final String KEY_WSE_DOCTYPE = "docType";
	public static final String KEY_WSE_NS_OWNER = "nsOwner";
	public static final String KEY_WSE_NS_OWNER_TYPE = "nsOwnerType";
	public static final String KEY_WSE_SCHEMA_URL = "schemaURL";
	public static final String KEY_WSE_SCHEMA_ELEMENT = "schemaElement";
	public static final String KEY_WSE_ADDED_BY_CLIENT = "addedByClient";

	private Namespace _ns;
	private String _name;
	private String _docType;
	private String _nsOwner;
	/**
	 * The default owner type 3 makes a new element resolve its record through _docType.
	 */
	private int _nsOwnerType = 3;
	private String _schemaURL;
	private String _schemaElement;
	private boolean _addedByClient;

	public WSElement(Namespace ns) {
		_ns = ns;
	}

	public Namespace getNamespace() {
		return _ns;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getDocType() {
		return _docType;
	}

	/**
	 * The document type also becomes the owner of the element.
	 */
	public void setDocType(String docType) {
		_docType = docType;
		// This also resets the owner type to 3, undoing an earlier setNsOwner or setSchemaElement.
		_nsOwner = docType;
		_nsOwnerType = 3;
	}

	/**
	 * @param nsOwner the node that owns the content: a document type, a service or a schema URL
	 * @param nsOwnerType 0 external schema, 1 service input, 2 service output, 3 document type
	 */
	public void setNsOwner(String nsOwner, int nsOwnerType) {
		_nsOwner = nsOwner;
		_nsOwnerType = nsOwnerType;
	}

	public int get_nsOwnerType() {
		return _nsOwnerType;
	}

	public String getSchemaURL() {
		return _schemaURL;
	}

	/**
	 * @return the external schema element as "{namespace}local"
	 */
	public String getSchemaElement() {
		return _schemaElement;
	}

	/**
	 * Points the element at an element of an external schema.
	 */
	public void setSchemaElement(String schemaURL, String schemaElement) {
		_schemaURL = schemaURL;
		_schemaElement = schemaElement;
		// _nsOwner and _docType are kept, but with owner type 0 getNSRecord always returns null.
		_nsOwnerType = 0;
	}

	public boolean isAddedByClient() {
		return _addedByClient;
	}

	public void setAddedByClient(boolean added) {
		_addedByClient = added;
	}

	/**
	 * Resolves the record that describes the element: the signature of the owning service, or
	 * the document type. Elements of an external schema have none.
	 */
	public NSRecord getNSRecord() {
		// Without a namespace there is nothing to look up in.
		if (_ns == null || _nsOwnerType == 0)
			return null;
		if (_nsOwnerType == 1 || _nsOwnerType == 2) {
			// For types 1 and 2, _nsOwner is a service's full name; a node that is not a service,
			// or has no signature, gives null.
			NSNode svc = _ns.getNode(NSName.create(_nsOwner));
			NSSignature sig = svc instanceof NSService ? ((NSService)svc).getSignature() : null;
			if (sig == null)
				return null;
			NSRecord rec = _nsOwnerType == 1 ? sig.getInput() : sig.getOutput();
			// A signature record may be a reference; the record it refers to is returned.
			return rec instanceof NSRecordRef ? ((NSRecordRef)rec).getNSRecord() : rec;
		}
		// Any owner type other than 0, 1 or 2 resolves through _docType, not _nsOwner, and the
		// node must be a record.
		NSNode node = _docType == null ? null : _ns.getNode(NSName.create(_docType));
		return node instanceof NSRecord ? (NSRecord)node : null;
	}

	/**
	 * A descriptor made from an external WSDL adds to that WSDL only what the client added.
	 */
	public NSRecord getNSRecordToMergeWSDL() {
		return isAddedByClient() ? getNSRecord() : null;
	}

	public Values getValues() {
		return new Values(elementRows());
	}

	public void setValues(Values values) {
		// A null leaves the element unchanged.
		if (values == null) return;
		setFromData(values);
	}

	public IData getAsData() {
		return IDataFactory.create(elementRows());
	}

	public void setFromData(IData values) {
		if (values == null) return;
		IDataCursor ic = values.getCursor();
		_name = IDataUtil.getString(ic, KEY_WSE_NAME);
		_docType = IDataUtil.getString(ic, KEY_WSE_DOCTYPE);
		_nsOwner = IDataUtil.getString(ic, KEY_WSE_NS_OWNER);
		// When the key is absent, the current owner type stays, which is 3 for a new element.
		if (ic.first(KEY_WSE_NS_OWNER_TYPE))
			_nsOwnerType = IDataUtil.getInt(ic);
		_schemaURL = IDataUtil.getString(ic, KEY_WSE_SCHEMA_URL);
		_schemaElement = IDataUtil.getString(ic, KEY_WSE_SCHEMA_ELEMENT);
		_addedByClient = IDataUtil.getBoolean(ic, KEY_WSE_ADDED_BY_CLIENT);
		ic.destroy();
	}

	private Object[][] elementRows() {
		// The owner type is written as an Integer and addedByClient as the string "true" or
		// "false"; setFromData reads these same keys back.
		return new Object[][] {
			{KEY_WSE_NAME, _name},
			{KEY_WSE_DOCTYPE, _docType},
			{KEY_WSE_NS_OWNER, _nsOwner},
			{KEY_WSE_NS_OWNER_TYPE, Integer.valueOf(_nsOwnerType)},
			{KEY_WSE_SCHEMA_URL, _schemaURL},
			{KEY_WSE_SCHEMA_ELEMENT, _schemaElement},
			{KEY_WSE_ADDED_BY_CLIENT, _addedByClient ? "true" : "false"}
		};
	}

	/**
	 * Writes the element into the WSDL definition. The base element writes nothing.
	 */
	public void toDefinition(Definition definition, WSDLElement parent, WSDLElement bindingparent, NSWSDescriptor wsd) throws WSDLException {
	}

	/**
	 * Wraps each SOAP 1.1 or 1.2 body, header or fault element of the list, as type names
	 * ("SOAPBody", "SOAPHeader", "SOAPFault", case ignored).
	 */
	protected Object[] findExtensibilityElement(List extelements, String type) {
		return WSOperation.findExtensibilityElement(extelements, type, null);
	}

	/**
	 * Returns the message of that name in the definition, or adds one whose parts come from the
	 * record, or from the external schema element when there is no record.
	 */
	protected Message createMessage(Definition definition, String namespace, String local, NSRecord rec, String type, NSWSDescriptor wsd,
			WSContext wsdc) {
		String prefix = wsdc.getPrefix(namespace);
		// With no prefix bound, the QName carries none.
		QName qn = prefix == null ? new QName(namespace, local) : new QName(namespace, local, prefix);
		// An existing message of that name is reused. A second body with the same name shares it,
		// and its own record is not parsed.
		Message msg = definition.getMessage(qn);
		if (msg == null) {
			msg = definition.createMessage();
			msg.setQName(qn);
			// Marks the message as defined in this definition, not only referenced.
			msg.setUndefined(false);
			// With no record, the parts come from the external schema element named as
			// "{namespace}local".
			if (rec == null)
				wsd.parseExternalSchema(definition, msg, getSchemaElement(), wsdc);
			else
				wsd.parseNSRecord(definition, msg, rec, type, wsdc);
			definition.addMessage(msg);
		}
		return msg;
	}

	/**
	 * @return the local part of "{ns}local", "prefix:local" or "local"
	 */
	protected static String localName(String name) {
		if (name == null)
			return null;
		// "{urn:a}getX" and "tns:getX" both give "getX"; with neither '}' nor ':' the index is -1
		// and the whole name is returned.
		int indx = Math.max(name.lastIndexOf('}'), name.lastIndexOf(':'));
		return name.substring(indx + 1);
	}
}
