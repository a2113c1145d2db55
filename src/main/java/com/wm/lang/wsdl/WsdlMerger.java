package com.wm.lang.wsdl;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.extensions.ElementExtensible;
import javax.wsdl.Fault;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.extensions.soap12.SOAP12Header;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Merges the WSDL generated for a descriptor that was made from an external
 * WSDL (WSDL-first or consumer) into that external WSDL. The external WSDL
 * stays as it is; what the generated one adds is taken over: namespace
 * declarations, messages, schema components, the soap:headers and faults of
 * binding operations, and, for a WSDL-first descriptor, the endpoint
 * addresses of this server.
 */
public class WsdlMerger {

	private static final int TYPE_WSDL_FIRST = 2;

	public WsdlMerger() {
	}

	/**
	 * @return the merged WSDL; the generated one when the external WSDL is missing or either
	 * cannot be read
	 */
	public String mergeWSDL(String wsdl, String extWsdl, String wsdlURL, String extURL, int wsdType) {
		if (extWsdl == null || extWsdl.trim().length() == 0)
			return wsdl;
		try {
			return merge(wsdl, extWsdl, wsdlURL, extURL, wsdType);
		} catch (WSDLException e) {
			return wsdl;
		}
	}

	private String merge(String wsdl, String extWsdl, String wsdlURL, String extURL, int wsdType) throws WSDLException {
		WSDLFactory factory = WSDLFactory.newInstance();
		WSDLReader reader = factory.newWSDLReader();
		reader.setFeature("javax.wsdl.verbose", false);
		reader.setFeature("javax.wsdl.importDocuments", false);
		Definition gen = reader.readWSDL(wsdlURL, new InputSource(new StringReader(wsdl)));
		Definition ext = reader.readWSDL(extURL, new InputSource(new StringReader(extWsdl)));

		Map genNamespaces = gen.getNamespaces();
		for (Iterator it = genNamespaces.keySet().iterator(); it.hasNext();) {
			String prefix = (String)it.next();
			if (ext.getNamespace(prefix) == null && ext.getPrefix((String)genNamespaces.get(prefix)) == null)
				ext.addNamespace(prefix, (String)genNamespaces.get(prefix));
		}

		for (Iterator it = gen.getMessages().values().iterator(); it.hasNext();) {
			Message msg = (Message)it.next();
			if (ext.getMessage(msg.getQName()) == null)
				ext.addMessage(msg);
		}

		mergeTypes(gen, ext);

		for (Iterator it = gen.getBindings().values().iterator(); it.hasNext();) {
			Binding genBinding = (Binding)it.next();
			Binding extBinding = ext.getBinding(genBinding.getQName());
			if (extBinding == null)
				continue;
			for (Iterator ops = genBinding.getBindingOperations().iterator(); ops.hasNext();)
				mergeOperation((BindingOperation)ops.next(), extBinding);
		}

		if (wsdType == TYPE_WSDL_FIRST) {
			for (Iterator it = gen.getServices().values().iterator(); it.hasNext();) {
				Service genService = (Service)it.next();
				for (Iterator ports = genService.getPorts().values().iterator(); ports.hasNext();) {
					Port genPort = (Port)ports.next();
					String location = address(genPort, null);
					for (Iterator services = ext.getServices().values().iterator(); location != null && services.hasNext();) {
						Port extPort = ((Service)services.next()).getPort(genPort.getName());
						if (extPort != null)
							address(extPort, location);
					}
				}
			}
		}

		StringWriter out = new StringWriter();
		factory.newWSDLWriter().writeWSDL(ext, out);
		return out.toString();
	}

	/**
	 * Adds to the external schema of the same target namespace the top-level components it does
	 * not declare yet, or the whole schema when the external types hold none of its namespace.
	 */
	private void mergeTypes(Definition gen, Definition ext) {
		if (gen.getTypes() == null)
			return;
		if (ext.getTypes() == null)
			ext.setTypes(ext.createTypes());
		List genSchemas = gen.getTypes().getExtensibilityElements();
		for (int i = 0; i < genSchemas.size(); i++) {
			if (!(genSchemas.get(i) instanceof Schema))
				continue;
			Schema genSchema = (Schema)genSchemas.get(i);
			Element genElement = genSchema.getElement();
			Element extElement = findSchema(ext.getTypes(), genElement.getAttribute("targetNamespace"));
			if (extElement == null) {
				ext.getTypes().addExtensibilityElement(genSchema);
				continue;
			}
			for (Node child = genElement.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (!(child instanceof Element) || declares(extElement, (Element)child))
					continue;
				Element copy = (Element)extElement.getOwnerDocument().importNode(child, true);
				declareNamespaces(copy, genElement, gen);
				extElement.appendChild(copy);
			}
		}
	}

	private Element findSchema(Types types, String tns) {
		List schemas = types.getExtensibilityElements();
		for (int i = 0; i < schemas.size(); i++) {
			if (schemas.get(i) instanceof Schema) {
				Element e = ((Schema)schemas.get(i)).getElement();
				if (e.getAttribute("targetNamespace").equals(tns))
					return e;
			}
		}
		return null;
	}

	/**
	 * @return true when the schema holds a component of the same kind and name, or the same import
	 */
	private boolean declares(Element schema, Element component) {
		String name = component.getAttribute("name");
		String ns = component.getAttribute("namespace");
		for (Node child = schema.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && child.getLocalName().equals(component.getLocalName())
					&& ((Element)child).getAttribute("name").equals(name) && ((Element)child).getAttribute("namespace").equals(ns))
				return true;
		}
		return false;
	}

	/**
	 * Declares on the copied component the prefixes that were in scope in the generated WSDL.
	 */
	private void declareNamespaces(Element copy, Element genSchema, Definition gen) {
		Map decls = gen.getNamespaces();
		for (Iterator it = decls.keySet().iterator(); it.hasNext();) {
			String prefix = (String)it.next();
			if (prefix.length() > 0 && !copy.hasAttribute("xmlns:" + prefix))
				copy.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, (String)decls.get(prefix));
		}
		for (int i = 0; i < genSchema.getAttributes().getLength(); i++) {
			Node a = genSchema.getAttributes().item(i);
			if (a.getNodeName().startsWith("xmlns:"))
				copy.setAttributeNS("http://www.w3.org/2000/xmlns/", a.getNodeName(), a.getNodeValue());
		}
	}

	/**
	 * Adds the soap:headers of the generated input and output, and the faults, that the external
	 * binding operation of the same name lacks.
	 */
	private void mergeOperation(BindingOperation genOp, Binding extBinding) {
		BindingOperation extOp = extBinding.getBindingOperation(genOp.getName(), null, null);
		if (extOp == null)
			return;
		if (genOp.getBindingInput() != null && extOp.getBindingInput() != null)
			mergeHeaders(genOp.getBindingInput(), extOp.getBindingInput());
		if (genOp.getBindingOutput() != null && extOp.getBindingOutput() != null)
			mergeHeaders(genOp.getBindingOutput(), extOp.getBindingOutput());
		for (Iterator it = genOp.getBindingFaults().values().iterator(); it.hasNext();) {
			BindingFault fault = (BindingFault)it.next();
			if (extOp.getBindingFault(fault.getName()) != null)
				continue;
			extOp.addBindingFault(fault);
			Operation genOperation = genOp.getOperation();
			Fault portFault = genOperation == null ? null : genOperation.getFault(fault.getName());
			if (portFault != null && extOp.getOperation() != null && extOp.getOperation().getFault(fault.getName()) == null)
				extOp.getOperation().addFault(portFault);
		}
	}

	private void mergeHeaders(ElementExtensible gen, ElementExtensible ext) {
		List genExt = gen.getExtensibilityElements();
		for (int i = 0; i < genExt.size(); i++) {
			javax.xml.namespace.QName msg = headerMessage(genExt.get(i));
			if (msg == null)
				continue;
			boolean found = false;
			List extExt = ext.getExtensibilityElements();
			for (int j = 0; j < extExt.size() && !found; j++)
				found = msg.equals(headerMessage(extExt.get(j)));
			if (!found)
				ext.addExtensibilityElement((ExtensibilityElement)genExt.get(i));
		}
	}

	private javax.xml.namespace.QName headerMessage(Object o) {
		if (o instanceof SOAPHeader)
			return ((SOAPHeader)o).getMessage();
		if (o instanceof SOAP12Header)
			return ((SOAP12Header)o).getMessage();
		return null;
	}

	/**
	 * Reads the soap:address location of the port, or sets it when location is given.
	 */
	private String address(Port port, String location) {
		List ext = port.getExtensibilityElements();
		for (int i = 0; i < ext.size(); i++) {
			if (ext.get(i) instanceof SOAPAddress) {
				if (location != null)
					((SOAPAddress)ext.get(i)).setLocationURI(location);
				return ((SOAPAddress)ext.get(i)).getLocationURI();
			}
			if (ext.get(i) instanceof SOAP12Address) {
				if (location != null)
					((SOAP12Address)ext.get(i)).setLocationURI(location);
				return ((SOAP12Address)ext.get(i)).getLocationURI();
			}
		}
		return null;
	}
}
