package com.wm.lang.xml;

import com.wm.util.Name;

/**
 * A namespace declaration: a prefix (null for the default namespace) bound to a URI. Elements and
 * attributes share the declaration that is in scope for them.
 */
public class NamespaceDecl {
	/**
	 * Null only for the default namespace.
	 */
	Name prefix;
	Name uri;

	public NamespaceDecl(Name prefix, Name uri) {
		this.prefix = prefix;
		this.uri = uri;
	}

	/**
	 * Declares the default namespace.
	 */
	public NamespaceDecl(Name uri) {
		this(null, uri);
	}

	public Name getPrefixWm() {
		return prefix;
	}

	public Name getUri() {
		return uri;
	}

	/**
	 * Every element and attribute sharing this declaration sees the new URI.
	 */
	public void setUri(Name uri) {
		this.uri = uri;
	}

	/**
	 * Returns the local name of the declaring attribute: the prefix, or "xmlns" for the default
	 * namespace.
	 */
	public String getLocalName() {
		// For example, xmlns:wsdl gives "wsdl", and a plain xmlns declaration gives "xmlns".
		return prefix == null ? "xmlns" : prefix.toString();
	}
}
