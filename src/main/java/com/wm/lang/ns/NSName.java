package com.wm.lang.ns;

import com.wm.util.Name;

/**
 * The name of a namespace node. A node name has the form
 * "folder.sub:node": the part before the colon names the interface
 * (folder) that holds the node. An interface name has no colon,
 * "folder.sub"; its interface is "folder" and its node name "sub".
 * The empty name stands for the root interface.
 */
public class NSName {

	private final String full;
	private final Name ifc;
	private final Name node;

	private NSName(String full) {
		this.full = full;
		int colon = full.indexOf(':');
		// The split is at the colon or else at the last dot. "a.b:c" gives interface "a.b" and
		// node "c". "a.b" gives interface "a" and node "b". "a" has no separator, so cut is -1.
		int cut = colon >= 0 ? colon : full.lastIndexOf('.');
		// Only a separator after the first character yields an interface part, so "a" and ":x"
		// have none.
		ifc = cut > 0 ? Name.create(full.substring(0, cut)) : null;
		// With cut at -1, substring(0) keeps the whole name as the node part.
		node = full.length() == 0 ? null : Name.create(full.substring(cut + 1));
	}

	/**
	 * Parses a full name such as "folder.sub:node".
	 * @param name full name; null gives null
	 * @return the NSName
	 */
	public static NSName create(String name) {
		// Trimming makes " a:b " and "a:b" the same name, because equality uses the trimmed text.
		return name == null ? null : new NSName(name.trim());
	}

	/**
	 * Builds "ifc:node"; with no interface the node name stands alone.
	 * @param ifc interface (folder) name, may be null
	 * @param node node name
	 * @return the NSName
	 */
	public static NSName create(String ifc, String node) {
		if (ifc == null || ifc.length() == 0)
			return create(node);
		return create(ifc + ":" + node);
	}

	/**
	 * @return the interface (folder) part, or null at the top level
	 */
	public Name getInterfaceName() {
		return ifc;
	}

	/**
	 * @return the node part, or null for the root name
	 */
	public Name getNodeName() {
		return node;
	}

	/**
	 * @return the name of the interface that holds this node; the root's
	 * empty name for top-level nodes, null for the root itself
	 */
	public NSName getParent() {
		if (full.length() == 0)
			return null;
		// The parent of "a.b:c" is "a.b", and the parent of "a.b" is "a". A top-level name gives
		// "", which equals the root's name.
		return new NSName(ifc == null ? "" : ifc.toString());
	}

	/**
	 * @return true when this is an interface (folder) name
	 */
	public boolean isInterface() {
		return full.indexOf(':') < 0;
	}

	/**
	 * @return the full name, "folder.sub:node"
	 */
	public String getFullName() {
		return full;
	}

	/**
	 * @return the full name, as getFullName
	 */
	public String getValue() {
		return full;
	}

	public boolean equals(Object o) {
		// Names are equal only when their full text matches exactly, including case.
		return o == this || (o instanceof NSName && ((NSName)o).full.equals(full));
	}

	public int hashCode() {
		return full.hashCode();
	}

	public String toString() {
		return full;
	}
}
