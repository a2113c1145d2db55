package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.Namespace;

import java.util.Arrays;

import javax.wsdl.BindingInput;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Output;
import javax.wsdl.WSDLElement;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

/**
 * The WSBody class represents the body of a request or response message:
 * the input or output signature of a service, a document type, or an
 * element of an external schema.
 */
public class WSBody extends WSElement {

	static final String SOAP_ENCODING = "http://schemas.xmlsoap.org/soap/encoding/";

	public WSBody(Namespace ns) {
		super(ns);
	}

	/**
	 * A body made of the input (isInput) or output signature of the service.
	 */
	public WSBody(String name, NSService service, boolean isInput) {
		super(service.getNamespace());
		setName(name);
		// Owner type 1 reads the input signature and 2 the output signature.
		setNsOwner(service.getNSName().getFullName(), isInput ? 1 : 2);
	}

	public static WSBody create(IData data, Namespace ns) {
		WSBody body = new WSBody(ns);
		body.setFromData(data);
		return body;
	}

	/**
	 * A signature is returned as a copy named after the body, since WSDL messages and schema
	 * types are named after the record.
	 */
	@Override
	public NSRecord getNSRecord() {
		NSRecord rec = super.getNSRecord();
		// Document types (3) are returned as they are. A signature is rebuilt as a new record so
		// that the rename below lands on the new record and not on the service's own.
		if (rec != null && get_nsOwnerType() != 3) {
			rec = (NSRecord)NSField.create(getNamespace(), rec.getValues());
			// For example, "{urn:a}getX" becomes "getX".
			rec.setName(localName(getName()));
		}
		return rec;
	}

	/**
	 * Writes the body message with its parts and schema element, sets it on the operation's input
	 * or output, and adds the soap:body to the binding input or output.
	 */
	public void toDefinition(Definition definition, WSDLElement parent, WSDLElement bindingparent, NSWSDescriptor wsd, String portType,
			WSContext wsdc) throws WSDLException {
		NSRecord rec = getNSRecord();
		// With no record, only an external schema element (owner type 0) still gets a message,
		// whose parts come from the schema.
		if (rec == null && get_nsOwnerType() != 0)
			return;
		String namespace = wsd.resolveTargetNamespace(this);
		String local = localName(getName());
		wsd.formatMessageFragment(this, local, wsdc);

		Message msg = createMessage(definition, namespace, local, rec, "BODY", wsd, wsdc);
		// The parent must be an Input or an Output; anything that is not an Input is cast to
		// Output.
		if (parent instanceof Input)
			((Input)parent).setMessage(msg);
		else
			((Output)parent).setMessage(msg);

		// Any binding parent that is not a BindingOutput is treated as a BindingInput.
		Class clazz = bindingparent instanceof BindingOutput ? BindingOutput.class : BindingInput.class;
		WSSOAPBody soapbody = new WSSOAPBody(wsd.createExtension(clazz, new QName(NSWSDescriptor.SOAP_NAMESPACE, "body")));
		String styleAndUse = wsdc.getBinderStyleAndUse();
		// "rpcenc" sets both the namespace and the encoding style; "doclit" sets neither.
		if (styleAndUse.startsWith("rpc"))
			soapbody.setNamespaceURI(namespace);
		if (styleAndUse.endsWith("enc"))
			soapbody.setEncodingStyles(Arrays.asList(new String[] {SOAP_ENCODING}));
		// Recorded so that the binder's style and use can be applied to this element later.
		wsdc.getSOAPObjects().add(soapbody.getElement());
		bindingparent.addExtensibilityElement(soapbody.getElement());
	}
}
