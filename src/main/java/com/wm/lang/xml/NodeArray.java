/*
 * An ArrayList of DOM nodes that answers NodeList and NamedNodeMap queries from its own contents.
 * item and getLength read the list, the named lookups scan it in list order and return the first
 * match, and each mutating map method throws. Node.getChildNodes hands a leaf's DOM users an empty
 * one.
 */
package com.wm.lang.xml;

import com.wm.dom.DOMExceptionImpl;

import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * A snapshot of nodes, handed to DOM users as a node list or as a read-only attribute map.
 */
final class NodeArray extends ArrayList<org.w3c.dom.Node> implements NodeList, NamedNodeMap {
	private static final long serialVersionUID = 1L;

	public int getLength() {
		return size();
	}

	public org.w3c.dom.Node item(int index) {
		// An index outside 0..size()-1 gives null instead of the exception get would throw;
		// item(3) on two nodes is null.
		return index >= 0 && index < size() ? get(index) : null;
	}

	public org.w3c.dom.Node getNamedItem(String name) {
		// The whole node name must match exactly, case included; among duplicates the earliest
		// wins.
		for (org.w3c.dom.Node node : this)
			if (node.getNodeName().equals(name))
				return node;
		return null;
	}

	public org.w3c.dom.Node getNamedItemNS(String namespaceURI, String localName) {
		for (org.w3c.dom.Node node : this) {
			String uri = node.getNamespaceURI();
			// A null namespaceURI matches only nodes without a namespace.
			if (localName.equals(node.getLocalName()) && (uri == null ? namespaceURI == null : uri.equals(namespaceURI)))
				return node;
		}
		return null;
	}

	public org.w3c.dom.Node setNamedItem(org.w3c.dom.Node arg) throws DOMException {
		// The map is read-only: this and the three methods below throw rather than change the
		// list.
		throw new DOMExceptionImpl(DOMException.NO_MODIFICATION_ALLOWED_ERR);
	}

	public org.w3c.dom.Node removeNamedItem(String name) throws DOMException {
		throw new DOMExceptionImpl(DOMException.NO_MODIFICATION_ALLOWED_ERR);
	}

	public org.w3c.dom.Node setNamedItemNS(org.w3c.dom.Node arg) throws DOMException {
		throw new DOMExceptionImpl(DOMException.NO_MODIFICATION_ALLOWED_ERR);
	}

	public org.w3c.dom.Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException {
		throw new DOMExceptionImpl(DOMException.NO_MODIFICATION_ALLOWED_ERR);
	}
}
