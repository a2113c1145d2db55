package com.wm.lang.websvc;

import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.Namespace;

import java.util.Arrays;

import javax.wsdl.BindingFault;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.WSDLElement;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

/**
 * The WSFault class represents a fault of an operation, described by a
 * document type or an element of an external schema.
 */
public class WSFault extends WSElement {

	public WSFault(Namespace ns) {
		super(ns);
	}

	/**
	 * Writes the fault message, the port type operation's fault and the binding operation's
	 * soap:fault. The fault is named after the record's universal name when it has one.
	 */
	public void toDefinition(Definition definition, WSDLElement parent, WSDLElement bindingparent, NSWSDescriptor wsd, WSContext wsdc)
			throws WSDLException {
		NSRecord rec = getNSRecord();
		// A fault with no record is written only when the owner type is 0; for any other owner
		// type it is skipped.
		if (rec == null && get_nsOwnerType() != 0)
			return;
		String namespace = wsd.resolveTargetNamespace(this);
		String local = localName(getName());
		com.wm.util.QName universal = rec == null ? null : rec.getUniversalName();
		// The universal name replaces both the namespace and the local name, so every element
		// below carries the record's own name.
		if (universal != null) {
			namespace = universal.getNamespace();
			local = universal.getNCName();
		}
		wsd.formatMessageFragment(this, local, wsdc);
		Message msg = createMessage(definition, namespace, local, rec, "FAULT", wsd, wsdc);

		Fault fault = definition.createFault();
		// Message, port type fault, binding fault and soap:fault all get this one name, which is
		// how they are matched up.
		fault.setName(local);
		fault.setMessage(msg);
		((Operation)parent).addFault(fault);

		BindingFault bindingfault = definition.createBindingFault();
		bindingfault.setName(local);
		WSSOAPFault soapfault = new WSSOAPFault(wsd.createExtension(BindingFault.class, new QName(NSWSDescriptor.SOAP_NAMESPACE, "fault")));
		soapfault.setName(local);
		// Only for a style-and-use value ending in "enc" does the soap:fault get the namespace and
		// the SOAP encoding style; otherwise it carries just the name.
		if (wsdc.getBinderStyleAndUse().endsWith("enc")) {
			soapfault.setNamespaceURI(namespace);
			soapfault.setEncodingStyles(Arrays.asList(new String[] {WSBody.SOAP_ENCODING}));
		}
		// Recorded in the context's SOAP objects as well as attached to the binding fault.
		wsdc.getSOAPObjects().add(soapfault.getElement());
		bindingfault.addExtensibilityElement(soapfault.getElement());
		((BindingOperation)bindingparent).addBindingFault(bindingfault);
	}
}
