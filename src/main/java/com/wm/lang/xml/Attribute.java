package com.wm.lang.xml;

import com.wm.dom.DOMExceptionImpl;
import com.wm.lang.xml.token.EntityTable;
import com.wm.util.Name;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.TypeInfo;

/**
 * Represents an attribute in an XML document.
 */
public final class Attribute extends Node implements Attr {
	String value;
	Name localname;
	NamespaceDecl namespaceDecl;

	private ElementNode ownerElement = null;
	private ElementNodeBase elementNodeBase = null;

	/**
	 * Returns the last attribute in the chain after attr, or null when attr has no successor. attr
	 * itself is never returned.
	 */
	static Attribute getLastAttribute(Attribute attr) {
		Attribute next = attr.getNext();
		while (next != null && next.getNext() != null)
			next = next.getNext();
		return next;
	}

	public Attribute(
		Document ownerDocument,
		ElementNode ownerElement,
		Name lname,
		String val) {
		this(ownerDocument, ownerElement, lname, val, false, null, true);
	}

	/**
	* Create a new XDNode for an Attribute.
	*
	* @param ownerDocument The document context of this node.
	* @param lname The local xml name.
	* @param val The value.
	* @param isId Tells if the attribute is an Id
	* @param dtd information about the attribute
	* @param specified Tells whether the value of the attribute was specified in the input document
	*/
	public Attribute(Document ownerDocument, ElementNode ownerElement, Name lname, String value, boolean isId,
		TypeInfo dtd, boolean specified) {
		super(ownerDocument);
		localname = lname;
		this.ownerElement = ownerElement;
		this.value = value;
		// The specified flag is bit 0x40 of multiflags, which is shared with other node flags, so
		// only that bit is changed.
		isSpecified(specified);
		// A new attribute always starts as the tail of its chain. attachAttribute links it later.
		this.setNext(null);
		isComplete(true);
	}

	/* (non-Javadoc)
	 *
	* @see Node#appendGeneratedMarkup(java.lang.StringBuffer)
	*/
	public void appendGeneratedMarkup(StringBuffer sb) {
		// Without a namespace declaration, or when the declaration has no prefix, only the local
		// name is written.
		if (namespaceDecl == null) {
			sb.append(localname.toString());
		} else {
			if (namespaceDecl.getPrefixWm() != null) {
				sb.append(namespaceDecl.getPrefixWm().toString());
				sb.append(':');
			}
			sb.append(localname.toString());
		}
		sb.append('=');
		sb.append('"');
		// Special characters in the value are escaped to entities first. Canonical form, when
		// requested, is applied on top of that escaped text.
		if (getOwnerDocument() != null && ((Document)getOwnerDocument()).isCanonicalize()) {
	  	    sb.append(Document.canonicalizeText(EntityTable.getXmlString(getValue(), true)));
		}
		else {
		   sb.append(EntityTable.getXmlString(getValue(), true));
		}
		sb.append('"');
	}

	/**
	 * Appends attr directly after this attribute and overwrites any existing successor. attr also
	 * takes this attribute's owner element.
	 */
	void attachAttribute(Attribute attr) {
		setNext(attr);
		attr.setOwnerElement(ownerElement);
	}

	/* (non-Javadoc)
	* @see com.wm.lang.xml.Node#cloneNode(boolean)
	*/
	public org.w3c.dom.Node cloneNode(boolean deep) {
		// The clone has no owner element and no successor. It is always marked specified, even
		// when the source took its value from a DTD default.
		Attribute clone = new Attribute(document, null, localname, value);
		clone.isComplete(true);
		clone.namespaceDecl = namespaceDecl;
		clone.setDOM1(this.getDOM1());
		clone.isSpecified(true);
		// Children are copied only when the delegate already exists. Copying them never creates a
		// delegate on the source.
		if(elementNodeBase !=null){
			Node child = elementNodeBase.firstChild;
			while(child != null){
			  Node clonedChild = (Node)child.cloneNode(true);
			  clonedChild.isComplete(true);
			  clone.addChild(clonedChild);
			  child = (Node)child.getNextSibling();

			}
		}
		return(clone);
	}

	/* (non-Javadoc)
	* @see Node#getText()
	*/
	public String getText() throws WMDocumentException {
		return getValue();
	}

	/**
	 * Matches on local name and namespace URI. When the attribute has no URI, only a null uri
	 * argument matches.
	 */
	public boolean equals(Name name, Name uri) {
		if (localname == null || name == null)
			return false;
		if (localname.equals(name)) {
			Name localuri = getNamespaceUri();
			if (localuri == null) {
				if (uri == null)
					return true;
				return false;
			}
			return localuri.equals(uri);
		}
		return false;
	}

	/* (non-Javadoc)
	* @see org.w3c.dom.Node#getAttributes()
	*/
	public NamedNodeMap getAttributes() {
		// Attributes have no attribute map, parent or siblings in the DOM view. The next link is
		// used only for the internal chain.
		return null;
	}

	/* (non-Javadoc)
	* @see org.w3c.dom.Attr#getName()
	*/
	public String getName() {
		return getNodeName();
	}

	/**
	 * Returns the next attribute.
	 *
	 * @return The next attribute.
	 */
	public Attribute getNext() {
		return (Attribute) next;
	}

	/* (non-Javadoc)
	* @see org.w3c.dom.Node#getNextSibling()
	*/
	public org.w3c.dom.Node getNextSibling() {
		return null;
	}

	/* (non-Javadoc)
	* @see org.w3c.dom.Node#getNodeType()
	*/
	public short getNodeType() {
		return ATTRIBUTE_NODE;
	}

	/* (non-Javadoc)
	* @see org.w3c.dom.Node#getNodeValue()
	*/
	public String getNodeValue() {
		return getValue();
	}

	/* (non-Javadoc)
	* @see org.w3c.dom.Attr#getOwnerElement()
	*/
	public Element getOwnerElement() {
		return ownerElement;
	}

	/* (non-Javadoc)
	* @see org.w3c.dom.Node#getParentNode()
	*/
	public org.w3c.dom.Node getParentNode() {
		return null;
	}

	/* (non-Javadoc)
	* @see org.w3c.dom.Node#getPreviousSibling()
	*/
	public org.w3c.dom.Node getPreviousSibling() {
		return null;
	}

	/**
	 * Returns true if the value of the attribute was given in the document,
	 * false if a default value was supplied in the DTD.
	 *
	 * @return false if a default value was supplied in the DTD
	 */
	public boolean getSpecified() {
		// Bit 0x40 of multiflags is true when the value came from the input document, or was set
		// through setValue.
		return (this.multiflags & 0x40) > 0 ? true : false;
	}

	private void isSpecified(boolean val) {
		if (val)
			this.multiflags |= 0x40;
		else
			this.multiflags &= ~0x40;
	}
	/* (non-Javadoc)
	 *
	* @see org.w3c.dom.Attr#getValue()
	*/
	public String getValue() {
		return value;
	}

	/* (non-Javadoc)
	* @see org.w3c.dom.Node#hasAttributes()
	*/
	public boolean hasAttributes() {
		return false;
	}

	/* (non-Javadoc)
	* @see org.w3c.dom.Attr#isId()
	*/
	public boolean isId() {
		return false;
	}

	/**
	* Has no effect.
	*/
	protected void setId(boolean isId) {
	}

	public void setNamespaceDecl(NamespaceDecl nsdecl) {
		// A declaration with an empty namespace URI is stored as null. The attribute is then
		// treated as unqualified, with no prefix and a null URI.
		if(nsdecl != null && nsdecl.uri != null && nsdecl.uri.toString()!= null && (nsdecl.uri.toString()).length() == 0)
			namespaceDecl = null;
		else
		namespaceDecl = nsdecl;
	}

	/*
	 * return the namespace declaration of the attribute.
	 */
	public NamespaceDecl getNamespaceDecl() {
		return namespaceDecl;
	}

	/* (non-Javadoc)
	* @see org.w3c.dom.Node#setNodeValue(java.lang.String)
	*/
	public void setNodeValue(String nodeValue) {
		setValue(nodeValue);
	}

	public void setOwnerElement(ElementNode element) {
		ownerElement = element;
	}

	/* (non-Javadoc)
	* @see org.w3c.dom.Attr#setValue(java.lang.String)
	*/
	public void setValue(String val) {
		value = val;
		// Any value assigned through this method counts as specified, which also covers
		// setNodeValue.
		isSpecified(true);
	}

	/**
	 * Sets the next attribute associated with this node.
	 *
	 * @param next Next attribute.
	 */
	void setNext(Attribute next) {
		this.next = next;
	}

	/*
	 ***XDNode
	 */

	public Name getLocalNameWm() {
		return localname;
	}

	public Name getNamespacePrefix() {
		if (namespaceDecl == null)
			return null;
		return namespaceDecl.prefix;
	}

	/**
	 *
	* @see com.wm.lang.xml.XDNode#getNamespaceUri()
	*/
	public Name getNamespaceUri() {
		if (namespaceDecl == null)
			return null;
		return namespaceDecl.uri;
	}

	/* (non-Javadoc)
	* @see Node#appendOriginalMarkup(StringBuffer)
	*/
	public void appendOriginalMarkup(StringBuffer sb) throws WMDocumentException {
	}

	/* (non-Javadoc)
	* @see java.lang.Object#clone()
	*/
	public Node getClone() {
		return null;
	}

	/**
	 * Implements DOM Level 2.
	 * @see org.w3c.dom.Node#getLocalName()
	 */
	public String getLocalName() {
		// Nodes created by DOM Level 1 methods report a null local name, as DOM Level 2 requires.
		if (this.getDOM1()) return null;
		return localname.toString();
	}
	
	/**
	 * Implements DOM Level 2.
	 * @see org.w3c.dom.Node#getNamespaceURI()
	 */
	public String getNamespaceURI() {
		Name uri;
		if ((uri = getNamespaceUri()) != null) return uri.toString();
		return null;
	}

	/**
	 * Implements DOM Level 2
	 * @see org.w3c.dom.Node#getNodeName()
	 */
	public String getNodeName() {
		// A declaration whose Name prefix is null gives just the local name, the same as having no
		// declaration.
		if(namespaceDecl != null && namespaceDecl.prefix != null){
		  Name pre = namespaceDecl.getPrefixWm();
		  String prefix = (pre == null) ? null : pre.toString();
		  return (prefix == null) ? localname.toString() :  prefix + ':' + localname.toString();
		}
		return localname.toString();
	}

	/**
	 * Implements DOM Level 2
	 * @see org.w3c.dom.Node#getPrefix()
	 */
	public String getPrefix() {
		if(namespaceDecl != null && namespaceDecl.prefix != null) {
			return namespaceDecl.prefix.toString();
		}
		return null;
	}

	public String getTextAsData() throws WMDocumentException {
		StringBuffer sb = new StringBuffer();
		appendTextAsData(sb, this);
		return sb.toString();
	}

	/**
	* Add a new child to this node.
	*
	* @param node The new child.
	*/
	public void addChild(Node node) {
		// Every child and tree operation below goes to a delegate that is created lazily. The
		// first call of any of them, including read-only ones such as isComplete or getBaseURI,
		// allocates it.
		createElementNodeBase();
		elementNodeBase.addChild(node);
	}

	/**
	 * Creates the startTag markUp for element nodes
	 *
	 * @param sb
	 * @return true  if the element is empty
	 */

	public boolean appendGeneratedStartTag(StringBuffer sb) throws WMDocumentException {
		createElementNodeBase();
		return elementNodeBase.appendGeneratedStartTag(sb);
	}

	/**
	 * creates the start tag for serialized output.
	 * @param sb
	 */
	public void appendOriginalStartTag(StringBuffer sb) throws WMDocumentException {
		createElementNodeBase();
		elementNodeBase.appendOriginalStartTag(sb);
	}

	/**
	 * Adds the prefix and uri of a namespace decl.
	 *  This method in called when an element is added to the document
	 *
	 * @param prefix
	 * @param url
	 */
	public void assignNamespaceDecl(Name prefix, Name url) {
		createElementNodeBase();
		elementNodeBase.assignNamespaceDecl(prefix, url);
	}

	public short compareDocumentPosition(org.w3c.dom.Node other) throws org.w3c.dom.DOMException {
		createElementNodeBase();
		return elementNodeBase.compareDocumentPosition(other);
	}

	public String getBaseURI() {
		createElementNodeBase();
		return elementNodeBase.getBaseURI();
	}

	/**
	 * getFirstAttribute
	 * @return the first attribute.
	 */

	public Attribute getFirstAttribute() {
		createElementNodeBase();
		return elementNodeBase.getFirstAttribute();
	}

	/**
	 * getFirstChildWm
	 * @return pointer to the first child.
	 */
	public Node getFirstChildWm() throws WMDocumentException {
		createElementNodeBase();
		return elementNodeBase.getFirstChildWm();
	}

	/**
	 * getFirstLoadedChild
	 * @return Pointer to the first child loaded
	 */

	public Node getFirstLoadedChild() {
		createElementNodeBase();
		return elementNodeBase.getFirstLoadedChild();
	}

	/**
	 * Returns the first namespace declaration.
	 *
	 * @return The first namespace declaration.
	 */
	 public NamespaceDecl getFirstNamespaceDecl() {
		createElementNodeBase();
		return elementNodeBase.getFirstNamespaceDecl();
	}

	/**
	 * Gets the last child.
	 *
	 * @return Pointer to the last child
	 */
	public Node getLastChildWm() throws WMDocumentException {
		createElementNodeBase();
		return elementNodeBase.getLastChildWm();
	}

	/**
	 * getLastLoadedChild
	 * @return pointer to the Last child loaded.
	 */
	public Node getLastLoadedChild() {
		createElementNodeBase();
		return elementNodeBase.getLastLoadedChild();
	}

	/**
	* getNextLoadedChild
	* @param previousChild
	* @return pointer to the next loaded child
	*/
	public Node getNextLoadedChild(Node previousChild) {
		createElementNodeBase();
		return elementNodeBase.getNextLoadedChild(previousChild);
	}

	public NamespaceDecl getNextNamespaceDecl(NamespaceDecl prevDecl) {
		createElementNodeBase();
		return elementNodeBase.getNextNamespaceDecl(prevDecl);
	}

	public Node getNextSiblingOfChild(Node child)  throws WMDocumentException {
		createElementNodeBase();
		return elementNodeBase.getNextSiblingOfChild(child);
	}

	public Node getPreviousSiblingOfChild(Node child) {
		createElementNodeBase();
		return elementNodeBase.getPreviousSiblingOfChild(child);
	}

	public String getTextContent() throws DOMException {
		createElementNodeBase();
		return elementNodeBase.getTextContent();
	}

	/* (non-Javadoc)
	 * @see com.wm.lang.xml.XDNode#getTextOfChildren()
	 */
	public String getTextOfChildren() throws WMDocumentException {
		createElementNodeBase();
		return elementNodeBase.getTextOfChildren();
	}

	/**
	 * Inserts a child node.
	 *
	 * @param nodeToPrecede
	 * @param nodeToInsert
	 */
	public void insertChildNode(Node nodeToPrecede, Node nodeToInsert)  throws WMDocumentException {
		createElementNodeBase();
		elementNodeBase.insertChildNode(nodeToPrecede, nodeToInsert);
	}

	public boolean isComplete() {
		createElementNodeBase();
		return elementNodeBase.isComplete();
	}

	public boolean isEqualNode(org.w3c.dom.Node arg) {
		createElementNodeBase();
		return elementNodeBase.isEqualNode(arg);
	}

	/**
	 * lookUpInScopeNSDeclByPrefix
	 * @param prefix
	 * @return NamespaceDecl object.
	 */
	public NamespaceDecl lookUpInScopeNSDeclByPrefix(Name prefix) {
		createElementNodeBase();
		return elementNodeBase.lookUpInScopeNSDeclByPrefix(prefix);
	}

	/**
	 * This methods returns the namespace that has the input uri.
	 * it returns null if no namespace has been declared using this uri.
	  * @param uri
	 * @return NamespaceDecl
	 */
	public NamespaceDecl lookUpInScopeNSDeclByURI(Name uri) {
		createElementNodeBase();
		return elementNodeBase.lookUpInScopeNSDeclByURI(uri);
	}

	/**
	 * Removes the specified node.
	 *
	 * @param nodeToRemove
	 */
	public void removeChild(Node nodeToRemove)  {
		createElementNodeBase();
		elementNodeBase.removeChild(nodeToRemove);
	}

	/**
	 * Removes the specified node.
	 *
	 * @param nodeToRemove
	 */
	public org.w3c.dom.Node removeChild(org.w3c.dom.Node nodeToRemove) {
		createElementNodeBase();
		return elementNodeBase.removeChild(nodeToRemove);
	}

	/**
	 * Removes the namespace declaration with the prefix.
	 *
	 * @param prefix
	 */
	public void removeNamespaceDecl(Name prefix) {
		createElementNodeBase();
		elementNodeBase.removeNamespaceDecl(prefix);
	}

	public void setPrefix(String prefix)
	    throws DOMException {
		// The superclass check runs first. Its result, or any exception it throws, comes before
		// the name and namespace checks below.
		super.setPrefix(prefix);

		Document.checkValidName(prefix);

		/*
		 * NAMESPACE_ERR: Raised if the namespaceURI of this node is null,
		 * if the specified prefix is "xml" and the namespaceURI of this node is
		 * different from "http://www.w3.org/XML/1998/namespace", if the specified
		 * prefix is "xmlns" and the namespaceURI of this node is different from
		 * "http://www.w3.org/2000/xmlns/", if the prefix contains ':', or if the
		 * local name of this node is "xmlns".
		 */
		if (namespaceDecl != null && getNamespaceUri() != null) {
			// The prefix "xml" is accepted only with the XML namespace URI, and "xmlns" only with
			// the xmlns namespace URI. A prefix that contains ':' is always rejected.
			if (prefix != null
					&& ((prefix.equals("xml")
					&& !getNamespaceUri().toString().equals(
							"http://www.w3.org/XML/1998/namespace"))
							|| (prefix.equals("xmlns")
							&& !getNamespaceUri().toString().equals(
									"http://www.w3.org/2000/xmlns/")) || prefix
									.indexOf(':') != -1)) {
				throw new DOMExceptionImpl(DOMException.NAMESPACE_ERR);
			}

			// An attribute whose local name is "xmlns" may not take any prefix.
			if ("xmlns".equals(this.localname.toString())) {
				throw new DOMExceptionImpl(DOMException.NAMESPACE_ERR);
			}

			// This changes the prefix on the shared NamespaceDecl object itself, so any other node
			// that holds the same declaration sees the new prefix too.
			this.namespaceDecl.prefix = Name.create(prefix);
			return;
		}
		// This error is thrown when there is no declaration or no namespace URI, including when
		// the declaration was cleared because its URI was empty.
		throw new DOMException(DOMException.NAMESPACE_ERR, "DOM Namespace error");
	}

	public void setTextContent(String textContent) throws DOMException {
		createElementNodeBase();
		elementNodeBase.setTextContent(textContent);
	}

	/**
	 * Lazily creates the delegate that holds the child nodes.
	 */
	private void createElementNodeBase() {

		if (elementNodeBase == null) {
			elementNodeBase = new ElementNodeBase(this.document);
			// The delegate is marked complete at creation, so it is never treated as waiting for
			// more content.
			elementNodeBase.isComplete(true);
		}
	}
}
