package com.wm.lang.xml;

import com.wm.dom.DOMExceptionImpl;
import com.wm.util.Name;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML document. It is read from a String or a stream with the JDK's SAX parser, when
 * completeLoad is called (or the tree is first asked for), into the program's own node tree:
 * elements, attributes, namespace declarations and text. Comments and processing instructions
 * are not kept. Namespace prefixes are resolved by the tree itself, so prefixes declared on the
 * document with assignNamespaceDecl before the load are in scope for the whole text.
 */
public class Document extends ElementNodeBase implements org.w3c.dom.Document {
	/**
	 * One instance, shared by all documents.
	 */
	private static final HostServices hostServices = new HostServices();

	private String baseUrl;
	private String encoding;
	/** The text still to be read; null once loaded. */
	private InputSource source;

	/**
	 * A document on the text.
	 *
	 * @param baseUrl the URL the document came from, or null
	 * @param encoding not used: the text is already characters
	 * @param flag1 kept for the callers; the SAX-built tree has no use for it
	 * @param flag2 kept for the callers; the SAX-built tree has no use for it
	 */
	public Document(String text, String baseUrl, String encoding, boolean flag1, boolean flag2) {
		// The encoding is passed as null because a reader supplies characters; getInputEncoding
		// then answers null.
		this(new InputSource(new StringReader(text)), baseUrl, null);
	}

	/**
	 * A document on the stream.
	 *
	 * @param encoding the encoding of the bytes, or null to take it from the XML declaration
	 */
	public Document(InputStream in, String baseUrl, String encoding, boolean flag1, boolean flag2) {
		this(new InputSource(in), baseUrl, encoding);
		// Set here, after the private constructor has stored the source.
		if (encoding != null)
			source.setEncoding(encoding);
	}

	private Document(InputSource source, String baseUrl, String encoding) {
		super(null);
		document = this;
		this.source = source;
		this.baseUrl = baseUrl;
		this.encoding = encoding;
		if (baseUrl != null)
			source.setSystemId(baseUrl);
	}

	public static HostServices getHostServices() {
		return hostServices;
	}

	/**
	 * Reads the whole text into the tree; does nothing once it is read. Text that is not XML
	 * before the first element leaves the document without elements; an error after that throws.
	 */
	public void completeLoad() throws WMDocumentException, IOException {
		if (source == null)
			return;
		// The source is cleared before parsing, so a second call, or one made while parsing,
		// returns at once. A failed load is not tried again.
		InputSource in = source;
		source = null;
		Builder builder = new Builder();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The external DTD is not fetched. A parser that does not know this feature throws a
			// SAXException, which ends as a WMDocumentException below.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.newSAXParser().parse(in, builder);
		} catch (SAXParseException e) {
			// Only the first start tag sets firstChild, since text outside the root is dropped. An
			// error before it leaves a document without elements and is not thrown.
			if (firstChild != null)
				throw new WMDocumentException("Line " + e.getLineNumber() + ", column " + e.getColumnNumber()
					+ ": " + e.getMessage() + (baseUrl == null ? "" : " (" + baseUrl + ")"), e);
		} catch (SAXException e) {
			throw new WMDocumentException(e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			throw new WMDocumentException(e.getMessage(), e);
		}
		// Also reached after an error that was not thrown, so the document counts as loaded.
		isComplete(true);
	}

	/**
	 * Loads the document if needed and returns its root element, or null.
	 */
	public Node getFirstElement() throws WMDocumentException, IOException {
		completeLoad();
		return (Node) getDocumentElement();
	}

	/**
	 * Appends the markup of the whole document (without an XML declaration).
	 */
	public void appendGeneratedMarkup(StringBuffer sb) throws WMDocumentException {
		try {
			completeLoad();
		} catch (IOException e) {
			throw new WMDocumentException(e.toString(), e);
		}
		super.appendGeneratedMarkup(sb);
	}

	/**
	 * Tells whether generated markup is written in canonical form; this document writes it as is.
	 */
	public boolean isCanonicalize() {
		return false;
	}

	/**
	 * Returns escaped attribute text in canonical form: tab, line feed and carriage return as
	 * character references.
	 */
	public static String canonicalizeText(String text) {
		// The text is expected to be escaped already; only these three characters change. A tab
		// between "a" and "b" gives "a&#x9;b".
		return text.replace("\t", "&#x9;").replace("\n", "&#xA;").replace("\r", "&#xD;");
	}

	/**
	 * Throws INVALID_CHARACTER_ERR unless name is an XML name; null passes.
	 */
	public static void checkValidName(String name) throws DOMException {
		if (name == null)
			return;
		// An empty name fails. The first character must be a letter, '_' or ':'; after it, digits,
		// '.', '-' and the middle dot are allowed too. So "a-1" passes and "1a" fails.
		boolean valid = name.length() > 0;
		for (int i = 0; valid && i < name.length(); i++) {
			char c = name.charAt(i);
			valid = Character.isLetter(c) || c == '_' || c == ':'
				|| (i > 0 && (Character.isDigit(c) || c == '.' || c == '-' || c == '\u00B7'));
		}
		if (!valid)
			throw new DOMExceptionImpl(DOMException.INVALID_CHARACTER_ERR);
	}

	/**
	 * Builds the tree from the parser's events.
	 */
	private final class Builder extends DefaultHandler {
		private ElementNodeBase current = Document.this;
		private final StringBuffer text = new StringBuffer();

		public void startElement(String uri, String localName, String qName, Attributes atts) {
			flushText();
			// The namespace is set only after the element's own declarations are read, since a
			// declaration on a tag applies to the tag's own name.
			ElementNode element = new ElementNode(Document.this, Name.create(local(qName)), null);
			// Added to the tree first, so that resolving prefixes walks up through the open
			// elements to the document.
			current.addChild(element);
			for (int i = 0; i < atts.getLength(); i++) {
				String name = atts.getQName(i);
				if (name.equals("xmlns") || name.startsWith("xmlns:"))
					element.assignNamespaceDecl(Name.create(prefix(name) == null ? null : local(name)), Name.create(atts.getValue(i)));
			}
			element.namespaceDecl = element.resolvePrefix(prefix(qName));
			// A second pass, so that an attribute prefix declared later in the same tag still
			// resolves.
			for (int i = 0; i < atts.getLength(); i++) {
				String name = atts.getQName(i);
				if (name.equals("xmlns") || name.startsWith("xmlns:"))
					continue;
				Attribute attr = new Attribute(Document.this, element, Name.create(local(name)), atts.getValue(i));
				// An unprefixed attribute has no namespace, not the default one.
				if (prefix(name) != null)
					attr.setNamespaceDecl(element.resolvePrefix(prefix(name)));
				element.addAttribute(attr);
			}
			current = element;
		}

		public void endElement(String uri, String localName, String qName) {
			flushText();
			current = current.parent;
		}

		public void characters(char[] ch, int start, int length) {
			// The parser may deliver one text in several pieces; they are joined until the next
			// tag.
			text.append(ch, start, length);
		}

		/**
		 * Adds the text read since the last tag; text outside the root element is dropped.
		 */
		private void flushText() {
			// At document level current is the document itself, so whitespace around the root
			// never becomes a node.
			if (text.length() > 0 && current != Document.this)
				current.addChild(new TextNode(Document.this, text.toString()));
			text.setLength(0);
		}

		private String prefix(String qName) {
			int colon = qName.indexOf(':');
			return colon < 0 ? null : qName.substring(0, colon);
		}

		private String local(String qName) {
			// With no colon, indexOf gives -1 and the whole name is kept.
			return qName.substring(qName.indexOf(':') + 1);
		}
	}

	// org.w3c.dom.Document

	public short getNodeType() {
		return DOCUMENT_NODE;
	}

	public String getNodeName() {
		return "#document";
	}

	public org.w3c.dom.Document getOwnerDocument() {
		return null;
	}

	public org.w3c.dom.Node cloneNode(boolean deep) {
		throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR);
	}

	public Element getDocumentElement() {
		for (Node node = firstChild; node != null; node = node.next)
			if (node instanceof ElementNode)
				return (ElementNode) node;
		return null;
	}

	public Element createElement(String tagName) throws DOMException {
		checkValidName(tagName);
		int colon = tagName.indexOf(':');
		ElementNode element = new ElementNode(this, Name.create(tagName.substring(colon + 1)),
			colon < 0 ? null : new NamespaceDecl(Name.create(tagName.substring(0, colon)), null));
		element.setDOM1(true);
		return element;
	}

	public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
		checkValidName(qualifiedName);
		int colon = qualifiedName.indexOf(':');
		// Only a name with neither prefix nor URI gets no declaration.
		return new ElementNode(this, Name.create(qualifiedName.substring(colon + 1)),
			colon < 0 && namespaceURI == null ? null
				: new NamespaceDecl(colon < 0 ? null : Name.create(qualifiedName.substring(0, colon)), Name.create(namespaceURI)));
	}

	public Attr createAttribute(String name) throws DOMException {
		checkValidName(name);
		// The whole name, colon included, is the local name, unlike createElement, which splits
		// off a prefix.
		Attribute attr = new Attribute(this, null, Name.create(name), "");
		attr.setDOM1(true);
		return attr;
	}

	public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
		checkValidName(qualifiedName);
		int colon = qualifiedName.indexOf(':');
		Attribute attr = new Attribute(this, null, Name.create(qualifiedName.substring(colon + 1)), "");
		// With a null URI the prefix is dropped as well.
		if (namespaceURI != null)
			attr.setNamespaceDecl(new NamespaceDecl(colon < 0 ? null : Name.create(qualifiedName.substring(0, colon)), Name.create(namespaceURI)));
		return attr;
	}

	public Text createTextNode(String data) {
		return new TextNode(this, data);
	}

	public DocumentFragment createDocumentFragment() {
		throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR);
	}

	public Comment createComment(String data) {
		throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR);
	}

	public CDATASection createCDATASection(String data) throws DOMException {
		throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR);
	}

	public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException {
		throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR);
	}

	public EntityReference createEntityReference(String name) throws DOMException {
		throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR);
	}

	public org.w3c.dom.Node importNode(org.w3c.dom.Node importedNode, boolean deep) throws DOMException {
		throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR);
	}

	public org.w3c.dom.Node adoptNode(org.w3c.dom.Node source) throws DOMException {
		throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR);
	}

	public org.w3c.dom.Node renameNode(org.w3c.dom.Node n, String namespaceURI, String qualifiedName) throws DOMException {
		throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR);
	}

	public DOMConfiguration getDomConfig() {
		throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR);
	}

	public DocumentType getDoctype() {
		return null;
	}

	public DOMImplementation getImplementation() {
		return null;
	}

	public Element getElementById(String elementId) {
		return null;
	}

	public void normalizeDocument() {
	}

	public String getInputEncoding() {
		return encoding;
	}

	public String getXmlEncoding() {
		return null;
	}

	public boolean getXmlStandalone() {
		return false;
	}

	public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
	}

	public String getXmlVersion() {
		return "1.0";
	}

	public void setXmlVersion(String xmlVersion) throws DOMException {
	}

	public boolean getStrictErrorChecking() {
		return true;
	}

	public void setStrictErrorChecking(boolean strictErrorChecking) {
	}

	public String getDocumentURI() {
		return baseUrl;
	}

	public void setDocumentURI(String documentURI) {
		baseUrl = documentURI;
	}
}
