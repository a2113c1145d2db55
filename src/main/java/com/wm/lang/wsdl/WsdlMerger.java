package com.wm.lang.wsdl;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Merges the WSDL generated for a descriptor that was made from an external
 * WSDL (WSDL-first or consumer) into that external WSDL. The external WSDL
 * stays as it is; what the generated one adds is taken over: namespace
 * declarations, schema components, the soap:headers and faults of binding
 * operations with their messages, and, for a WSDL-first descriptor, the
 * endpoint addresses of this server.
 */
public class WsdlMerger {

	/**
	 * Only for this descriptor type are the endpoint addresses of the generated WSDL taken over.
	 */
	private static final int TYPE_WSDL_FIRST = 2;
	private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
	private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
	private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

	private Element _gen;
	private Element _ext;

	public WsdlMerger() {
	}

	/**
	 * @return the merged WSDL; the generated one when the external WSDL is missing or either
	 * cannot be read
	 */
	public String mergeWSDL(String wsdl, String extWsdl, String wsdlURL, String extURL, int wsdType) {
		// A missing or blank external WSDL returns the generated one without parsing either.
		if (extWsdl == null || extWsdl.trim().length() == 0)
			return wsdl;
		try {
			// Both roots are kept in fields for the helpers. Each call replaces them, so calls on
			// one instance must not overlap.
			_gen = parse(wsdl, wsdlURL);
			_ext = parse(extWsdl, extURL);
			NamedNodeMap attrs = _gen.getAttributes();
			// A prefix is declared on the external root only if that name is free and the external
			// WSDL has no prefix for that namespace yet, so existing prefixes are never rebound.
			// Default namespace declarations have no prefix and are skipped.
			for (int i = 0; i < attrs.getLength(); i++) {
				Attr a = (Attr)attrs.item(i);
				if (XMLNS_NS.equals(a.getNamespaceURI()) && a.getPrefix() != null && !_ext.hasAttribute(a.getName())
						&& _ext.lookupPrefix(a.getValue()) == null)
					_ext.setAttributeNS(XMLNS_NS, a.getName(), a.getValue());
			}
			mergeTypes();
			// Bindings and operations are matched by name. A generated binding with no external
			// counterpart contributes nothing.
			for (Element binding : children(_gen, WSDL_NS, "binding")) {
				Element extBinding = named(_ext, "binding", binding.getAttribute("name"));
				for (Element op : extBinding == null ? new ArrayList<Element>() : children(binding, WSDL_NS, "operation"))
					mergeOperation(op, named(extBinding, "operation", op.getAttribute("name")), extBinding);
			}
			if (wsdType == TYPE_WSDL_FIRST) {
				// Each external port named like a generated port takes the generated location, in
				// every external service. Addresses of any namespace match, so SOAP 1.1 and 1.2
				// both count.
				for (Element service : children(_gen, WSDL_NS, "service")) {
					for (Element port : children(service, WSDL_NS, "port")) {
						Element address = first(port, null, "address");
						for (Element extService : children(_ext, WSDL_NS, "service")) {
							// A missing external port gives null, which first treats as having no
							// children.
							Element extAddress = first(named(extService, "port", port.getAttribute("name")), null, "address");
							if (address != null && extAddress != null)
								extAddress.setAttribute("location", address.getAttribute("location"));
						}
					}
				}
			}
			StringWriter out = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(_ext.getOwnerDocument()), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			return wsdl;
		}
	}

	private static Element parse(String text, String url) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Without namespace awareness getLocalName returns null, and no child lookup below would
		// match.
		f.setNamespaceAware(true);
		InputSource in = new InputSource(new StringReader(text));
		// Relative references inside the document resolve against this URL.
		in.setSystemId(url);
		javax.xml.parsers.DocumentBuilder db = f.newDocumentBuilder();
		// DefaultHandler ignores warnings and recoverable errors and throws only on fatal ones, so
		// those are not reported elsewhere.
		db.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
		return db.parse(in).getDocumentElement();
	}

	/**
	 * @return the child elements of the namespace (any for null) and local name
	 */
	private static List<Element> children(Element parent, String ns, String local) {
		List<Element> list = new ArrayList<Element>();
		// A null parent gives an empty list, so lookups can chain over missing elements.
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && local.equals(n.getLocalName()) && (ns == null || ns.equals(n.getNamespaceURI())))
				list.add((Element)n);
		}
		return list;
	}

	private static Element first(Element parent, String ns, String local) {
		List<Element> list = children(parent, ns, local);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @return the WSDL child element of that kind and name, or null
	 */
	private static Element named(Element parent, String local, String name) {
		for (Element e : children(parent, WSDL_NS, local)) {
			if (e.getAttribute("name").equals(name))
				return e;
		}
		return null;
	}

	/**
	 * @return "{namespace}local" of a QName-valued attribute
	 */
	private static String qname(Element e, String attr) {
		String v = e.getAttribute(attr);
		int colon = v.indexOf(':');
		// An unprefixed value resolves against the default namespace. Example: "tns:Req" with tns
		// bound to urn:a gives "{urn:a}Req".
		return "{" + e.lookupNamespaceURI(colon < 0 ? null : v.substring(0, colon)) + "}" + v.substring(colon + 1);
	}

	/**
	 * Copies a generated element into the external WSDL, declaring on it the prefixes that were in
	 * scope where it came from.
	 */
	private Element copy(Element e) {
		// importNode does not bring the declarations inherited from ancestors, which prefixed
		// QName attribute values need. Walking up from e, the nearest declaration of each prefix
		// wins, as in scope.
		Element copy = (Element)_ext.getOwnerDocument().importNode(e, true);
		for (Node n = e; n instanceof Element; n = n.getParentNode()) {
			NamedNodeMap attrs = n.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Attr a = (Attr)attrs.item(i);
				if (XMLNS_NS.equals(a.getNamespaceURI()) && a.getPrefix() != null && !copy.hasAttribute(a.getName()))
					copy.setAttributeNS(XMLNS_NS, a.getName(), a.getValue());
			}
		}
		return copy;
	}

	/**
	 * Adds to the external schema of the same target namespace the top-level components it does
	 * not declare yet, or the whole schema when the external types hold none of its namespace.
	 */
	private void mergeTypes() {
		// With no generated types there is nothing to merge.
		Element types = first(_gen, WSDL_NS, "types");
		if (types == null)
			return;
		Element extTypes = first(_ext, WSDL_NS, "types");
		if (extTypes == null) {
			// The whole types section is placed first among the external root's children.
			_ext.insertBefore(copy(types), _ext.getFirstChild());
			return;
		}
		for (Element schema : children(types, XSD_NS, "schema")) {
			Element extSchema = null;
			for (Element s : children(extTypes, XSD_NS, "schema")) {
				// Schemas are matched by target namespace; if several external schemas share it,
				// the last one is used.
				if (s.getAttribute("targetNamespace").equals(schema.getAttribute("targetNamespace")))
					extSchema = s;
			}
			if (extSchema == null) {
				extTypes.appendChild(copy(schema));
				continue;
			}
			for (Node n = schema.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element))
					continue;
				boolean declared = false;
				// Components are matched by kind and name. The namespace comparison tells apart
				// xs:import elements, which have no name.
				for (Element s : children(extSchema, XSD_NS, n.getLocalName())) {
					declared |= s.getAttribute("name").equals(((Element)n).getAttribute("name"))
						&& s.getAttribute("namespace").equals(((Element)n).getAttribute("namespace"));
				}
				// Appended after the external schema's own components.
				if (!declared)
					extSchema.appendChild(copy((Element)n));
			}
		}
	}

	/**
	 * Adds the soap:headers of the generated input and output, and the faults, that the external
	 * binding operation lacks, with the messages they refer to.
	 */
	private void mergeOperation(Element op, Element extOp, Element extBinding) {
		if (extOp == null)
			return;
		// Input and output are handled alike, and either is skipped when one side lacks it.
		for (String io : new String[] {"input", "output"}) {
			Element in = first(op, WSDL_NS, io);
			Element extIn = first(extOp, WSDL_NS, io);
			if (in == null || extIn == null)
				continue;
			// Headers of any namespace count, so SOAP 1.1 and 1.2 headers both match.
			for (Element header : children(in, null, "header")) {
				boolean found = false;
				for (Element extHeader : children(extIn, null, "header"))
					found |= qname(extHeader, "message").equals(qname(header, "message"));
				if (!found) {
					extIn.appendChild(copy(header));
					// The header's message is taken over too, unless the external WSDL has one of
					// that local name.
					addMessage(qname(header, "message"));
				}
			}
		}
		// The binding's port type reduced to its local name: "{urn:a}PT" gives "PT".
		Element portType = named(_ext, "portType", qname(extBinding, "type").replaceFirst("\\{.*\\}", ""));
		Element portOp = named(portType, "operation", op.getAttribute("name"));
		Element genPortOp = null;
		// The first generated port type with an operation of that name is used.
		for (Element pt : children(_gen, WSDL_NS, "portType"))
			genPortOp = genPortOp != null ? genPortOp : named(pt, "operation", op.getAttribute("name"));
		for (Element fault : children(op, WSDL_NS, "fault")) {
			String name = fault.getAttribute("name");
			// Binding faults are matched by name, and existing external ones are left as they are.
			if (named(extOp, "fault", name) != null)
				continue;
			extOp.appendChild(copy(fault));
			Element portFault = named(genPortOp, "fault", name);
			// The binding fault is copied regardless, but the port type fault and its message only
			// when both port type operations exist and the external one lacks that fault.
			if (portFault != null && portOp != null && named(portOp, "fault", name) == null) {
				portOp.appendChild(copy(portFault));
				addMessage(qname(portFault, "message"));
			}
		}
	}

	/**
	 * Takes over the generated message of that name when the external WSDL lacks it, placed
	 * before the port types.
	 */
	private void addMessage(String name) {
		// Messages are matched by local name only; the namespace from qname is dropped.
		String local = name.substring(name.indexOf('}') + 1);
		Element msg = named(_gen, "message", local);
		if (msg == null || named(_ext, "message", local) != null)
			return;
		Element before = first(_ext, WSDL_NS, "portType");
		// With no external portType, before is null and insertBefore appends the message at the
		// end.
		_ext.insertBefore(copy(msg), before);
	}
}
