/*
 * Exercises com.wm.lang.xml.Document: parsing from a stream or a string, walking nodes through
 * both the Wm accessors and the standard DOM interface, and writing markup back through
 * appendGeneratedMarkup. Several tests call completeLoad before they read the tree. A namespace
 * declaration assigned before that call binds prefixes that the text leaves undeclared. Further
 * tests cover external entities resolved against the base URL, and parse errors.
 */
package com.wm.lang.xml;

import static org.junit.Assert.*;

import com.wm.util.Name;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;

public class DocumentTest {
	/**
	 * Holds a prefixed root, a default namespace, one prefixed and one plain attribute, an escaped
	 * ampersand, and an inner element that clears the default namespace; markup must reproduce
	 * this text exactly.
	 */
	static final String XML = "<a:root xmlns:a=\"urn:a\" xmlns=\"urn:d\" a:id=\"7\" plain=\"x\">"
		+ "<child>text &amp; more</child><a:leaf/><inner xmlns=\"\"><deep/></inner></a:root>";

	static String markup(Document doc) throws Exception {
		StringBuffer sb = new StringBuffer();
		doc.appendGeneratedMarkup(sb);
		return sb.toString();
	}

	@Test
	public void parseWalkAndWriteBack() throws Exception {
		Document doc = new Document(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + XML).getBytes("UTF-8")),
			"file:/tmp/doc.xml", null, true, true);
		doc.completeLoad();
		ElementNode root = (ElementNode) doc.getFirstElement();
		assertEquals("a:root", root.getNodeName());
		assertEquals(Name.create("urn:a"), root.getNamespaceUri());
		assertEquals("7", root.getAttributeValue(Name.create("urn:a"), Name.create("id")));
		assertEquals("x", root.getAttributeValue(null, Name.create("plain")));
		// id exists only in the prefixed namespace, so a lookup with no namespace finds nothing.
		assertNull(root.getAttributeValue(null, Name.create("id")));
		ElementNode child = (ElementNode) root.getFirstChildWm();
		assertEquals("urn:d", child.getNamespaceURI());
		assertEquals("text & more", child.getTextContent());
		ElementNode leaf = (ElementNode) child.getNextSiblingWm();
		assertEquals("leaf", leaf.getLocalNameWm().toString());
		ElementNode inner = (ElementNode) leaf.getNextSiblingWm();
		assertNull("xmlns=\"\" takes the default namespace away", ((Node) inner.getFirstChild()).getNamespaceUri());
		assertNull(inner.getNextSiblingWm());
		assertEquals("file:/tmp/doc.xml", root.getBaseURI());
		assertEquals(XML, markup(doc));

		// The value's quote, less-than and ampersand come out escaped; setting the same name again
		// replaces the attribute and returns the old one.
		root.setAttributeNode(new Attribute(doc, null, Name.create("role"), "r\"<&"));
		assertTrue(markup(doc).startsWith("<a:root xmlns:a=\"urn:a\" xmlns=\"urn:d\" a:id=\"7\" plain=\"x\" role=\"r&quot;&lt;&amp;\">"));
		Attribute old = (Attribute) root.setAttributeNode(new Attribute(doc, null, Name.create("role"), "s"));
		assertEquals("r\"<&", old.getValue());
		assertEquals("s", root.getAttribute("role"));
	}

	@Test
	public void domUsersSeeTheSameElement() throws Exception {
		Document doc = new Document(XML, null, "UTF-8", false, true);
		doc.completeLoad();
		StringWriter out = new StringWriter();
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		// The identity transform reads the Document as a plain DOM node; reparsing its output must
		// give the same markup back.
		t.transform(new DOMSource(doc), new StreamResult(out));
		Document back = new Document(out.toString(), null, null, false, true);
		assertEquals(XML, markup(back));
		// Namespace declarations are visible to DOM users as attributes in the xmlns namespace.
		assertEquals("urn:a", doc.getDocumentElement().getAttributeNodeNS("http://www.w3.org/2000/xmlns/", "a").getValue());
		assertEquals(1, doc.getElementsByTagNameNS("urn:d", "child").getLength());
	}

	@Test
	public void prefixAssignedBeforeLoadIsInScope() throws Exception {
		Document doc = new Document("<xsd:schema><xsd:element name=\"e\"/></xsd:schema>", null, "UTF-8", false, true);
		// The xsd prefix is never declared in the text; this declaration, made before
		// completeLoad, is what binds it.
		doc.assignNamespaceDecl(new NamespaceDecl(Name.create("xsd"), Name.create("urn:x")));
		doc.completeLoad();
		ElementNode schema = (ElementNode) doc.getFirstElement();
		assertEquals("urn:x", ((Node) schema.getFirstChildWm()).getNamespaceURI());
		assertEquals("xsd", schema.getPrefix());
	}

	@Test
	public void externalEntityResolvesAgainstBaseUrl() throws Exception {
		File dir = Files.createTempDirectory("doc").toFile();
		Files.writeString(new File(dir, "part.xml").toPath(), "<p>near</p>");
		String text = "<!DOCTYPE r [<!ENTITY p SYSTEM \"part.xml\">]><r>&p;</r>";
		// The entity's system id part.xml resolves against the URL given as the second argument,
		// which is the folder where the file was written.
		Document doc = new Document(new ByteArrayInputStream(text.getBytes("UTF-8")), new File(dir, "doc.xml").toURI().toString(), null, true, true);
		assertEquals("<r><p>near</p></r>", markup(doc));
	}

	@Test
	public void parseErrors() throws Exception {
		// Text that is not XML gives no first element rather than an exception, while mismatched
		// tags make completeLoad throw a message that begins with the line.
		assertNull(new Document("not xml at all", null, null, true, true).getFirstElement());
		try {
			new Document("<a><b></a>", null, null, true, true).completeLoad();
			fail();
		} catch (WMDocumentException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Line 1"));
		}
	}
}
