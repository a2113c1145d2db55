/*
 * Checks the namespace declarations collected from a record tree. Each prefix used by the body, a
 * field, an attribute or a nested record is declared once, in order of first appearance.
 * Referenced document types are followed once, even when they refer back to themselves. An
 * unprefixed body gets its namespace bound to the prefix ser-root.
 */
package com.wm.soap.coder;

import static org.junit.Assert.*;

import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.Namespace;
import com.wm.util.Name;
import com.wm.util.Values;
import org.junit.Test;

public class NamespaceUtilTest {

	/**
	 * Adds a string field with the given name and XML namespace to parent; a null namespace leaves
	 * the field without one.
	 */
	static NSField field(Namespace ns, NSRecord parent, String name, String xmlns) {
		NSField f = new NSField(ns, NSRecord.TYPE, name, NSField.FIELD_STRING, 0);
		f.setXmlNamespace(xmlns == null ? null : Name.create(xmlns));
		parent.addField(f);
		return f;
	}

	@Test
	public void declaresEachPrefixOnceAndTheBodyNamespace() throws Exception {
		Namespace ns = new Namespace();
		NSRecord addr = new NSRecord(ns);
		addr.setNSName(NSName.create("docs:Address"));
		field(ns, addr, "a:street", "urn:a");
		// a reference back to itself must not be walked again
		addr.addField(new NSRecordRef(ns, NSName.create("docs:Address")));
		// Registers the record as a node under docs:Address so the references below resolve to it.
		ns.makeNode(addr);

		NSRecord body = new NSRecord(ns);
		body.setName("m:order");
		body.setXmlNamespace(Name.create("urn:m"));
		field(ns, body, "x:id", "urn:x");
		// The leading @ marks an attribute, yet its prefix y is still declared.
		field(ns, body, "@y:code", "urn:y");
		// With no prefix on the name, this field's namespace gets no declaration.
		field(ns, body, "plain", "urn:ignored");
		NSRecord inner = new NSRecord(ns);
		inner.setName("x:inner");
		inner.setXmlNamespace(Name.create("urn:x"));
		body.addField(inner);
		field(ns, inner, "m:item", "urn:m");
		// Two references to the same type still yield a single declaration of its prefix a.
		body.addField(new NSRecordRef(ns, NSName.create("docs:Address")));
		body.addField(new NSRecordRef(ns, NSName.create("docs:Address")));

		Values decls = Values.use(NamespaceUtil.getNsDecls(body));
		// Expected order: the body's own m, then x and y from its fields, then a from the
		// referenced type; m:item and x:inner repeat prefixes already declared.
		assertEquals(new Values(new Object[][] {
			{"m", "urn:m"}, {"x", "urn:x"}, {"y", "urn:y"}, {"a", "urn:a"}}), decls);
	}

	@Test
	public void unprefixedBodyIsBoundToTheSerializationRoot() {
		Namespace ns = new Namespace();
		NSRecord body = new NSRecord(ns);
		body.setName("order");
		body.setXmlNamespace(Name.create("urn:m"));
		field(ns, body, "id", null);
		IData decls = NamespaceUtil.getNsDecls(body);
		assertEquals(new Values(new Object[][] {{"ser-root", "urn:m"}}), Values.use(decls));
	}
}
