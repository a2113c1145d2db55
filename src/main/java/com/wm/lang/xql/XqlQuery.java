package com.wm.lang.xql;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.ElementNodeBase;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.Name;
import com.wm.util.Values;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A query that selects the elements of a document along an absolute path of element names, such
 * as "/wsdl:definitions/wsdl:binding/wsdl:operation". A step is "prefix:name" or "name" (no
 * namespace); the prefixes are looked up in the namespace declarations
 * given with the query (prefix to namespace URI).
 */
public class XqlQuery {
	private final Name[] uris;
	private final Name[] locals;

	/**
	 * @param xql the path
	 * @param nsDecls the namespace declarations: each key a prefix, each value its URI (a Name or
	 *        a String)
	 * @throws IllegalArgumentException if the path is not absolute or uses an undeclared prefix
	 */
	public XqlQuery(String xql, Values nsDecls) {
		if (!xql.startsWith("/"))
			throw new IllegalArgumentException("Not an absolute path: " + xql);
		// For example, "/wsdl:definitions/wsdl:binding" gives the steps "wsdl:definitions" and
		// "wsdl:binding". split drops trailing empty strings, so "/a/" has the single step "a".
		String[] steps = xql.substring(1).split("/");
		uris = new Name[steps.length];
		locals = new Name[steps.length];
		for (int i = 0; i < steps.length; i++) {
			int colon = steps[i].indexOf(':');
			if (colon >= 0) {
				String prefix = steps[i].substring(0, colon);
				// The prefix is looked up exactly as written. A missing entry and an entry with a
				// null value both count as undeclared.
				Object uri = nsDecls == null ? null : nsDecls.get(prefix);
				if (uri == null)
					throw new IllegalArgumentException("Undeclared prefix \"" + prefix + "\" in " + xql);
				uris[i] = Name.create(uri.toString());
			}
			// Without a colon, colon is -1 and the whole step is the local name, while uris[i]
			// stays null, meaning no namespace.
			locals[i] = Name.create(steps[i].substring(colon + 1));
		}
	}

	/**
	 * Loads the document if needed and returns the elements the path selects, in document order.
	 *
	 * @return a Node[], empty if nothing matches
	 */
	public Object getNodeArray(Document doc) throws WMDocumentException, IOException {
		// The children must all be loaded before the walk, or elements not yet read would be
		// missed.
		doc.completeLoad();
		ArrayList<Node> nodes = new ArrayList<Node>();
		nodes.add(doc);
		for (int i = 0; i < locals.length; i++) {
			ArrayList<Node> selected = new ArrayList<Node>();
			for (Node node : nodes) {
				// Each node here is the document or an element selected at the step before. Both
				// are cast to ElementNodeBase to walk their children.
				for (Node child = ((ElementNodeBase) node).getFirstChildWm(); child != null; child = child.getNextSiblingWm()) {
					// Text and other non-element children are skipped. A step without a prefix
					// matches only elements with no namespace URI.
					if (child instanceof ElementNode && locals[i].equals(((ElementNode) child).getLocalNameWm())
						&& (uris[i] == null ? child.getNamespaceUri() == null : uris[i].equals(child.getNamespaceUri())))
						selected.add(child);
				}
			}
			// Each step replaces the set, so an empty set ends the walk with an empty result.
			nodes = selected;
		}
		return nodes.toArray(new Node[nodes.size()]);
	}
}
