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
		return reader.readWSDL(null, new org.xml.sax.InputSource(new java.io.StringReader(wsdl)));
	}

	@Test
	public void job25WriteWSDL() throws Exception {
		NSWSDescriptor wsd = descriptor();
		String text = wsd.writeWSDL();
		System.out.println(text);
		javax.wsdl.Definition def = read(text);
		assertEquals(TNS, def.getTargetNamespace());
	}

	@Test
	public void scratchPrefixedOp() throws Exception {
		NSWSDescriptor wsd = descriptor();
		WSOperation op = new WSOperation("calc:mul", add);
		WSFault f = new WSFault(ns);
		f.setName("AddFault");
		f.setDocType("calc.docs:AddFault");
		op.getWSRequest().addFault(f);
		wsd.addOperation(op);
		javax.wsdl.Definition def = read(wsd.writeWSDL());
		javax.wsdl.PortType pt = (javax.wsdl.PortType)def.getPortTypes().values().iterator().next();
		System.out.println("PT ops " + pt.getOperations().size());
	}
}
