package com.wm.lang.ns;

import static org.junit.Assert.*;

import com.wm.data.IData;
import com.wm.lang.jaxrpc.JAXHandlerRegistry;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSFault;
import com.wm.lang.websvc.WSHandler;
import com.wm.lang.websvc.WSHeader;
import com.wm.lang.websvc.WSOperation;
import com.wm.util.Values;

import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.Handler;

import org.junit.Before;
import org.junit.Test;

public class NSWSDescriptorTest {

	static final String TNS = "urn:calc";
	static final String[] NAMESPACES = {"tns{" + TNS, "wsdl{" + NSWSDescriptor.WSDL_NAMESPACE, "xsd{" + NSWSDescriptor.XSD_NAMESPACE,
		"soap12{" + NSWSDescriptor.SOAP12_NAMESPACE, "soap{" + NSWSDescriptor.SOAP_NAMESPACE};

	Namespace ns;
	NSPackage pkg;
	NSService add;

	static NSField field(Namespace ns, String name, int dims) {
		return new NSField(ns, null, name, NSField.FIELD_STRING, dims);
	}

	static NSRecord docType(Namespace ns, NSPackage pkg, String name, String universalNs, String... fields) {
		NSRecord rec = new NSRecord(ns);
		rec.setNSName(NSName.create(name));
		rec.setPackage(pkg);
		rec.setName(NSName.create(name).getNodeName().toString());
		if (universalNs != null)
			rec.setUniversalName(com.wm.util.QName.create(universalNs, rec.getName()));
		for (String f : fields)
			rec.addField(field(ns, f, 0));
		ns.putNode(rec, false);
		return rec;
	}

	@Before
	public void setUp() {
		ns = new Namespace();
		pkg = ns.createPackage("Calc");
		NSRecord in = new NSRecord(ns);
		in.addField(field(ns, "a", 0));
		in.addField(field(ns, "b", 0));
		in.addField(field(ns, "names", 1));
		NSRecord out = new NSRecord(ns);
		out.addField(field(ns, "sum", 0));
		add = new NSService(ns, pkg, NSName.create("calc.svc:addInts"), NSServiceType.create("flow"));
		add.setSignature(new NSSignature(in, out));
		ns.putNode(add, false);
		docType(ns, pkg, "calc.docs:AuthHeader", "urn:hdr", "user", "password");
		docType(ns, pkg, "calc.docs:AddFault", null, "reason");
	}

	/** A descriptor with a SOAP 1.1 document/literal and a SOAP 1.2 rpc/encoded binder. */
	NSWSDescriptor descriptor() {
		NSWSDescriptor wsd = new NSWSDescriptor(ns, pkg, NSName.create("calc.ws:Calc"));
		wsd.setInbound(true);
		wsd.setTargetNamespace(TNS);
		wsd.setNamespaces(NAMESPACES);
		wsd.setDefinitionName(new QName(TNS, "Calc"));
		wsd.addBinder(new WSBinder("CalcSoap11", wsd));
		WSBinder b12 = new WSBinder("CalcSoap12", wsd);
		b12.setSOAPProtocol("SOAP 1.2 Protocol");
		b12.setBindingStyle("rpc");
		b12.setBindingUse("encoded");
		wsd.addBinder(b12);
		WSOperation op = new WSOperation("addInts", add);
		WSHeader h = new WSHeader("{urn:hdr}AuthHeader", "calc.docs:AuthHeader", ns);
		h.setMustUnderstand(true);
		h.setRole("Next");
		op.getWSRequest().addHeader(h);
		WSFault f = new WSFault(ns);
		f.setName("AddFault");
		f.setDocType("calc.docs:AddFault");
		op.getWSResponse().addFault(f);
		wsd.addOperation(op);
		wsd.addHandler(new WSHandler("auth", "calc.AuthHandler", null, new QName[] {new QName("urn:hdr", "AuthHeader")}, null));
		return wsd;
	}

	@Test
	public void job20ValuesAndIDataRoundTrip() {
		NSWSDescriptor wsd = descriptor();
		Values v = wsd.getValues();
		NSWSDescriptor fromValues = NSWSDescriptor.create(ns, v);
		assertEquals(v, fromValues.getValues());
		IData d = wsd.getAsData();
		NSWSDescriptor fromData = NSWSDescriptor.create(ns, d);
		assertEquals(d, fromData.getAsData());
		assertEquals(v, fromData.getValues());
		assertEquals(2, fromData.getBinders().length);
		WSOperation op = fromData.getOperation("addInts");
		assertEquals(1, op.getWSRequest().getWSHeaders().length);
		assertTrue(op.getWSRequest().getWSHeaders()[0].isMustUnderstand());
		assertEquals(1, op.getWSResponse().getFaults().length);
		assertEquals("auth", fromData.getHandlers()[0].getName());
		assertEquals(3, op.getWSRequest().getWSBody().getNSRecord().getFields().length);
	}

	@Test
	public void job21EditBindersOperationsHandlers() {
		NSWSDescriptor wsd = new NSWSDescriptor(ns, pkg, NSName.create("calc.ws:Empty"));
		WSBinder b = new WSBinder("B", wsd);
		assertTrue(wsd.addBinder(b));
		WSOperation op = new WSOperation("addInts", add);
		wsd.addOperation(op);
		assertSame(op, wsd.getOperation("addInts"));
		assertSame(b, wsd.getBinder("B"));
		wsd.addHandler(new WSHandler("h", "C", null, null, null));
		assertEquals(1, wsd.getHandlers().length);
		wsd.removeOperation(op);
		assertEquals(0, wsd.getOperations().length);
		assertEquals(0, b.getOperationNames().length);
		assertTrue(wsd.removeBinder(b));
		assertEquals(0, wsd.getBinders().length);

		NSWSDescriptor loaded = NSWSDescriptor.create(ns, descriptor().getValues());
		WSBinder b11 = loaded.getBinder("CalcSoap11");
		assertTrue(loaded.removeOperation(b11, loaded.getOperation("addInts"), null) == false);
		assertNotNull(loaded.getOperation("addInts"));
		loaded.setHandlers(null);
		assertEquals(0, loaded.getHandlers().length);

		assertEquals(NSWSDescriptor.TYPE_PROVIDER, loaded.getWSDType());
		NSWSDescriptor first = NSWSDescriptor.create(ns, descriptor().getValues());
		first.setExternalWSDL("<definitions/>");
		assertEquals(NSWSDescriptor.TYPE_WSDL_FIRST, first.getWSDType());
		NSWSDescriptor consumer = NSWSDescriptor.create(ns, descriptor().getValues());
		consumer.setInbound(false);
		assertEquals(NSWSDescriptor.TYPE_CONSUMER, consumer.getWSDType());
	}

	@Test
	public void job22FindBySoapAction() {
		NSWSDescriptor wsd = descriptor();
		WSOperation op = wsd.getOperation("addInts");
		assertSame(op, wsd.findOperation("CalcSoap12_addInts"));
		assertSame(wsd.getBinder("CalcSoap12"), wsd.findBinder("CalcSoap12_addInts"));
		assertNull(wsd.findOperation("nothing"));
		WSBinder b11 = wsd.getBinder("CalcSoap11");
		wsd.addOperation(b11, op, "urn:add");
		assertSame(b11, wsd.findBinder("urn:add"));
		op.setOperationName("plus");
		wsd.updateOperation("addInts", "plus", op);
		assertSame(op, wsd.findOperation("urn:add"));
		assertSame(op, wsd.findOperation("CalcSoap12_addInts"));
	}

	static class AuthHandler extends GenericHandler {
		public QName[] getHeaders() {
			return new QName[] {new QName("urn:hdr", "AuthHeader")};
		}
	}

	@Test
	public void job23HeaderQNamesPickHandlers() throws Exception {
		NSWSDescriptor wsd = descriptor();
		Vector<QName> headers = wsd.getHeaderQNames("addInts", true);
		assertEquals(1, headers.size());
		assertEquals(new QName("urn:hdr", "AuthHeader"), headers.get(0));
		JAXHandlerRegistry reg = JAXHandlerRegistry.current();
		Handler h = new AuthHandler();
		reg.register("auth", h, true);
		try {
			Handler[] found = reg.findHandlers(headers.get(0), true);
			assertSame(h, found[0]);
		} finally {
			reg.unregister("auth", true);
		}
		assertEquals(0, wsd.getHeaderQNames("addInts", false).size());
	}

	@Test
	public void job24OperationFromService() {
		WSOperation op = new WSOperation("calc.svc:addInts", add);
		assertEquals("addInts", op.getWSRequest().getWSBody().getName());
		assertEquals("addIntsResponse", op.getWSResponse().getWSBody().getName());
		NSRecord out = op.getWSResponse().getWSBody().getNSRecord();
		assertEquals("sum", out.getFields()[0].getName());
		assertEquals(2, op.getWSRequest().getWSBody().getNSRecord().getFields()[2].getDimensions() + 1);
	}

	static javax.wsdl.Definition read(String wsdl) throws Exception {
		javax.wsdl.xml.WSDLReader reader = javax.wsdl.factory.WSDLFactory.newInstance().newWSDLReader();
		reader.setFeature("javax.wsdl.verbose", false);
		reader.setFeature("javax.wsdl.importDocuments", false);
		reader.setFeature("com.ibm.wsdl.parseXMLSchemas", false);
		return reader.readWSDL(null, new org.xml.sax.InputSource(new java.io.StringReader(wsdl)));
	}

	static int count(java.util.List ext, Class type) {
		int n = 0;
		for (Object e : ext)
			n += type.isInstance(e) ? 1 : 0;
		return n;
	}

	static java.util.Set<String> localNames(java.util.Set names) {
		java.util.Set<String> set = new java.util.HashSet<String>();
		for (Object n : names)
			set.add(((QName)n).getLocalPart());
		return set;
	}

	@Test
	public void job25WriteWSDL() throws Exception {
		NSWSDescriptor wsd = descriptor();
		String text = wsd.writeWSDL();
		javax.wsdl.Definition def = read(text);
		assertEquals(TNS, def.getTargetNamespace());
		assertEquals(4, def.getMessages().size());
		assertEquals(3, def.getMessage(new QName(TNS, "addInts")).getParts().size() + 2);
		javax.wsdl.PortType pt = def.getPortType(new QName(TNS, "Calc_PortType"));
		assertEquals(1, pt.getOperations().size());
		javax.wsdl.Operation op = pt.getOperation("addInts", null, null);
		assertEquals(new QName(TNS, "addIntsResponse"), op.getOutput().getMessage().getQName());
		assertNotNull(op.getFault("AddFault"));

		javax.wsdl.Binding b11 = def.getBinding(new QName(TNS, "CalcSoap11"));
		assertEquals(1, count(b11.getExtensibilityElements(), javax.wsdl.extensions.soap.SOAPBinding.class));
		javax.wsdl.BindingOperation bop = b11.getBindingOperation("addInts", null, null);
		assertEquals(1, count(bop.getBindingInput().getExtensibilityElements(), javax.wsdl.extensions.soap.SOAPHeader.class));
		assertTrue(text.contains("actor=\"http://schemas.xmlsoap.org/soap/actor/next\" mustUnderstand=\"1\""));
		javax.wsdl.Binding b12 = def.getBinding(new QName(TNS, "CalcSoap12"));
		javax.wsdl.extensions.soap12.SOAP12Body body = (javax.wsdl.extensions.soap12.SOAP12Body)b12.getBindingOperation("addInts", null, null)
			.getBindingOutput().getExtensibilityElements().get(0);
		assertEquals("encoded", body.getUse());
		assertEquals(TNS, body.getNamespaceURI());
		assertNotNull(b12.getBindingOperation("addInts", null, null).getBindingFault("AddFault"));

		Namespace other = new Namespace();
		// urn:calc, urn:hdr and the SOAP encoding schema they import
		assertEquals(3, compileTypes(def, other, other.createPackage("t"), "gen").length);

		// the WSDL text puts every message in the target namespace
		javax.wsdl.Definition same = wsd.toDefinition();
		assertEquals(localNames(def.getMessages().keySet()), localNames(same.getMessages().keySet()));
		assertEquals(def.getBindings().keySet(), same.getBindings().keySet());
		assertEquals(def.getPortTypes().keySet(), same.getPortTypes().keySet());
	}

	static org.w3c.dom.Element schemaElement(Object o) {
		return o instanceof javax.wsdl.extensions.schema.Schema ? ((javax.wsdl.extensions.schema.Schema)o).getElement()
			: ((javax.wsdl.extensions.UnknownExtensibilityElement)o).getElement();
	}

	/** Compiles the schemas of the WSDL's types, each with the definitions' namespace declarations. */
	static NSSchema[] compileTypes(javax.wsdl.Definition def, Namespace ns, NSPackage pkg, String ifc) throws Exception {
		java.util.List<IData> sources = new java.util.ArrayList<IData>();
		for (Object o : def.getTypes().getExtensibilityElements()) {
			org.w3c.dom.Element e = schemaElement(o);
			for (Object p : def.getNamespaces().keySet())
				if (((String)p).length() > 0 && !e.hasAttribute("xmlns:" + p))
					e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + p, def.getNamespace((String)p));
			java.io.StringWriter w = new java.io.StringWriter();
			javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(
				new javax.xml.transform.dom.DOMSource(e), new javax.xml.transform.stream.StreamResult(w));
			sources.addAll(java.util.Arrays.asList(com.wm.lang.schema.xsd.XSDSourceBuilder.build(
				def.getDocumentBaseURI() == null ? "file:/types.xsd" : def.getDocumentBaseURI(),
				new java.io.ByteArrayInputStream(w.toString().getBytes("UTF-8")))));
		}
		Values r = com.wm.lang.schema.xsd.XSDCompiler.compile(ns, pkg, NSName.create(ifc, "schema"), sources.toArray(new IData[0]),
			false, false, true, java.util.Locale.ENGLISH);
		assertEquals(r.toString(), "true", r.getString("isSuccessful"));
		return (NSSchema[])r.get("schemaArray");
	}

	static String soapAction(javax.wsdl.BindingOperation bop) {
		for (Object e : bop.getExtensibilityElements()) {
			if (e instanceof javax.wsdl.extensions.soap.SOAPOperation)
				return ((javax.wsdl.extensions.soap.SOAPOperation)e).getSoapActionURI();
			if (e instanceof javax.wsdl.extensions.soap12.SOAP12Operation)
				return ((javax.wsdl.extensions.soap12.SOAP12Operation)e).getSoapActionURI();
		}
		return null;
	}

	/** Imports every binding of the WSDL into a descriptor, as a WSDL-first descriptor would be made. */
	NSWSDescriptor importWSDL(String resource, String ifc) throws Exception {
		java.net.URL url = getClass().getResource(resource);
		javax.wsdl.xml.WSDLReader reader = javax.wsdl.factory.WSDLFactory.newInstance().newWSDLReader();
		reader.setFeature("javax.wsdl.verbose", false);
		javax.wsdl.Definition def = reader.readWSDL(url.toString());
		NSSchema[] schemas = compileTypes(def, ns, pkg, ifc);
		NSWSDescriptor wsd = new NSWSDescriptor(ns, pkg, NSName.create(ifc + ":" + def.getQName().getLocalPart()));
		wsd.setInbound(true);
		wsd.setTargetNamespace(def.getTargetNamespace());
		wsd.setDefinitionName(def.getQName());
		Vector<String> decls = new Vector<String>();
		for (Object p : def.getNamespaces().keySet())
			if (((String)p).length() > 0)
				decls.add(p + "{" + def.getNamespace((String)p));
		wsd.setNamespaces(decls.toArray(new String[0]));
		String text = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(url.toURI())), "UTF-8");
		wsd.setExternalWSDL(text);
		wsd.setExternalWSDLURL(url.toString());
		javax.wsdl.Service svc = (javax.wsdl.Service)def.getServices().values().iterator().next();
		Vector<NSNode> nodes = new Vector<NSNode>();
		com.wm.lang.wsdl.WSDUtil util = new com.wm.lang.wsdl.WSDUtil(schemas, nodes);
		for (String m : new String[] {"AuthHeader", "OrderFault"}) {
			javax.wsdl.Part part = (javax.wsdl.Part)def.getMessage(new QName(def.getTargetNamespace(), m)).getOrderedParts(null).get(0);
			util.genRecords(m, new String[] {part.getName()}, new com.wm.util.QName[1], new com.wm.util.QName[] {
				com.wm.util.QName.create(part.getElementName().getNamespaceURI(), part.getElementName().getLocalPart())},
				ns, pkg, ifc + ".docTypes", "@", false, java.util.Locale.ENGLISH, false);
		}
		for (Object b : def.getBindings().values()) {
			javax.wsdl.Binding binding = (javax.wsdl.Binding)b;
			WSBinder binder = WSBinder.create(svc, binding, ns);
			wsd.addBinder(binder);
			for (Object o : binding.getBindingOperations()) {
				javax.wsdl.BindingOperation bop = (javax.wsdl.BindingOperation)o;
				WSOperation op = WSOperation.create(def, binding, svc, bop, ns, true, nodes, schemas, pkg, ifc);
				wsd.addOperation(binder, op, soapAction(bop));
			}
		}
		wsd.setSoapHeaderAttrbiutesInWSD(text, url.toString(), wsd);
		return wsd;
	}

	@Test
	public void job26ImportWSDL() throws Exception {
		NSWSDescriptor wsd = importWSDL("/com/wm/lang/websvc/shop.wsdl", "shop");
		WSBinder doc = wsd.getBinder("ShopDoc");
		assertEquals("document", doc.getBindingStyle());
		assertEquals("literal", doc.getBindingUse());
		assertEquals("SOAP 1.1 Protocol", doc.getSOAPProtocol());
		assertEquals("http://127.0.0.1:8080/ws/shop", doc.getPortAddress());
		WSBinder rpc = wsd.getBinder("PriceRpc");
		assertEquals("rpc", rpc.getBindingStyle());
		assertEquals("encoded", rpc.getBindingUse());
		assertEquals("SOAP 1.2 Protocol", rpc.getSOAPProtocol());
		assertEquals("https", rpc.getTransportType());

		WSOperation order = wsd.findOperation("urn:shop:order");
		assertSame(wsd.getOperation("order"), order);
		assertSame(rpc, wsd.findBinder("urn:shop:price"));
		WSHeader h = order.getWSRequest().getWSHeaders()[0];
		assertEquals("shop.docTypes:AuthHeader", h.getDocType());
		assertTrue(h.isMustUnderstand());
		assertEquals("shop.docTypes:OrderFault", order.getWSResponse().getFaults()[0].getDocType());
		WSHeader receipt = order.getWSResponse().getWSHeaders()[0];
		assertTrue(receipt.isMustUnderstand());
		assertEquals("Next", receipt.getRole());

		NSRecord in = (NSRecord)ns.getNode(NSName.create("shop.docTypes:ShopPT_order_Input"));
		assertEquals("tns:order", in.getFields()[0].getName());
		NSRecord price = (NSRecord)ns.getNode(NSName.create("shop.docTypes:PricePT_price_Input"));
		assertEquals("unit name", price.getFields()[0].getName());
		assertEquals(1, price.getFields()[1].getDimensions());
		assertEquals("shop.docTypes:PricePT_price_Input", wsd.getOperation("price").getWSRequest().getWSBody().getDocType());
	}

	@Test
	public void job27MergeWithExternalWSDL() throws Exception {
		NSWSDescriptor wsd = importWSDL("/com/wm/lang/websvc/shop.wsdl", "shop");
		assertEquals(NSWSDescriptor.TYPE_WSDL_FIRST, wsd.getWSDType());
		docType(ns, pkg, "shop.docs:Trace", "urn:shop", "id");
		WSHeader trace = new WSHeader("{urn:shop}Trace", "shop.docs:Trace", ns);
		trace.setAddedByClient(true);
		wsd.getOperation("order").getWSRequest().addHeader(trace);
		javax.wsdl.Definition def = read(wsd.writeWSDL());
		assertNotNull(def.getMessage(new QName("urn:shop", "orderIn")));
		assertNotNull(def.getMessage(new QName("urn:shop", "Trace")));
		assertNull(def.getMessage(new QName("urn:shop", "ShopPT_order_Input")));
		javax.wsdl.BindingOperation order = def.getBinding(new QName("urn:shop", "ShopDoc")).getBindingOperation("order", null, null);
		int headers = 0;
		for (Object e : order.getBindingInput().getExtensibilityElements())
			if (e instanceof javax.wsdl.extensions.soap.SOAPHeader)
				headers++;
		assertEquals(2, headers);
		org.w3c.dom.Element schema = schemaElement(def.getTypes().getExtensibilityElements().get(0));
		String types = "";
		for (org.w3c.dom.Node n = schema.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof org.w3c.dom.Element)
				types += ((org.w3c.dom.Element)n).getAttribute("name") + " ";
		assertTrue(types, types.contains("Trace Trace") && types.contains("order "));
	}

	@Test
	public void literalAndEncodedParts() throws Exception {
		NSWSDescriptor wsd = descriptor();
		wsd.removeBinder(wsd.getBinder("CalcSoap11"));
		// no prefix is declared for the target namespace, and the first part needs one
		wsd.setNamespaces(new String[] {NAMESPACES[1], NAMESPACES[2], NAMESPACES[3]});
		add.getSignature().getInput().getFields()[0].setDimensions(1);
		javax.wsdl.Definition def = read(wsd.writeWSDL());
		java.util.Map parts = def.getMessage(new QName(TNS, "addInts")).getParts();
		assertEquals(3, parts.size());
		assertEquals(new QName(TNS, "ArrayOfENCstring"), ((javax.wsdl.Part)parts.get("a")).getTypeName());
		assertEquals(new QName(NSWSDescriptor.XSD_NAMESPACE, "string"), ((javax.wsdl.Part)parts.get("b")).getTypeName());
		// header and fault messages keep their wrapper part in rpc bindings
		assertNotNull(((javax.wsdl.Part)def.getMessage(new QName(TNS, "AddFault")).getParts().get("parameters")).getElementName());
	}

	@Test
	public void externalSchemaElementsGetTheirOwnPrefixes() throws Exception {
		NSWSDescriptor wsd = descriptor();
		WSOperation op = wsd.getOperation("addInts");
		for (String n : new String[] {"a", "b"}) {
			WSFault f = new WSFault(ns);
			f.setName("Fault" + n);
			f.setSchemaElement("http://127.0.0.1/" + n + ".xsd", "{urn:" + n + "}Err");
			op.getWSResponse().addFault(f);
		}
		String text = wsd.writeWSDL();
		javax.wsdl.Definition def = read(text);
		for (String n : new String[] {"a", "b"})
			assertEquals(new QName("urn:" + n, "Err"), ((javax.wsdl.Part)def.getMessage(new QName(TNS, "Fault" + n)).getParts().get("Err")).getElementName());
		assertTrue(text.contains("<xsd:import namespace=\"urn:a\" schemaLocation=\"http://127.0.0.1/a.xsd\"/>"));
	}

	@Test
	public void binderActionMaps() {
		NSWSDescriptor wsd = descriptor();
		WSBinder b11 = wsd.getBinder("CalcSoap11");
		WSOperation op = wsd.getOperation("addInts");
		wsd.addOperation(b11, op, "urn:add");
		b11.removeOperation(op);
		assertEquals(0, b11.getOperationNames().length);
		assertNull(wsd.findBinder("urn:add"));
		assertSame(op, wsd.findOperation("CalcSoap12_addInts"));
		assertEquals("CalcSoap12_addInts", wsd.getBinder("CalcSoap12").findSOAPAction("addInts"));
		// the operation goes once no binder maps an action to it
		assertTrue(wsd.removeOperation(wsd.getBinder("CalcSoap12"), op, null));
		assertNull(wsd.getOperation("addInts"));
	}

	@Test
	public void mergeCases() throws Exception {
		NSWSDescriptor wsd = descriptor();
		String generated = wsd.writeWSDL();
		com.wm.lang.wsdl.WsdlMerger merger = new com.wm.lang.wsdl.WsdlMerger();
		assertSame(generated, merger.mergeWSDL(generated, null, null, null, NSWSDescriptor.TYPE_CONSUMER));
		String ext = generated.replace("http://vm", "http://far").replace(
			"<soap:header message=\"tns:AuthHeader\"", "<soap:header message=\"tns:Other\"");
		// a consumer keeps the external addresses, a WSDL-first descriptor advertises its own
		String consumer = merger.mergeWSDL(generated, ext, null, null, NSWSDescriptor.TYPE_CONSUMER);
		assertFalse(consumer.contains(generated.substring(generated.indexOf("location=\""), generated.indexOf("/ws/"))));
		String first = merger.mergeWSDL(generated, ext, null, null, NSWSDescriptor.TYPE_WSDL_FIRST);
		assertFalse(first.contains("http://far"));
		// the missing header is added next to the external one, the present one is not doubled
		javax.wsdl.Definition def = read(first);
		javax.wsdl.BindingOperation bop = def.getBinding(new QName(TNS, "CalcSoap11")).getBindingOperation("addInts", null, null);
		assertEquals(2, count(bop.getBindingInput().getExtensibilityElements(), javax.wsdl.extensions.soap.SOAPHeader.class));
		assertEquals(generated, merger.mergeWSDL(generated, "not xml", null, null, NSWSDescriptor.TYPE_WSDL_FIRST));
	}
}
