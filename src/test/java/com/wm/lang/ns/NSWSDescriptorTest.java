/*
 * Tests NSWSDescriptor against a small in-memory namespace. setUp registers an addInts flow
 * service and two named records that serve as header and fault document types. descriptor() builds
 * a fresh descriptor over them with two binders, one operation carrying a mustUnderstand header
 * and a fault, and one handler on the AUTH header. Most tests start from it and check round trips,
 * editing, lookup by SOAP action, the written WSDL and merging. importWSDL instead rebuilds a
 * descriptor from a WSDL resource, compiling its types with compileTypes and collecting generated
 * records in nodes. JUnit makes a new instance per test, so ns, pkg, add and nodes are never
 * shared between tests.
 */
package com.wm.lang.ns;

import static org.junit.Assert.*;

import com.wm.data.IData;
import com.wm.lang.jaxrpc.JAXHandlerRegistry;
import com.wm.lang.schema.xsd.XSDCompiler;
import com.wm.lang.schema.xsd.XSDSourceBuilder;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSFault;
import com.wm.lang.websvc.WSHandler;
import com.wm.lang.websvc.WSHeader;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.wsdl.WSDUtil;
import com.wm.lang.wsdl.WsdlMerger;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Part;
import javax.wsdl.PortType;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.Handler;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class NSWSDescriptorTest {

	static final String TNS = "urn:calc";
	/**
	 * Each entry is prefix, '{', then URI, the form setNamespaces takes; importWSDL builds the
	 * same form from a parsed definition. Index 0 declares tns, and literalAndEncodedParts keeps
	 * only entries 1 to 3 to leave it out.
	 */
	static final String[] NAMESPACES = {"tns{" + TNS, "wsdl{" + NSWSDescriptor.WSDL_NAMESPACE, "xsd{" + NSWSDescriptor.XSD_NAMESPACE,
		"soap12{" + NSWSDescriptor.SOAP12_NAMESPACE, "soap{" + NSWSDescriptor.SOAP_NAMESPACE};
	/**
	 * The same QName is used as the descriptor header's name, the handler's header and
	 * AuthHandler's header; it equals the universal name setUp gives calc.docs:AuthHeader.
	 */
	static final QName AUTH = new QName("urn:hdr", "AuthHeader");

	Namespace ns;
	NSPackage pkg;
	NSService add;
	/**
	 * Filled by importWSDL, which passes it both to WSDUtil.genRecords and WSOperation.create;
	 * job26 then checks that every entry is the very instance ns holds.
	 */
	Vector<NSNode> nodes = new Vector<NSNode>();

	/**
	 * With a null name the record stays anonymous and is not put in ns, which is how setUp builds
	 * signature records. With a name such as "calc.docs:AuthHeader", the node name AuthHeader
	 * becomes the record name and, given universalNs, the local part of its universal name.
	 */
	NSRecord record(String name, String universalNs, String... fields) {
		NSRecord rec = new NSRecord(ns);
		for (String f : fields)
			rec.addField(new NSField(ns, null, f, NSField.FIELD_STRING, 0));
		if (name != null) {
			rec.setNSName(NSName.create(name));
			rec.setName(rec.getNSName().getNodeName().toString());
			if (universalNs != null)
				rec.setUniversalName(com.wm.util.QName.create(universalNs, rec.getName()));
			ns.putNode(rec, false);
		}
		return rec;
	}

	@Before
	public void setUp() {
		ns = new Namespace();
		pkg = ns.createPackage("Calc");
		NSRecord in = record(null, null, "a", "b", "names");
		// Field 2 is "names"; one dimension makes it a list, so the input has a list beside the
		// scalars a and b, and job20 counts three body fields.
		in.getFields()[2].setDimensions(1);
		add = new NSService(ns, pkg, NSName.create("calc.svc:addInts"), NSServiceType.create("flow"));
		add.setSignature(new NSSignature(in, record(null, null, "sum")));
		ns.putNode(add, false);
		// Its universal name {urn:hdr}AuthHeader matches AUTH and the header name used in
		// descriptor().
		record("calc.docs:AuthHeader", "urn:hdr", "user", "password");
		// No universal name, so this fault type is referred to only by its node name.
		record("calc.docs:AddFault", null, "reason");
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
		// The protocol, style and use are given as plain strings, and the WSDL writer picks soap12
		// elements and rpc/encoded parts from them.
		b12.setSOAPProtocol("SOAP 1.2 Protocol");
		b12.setBindingStyle("rpc");
		b12.setBindingUse("encoded");
		wsd.addBinder(b12);
		WSOperation op = new WSOperation("addInts", add);
		WSHeader h = new WSHeader("{urn:hdr}AuthHeader", "calc.docs:AuthHeader", ns);
		h.setMustUnderstand(true);
		// job25 expects this role written in the SOAP 1.1 binding as the next actor, together with
		// mustUnderstand="1".
		h.setRole("Next");
		op.getWSRequest().addHeader(h);
		WSFault f = new WSFault(ns);
		f.setName("AddFault");
		f.setDocType("calc.docs:AddFault");
		op.getWSResponse().addFault(f);
		// The binders are added first, so the operation is mapped into each of them under the
		// default action binderName_opName, e.g. CalcSoap11_addInts; job21 and job22 look it up by
		// that action.
		wsd.addOperation(op);
		// getHeaderQNames in job23 expects this handler's header list, AUTH alone, back for
		// addInts.
		wsd.addHandler(new WSHandler("auth", "calc.AuthHandler", null, new QName[] {AUTH}, null));
		return wsd;
	}

	@Test
	public void job20ValuesAndIDataRoundTrip() {
		NSWSDescriptor wsd = descriptor();
		Values v = wsd.getValues();
		// Both serial forms are checked: the Values form must rebuild to equal Values, and the
		// IData form must rebuild to equal IData and to the same Values.
		assertEquals(v, NSWSDescriptor.create(ns, v).getValues());
		IData d = wsd.getAsData();
		NSWSDescriptor fromData = NSWSDescriptor.create(ns, d);
		assertEquals(d, fromData.getAsData());
		assertEquals(v, fromData.getValues());
		WSOperation op = fromData.getOperation("addInts");
		// Nested state must survive the IData path: the header's mustUnderstand, the fault's doc
		// type and the three input fields of the request body.
		assertTrue(op.getWSRequest().getWSHeaders()[0].isMustUnderstand());
		assertEquals("calc.docs:AddFault", op.getWSResponse().getFaults()[0].getDocType());
		assertEquals(3, op.getWSRequest().getWSBody().getNSRecord().getFields().length);
	}

	@Test
	public void noDefinitionNameRoundTripsThroughIData() {
		NSWSDescriptor wsd = descriptor();
		// A null definition name must still serialize and rebuild to equal IData.
		wsd.setDefinitionName(null);
		IData d = wsd.getAsData();
		assertEquals(d, NSWSDescriptor.create(ns, d).getAsData());
	}

	@Test
	public void job21EditDescriptor() {
		NSWSDescriptor wsd = new NSWSDescriptor(ns, pkg, NSName.create("calc.ws:Empty"));
		WSBinder b = new WSBinder("B", wsd);
		wsd.addBinder(b);
		WSOperation op = new WSOperation("addInts", add);
		wsd.addOperation(op);
		// An operation added to a descriptor with one binder B is found there under the default
		// action B_addInts.
		assertSame(op, wsd.getBinder("B").findOperation("B_addInts"));
		wsd.addHandler(new WSHandler("h", "C", null, null, null));
		assertEquals(1, wsd.getHandlers().length);
		wsd.removeOperation(op);
		// The sum is zero only if removeOperation clears the operation both from the descriptor
		// and from binder B.
		assertEquals(0, wsd.getOperations().length + b.getOperationNames().length);
		assertTrue(wsd.removeBinder(b));

		NSWSDescriptor loaded = NSWSDescriptor.create(ns, descriptor().getValues());
		// still bound in the other binder
		assertFalse(loaded.removeOperation(loaded.getBinder("CalcSoap11"), loaded.getOperation("addInts"), null));
		// The removal was refused because CalcSoap12 still maps an action to the operation, so the
		// operation stays in the descriptor.
		assertNotNull(loaded.getOperation("addInts"));
		// The type is derived, not stored: an inbound descriptor is a provider, setting external
		// WSDL text makes it WSDL-first, and inbound false makes it a consumer.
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
		// findBinder maps a SOAP action back to the binder that declares it.
		assertSame(wsd.getBinder("CalcSoap12"), wsd.findBinder("CalcSoap12_addInts"));
		assertNull(wsd.findOperation("nothing"));
		// Adds a second action, urn:add, for the same operation in CalcSoap11.
		wsd.addOperation(wsd.getBinder("CalcSoap11"), op, "urn:add");
		op.setOperationName("plus");
		// After the rename from addInts to plus, both the added action and the default action
		// built from the old name still resolve to the same operation object.
		wsd.updateOperation("addInts", "plus", op);
		assertSame(op, wsd.findOperation("urn:add"));
		assertSame(op, wsd.findOperation("CalcSoap12_addInts"));
	}

	/**
	 * Reports AUTH through getHeaders, so the registry can find this handler by that header QName.
	 */
	static class AuthHandler extends GenericHandler {
		public QName[] getHeaders() {
			return new QName[] {AUTH};
		}
	}

	@Test
	public void job23HeaderQNamesPickHandlers() throws Exception {
		Vector<QName> headers = descriptor().getHeaderQNames("addInts", true);
		assertEquals(Arrays.asList(AUTH), headers);
		Handler h = new AuthHandler();
		// The registry from current() outlives this test, so the handler is unregistered in
		// finally to keep it out of other tests.
		JAXHandlerRegistry.current().register("auth", h, true);
		try {
			assertSame(h, JAXHandlerRegistry.current().findHandlers(headers.get(0), true)[0]);
		} finally {
			JAXHandlerRegistry.current().unregister("auth", true);
		}
	}

	@Test
	public void job24OperationFromService() {
		WSOperation op = new WSOperation("calc.svc:addInts", add);
		// The request body is named after the node part of the service name, and the response body
		// adds "Response", e.g. addInts and addIntsResponse.
		assertEquals("addInts", op.getWSRequest().getWSBody().getName());
		assertEquals("addIntsResponse", op.getWSResponse().getWSBody().getName());
		assertEquals("sum", op.getWSResponse().getWSBody().getNSRecord().getFields()[0].getName());
	}

	/**
	 * With schema parsing turned off, types entries come back as UnknownExtensibilityElement
	 * rather than Schema, so schema() accepts both forms.
	 */
	static Definition read(String wsdl) throws Exception {
		WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
		reader.setFeature("javax.wsdl.verbose", false);
		reader.setFeature("com.ibm.wsdl.parseXMLSchemas", false);
		return reader.readWSDL(null, new InputSource(new StringReader(wsdl)));
	}

	/**
	 * Counts the elements that are instances of type, e.g. the SOAPHeader entries of a binding
	 * input.
	 */
	static int count(List ext, Class type) {
		int n = 0;
		for (Object e : ext)
			n += type.isInstance(e) ? 1 : 0;
		return n;
	}

	static Element schema(Object o) {
		return o instanceof Schema ? ((Schema)o).getElement() : ((UnknownExtensibilityElement)o).getElement();
	}

	/** Compiles the schemas of the WSDL's types, each given the definitions' namespace declarations. */
	static NSSchema[] compileTypes(Definition def, Namespace ns, NSPackage pkg, String ifc) throws Exception {
		// Every schema from the types section goes into one list, so all of them compile together
		// in a single call into node ifc:schema.
		List<IData> sources = new ArrayList<IData>();
		for (Object o : def.getTypes().getExtensibilityElements()) {
			Element e = schema(o);
			// Copies each prefixed namespace declaration of the definitions onto the schema
			// element unless the element already declares it, so the schema still resolves
			// prefixed QNames once serialized on its own; the default namespace (empty prefix) is
			// skipped. This changes the DOM elements of def.
			for (Object p : def.getNamespaces().keySet())
				if (((String)p).length() > 0 && !e.hasAttribute("xmlns:" + p))
					e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + p, def.getNamespace((String)p));
			StringWriter w = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(e), new StreamResult(w));
			sources.addAll(Arrays.asList(XSDSourceBuilder.build("file:/types.xsd", new ByteArrayInputStream(w.toString().getBytes("UTF-8")))));
		}
		Values r = XSDCompiler.compile(ns, pkg, NSName.create(ifc, "schema"), sources.toArray(new IData[0]), false, false, true, Locale.ENGLISH);
		// The whole result is the assertion message, so a failed compile shows its errors.
		assertEquals(r.toString(), "true", r.getString("isSuccessful"));
		return (NSSchema[])r.get("schemaArray");
	}

	@Test
	public void job25WriteWSDL() throws Exception {
		NSWSDescriptor wsd = descriptor();
		// CalcSoap11 now holds the operation under two actions: its default one and urn:add.
		wsd.addOperation(wsd.getBinder("CalcSoap11"), wsd.getOperation("addInts"), "urn:add");
		String text = wsd.writeWSDL();
		Definition def = read(text);
		assertEquals(4, def.getMessages().size());
		assertEquals(1, def.getMessage(new QName(TNS, "addInts")).getParts().size());
		// The port type is named after the definition name with "_PortType" appended.
		PortType pt = def.getPortType(new QName(TNS, "Calc_PortType"));
		assertEquals(1, pt.getOperations().size());
		assertNotNull(pt.getOperation("addInts", null, null).getFault("AddFault"));
		// an operation under two actions is bound once, with the last action
		assertEquals(1, def.getBinding(new QName(TNS, "CalcSoap11")).getBindingOperations().size());
		// The operation is bound once, with soapAction urn:add.
		BindingOperation bop = def.getBinding(new QName(TNS, "CalcSoap11")).getBindingOperation("addInts", null, null);
		assertEquals("urn:add", soapAction(bop));
		assertEquals(1, count(bop.getBindingInput().getExtensibilityElements(), SOAPHeader.class));
		assertTrue(text.contains("actor=\"http://schemas.xmlsoap.org/soap/actor/next\" mustUnderstand=\"1\""));
		bop = def.getBinding(new QName(TNS, "CalcSoap12")).getBindingOperation("addInts", null, null);
		// The SOAP 1.2 binder is rpc, so its output body carries the target namespace.
		SOAP12Body body = (SOAP12Body)bop.getBindingOutput().getExtensibilityElements().get(0);
		assertEquals(TNS, body.getNamespaceURI());
		assertNotNull(bop.getBindingFault("AddFault"));
		Namespace other = new Namespace();
		// urn:calc, urn:hdr and the SOAP encoding schema they import
		assertEquals(3, compileTypes(def, other, other.createPackage("t"), "gen").length);

		// toDefinition builds the definitions in memory; their binding and port type names must
		// match those parsed from the written text.
		Definition same = wsd.toDefinition();
		assertEquals(def.getBindings().keySet(), same.getBindings().keySet());
		assertEquals(def.getPortTypes().keySet(), same.getPortTypes().keySet());
		// the text puts every message in the target namespace
		assertNotNull(same.getMessage(AUTH));
	}

	static String soapAction(BindingOperation bop) {
		// The first extensibility element of a binding operation is taken to be its soap:operation
		// or soap12:operation, and the action is read from whichever it is.
		Object e = bop.getExtensibilityElements().get(0);
		return e instanceof SOAPOperation ? ((SOAPOperation)e).getSoapActionURI() : ((SOAP12Operation)e).getSoapActionURI();
	}

	/** Imports every binding of the WSDL into a descriptor, as one made from a WSDL would be. */
	NSWSDescriptor importWSDL(String resource, String ifc) throws Exception {
		// Paths.get(url.toURI()) below needs the resource to be a plain file, not a jar entry.
		URL url = getClass().getResource(resource);
		WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
		reader.setFeature("javax.wsdl.verbose", false);
		Definition def = reader.readWSDL(url.toString());
		// Compiled into the shared ns before any record is generated, because genRecords and
		// WSOperation.create both read these schemas.
		NSSchema[] schemas = compileTypes(def, ns, pkg, ifc);
		NSWSDescriptor wsd = new NSWSDescriptor(ns, pkg, NSName.create(ifc + ":Shop"));
		wsd.setInbound(true);
		wsd.setTargetNamespace(def.getTargetNamespace());
		wsd.setDefinitionName(def.getQName());
		Vector<String> decls = new Vector<String>();
		// Rebuilds the definitions' declarations in the prefix{uri form; the default namespace is
		// left out.
		for (Object p : def.getNamespaces().keySet())
			if (((String)p).length() > 0)
				decls.add(p + "{" + def.getNamespace((String)p));
		wsd.setNamespaces(decls.toArray(new String[0]));
		String text = new String(Files.readAllBytes(Paths.get(url.toURI())), "UTF-8");
		// Having external WSDL text makes the descriptor WSDL-first, and writeWSDL later merges
		// with this text.
		wsd.setExternalWSDL(text);
		// For the header and fault messages, one record per message is built from its first part's
		// element into ifc.docTypes; job26 expects the header and fault doc types to name them,
		// e.g. shop.docTypes:AuthHeader.
		for (String m : new String[] {"AuthHeader", "OrderFault"}) {
			Part part = (Part)def.getMessage(new QName(def.getTargetNamespace(), m)).getOrderedParts(null).get(0);
			new WSDUtil(schemas, nodes).genRecords(m, new String[] {part.getName()}, new com.wm.util.QName[1], new com.wm.util.QName[] {
				com.wm.util.QName.create(part.getElementName().getNamespaceURI(), part.getElementName().getLocalPart())},
				ns, pkg, ifc + ".docTypes", "@", false, Locale.ENGLISH, false);
		}
		// Only the first service in the definitions is passed on, both to each binder and to each
		// operation.
		javax.wsdl.Service svc = (javax.wsdl.Service)def.getServices().values().iterator().next();
		// Each binding becomes a binder, and each of its binding operations is added under the
		// soap action read by soapAction.
		for (Object b : def.getBindings().values()) {
			WSBinder binder = WSBinder.create(svc, (Binding)b, ns);
			wsd.addBinder(binder);
			for (Object bop : ((Binding)b).getBindingOperations())
				wsd.addOperation(binder, WSOperation.create(def, (Binding)b, svc, (BindingOperation)bop, ns, true, nodes, schemas, pkg, ifc),
					soapAction((BindingOperation)bop));
		}
		// Run last, after every operation exists, so header mustUnderstand and role can be read
		// from the raw WSDL text; job26 checks this on the output header.
		wsd.setSoapHeaderAttrbiutesInWSD(text, url.toString(), wsd);
		return wsd;
	}

	@Test
	public void job26ImportWSDL() throws Exception {
		NSWSDescriptor wsd = importWSDL("/com/wm/lang/websvc/shop.wsdl", "shop");
		WSBinder doc = wsd.getBinder("ShopDoc");
		assertEquals("document literal SOAP 1.1 Protocol http://127.0.0.1:8080/ws/shop",
			doc.getBindingStyle() + " " + doc.getBindingUse() + " " + doc.getSOAPProtocol() + " " + doc.getPortAddress());
		WSBinder rpc = wsd.getBinder("PriceRpc");
		assertEquals("rpc encoded SOAP 1.2 Protocol https",
			rpc.getBindingStyle() + " " + rpc.getBindingUse() + " " + rpc.getSOAPProtocol() + " " + rpc.getTransportType());
		// Operations and binders are found by the actions declared in the imported bindings.
		WSOperation order = wsd.findOperation("urn:shop:order");
		assertSame(rpc, wsd.findBinder("urn:shop:price"));
		WSHeader h = order.getWSRequest().getWSHeaders()[0];
		assertEquals("shop.docTypes:AuthHeader", h.getDocType());
		assertTrue(h.isMustUnderstand());
		// the output header takes mustUnderstand and role from its message's attributes
		WSHeader receipt = order.getWSResponse().getWSHeaders()[0];
		assertTrue(receipt.isMustUnderstand());
		assertEquals("Next", receipt.getRole());
		assertEquals("shop.docTypes:OrderFault", order.getWSResponse().getFaults()[0].getDocType());
		// In the document binding the input record keeps the prefixed element name as its field
		// name.
		assertEquals("tns:order", ((NSRecord)ns.getNode(NSName.create("shop.docTypes:ShopPT_order_Input"))).getFields()[0].getName());
		// rpc/encoded part names are decoded, the style being declared on soap12:binding only
		NSField[] price = ((NSRecord)ns.getNode(NSName.create("shop.docTypes:PricePT_price_Input"))).getFields();
		assertEquals("unit name", price[0].getName());
		assertEquals(1, price[1].getDimensions());
		// the generated records are handed on once each, as the namespace holds them
		for (NSNode n : nodes)
			assertSame(ns.getNode(n.getNSName()), n);
	}

	@Test
	public void job27MergeWithExternalWSDL() throws Exception {
		// A client-added Trace header is added to the order request before writing, so the merge
		// with the external text has something new to take in.
		NSWSDescriptor wsd = importWSDL("/com/wm/lang/websvc/shop.wsdl", "shop");
		record("shop.docs:Trace", "urn:shop", "id");
		WSHeader trace = new WSHeader("{urn:shop}Trace", "shop.docs:Trace", ns);
		trace.setAddedByClient(true);
		wsd.getOperation("order").getWSRequest().addHeader(trace);
		String text = wsd.writeWSDL();
		Definition def = read(text);
		// The merged result gains a Trace message, lacks the generated ShopPT_order_Input message,
		// has two headers on the order input, keeps the external ArrayOfstring type and ends its
		// first schema with a Trace element.
		assertNotNull(def.getMessage(new QName("urn:shop", "Trace")));
		assertNull(def.getMessage(new QName("urn:shop", "ShopPT_order_Input")));
		BindingOperation order = def.getBinding(new QName("urn:shop", "ShopDoc")).getBindingOperation("order", null, null);
		assertEquals(2, count(order.getBindingInput().getExtensibilityElements(), SOAPHeader.class));
		assertTrue(text.contains("mustUnderstand=\"1\""));
		assertTrue(text.contains("type=\"tns:ArrayOfstring\""));
		Element schema = schema(def.getTypes().getExtensibilityElements().get(0));
		assertEquals("Trace", ((Element)schema.getLastChild()).getAttribute("name"));
	}

	@Test
	public void literalAndEncodedParts() throws Exception {
		NSWSDescriptor wsd = descriptor();
		// Only the rpc/encoded SOAP 1.2 binder remains, so the message parts are typed rather than
		// given elements.
		wsd.removeBinder(wsd.getBinder("CalcSoap11"));
		// no prefix is declared for the target namespace, and the first part needs one
		wsd.setNamespaces(new String[] {NAMESPACES[1], NAMESPACES[2], NAMESPACES[3]});
		// Field a becomes a list, which is expected as ArrayOfENCstring in the target namespace
		// while b stays xsd:string.
		add.getSignature().getInput().getFields()[0].setDimensions(1);
		Definition def = read(wsd.writeWSDL());
		java.util.Map parts = def.getMessage(new QName(TNS, "addInts")).getParts();
		// One part per input field: a, b and names.
		assertEquals(3, parts.size());
		assertEquals(new QName(TNS, "ArrayOfENCstring"), ((Part)parts.get("a")).getTypeName());
		assertEquals(new QName(NSWSDescriptor.XSD_NAMESPACE, "string"), ((Part)parts.get("b")).getTypeName());
		// faults keep their wrapper part in rpc bindings
		assertNotNull(((Part)def.getMessage(new QName(TNS, "AddFault")).getParts().get("parameters")).getElementName());
	}

	@Test
	public void externalSchemaElementsGetTheirOwnPrefixes() throws Exception {
		NSWSDescriptor wsd = descriptor();
		for (String n : new String[] {"a", "b"}) {
			// Two faults point at elements in external schemas, {urn:a}Err and {urn:b}Err; each
			// needs its own prefix and an xsd:import with its schemaLocation.
			WSFault f = new WSFault(ns);
			f.setName("Fault" + n);
			f.setSchemaElement("http://127.0.0.1/" + n + ".xsd", "{urn:" + n + "}Err");
			wsd.getOperation("addInts").getWSResponse().addFault(f);
		}
		String text = wsd.writeWSDL();
		for (String n : new String[] {"a", "b"})
			assertEquals(new QName("urn:" + n, "Err"), ((Part)read(text).getMessage(new QName(TNS, "Fault" + n)).getParts().get("Err")).getElementName());
		assertTrue(text.contains("<xsd:import namespace=\"urn:a\" schemaLocation=\"http://127.0.0.1/a.xsd\"/>"));
		// each call without a context still keeps the prefixes the definition already declares
		Definition def = WSDLFactory.newInstance().newDefinition();
		javax.wsdl.Message msg = def.createMessage();
		for (String n : new String[] {"a", "b"})
			wsd.parseExternalSchema(def, msg, "{urn:" + n + "}Err" + n);
		for (Object p : msg.getParts().values())
			assertEquals(((Part)p).getElementName().getNamespaceURI(), def.getNamespace(((Part)p).getElementName().getPrefix()));
	}

	@Test
	public void binderActionMaps() {
		NSWSDescriptor wsd = descriptor();
		WSBinder b11 = wsd.getBinder("CalcSoap11");
		WSOperation op = wsd.getOperation("addInts");
		// CalcSoap11 now maps two actions to the operation; removeOperation on the binder drops
		// both, leaving no names.
		wsd.addOperation(b11, op, "urn:add");
		b11.removeOperation(op);
		assertEquals(0, b11.getOperationNames().length);
		// findSOAPAction gives the action under which a binder maps an operation name.
		assertEquals("CalcSoap12_addInts", wsd.getBinder("CalcSoap12").findSOAPAction("addInts"));
		// the operation goes once no binder maps an action to it
		assertTrue(wsd.removeOperation(wsd.getBinder("CalcSoap12"), op, null));
		// Removing it from CalcSoap12, its last binder, drops the operation from the descriptor.
		assertNull(wsd.getOperation("addInts"));
	}

	@Test
	public void mergeCases() throws Exception {
		String generated = descriptor().writeWSDL();
		WsdlMerger merger = new WsdlMerger();
		// With no external text, or text that cannot be parsed, the very same generated String
		// comes back.
		assertSame(generated, merger.mergeWSDL(generated, null, null, null, NSWSDescriptor.TYPE_CONSUMER));
		assertSame(generated, merger.mergeWSDL(generated, "not xml", null, null, NSWSDescriptor.TYPE_CONSUMER));
		// The external copy differs in every location attribute and renames the header message to
		// tns:Other.
		String ext = generated.replace("location=\"http://", "location=\"http://far").replace("message=\"tns:AuthHeader\"", "message=\"tns:Other\"");
		// a consumer keeps the external addresses, a WSDL-first descriptor advertises its own
		assertTrue(merger.mergeWSDL(generated, ext, null, null, NSWSDescriptor.TYPE_CONSUMER).contains("http://far"));
		String first = merger.mergeWSDL(generated, ext, null, null, NSWSDescriptor.TYPE_WSDL_FIRST);
		assertFalse(first.contains("http://far"));
		// the missing header joins the external one; present ones are not doubled
		BindingOperation bop = read(first).getBinding(new QName(TNS, "CalcSoap11")).getBindingOperation("addInts", null, null);
		// The generated AuthHeader header joins the renamed external one, giving two.
		assertEquals(2, count(bop.getBindingInput().getExtensibilityElements(), SOAPHeader.class));
		// Merging the generated text into an already merged result gives equal text again.
		assertEquals(first, merger.mergeWSDL(generated, first, null, null, NSWSDescriptor.TYPE_WSDL_FIRST));
	}
}
