/*
 * Response side of an operation: mirrors the request message but builds a WSDL output and binding
 * output. The body fills the output, each header adds a soap:header to the binding output, and
 * faults are written against the operation and binding operation. toDefinition casts parent to
 * Operation and bindingparent to BindingOperation when attaching, and shares one WSContext across
 * all children.
 */
package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.Namespace;

import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.WSDLElement;
import javax.wsdl.WSDLException;

/**
 * The WSRespMessage class represents the response message of a WebService web service message definition.  The response
 * message consists of an optional header and an optional body.
 */

public class WSRespMessage extends WSMessage {
	// attribute keys
	public static final String KEY_WSRESP_BODY = "body";
	public static final String KEY_WSRESP_HEADERS = "headers";
	public static final String KEY_WSRESP_FAULTS = "faults";

	public WSRespMessage(Namespace ns) {
		super(ns);
	}

	public static WSRespMessage create(IData data, Namespace ns) {
		WSRespMessage resp = new WSRespMessage(ns);
		resp.setFromData(data);
		return resp;
	}

	public void toDefinition(Definition definition, WSDLElement parent, WSDLElement bindingparent, NSWSDescriptor wsd, String portType) throws WSDLException {
		// A fresh context here keeps its prefixes separate from other elements.
		toDefinition(definition, parent, bindingparent, wsd, portType, new WSContext(wsd));
	}

	public void toDefinition(Definition definition, WSDLElement parent, WSDLElement bindingparent, NSWSDescriptor wsd, String portType,
			WSContext wsdc) throws WSDLException {

		// Created before it is known whether it will be attached, so children can add their
		// extensions to it.
		BindingOutput bindingoutput = definition.createBindingOutput();

		Output output = null;
		// The output exists only when the body has a name.
		if (getWSBody() != null && getWSBody().getName() != null) {
			output = definition.createOutput();
			getWSBody().toDefinition(definition, output, bindingoutput, wsd, portType, wsdc);
		}

		boolean headerfound = false;
		WSHeader[] wsheaders = getWSHeaders();
		for (int h = 0; h < wsheaders.length; h++) {
			// Headers register their messages on the definition, not on the operation.
			wsheaders[h].toDefinition(definition, definition, bindingoutput, wsd, wsdc);
			headerfound = true;
		}

		boolean faultfound = false;
		WSFault[] wsfaults = getFaults();
		for (int f = 0; f < wsfaults.length; f++) {
			wsfaults[f].toDefinition(definition, parent, bindingparent, wsd, wsdc);
			faultfound = true;
		}
		
		// The output is set only if the body produced a message; otherwise the binding output is
		// still attached when headers or faults were written.
		if (output != null && output.getMessage() != null) {
			((Operation) parent).setOutput(output);
			((BindingOperation) bindingparent).setBindingOutput(bindingoutput);
		} else if (headerfound || faultfound) {
			((BindingOperation) bindingparent).setBindingOutput(bindingoutput);
		}
	}
}
