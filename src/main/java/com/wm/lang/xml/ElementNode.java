/*
 * Represents one element as a local name plus a NamespaceDecl that carries both prefix and URI, so
 * the node name is built from the two on each call. Attributes live in the singly linked chain
 * that starts at the inherited firstAttribute. The set and remove methods splice that chain,
 * finding a predecessor by walking from the head. Name lookups go through getAttributes, which
 * lists namespace declarations as xmlns attributes ahead of the real attributes.
 */
package com.wm.lang.xml;

import com.wm.dom.DOMExceptionImpl;
import com.wm.util.Name;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * An element: a name in a namespace, with namespace declarations, attributes and children.
 */
public class ElementNode extends ElementNodeBase implements Element {
	Name localname;
	/**
	 * Null means the element has neither prefix nor namespace; the prefix and URI getters then
	 * both return null.
	 */
	NamespaceDecl namespaceDecl;

	/**
	 * @param lname the local name
	 * @param nsdecl the declaration of the element's namespace and prefix, or null for none
	 */
	public ElementNode(Document ownerDocument, Name lname, NamespaceDecl nsdecl) {
		super(ownerDocument);
		localname = lname;
		namespaceDecl = nsdecl;
		isComplete(true);
	}

	public Name getLocalNameWm() {
		return localname;
	}

	public Name getNamespacePrefix() {
		return namespaceDecl == null ? null : namespaceDecl.prefix;
	}

	public Name getNamespaceUri() {
		return namespaceDecl == null ? null : namespaceDecl.uri;
	}

	public short getNodeType() {
		return ELEMENT_NODE;
	}

	public String getNodeName() {
		Name prefix = getNamespacePrefix();
		// For example, a prefix "soap" and local name "Body" give "soap:Body"; with no prefix the
		// result is just "Body".
		return prefix == null ? localname.toString() : prefix + ":" + localname;
	}

	public String getTagName() {
		return getNodeName();
	}

	/**
	 * Returns null for an element made by a DOM Level 1 method, as DOM Level 2 says.
	 */
	public String getLocalName() {
		return getDOM1() ? null : localname.toString();
	}

	public String getPrefix() {
		Name prefix = getNamespacePrefix();
		return prefix == null ? null : prefix.toString();
	}

	/**
	 * Appends the element with its children as markup.
	 */
	public void appendGeneratedMarkup(StringBuffer sb) throws WMDocumentException {
		// The start tag already ends in "/>" when there are no children, so neither children nor
		// an end tag may follow it.
		if (appendGeneratedStartTag(sb))
			return;
		super.appendGeneratedMarkup(sb);
		sb.append("</").append(getNodeName()).append('>');
	}

	public org.w3c.dom.Node cloneNode(boolean deep) {
		// The copy keeps the same NamespaceDecl object as this element; copyInto adds declarations
		// and attributes, plus children only when deep is true.
		return copyInto(new ElementNode(document, localname, namespaceDecl), deep);
	}

	// attributes, org.w3c.dom.Element

	public String getAttribute(String name) {
		Attr attr = getAttributeNode(name);
		// A missing attribute gives "" rather than null.
		return attr == null ? "" : attr.getValue();
	}

	public String getAttributeNS(String namespaceURI, String localName) throws DOMException {
		Attr attr = getAttributeNodeNS(namespaceURI, localName);
		return attr == null ? "" : attr.getValue();
	}

	public Attr getAttributeNode(String name) {
		// Searches the map built by getAttributes, which also holds this element's namespace
		// declarations as "xmlns" or "xmlns:prefix" attributes.
		return (Attr) getAttributes().getNamedItem(name);
	}

	public Attr getAttributeNodeNS(String namespaceURI, String localName) throws DOMException {
		return (Attr) getAttributes().getNamedItemNS(namespaceURI, localName);
	}

	public boolean hasAttribute(String name) {
		return getAttributeNode(name) != null;
	}

	public boolean hasAttributeNS(String namespaceURI, String localName) throws DOMException {
		return getAttributeNodeNS(namespaceURI, localName) != null;
	}

	public void setAttribute(String name, String value) throws DOMException {
		int colon = name.indexOf(':');
		// For "xsi:type" the local name is "type" and xsi is resolved against declarations in
		// scope; an undeclared prefix yields a declaration without a URI. With no colon, colon is
		// -1 and substring(0) keeps the whole name.
		NamespaceDecl decl = colon < 0 ? null : resolvePrefix(name.substring(0, colon));
		setAttribute(name.substring(colon + 1), decl, value);
	}

	public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException {
		int colon = qualifiedName.indexOf(':');
		// Builds the declaration from the arguments instead of looking it up in scope; a null URI
		// drops any prefix from the name.
		NamespaceDecl decl = namespaceURI == null ? null
			: new NamespaceDecl(colon < 0 ? null : Name.create(qualifiedName.substring(0, colon)), Name.create(namespaceURI));
		setAttribute(qualifiedName.substring(colon + 1), decl, value);
	}

	private void setAttribute(String local, NamespaceDecl decl, String value) {
		Attribute attr = new Attribute(document, this, Name.create(local), value);
		attr.setNamespaceDecl(decl);
		setAttributeNode(attr);
	}

	/**
	 * Adds the attribute, in place of the one with the same local name and namespace, if any.
	 *
	 * @return the attribute replaced, or null
	 */
	public Attr setAttributeNode(Attr newAttr) throws DOMException {
		if (!(newAttr instanceof Attribute))
			throw new DOMExceptionImpl(DOMException.WRONG_DOCUMENT_ERR);
		Attribute attr = (Attribute) newAttr;
		// Matching uses local name and namespace URI, so an attribute with another prefix on the
		// same URI is still replaced.
		Attribute old = find(attr.getLocalNameWm(), attr.getNamespaceUri());
		if (old == null) {
			addAttribute(attr);
			return null;
		}
		// The new attribute takes the old one's place in the chain: it inherits the old successor,
		// then the head or the predecessor is relinked to it.
		attr.setNext(old.getNext());
		attr.setOwnerElement(this);
		if (old == firstAttribute)
			firstAttribute = attr;
		else
			previous(old).setNext(attr);
		old.setNext(null);
		old.setOwnerElement(null);
		return old;
	}

	public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
		return setAttributeNode(newAttr);
	}

	public void removeAttribute(String name) throws DOMException {
		// Compares the full node name, prefix included, and removes only the first match.
		for (Attribute attr = firstAttribute; attr != null; attr = attr.getNext())
			if (attr.getNodeName().equals(name)) {
				removeAttributeNode(attr);
				return;
			}
	}

	public void removeAttributeNS(String namespaceURI, String localName) throws DOMException {
		Attribute attr = find(Name.create(localName), Name.create(namespaceURI));
		if (attr != null)
			removeAttributeNode(attr);
	}

	public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
		// Only an attribute whose owner is this element is in this chain, so any other is reported
		// as not found.
		if (!(oldAttr instanceof Attribute) || oldAttr.getOwnerElement() != this)
			throw new DOMExceptionImpl(DOMException.NOT_FOUND_ERR);
		Attribute attr = (Attribute) oldAttr;
		if (attr == firstAttribute)
			firstAttribute = attr.getNext();
		else
			previous(attr).setNext(attr.getNext());
		attr.setNext(null);
		attr.setOwnerElement(null);
		return attr;
	}

	private Attribute find(Name local, Name uri) {
		for (Attribute attr = firstAttribute; attr != null; attr = attr.getNext())
			if (attr.equals(local, uri))
				return attr;
		return null;
	}

	private Attribute previous(Attribute attr) {
		Attribute prev = firstAttribute;
		// The attribute must be in this chain and must not be the head; both callers handle the
		// head before calling.
		while (prev.getNext() != attr)
			prev = prev.getNext();
		return prev;
	}

	public void setIdAttribute(String name, boolean isId) throws DOMException {
		throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR);
	}

	public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException {
		throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR);
	}

	public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
		throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR);
	}
}
