/*
 * Tests Namespace as a store of nodes. order() builds a document type with a namespaced string
 * field, a nested one-dimensional record holding an Integer field, a reference to
 * shop.docs:address and a two-dimensional string field. The tests store it with a service and an
 * interface, resolve and break the reference, and rebuild each node from Values and IData. They
 * also parse NSNames, refuse duplicate names and deletes of missing nodes, and check that
 * UIDRegistry follows storing and deleting. Each test builds its own Namespace; UIDRegistry is
 * called statically.
 */
package com.wm.lang.ns;

import static org.junit.Assert.*;

import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;
import org.junit.Test;

public class NamespaceTest {

	/**
	 * pkg may be null. Tests read the fields by index: 0 tns:id, 1 lines, 2 the address reference,
	 * 3 notes.
	 */
	static NSRecord order(Namespace ns, NSPackage pkg) {
		NSRecord rec = new NSRecord(ns);
		rec.setNSName(NSName.create("shop.docs:order"));
		rec.setPackage(pkg);
		rec.setUniversalName(QName.create("urn:shop", "order"));
		NSField id = new NSField(ns, NSRecord.TYPE, "tns:id", NSField.FIELD_STRING, 0);
		id.setXmlNamespace(Name.create("urn:shop"));
		rec.addField(id);
		NSRecord lines = new NSRecord(ns);
		lines.setName("lines");
		lines.setDimensions(1);
		NSField qty = new NSField(ns, NSRecord.TYPE, "qty", NSField.FIELD_OBJECT, 0);
		qty.setJavaWrapperType(NSField.OBJECT_INTEGER);
		lines.addField(qty);
		rec.addField(lines);
		// The reference holds only a name; it resolves to a record once shop.docs:address is
		// stored.
		rec.addField(new NSRecordRef(ns, NSName.create("shop.docs:address")));
		rec.addField(new NSField(ns, NSRecord.TYPE, "notes", NSField.FIELD_STRING, 2));
		return rec;
	}

	@Test
	public void storesNodesAndRoundTripsThem() throws Exception {
		Namespace ns = new Namespace();
		NSPackage pkg = ns.createPackage("Shop");
		NSRecord rec = order(ns, pkg);
		NSRecord addr = new NSRecord(ns);
		addr.setNSName(NSName.create("shop.docs:address"));
		NSService svc = new NSService(ns, pkg, NSName.create("shop.svc:place"), NSServiceType.create("flow"));
		svc.setSignature(new NSSignature(rec, addr));
		NSInterface ifc = new NSInterface(ns, pkg, NSName.create("shop.extra"));
		ns.makeNode(rec);
		ns.makeNode(addr);
		ns.putNode(svc, false);
		ns.makeNode(ifc);

		assertSame(rec, ns.getNode(NSName.create("shop.docs:order")));
		assertSame(svc, ns.getNode(NSName.create("shop.svc:place")));
		// Storing shop.docs:order creates the interface shop.docs.
		assertTrue(ns.getNode(NSName.create("shop.docs")) instanceof NSInterface);
		// The interfaces under shop for this package are the three created by storing: shop.docs,
		// shop.svc and shop.extra.
		assertEquals(3, ns.getNodes((NSInterface)ns.getNode(NSName.create("shop")), pkg, new NSType[] {NSInterface.TYPE}).length);
		NSRecordRef ref = (NSRecordRef)rec.getField(2);
		assertSame(addr, ref.getNSRecord());

		ns.deleteNode(addr);
		assertNull(ns.getNode(addr.getNSName()));
		// After the delete the reference no longer resolves and yields null.
		assertNull(ref.getNSRecord());

		// Each node is rebuilt both from its Values and from its IData; both must give equal
		// Values, and the Values path the same class.
		for (NSNode node : new NSNode[] {rec, svc, ifc}) {
			NSNode v = NSNode.create(ns, node.getValues());
			NSNode d = NSNode.create(ns, Values.use(node.getAsData()).getIData());
			assertSame(node.getClass(), v.getClass());
			assertEquals(node.getValues(), v.getValues());
			assertEquals(node.getValues(), d.getValues());
		}
		NSPackage back = new NSPackage(ns, null);
		back.setFromData(pkg.getAsData());
		assertEquals(pkg, back);

		NSRecord copy = (NSRecord)NSNode.create(ns, rec.getValues());
		assertTrue(copy.getField(2) instanceof NSRecordRef);
		assertEquals(NSField.OBJECT_INTEGER, ((NSRecord)copy.getField(1)).getField(0).getJavaWrapperType());
		assertEquals(2, copy.getField(3).getDimensions());
		// A nested field's path joins the record names with slashes, starting with one.
		assertEquals("/lines/qty", ((NSRecord)copy.getField(1)).getField(0).getPath());
		NSService svcCopy = (NSService)NSNode.create(ns, svc.getValues());
		assertEquals("tns:id", svcCopy.getSignature().getInput().getField(0).getName());
	}

	@Test
	public void parsesNames() {
		// The colon separates interface and node; a dotted name without one is an interface whose
		// last segment is its node name.
		NSName n = NSName.create("folder.sub:node");
		assertEquals("folder.sub", n.getInterfaceName().toString());
		assertEquals("node", n.getNodeName().toString());
		assertEquals(NSName.create("folder.sub"), n.getParent());
		NSName f = NSName.create("folder.sub");
		assertTrue(f.isInterface());
		assertEquals("folder", f.getInterfaceName().toString());
		assertEquals("sub", f.getNodeName().toString());
		// The parent of a one-segment name is the empty name.
		assertEquals(NSName.create(""), NSName.create("folder").getParent());
		assertEquals("a.b:c", NSName.create("a.b", "c").getFullName());
	}

	@Test
	public void duplicateNamesAndMissingNodesAreRefused() throws Exception {
		Namespace ns = new Namespace();
		NSRecord rec = order(ns, null);
		// registerRecord returns true on the first registration and false for another record with
		// the same name.
		assertTrue(ns.registerRecord(rec));
		assertFalse(ns.registerRecord(order(ns, null)));
		try {
			// Storing a second node under a taken name throws, and the message names the node.
			ns.makeNode(order(ns, null));
			fail();
		} catch (NSException e) {
			assertTrue(e.getMessage().contains("shop.docs:order"));
		}
		// Deleting interface shop also removes the records below it.
		ns.deleteNode(ns.getNode(NSName.create("shop")));
		assertNull(ns.getNode(rec.getNSName()));
		try {
			ns.deleteNode(rec);
			fail();
		} catch (NSException e) {
			assertTrue(e.getMessage().contains("does not exist"));
		}
	}

	@Test
	public void universalNamesFollowTheStore() throws Exception {
		Namespace ns = new Namespace();
		NSRecord rec = order(ns, null);
		QName uname = QName.create("urn:shop", "order");
		// Storing a record with a universal name registers it, so find and resolve both map the
		// QName to the record's NSName; the delete removes the entry again.
		ns.makeNode(rec);
		assertEquals(rec.getNSName(), UIDRegistry.find(uname));
		assertEquals(rec.getNSName(), UIDRegistry.resolve(uname));
		ns.deleteNode(rec);
		assertNull(UIDRegistry.find(uname));
	}
}
