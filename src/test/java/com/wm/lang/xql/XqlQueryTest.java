/*
 * Checks XqlQuery path selection over a small WSDL document, with prefixes bound through a Values
 * map from prefix to namespace Name built by decls.
 */
package com.wm.lang.xql;

import static org.junit.Assert.*;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.util.Name;
import com.wm.util.Values;

import org.junit.Test;

public class XqlQueryTest {
	/**
	 * Only two operations sit in the WSDL namespace under binding; the one in another namespace
	 * and the one under portType must not match.
	 */
	static final String WSDL = "<d:definitions xmlns:d=\"http://schemas.xmlsoap.org/wsdl/\">"
		+ "<d:binding name=\"b\"><d:operation name=\"op1\"/>\n<x:operation xmlns:x=\"urn:other\" name=\"no\"/>"
		+ "<d:operation name=\"op2\"/></d:binding><d:portType><d:operation name=\"no\"/></d:portType></d:definitions>";

	static Values decls(String uri) {
		Values v = new Values();
		v.put("wsdl", Name.create(uri));
		return v;
	}

	@Test
	public void selectsOperationsOfBindings() throws Exception {
		Node[] ops = (Node[]) new XqlQuery("/wsdl:definitions/wsdl:binding/wsdl:operation",
			decls("http://schemas.xmlsoap.org/wsdl/")).getNodeArray(new Document(WSDL, null, null, false, true));
		assertEquals(2, ops.length);
		assertEquals("op1", ops[0].getAttributeValue(null, Name.create("name")));
		assertEquals("op2", ops[1].getAttributeValue(null, Name.create("name")));
	}

	@Test
	public void namesMatchByNamespaceNotPrefix() throws Exception {
		// With wsdl bound to another namespace nothing matches, even though the prefix in the text
		// is unchanged.
		Node[] ops = (Node[]) new XqlQuery("/wsdl:definitions", decls("urn:other"))
			.getNodeArray(new Document(WSDL, null, null, false, true));
		assertEquals(0, ops.length);
		try {
			// A prefix that is not in the map makes the constructor throw
			// IllegalArgumentException.
			new XqlQuery("/soap:definitions", decls("urn:x"));
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
