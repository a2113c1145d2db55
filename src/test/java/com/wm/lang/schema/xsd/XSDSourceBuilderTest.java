/*
 * Checks XSDSourceBuilder.build, which takes a master schema location and returns one XSDSource
 * for each schema reached through include and import, with the master first. The location can be a
 * file URI, a plain path, or an HTTP URL given with a stream of the master text. Schemas are
 * written into the TemporaryFolder, so relative schemaLocation values resolve against real files.
 * The assertions cover collecting each schema once, type codes and resolved URLs, built-in copies
 * for well-known namespaces, the output of main, and localized errors.
 */
package com.wm.lang.schema.xsd;

import static org.junit.Assert.*;

import com.wm.data.IData;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.util.LocalizedException;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

public class XSDSourceBuilderTest {
	/**
	 * The start tag is left open, so each test appends its own attributes and then either '/>' or
	 * '>' with children.
	 */
	static final String XS = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Creates parent folders for names such as sub/o.xsd and returns the plain path; callers
	 * convert it to a URI when they need one.
	 */
	String write(String name, String text) throws Exception {
		File f = new File(dir.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f.getPath();
	}

	@Test
	public void collectsIncludesImportsOnceAndPrints() throws Exception {
		String master = write("master.xsd", XS + " targetNamespace=\"urn:m\"><xs:include schemaLocation=\"inc.xsd\"/>"
			+ "<xs:import namespace=\"urn:o\" schemaLocation=\"sub/o.xsd\"/><xs:include schemaLocation=\"inc.xsd\"/></xs:schema>");
		write("inc.xsd", XS + "><xs:element name=\"i\"/></xs:schema>");
		write("sub/o.xsd", XS + " targetNamespace=\"urn:o\"><xs:import namespace=\"urn:m\" schemaLocation=\"../master.xsd\"/>"
			+ "<xs:import namespace=\"http://schemas.xmlsoap.org/wsdl/\" schemaLocation=\"wsdl.xsd\"/></xs:schema>");
		// The master is passed as a file URI, so the expected URLs below are built as URIs too.
		master = new File(master).toURI().toString();
		IData[] xsd = XSDSourceBuilder.build(master);
		// inc.xsd is included twice and master.xsd imported back by o.xsd: each is collected once
		assertEquals(4, xsd.length);
		// Entries come in discovery order: master, then inc.xsd from the first include, then o.xsd
		// from the import.
		XSDSource m = (XSDSource) xsd[0], inc = (XSDSource) xsd[1], o = (XSDSource) xsd[2];
		assertEquals(1, m.getType());
		assertEquals(2, inc.getType());
		assertEquals(new File(dir.getRoot(), "inc.xsd").toURI().toString(), inc.getURL());
		assertEquals(3, o.getType());
		assertEquals("urn:o", o.getNamespace());
		assertEquals(new File(dir.getRoot(), "sub/o.xsd").toURI().toString(), o.getURL());
		// o.xsd imports the WSDL namespace from wsdl.xsd, which is never written; the fourth entry
		// uses the namespace itself as its URL and still has a source whose root declares that
		// namespace as its target.
		XSDSource wsdl = (XSDSource) xsd[3];
		assertEquals("http://schemas.xmlsoap.org/wsdl/", wsdl.getURL());
		ElementNode root = (ElementNode) new Document(wsdl.getSource(), null, null, true, true).getFirstElement();
		assertEquals("http://schemas.xmlsoap.org/wsdl/", root.getAttribute("targetNamespace"));

		// main prints to System.out, so the output goes to a UTF-8 buffer, and the original stream
		// is restored in finally even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			XSDSourceBuilder.main(new String[] {master});
		} finally {
			System.setOut(out);
		}
		String printed = bytes.toString("UTF-8");
		assertTrue(printed, printed.startsWith("XSDSource master url=" + master));
		assertTrue(printed.contains("XSDSource import namespace=urn:o url=" + o.getURL()));
	}

	@Test
	public void plainPathMasterResolvesRelativeAndAbsoluteLocations() throws Exception {
		// The same file is named twice, once relative to a/b/m.xsd and once by its absolute path;
		// both resolve to one schema, so only two entries remain, and the URL keeps the plain-path
		// form.
		String inc = write("a/inc.xsd", XS + "/>");
		String master = write("a/b/m.xsd", XS + "><xs:include schemaLocation=\"../inc.xsd\"/><xs:include schemaLocation=\""
			+ inc + "\"/></xs:schema>");
		IData[] xsd = XSDSourceBuilder.build(master);
		assertEquals(2, xsd.length);
		assertEquals(inc, ((XSDSource) xsd[1]).getURL());
	}

	@Test
	public void soapEncodingImportGetsTheBuiltInCopy() throws Exception {
		// with a schemaLocation, so that the import is not first tried at the namespace's own URL
		String master = write("enc.xsd", XS + "><xs:import namespace=\"http://schemas.xmlsoap.org/soap/encoding/\""
			+ " schemaLocation=\"soapenc.xsd\"/></xs:schema>");
		// soapenc.xsd is never written, so the second source must equal the encoding schema text
		// held by XSDSourcePackagerHack.
		IData[] xsd = XSDSourceBuilder.build(master);
		assertEquals(2, xsd.length);
		assertEquals(XSDSourcePackagerHack.SOAP_ENCODING_SOURCE, ((XSDSource) xsd[1]).getSource());
	}

	@Test
	public void builtInSchemasParseNamespaceAware() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// The wildcard search returns elements below the root, so the check is on the first child
		// element of each built-in text.
		for (String source : new String[] {XSDSourcePackagerHack.SOAP_2001_SCHEMA_SOURCE, XSDSourcePackagerHack.WSDL_SOURCE}) {
			org.w3c.dom.Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(source))).getDocumentElement();
			assertEquals("http://www.w3.org/2001/XMLSchema", ((org.w3c.dom.Element) root.getElementsByTagNameNS("*", "*").item(0)).getNamespaceURI());
		}
	}

	@Test
	public void streamWithHttpUrlResolvesRelativeLocations() throws Exception {
		// Port 0 takes a free loopback port; the handler names the schema's single element after
		// the request path, which shows which URL was fetched.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			byte[] body = (XS + " targetNamespace=\"urn:m\"><xs:element name=\"" + ex.getRequestURI().getPath() + "\"/></xs:schema>").getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a/m.xsd";
			String text = XS + " targetNamespace=\"urn:m\"><xs:include schemaLocation=\"../b/inc.xsd\"/></xs:schema>";
			IData[] xsd = XSDSourceBuilder.build(url, new ByteArrayInputStream(text.getBytes("UTF-8")));
			assertEquals(2, xsd.length);
			assertTrue(((XSDSource) xsd[1]).getSource().contains("name=\"/b/inc.xsd\""));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void errorsAreLocalized() throws Exception {
		// Five failures in turn: a missing file, a non-XML file, a root that is not a schema, an
		// include with a different target namespace, and an import without a namespace whose
		// target equals the importer's.
		String dirName = dir.getRoot().getPath();
		assertError("Schema file not found: " + dirName + "/none.xsd", dirName + "/none.xsd");
		assertError("Unable to parse", write("t.txt", "plain text"));
		assertError("is not a valid XML schema", write("n.xml", "<notschema/>"));
		write("inc2.xsd", XS + " targetNamespace=\"urn:other\"/>");
		assertError("does not match the namespace of the schema that includes",
			write("m2.xsd", XS + " targetNamespace=\"urn:m\"><xs:include schemaLocation=\"inc2.xsd\"/></xs:schema>"));
		assertError("is the same as the namespace",
			write("m3.xsd", XS + " targetNamespace=\"urn:other\"><xs:import schemaLocation=\"inc2.xsd\"/></xs:schema>"));
	}

	/**
	 * Fails when build returns normally; any exception other than LocalizedException propagates
	 * and fails the test as well.
	 */
	void assertError(String text, String url) throws Exception {
		try {
			XSDSourceBuilder.build(url);
			fail(url);
		} catch (LocalizedException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(text));
		}
	}
}
