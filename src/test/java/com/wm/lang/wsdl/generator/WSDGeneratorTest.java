/*
 * Checks that WSDGenerator gives the same type name to records with the same shape and renames a
 * later record with that name whose fields differ. The message helper builds each message's record
 * with a nested addr record holding one string field. generate then returns the WSDL source and a
 * map from each new name to the name it replaced.
 */
package com.wm.lang.wsdl.generator;

import static org.junit.Assert.*;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.Namespace;
import com.wm.lang.wsdl.Message;
import com.wm.lang.wsdl.WSD;
import com.wm.util.QName;
import com.wm.util.Values;

import java.util.HashMap;

import org.junit.Test;

public class WSDGeneratorTest {

	/**
	 * Only the nested field name changes between calls, so two messages built with the same field
	 * name have identical addr records.
	 */
	static Message message(Namespace ns, String name, String nestedField) {
		NSRecord rec = new NSRecord(ns);
		NSRecord nested = new NSRecord(ns);
		nested.setName("addr");
		nested.addField(new NSField(ns, null, nestedField, NSField.FIELD_STRING, 0));
		rec.addField(nested);
		Message msg = Message.create(QName.create("urn:t", name), null);
		msg.setNSRecord(rec);
		msg.setTypeNameURI("urn:t");
		return msg;
	}

	@Test
	public void recordFieldTypesOfDifferentContentAreRenamed() {
		Namespace ns = new Namespace();
		NSWSDescriptor wsd = NSWSDescriptor.create(ns, new Values(new Object[][] {
			{NSNode.KEY_NSNAME, "t:T"}, {NSWSDescriptor.KEY_WSD_TARGET_NAMESPACE, "urn:t"},
			{NSWSDescriptor.KEY_WSD_NAMESPACES, new Values(new Object[][] {{"t", "urn:t"}})}}));
		Message a = message(ns, "A", "street"), b = message(ns, "B", "city"), c = message(ns, "C", "street");
		// A and C hold addr with street, and B holds it with city: B's type becomes addr1, C
		// reuses addr, and the map holds only the addr1 to addr entry.
		IData out = new WSDGenerator().generate(WSD.create(null, null, new Message[] {a, b, c}, null, null, "T", "urn:t"), wsd, true);
		HashMap renamed = (HashMap)IDataUtil.get(out.getCursor(), WSDGenerator.KEY_DUPLICATES_RESOLVED);
		assertEquals(QName.create("urn:t", "addr"), renamed.get(QName.create("urn:t", "addr1")));
		assertEquals(1, renamed.size());
		assertEquals("addr1", b.getPartInfoFromRecord().get(0)[1].getNCName());
		assertEquals("addr", c.getPartInfoFromRecord().get(0)[1].getNCName());
		String source = IDataUtil.getString(out.getCursor(), WSDGenerator.KEY_SOURCE);
		assertTrue(source.contains("<wsdl:types>") && source.contains("<xsd:complexType name=\"addr1\">"));
	}
}
