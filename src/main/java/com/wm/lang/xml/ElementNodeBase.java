package com.wm.lang.xml;

import com.wm.dom.DOMExceptionImpl;
import com.wm.lang.xml.token.EntityTable;
import com.wm.util.Name;

import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * A node that holds children, attributes and namespace declarations: the base of elements and
 * documents. On its own it is a nameless fragment.
 */
public class ElementNodeBase extends Node {
	/** The namespace that the "xml" prefix always stands for. */
	static final NamespaceDecl XML_DECL = new NamespaceDecl(Name.create("xml"),
		Name.create("http://www.w3.org/XML/1998/namespace"));
	/** The namespace of namespace declarations, as DOM users see them. */
	static final Name XMLNS_URI = Name.create("http://www.w3.org/2000/xmlns/");

	Node firstChild;
	Node lastChild;
	Attribute firstAttribute;
	private ArrayList<NamespaceDecl> nsDecls = new ArrayList<NamespaceDecl>();

	public ElementNodeBase(Document ownerDocument) {
		super(ownerDocument);
	}

	// children

	public void addChild(Node node) {
		node.parent = this;
		// Cleared so that a node moved from another list does not bring its old siblings. The node
		// is not taken out of its old parent here; insertBefore does that first.
		node.next = null;
		if (lastChild == null)
			firstChild = node;
		else
			lastChild.next = node;
		lastChild = node;
	}

	/**
	 * Inserts nodeToInsert before nodeToPrecede, or at the end when nodeToPrecede is null.
	 */
	public void insertChildNode(Node nodeToPrecede, Node nodeToInsert) {
		if (nodeToPrecede == null) {
			addChild(nodeToInsert);
			return;
		}
		// The node to precede must be a child of this one.
		if (nodeToPrecede.parent != this)
			throw new DOMExceptionImpl(DOMException.NOT_FOUND_ERR);
		nodeToInsert.parent = this;
		nodeToInsert.next = nodeToPrecede;
		// lastChild stays, since the new node goes before an existing child.
		Node prev = getPreviousSiblingOfChild(nodeToPrecede);
		if (prev == null)
			firstChild = nodeToInsert;
		else
			prev.next = nodeToInsert;
	}

	public void removeChild(Node nodeToRemove) {
		if (nodeToRemove.parent != this)
			throw new DOMExceptionImpl(DOMException.NOT_FOUND_ERR);
		Node prev = getPreviousSiblingOfChild(nodeToRemove);
		if (prev == null)
			firstChild = nodeToRemove.next;
		else
			prev.next = nodeToRemove.next;
		// Removing the only child leaves prev null, so both ends become empty.
		if (lastChild == nodeToRemove)
			lastChild = prev;
		nodeToRemove.parent = null;
		nodeToRemove.next = null;
	}

	public org.w3c.dom.Node removeChild(org.w3c.dom.Node oldChild) throws DOMException {
		removeChild(own(oldChild));
		return oldChild;
	}

	public org.w3c.dom.Node appendChild(org.w3c.dom.Node newChild) throws DOMException {
		return insertBefore(newChild, null);
	}

	public org.w3c.dom.Node insertBefore(org.w3c.dom.Node newChild, org.w3c.dom.Node refChild) throws DOMException {
		Node node = own(newChild);
		if (node instanceof Document || node instanceof Attribute)
			throw new DOMExceptionImpl(DOMException.HIERARCHY_REQUEST_ERR);
		// Taken from its old parent first, this same one included, so a node is never in two child
		// lists.
		if (node.parent != null)
			node.parent.removeChild(node);
		insertChildNode(refChild == null ? null : own(refChild), node);
		return newChild;
	}

	public org.w3c.dom.Node replaceChild(org.w3c.dom.Node newChild, org.w3c.dom.Node oldChild) throws DOMException {
		// The new node goes before the old one, which is then removed and returned.
		insertBefore(newChild, oldChild);
		return removeChild(oldChild);
	}

	private Node own(org.w3c.dom.Node node) {
		// Nodes of other DOM implementations cannot be linked in.
		if (!(node instanceof Node))
			throw new DOMExceptionImpl(DOMException.WRONG_DOCUMENT_ERR);
		return (Node) node;
	}

	public Node getFirstChildWm() throws WMDocumentException {
		return firstChild;
	}

	public Node getLastChildWm() throws WMDocumentException {
		return lastChild;
	}

	public Node getFirstLoadedChild() {
		return firstChild;
	}

	public Node getLastLoadedChild() {
		return lastChild;
	}

	public Node getNextLoadedChild(Node previousChild) {
		return previousChild == null ? firstChild : previousChild.next;
	}

	public Node getNextSiblingOfChild(Node child) throws WMDocumentException {
		return child.next;
	}

	public Node getPreviousSiblingOfChild(Node child) {
		Node prev = null;
		for (Node node = firstChild; node != null && node != child; node = node.next)
			prev = node;
		return prev;
	}

	public org.w3c.dom.Node getFirstChild() {
		return firstChild;
	}

	public org.w3c.dom.Node getLastChild() {
		return lastChild;
	}

	public boolean hasChildNodes() {
		return firstChild != null;
	}

	public NodeList getChildNodes() {
		// A snapshot: later changes to the children are not reflected.
		NodeArray list = new NodeArray();
		for (Node node = firstChild; node != null; node = node.next)
			list.add(node);
		return list;
	}

	/**
	 * Returns the text of all text nodes below this one, in document order.
	 */
	public String getTextContent() throws DOMException {
		StringBuffer sb = new StringBuffer();
		for (Node node = firstChild; node != null; node = node.next) {
			String text = node.getTextContent();
			if (text != null)
				sb.append(text);
		}
		return sb.toString();
	}

	public String getTextOfChildren() throws WMDocumentException {
		return getTextContent();
	}

	/**
	 * Replaces the children with one text node (none for an empty text).
	 */
	public void setTextContent(String textContent) throws DOMException {
		// The old children are detached from this node, but their sibling links are left.
		for (Node node = firstChild; node != null; node = node.next)
			node.parent = null;
		firstChild = lastChild = null;
		if (textContent != null && textContent.length() > 0)
			addChild(new TextNode(document, textContent));
	}

	/**
	 * Returns the elements below this node, in document order, whose name matches: uri null and
	 * local the node name, or (with byNS) the namespace URI and local name; "*" matches all.
	 */
	NodeArray getElements(String uri, String local, boolean byNS, NodeArray list) {
		for (Node node = firstChild; node != null; node = node.next) {
			if (node instanceof ElementNode) {
				ElementNode e = (ElementNode) node;
				// Without byNS the node name, prefix included, is compared. With byNS the local
				// name is compared, which is null for elements made by DOM Level 1 methods, so
				// those match only "*".
				boolean nameMatch = "*".equals(local) || local.equals(byNS ? e.getLocalName() : e.getNodeName());
				String eUri = e.getNamespaceURI();
				// A null uri matches only elements with no namespace.
				if (nameMatch && (!byNS || "*".equals(uri) || (uri == null ? eUri == null : uri.equals(eUri))))
					list.add(e);
				// Descending after the element itself is added gives document order.
				e.getElements(uri, local, byNS, list);
			}
		}
		return list;
	}

	public NodeList getElementsByTagName(String name) {
		return getElements(null, name, false, new NodeArray());
	}

	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		return getElements(namespaceURI, localName, true, new NodeArray());
	}

	// attributes

	public Attribute getFirstAttribute() {
		return firstAttribute;
	}

	public String getAttributeValue(Name uri, Name local) {
		for (Attribute attr = firstAttribute; attr != null; attr = attr.getNext())
			if (attr.equals(local, uri))
				return attr.getValue();
		return null;
	}

	/**
	 * Returns the namespace declarations, as attributes "xmlns" and "xmlns:prefix", followed by the
	 * attributes.
	 */
	public NamedNodeMap getAttributes() {
		NodeArray map = new NodeArray();
		ElementNode owner = this instanceof ElementNode ? (ElementNode) this : null;
		for (NamespaceDecl decl : nsDecls) {
			Attribute attr = new Attribute(document, owner, Name.create(decl.getLocalName()),
				decl.uri == null ? "" : decl.uri.toString());
			// Declarations appear in the DOM's xmlns namespace: the default one as "xmlns" with no
			// prefix, a prefixed one with prefix "xmlns". They are built afresh on each call, so
			// changing them does not change the declarations.
			attr.namespaceDecl = new NamespaceDecl(decl.prefix == null ? null : Name.create("xmlns"), XMLNS_URI);
			map.add(attr);
		}
		for (Attribute attr = firstAttribute; attr != null; attr = attr.getNext())
			map.add(attr);
		return map;
	}

	public boolean hasAttributes() {
		return firstAttribute != null || !nsDecls.isEmpty();
	}

	// namespace declarations

	public NamespaceDecl getFirstNamespaceDecl() {
		return nsDecls.isEmpty() ? null : nsDecls.get(0);
	}

	public NamespaceDecl getNextNamespaceDecl(NamespaceDecl prevDecl) {
		// An unknown declaration gives -1 + 1 = 0, so both it and the last one give null.
		int i = nsDecls.indexOf(prevDecl) + 1;
		return i > 0 && i < nsDecls.size() ? nsDecls.get(i) : null;
	}

	/**
	 * Declares a namespace on this node; it replaces a declaration of the same prefix.
	 */
	public void assignNamespaceDecl(NamespaceDecl decl) {
		// One declaration per prefix on a node: the old one goes, and the new one goes to the end.
		removeNamespaceDecl(decl.prefix);
		nsDecls.add(decl);
	}

	public void assignNamespaceDecl(Name prefix, Name url) {
		assignNamespaceDecl(new NamespaceDecl(prefix, url));
	}

	public void removeNamespaceDecl(Name prefix) {
		// Backwards, so a removal does not shift the entries still to check.
		for (int i = nsDecls.size() - 1; i >= 0; i--)
			if (prefix == null ? nsDecls.get(i).prefix == null : prefix.equals(nsDecls.get(i).prefix))
				nsDecls.remove(i);
	}

	/**
	 * Returns the declaration of the prefix (null for the default namespace) on this node or the
	 * nearest node above it, then on the document; the "xml" prefix is always declared.
	 */
	public NamespaceDecl lookUpInScopeNSDeclByPrefix(Name prefix) {
		// The nearest node wins, and within a node the first matching declaration wins. The
		// document's declarations are in scope for every node, in the tree or detached.
		for (ElementNodeBase node = this; node != null; node = node.scopeParent())
			for (NamespaceDecl decl : node.nsDecls)
				if (prefix == null ? decl.prefix == null : prefix.equals(decl.prefix))
					return decl;
		return XML_DECL.prefix.equals(prefix) ? XML_DECL : null;
	}

	/**
	 * Returns the nearest declaration in scope whose namespace is uri, or null.
	 */
	public NamespaceDecl lookUpInScopeNSDeclByURI(Name uri) {
		// uri must not be null.
		for (ElementNodeBase node = this; node != null; node = node.scopeParent())
			for (NamespaceDecl decl : node.nsDecls)
				if (uri.equals(decl.uri))
					return decl;
		return XML_DECL.uri.equals(uri) ? XML_DECL : null;
	}

	/**
	 * The parent; a node not yet in the tree is in the scope of its document.
	 */
	private ElementNodeBase scopeParent() {
		// The document itself has no scope parent, which ends the walk.
		return parent != null ? parent : (this != document ? document : null);
	}

	/**
	 * Returns the declaration of a prefix used in a name read from markup: null for no namespace
	 * (no declaration of the default namespace, or one to ""), and for a prefix that is not
	 * declared, a declaration of it without a URI, so that the name keeps its prefix.
	 */
	NamespaceDecl resolvePrefix(String prefix) {
		Name pre = Name.create(prefix);
		NamespaceDecl decl = lookUpInScopeNSDeclByPrefix(pre);
		if (decl == null)
			return pre == null ? null : new NamespaceDecl(pre, null);
		// An empty default declaration, as xmlns="", means no namespace, so an unprefixed name
		// under it resolves to null. An undeclared "p" gives p with no URI.
		return pre == null && (decl.uri == null || decl.uri.toString().length() == 0) ? null : decl;
	}

	// markup

	/**
	 * Appends the start tag with the namespace declarations and attributes.
	 *
	 * @return true if the element is empty, and the tag was closed as an empty-element tag
	 */
	public boolean appendGeneratedStartTag(StringBuffer sb) throws WMDocumentException {
		sb.append('<').append(getNodeName());
		for (NamespaceDecl decl : nsDecls) {
			sb.append(" xmlns");
			if (decl.prefix != null)
				sb.append(':').append(decl.prefix.toString());
			// A declaration without a URI is written with an empty value.
			sb.append("=\"").append(EntityTable.getXmlString(decl.uri == null ? "" : decl.uri.toString(), true)).append('"');
		}
		for (Attribute attr = firstAttribute; attr != null; attr = attr.getNext()) {
			sb.append(' ');
			attr.appendGeneratedMarkup(sb);
		}
		if (firstChild == null) {
			sb.append("/>");
			return true;
		}
		sb.append('>');
		return false;
	}

	/**
	 * The original text is not kept: this appends the generated start tag.
	 */
	public void appendOriginalStartTag(StringBuffer sb) throws WMDocumentException {
		appendGeneratedStartTag(sb);
	}

	/**
	 * Appends the markup of the children.
	 */
	public void appendGeneratedMarkup(StringBuffer sb) throws WMDocumentException {
		for (Node node = firstChild; node != null; node = node.next)
			node.appendGeneratedMarkup(sb);
	}

	public String getBaseURI() {
		return document == null ? null : document.getDocumentURI();
	}

	public short getNodeType() {
		return DOCUMENT_FRAGMENT_NODE;
	}

	public String getNodeName() {
		return "#document-fragment";
	}

	public org.w3c.dom.Node cloneNode(boolean deep) {
		return copyInto(new ElementNodeBase(document), deep);
	}

	/**
	 * Copies the declarations, the attributes and, when deep, the children into the copy.
	 */
	ElementNodeBase copyInto(ElementNodeBase copy, boolean deep) {
		// The declaration objects are shared with the copy, not copied.
		copy.nsDecls.addAll(nsDecls);
		copy.multiflags = multiflags;
		// Attributes are copied even by a shallow clone; only the children depend on deep.
		for (Attribute attr = firstAttribute; attr != null; attr = attr.getNext())
			copy.addAttribute((Attribute) attr.cloneNode(true));
		for (Node node = firstChild; deep && node != null; node = node.next)
			copy.addChild((Node) node.cloneNode(true));
		return copy;
	}

	/**
	 * Appends the attribute to this node's chain.
	 */
	void addAttribute(Attribute attr) {
		// Cleared so the attribute does not carry the rest of another chain along.
		attr.setNext(null);
		if (firstAttribute == null) {
			firstAttribute = attr;
			attr.setOwnerElement(this instanceof ElementNode ? (ElementNode) this : null);
		} else {
			Attribute last = Attribute.getLastAttribute(firstAttribute);
			(last == null ? firstAttribute : last).attachAttribute(attr);
		}
	}
}
