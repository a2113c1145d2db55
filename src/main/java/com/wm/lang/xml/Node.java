package com.wm.lang.xml;

import com.wm.dom.DOMExceptionImpl;
import com.wm.lang.xml.token.EntityTable;
import com.wm.util.Name;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

/**
 * A node of the program's own XML tree. It is also an org.w3c.dom.Node, so the tree can be handed
 * to DOM users. Nodes that hold children extend ElementNodeBase; here a node is a leaf.
 */
public abstract class Node implements org.w3c.dom.Node {
	/** Bit of multiflags: the node is loaded completely. */
	static final int COMPLETE = 0x01;
	/** Bit of multiflags: the node was made by a DOM Level 1 method. */
	static final int DOM1 = 0x80;

	Document document;
	/** The next sibling; for an attribute, the next attribute of its element. */
	Node next;
	/** The node that holds this one as a child, or null. */
	ElementNodeBase parent;
	/**
	 * Bit set of COMPLETE, DOM1 and any other flags; setFlag changes one bit and leaves the
	 * others.
	 */
	int multiflags;

	Node(Document document) {
		this.document = document;
	}

	public void isComplete(boolean complete) {
		setFlag(COMPLETE, complete);
	}

	public boolean isComplete() {
		return (multiflags & COMPLETE) != 0;
	}

	public boolean getDOM1() {
		return (multiflags & DOM1) != 0;
	}

	public void setDOM1(boolean dom1) {
		setFlag(DOM1, dom1);
	}

	private void setFlag(int bit, boolean on) {
		if (on)
			multiflags |= bit;
		else
			multiflags &= ~bit;
	}

	/**
	 * Returns the next sibling of this child node, or null.
	 */
	public Node getNextSiblingWm() throws WMDocumentException {
		// next is reported as a sibling only when the node has a parent. A parentless node's next
		// link never shows up in a sibling walk.
		return parent == null ? null : next;
	}

	/**
	 * Returns the namespace URI of the node's name, or null.
	 */
	public Name getNamespaceUri() {
		return null;
	}

	/**
	 * Returns the value of the attribute with the local name and namespace URI (null for none), or
	 * null. Only elements have attributes.
	 */
	public String getAttributeValue(Name uri, Name local) {
		return null;
	}

	/**
	 * Returns the text of the node.
	 */
	public String getText() throws WMDocumentException {
		return getTextContent();
	}

	/**
	 * Appends the node as XML markup.
	 */
	public abstract void appendGeneratedMarkup(StringBuffer sb) throws WMDocumentException;

	/**
	 * Appends the text of the node with the characters that markup reserves written as entities.
	 */
	static void appendTextAsData(StringBuffer sb, Node node) throws WMDocumentException {
		sb.append(EntityTable.getXmlString(node.getText(), false));
	}

	// org.w3c.dom.Node, as a leaf

	public org.w3c.dom.Node getParentNode() {
		return parent;
	}

	public org.w3c.dom.Node getNextSibling() {
		// Same rule as getNextSiblingWm: a node without a parent has no siblings.
		return parent == null ? null : next;
	}

	public org.w3c.dom.Node getPreviousSibling() {
		// Nodes keep no back link, so the parent finds the previous sibling.
		return parent == null ? null : parent.getPreviousSiblingOfChild(this);
	}

	public org.w3c.dom.Document getOwnerDocument() {
		return document;
	}

	/**
	 * A leaf gives a new, empty list on every call.
	 */
	public NodeList getChildNodes() {
		return new NodeArray();
	}

	public org.w3c.dom.Node getFirstChild() {
		return null;
	}

	public org.w3c.dom.Node getLastChild() {
		return null;
	}

	public boolean hasChildNodes() {
		return false;
	}

	public org.w3c.dom.Node appendChild(org.w3c.dom.Node newChild) throws DOMException {
		throw new DOMExceptionImpl(DOMException.HIERARCHY_REQUEST_ERR);
	}

	public org.w3c.dom.Node insertBefore(org.w3c.dom.Node newChild, org.w3c.dom.Node refChild) throws DOMException {
		throw new DOMExceptionImpl(DOMException.HIERARCHY_REQUEST_ERR);
	}

	public org.w3c.dom.Node replaceChild(org.w3c.dom.Node newChild, org.w3c.dom.Node oldChild) throws DOMException {
		throw new DOMExceptionImpl(DOMException.HIERARCHY_REQUEST_ERR);
	}

	public org.w3c.dom.Node removeChild(org.w3c.dom.Node oldChild) throws DOMException {
		// A leaf has no children, so no child to remove can ever be found.
		throw new DOMExceptionImpl(DOMException.NOT_FOUND_ERR);
	}

	public NamedNodeMap getAttributes() {
		return null;
	}

	public boolean hasAttributes() {
		return false;
	}

	public String getNodeValue() throws DOMException {
		return null;
	}

	public void setNodeValue(String nodeValue) throws DOMException {
	}

	public String getNamespaceURI() {
		// Namespaced node types override getNamespaceUri; the default null gives null here.
		Name uri = getNamespaceUri();
		return uri == null ? null : uri.toString();
	}

	public String getPrefix() {
		return null;
	}

	/**
	 * Has no effect: only elements and attributes have a prefix.
	 */
	public void setPrefix(String prefix) throws DOMException {
	}

	public String getLocalName() {
		return null;
	}

	public String getBaseURI() {
		// The base URI is the owning document's URI. It is null for a node with no document.
		return document == null ? null : document.getDocumentURI();
	}

	public void normalize() {
	}

	public boolean isSupported(String feature, String version) {
		return false;
	}

	public Object getFeature(String feature, String version) {
		return null;
	}

	public boolean isSameNode(org.w3c.dom.Node other) {
		return this == other;
	}

	public String getTextContent() throws DOMException {
		return null;
	}

	public void setTextContent(String textContent) throws DOMException {
	}

	public short compareDocumentPosition(org.w3c.dom.Node other) throws DOMException {
		throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR);
	}

	public boolean isEqualNode(org.w3c.dom.Node arg) {
		throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR);
	}

	public String lookupPrefix(String namespaceURI) {
		// A leaf looks up declarations in its parent; an element looks in itself. Without a scope,
		// or with a null URI, the answer is null.
		ElementNodeBase scope = scope();
		NamespaceDecl decl = (scope == null || namespaceURI == null) ? null
			: scope.lookUpInScopeNSDeclByURI(Name.create(namespaceURI));
		// The default namespace has a null prefix, so finding it also answers null.
		return decl == null || decl.prefix == null ? null : decl.prefix.toString();
	}

	public String lookupNamespaceURI(String prefix) {
		ElementNodeBase scope = scope();
		NamespaceDecl decl = scope == null ? null : scope.lookUpInScopeNSDeclByPrefix(Name.create(prefix));
		return decl == null || decl.uri == null ? null : decl.uri.toString();
	}

	/**
	 * The node whose namespace declarations are in scope here.
	 */
	private ElementNodeBase scope() {
		// Nodes that hold children are the ones that carry declarations.
		return this instanceof ElementNodeBase ? (ElementNodeBase) this : parent;
	}

	public boolean isDefaultNamespace(String namespaceURI) {
		String uri = lookupNamespaceURI(null);
		// True when there is no default namespace and the argument is null, or when both URIs are
		// equal.
		return uri == null ? namespaceURI == null : uri.equals(namespaceURI);
	}

	public Object setUserData(String key, Object data, UserDataHandler handler) {
		throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR);
	}

	/**
	 * Returns null: the tree keeps no user data.
	 */
	public Object getUserData(String key) {
		return null;
	}

	public TypeInfo getSchemaTypeInfo() {
		return null;
	}
}
