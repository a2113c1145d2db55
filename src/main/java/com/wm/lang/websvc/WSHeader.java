/*
 * Models one SOAP header of a web service descriptor: the record and name held by the base
 * element, plus a mustUnderstand flag and a role, converted to and from Values and IData maps
 * under the keys below. toDefinition writes the header into a WSDL Definition. It resolves a
 * qualified name through getQName and binds an HDRn prefix when the shared WSContext has none for
 * the namespace. It then builds the header message from the record if the definition lacks one,
 * and attaches a soap:header extension to the binding input or output.
 */
package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

import java.util.Arrays;

import javax.wsdl.BindingInput;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.WSDLElement;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

/**
 * The WSHeader class represents the header of the SOAP web
 * service definition.
 */

public class WSHeader extends WSElement {
	// attribute keys
	public static final String KEY_WSH_MUST_UNDERSTAND = "mustUnderstand";
	public static final String KEY_WSH_ACTOR = "actor";
	public static final String KEY_WSH_ROLE = "role";
	// role values
	public static final String KEY_WSH_NONE = "None";
	public static final String KEY_WSH_NEXT = "Next";
	public static final String KEY_WSH_ULTIMATE_RECEIVER = "Ultimate Receiver";

	/**
	 * Serialized as the text "true" or "false" by both getValues and getAsData.
	 */
	private boolean _mustUnderstand;
	private String _role;

	/**
	 * Leaves name, type and role unset; create uses this constructor and then fills the header
	 * from data.
	 */
	public WSHeader(Namespace ns) {
		super(ns);
	}

	public WSHeader(String name, String docType, Namespace ns) {
		super(ns);
		setName(name);
		setDocType(docType);
	}

	/**
	 * A null map leaves the header with only its namespace, because setFromData returns early on
	 * null.
	 */
	public static WSHeader create(IData data, Namespace ns) {
		WSHeader header = new WSHeader(ns);
		header.setFromData(data);
		return header;
	}

	public String getRole() {
		return _role;
	}

	public void setRole(String role) {
		_role = role;
	}

	public boolean isMustUnderstand() {
		return _mustUnderstand;
	}

	public void setMustUnderstand(boolean mu) {
		_mustUnderstand = mu;
	}

	@Override
	public Values getValues() {
		Values vals = super.getValues();
		vals.put(KEY_WSH_MUST_UNDERSTAND, Boolean.toString(_mustUnderstand));
		vals.put(KEY_WSH_ROLE, _role);
		return vals;
	}

	@Override
	public void setValues(Values values) {
		// A null map is ignored entirely, so the current state, including inherited fields, stays
		// as it was.
		if (values == null) return;
		super.setValues(values);
		// Boolean.parseBoolean yields false for a missing or non-"true" entry, so an absent key
		// clears the flag rather than keeping the old value.
		_mustUnderstand = Boolean.parseBoolean(values.getString(KEY_WSH_MUST_UNDERSTAND));
		_role = values.getString(KEY_WSH_ROLE);
	}

	@Override
	public IData getAsData() {
		IData data = super.getAsData();
		IDataCursor idc = data.getCursor();
		IDataUtil.put(idc, KEY_WSH_MUST_UNDERSTAND, _mustUnderstand ? "true" : "false");
		IDataUtil.put(idc, KEY_WSH_ROLE, _role);
		// The cursor is released only after both entries are written.
		idc.destroy();
		return data;
	}

	@Override
	public void setFromData(IData values) {
		if (values == null) return;
		super.setFromData(values);
		IDataCursor ic = values.getCursor();
		_mustUnderstand = IDataUtil.getBoolean(ic, KEY_WSH_MUST_UNDERSTAND);
		_role = IDataUtil.getString(ic, KEY_WSH_ROLE);
		ic.destroy();
	}

	@Override
	public void toDefinition(Definition definition, WSDLElement parent, WSDLElement bindingparent, NSWSDescriptor wsd) throws WSDLException {
		// Uses a fresh WSContext, so prefixes chosen here are not shared with other elements; the
		// overload taking a context shares them.
		toDefinition(definition, parent, bindingparent, wsd, new WSContext(wsd));
	}

	public void toDefinition(Definition definition, WSDLElement parent, WSDLElement bindingparent, NSWSDescriptor wsd, WSContext wsdc) throws WSDLException {

		String namespace = "";
		String localName = null;
		String prefix = null;

		NSRecord nsr = getNSRecord();
		// Without a record, or a name that getQName can resolve, nothing is written to the
		// definition.
		if (nsr == null) return;

		QName qn = getQName();
		if (qn == null) return;

		namespace = qn.getNamespaceURI();
		localName = qn.getLocalPart();

		// An empty namespace falls back to the descriptor's target namespace for this element,
		// keeping the same local part.
		if (namespace == null || namespace.trim().equals("")) {
			namespace = wsd.resolveTargetNamespace(this);
			qn = new QName(namespace, localName);
		}

		// Reusing a prefix already bound in the shared context lets repeated headers in one
		// namespace share a single declaration.
		prefix = wsdc.getPrefix(namespace);
		if (prefix == null) {
			// pick the first unused HDRn prefix
			int fp;
			// Example: with HDR1 and HDR2 already declared, the loop stops at fp = 3 and the
			// prefix becomes HDR3, which is recorded in the context so later lookups find it.
			for (fp = 1; definition.getNamespace(("HDR" + fp)) != null; fp++);
			prefix = "HDR" + fp;
			definition.addNamespace(prefix, namespace);
			wsdc.putPrefix(namespace, prefix);
		}

		qn = new QName(namespace, localName, prefix);

		// adding messages
		wsd.formatMessageFragment(this, localName, wsdc);
		// The message is looked up by the header's prefixed name, so one already in the definition
		// is reused and not rebuilt.
		Message msg = definition.getMessage(qn);
		if (msg == null) {
			msg = definition.createMessage();
			msg.setQName(qn);
			msg.setUndefined(false);
			wsd.parseNSRecord(definition, msg, nsr, "HEADER", wsdc);
			// Provider descriptors always get the message; other descriptors get it only when the
			// client added the header.
			if (wsd.getWSDType() == NSWSDescriptor.TYPE_PROVIDER || (wsd.getWSDType() != NSWSDescriptor.TYPE_PROVIDER && isAddedByClient()))
				((Definition) parent).addMessage(msg);
		}

		// check for wsdl soap header element
		findExtensibilityElement(bindingparent.getExtensibilityElements(), "SOAPHeader");

		// The extension is registered against BindingInput unless the parent is a BindingOutput,
		// matching where the soap:header element is added.
		Class clazz = BindingInput.class;
		if (bindingparent instanceof BindingOutput) {
			clazz = BindingOutput.class;
		}

		WSSOAPHeader soapheader = new WSSOAPHeader(wsd.createExtension(clazz, new QName("http://schemas.xmlsoap.org/wsdl/soap/", "header")));
		// The soap:header always refers to a part named parameters.
		soapheader.setPart("parameters");

		// do not add namespace for doc/lit and rpc/lit
		if (!wsdc.getBinderStyleAndUse().equalsIgnoreCase("doclit")
				&& !wsdc.getBinderStyleAndUse().equalsIgnoreCase("rpclit"))
			soapheader.setNamespaceURI(namespace);

		soapheader.setMessage(qn);

		// Only an rpc/encoded binding gets the SOAP encoding style.
		if (wsdc.getBinderStyleAndUse().equalsIgnoreCase("rpcenc"))
			soapheader.setEncodingStyles(Arrays.asList(new String[] { "http://schemas.xmlsoap.org/soap/encoding/" }));

		// The element is recorded in the context as well as added to the binding.
		wsdc.getSOAPObjects().add(soapheader.getElement());
		bindingparent.addExtensibilityElement(soapheader.getElement());
	}

	public WSHeader copy(String copyName) {
		// Copies through the IData form, so only what getAsData writes carries over; a null
		// copyName keeps the original name.
		WSHeader copyElement = create(getAsData(), getNamespace());
		if (copyName != null) {
			copyElement.setName(copyName);
		}
		return copyElement;
	}

	/**
	 * Prefers the record's universal name; otherwise parses the element name in {namespace}local
	 * form. Example: "{urn:a}Hdr" gives namespace urn:a and local part Hdr, "{null}Hdr" gives an
	 * empty namespace, and a name without braces is used whole with an empty namespace. Returns
	 * null only when there is no record.
	 */
	public QName getQName() {

		String namespace = "";
		String localName = null;
		QName qn = null;
	
		NSRecord nsr = getNSRecord();
		if (nsr == null) return qn;
	
		namespace = nsr.getPath();
		if (nsr.getNSName() != null && nsr.getNSName().getNodeName() != null) {
			localName = nsr.getNSName().getNodeName().toString();
		}
	
		com.wm.util.QName universal = nsr.getUniversalName();
		if (universal != null) {
			namespace = universal.getNamespace();
			localName = universal.getNCName();
		} else {
			namespace = "";
			localName = getName();
			int indx = localName.lastIndexOf("}");
			if (indx > -1) {
				namespace = localName.substring(1, indx);
				if (namespace.trim().equalsIgnoreCase("null"))
					namespace = "";
				// strip the {namespace} part and keep only the local part
				localName = localName.substring(indx + 1);
			}
		}
	
		qn = new QName(namespace, localName);
	
		return qn;
	
	}

}
