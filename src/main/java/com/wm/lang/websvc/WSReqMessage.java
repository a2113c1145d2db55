/*
 * Request side of an operation: builds a WSDL input for the body and a binding input holding the
 * body binding plus a soap:header for each header, and writes the faults alongside. toDefinition
 * casts parent to Operation and bindingparent to BindingOperation when attaching its results. The
 * same WSContext is passed to every child so that prefixes and SOAP objects are shared.
 */
package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.Namespace;

import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Operation;
import javax.wsdl.WSDLElement;
import javax.wsdl.WSDLException;

/**
 * The WSReqMessage class represents the request message of a
 * WebService web service message definition.  The message
 * consists of an optional header and an optional body.
 */

public class WSReqMessage extends WSMessage {

	// attribute keys
	public static final String KEY_WSREQ_BODY = "body";
	public static final String KEY_WSREQ_HEADERS = "headers";
	public static final String KEY_WSREQ_FAULTS = "faults";

	public WSReqMessage(Namespace ns) {
		super(ns);
	}

	public static WSReqMessage create(IData data, Namespace ns) {
		WSReqMessage req = new WSReqMessage(ns);
		req.setFromData(data);
		return req;
	}

	public void toDefinition(Definition definition, WSDLElement parent, WSDLElement bindingparent, NSWSDescriptor wsd, String portType) throws WSDLException {
		// Uses a fresh context; the six-argument overload lets callers share one.
		toDefinition(definition, parent, bindingparent, wsd, portType, new WSContext(wsd));
	}

	public void toDefinition(Definition definition, WSDLElement parent, WSDLElement bindingparent, NSWSDescriptor wsd, String portType,
			WSContext wsdc) throws WSDLException {
		
		// Created up front so the body and headers can attach extensions before it is known
		// whether the binding input will be kept.
		BindingInput bindinginput = definition.createBindingInput();

		Input input = null;
		// A body without a name produces no input.
		if (getWSBody() != null && getWSBody().getName() != null) {
			input = definition.createInput();
			getWSBody().toDefinition(definition, input, bindinginput, wsd, portType, wsdc);
		}

		boolean headerfound = false;
		WSHeader[] wsheaders = getWSHeaders();
		for (int h = 0; h < wsheaders.length; h++) {
			// Header messages go into the definition itself, so the definition is passed as both
			// the definition and the parent.
			wsheaders[h].toDefinition(definition, definition, bindinginput, wsd, wsdc);
			headerfound = true;
		}

		boolean faultfound = false;
		WSFault[] wsfaults = getFaults();
		for (int f = 0; f < wsfaults.length; f++) {
			wsfaults[f].toDefinition(definition, parent, bindingparent, wsd, wsdc);
			faultfound = true;
		}

		// The binding input is kept without an input when any header or fault was written.
		if (input != null && input.getMessage() != null) {
			((Operation) parent).setInput(input);
			((BindingOperation) bindingparent).setBindingInput(bindinginput);
		} else if (headerfound || faultfound) {
			((BindingOperation) bindingparent).setBindingInput(bindinginput);
		}
	}
}
